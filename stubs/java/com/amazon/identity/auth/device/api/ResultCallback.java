package com.amazon.identity.auth.device.api;

/**
 * Stand-in for the sign-in SDK: a callback with a result (cancel) outcome and an error outcome; S
 * names the success value that sub-interfaces deliver.
 */
public interface ResultCallback<S, R, E> {
    void onResult(R result);

    void onError(E error);
}
