/*
 * Adapts a generic service connection to the AuthorizationResponse interface by reporting that
 * interface's class and turning a raw IBinder into it through the generated Stub.
 */
package com.amazon.identity.auth.device.authorization;

import android.os.IBinder;
import android.os.IInterface;

import com.amazon.identity.auth.map.device.utils.Logger;

public class AuthorizationServiceConnection extends BaseServiceConnection<AuthorizationResponse> {
    private static final String LOG_TAG;

    static {
        // The fully qualified class name serves as the log tag.
        LOG_TAG = AuthorizationServiceConnection.class.getName();
    }

    public AuthorizationServiceConnection() {
        super();
        Logger.i(LOG_TAG, "AuthorizationServiceConnection created");
    }

    @Override
    public Class<AuthorizationResponse> getServiceClass() {
        return AuthorizationResponse.class;
    }

    @Override
    public IInterface toServiceInterface(final IBinder binder) {
        // asInterface returns the local object when the binder lives in this process, otherwise a
        // proxy that forwards calls across processes.
        return AuthorizationResponse.Stub.asInterface(binder);
    }
}
