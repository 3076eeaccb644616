package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * the listener of an authorize request. The SDK calls the untyped d/e/f; the typed methods are
 * where an app handles success, error and cancellation.
 */
public interface c_2 extends com.amazon.identity.auth.device.api.c_2 {
    /** Cancellation; the argument is an a_2. */
    void f(Object cancellation);

    void a(e result);

    void b(AuthError error);

    void a(a_2 cancellation);
}
