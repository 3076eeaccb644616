package com.amazon.identity.auth.device.authorization;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the sign-in SDK: the binder interface of its authorization service. No such
 * service runs here.
 */
public interface AuthorizationResponse extends IInterface {
    class Stub {
        /**
         * Returns the interface the binder serves in this process, or null.
         */
        public static AuthorizationResponse asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(AuthorizationResponse.class.getName());
            return local instanceof AuthorizationResponse ? (AuthorizationResponse) local : null;
        }
    }
}
