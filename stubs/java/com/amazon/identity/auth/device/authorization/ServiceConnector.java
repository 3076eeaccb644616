package com.amazon.identity.auth.device.authorization;

import android.content.Context;
import android.os.RemoteException;

/**
 * Stand-in for the sign-in SDK's connector to its authorization service. No such service runs
 * here, so there is never a response and nothing to unbind.
 */
public class ServiceConnector {
    public AuthorizationResponse getResponse(Context context, boolean useCache) throws RemoteException {
        return null;
    }

    public static void unbind(Context context) {
    }
}
