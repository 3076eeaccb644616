package com.amazon.identity.auth.device.api;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * a listener with a success and an error outcome, each handed over untyped.
 */
public interface c_2 {
    /** Success. */
    void d(Object result);

    /** Failure; the argument is an AuthError. */
    void e(Object error);
}
