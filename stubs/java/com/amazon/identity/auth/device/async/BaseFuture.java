package com.amazon.identity.auth.device.async;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.internal.AuthorizationCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the sign-in SDK: the base of its futures. The first outcome releases the latch and
 * is passed on to the callback, if any.
 */
public abstract class BaseFuture {
    protected final CountDownLatch latch = new CountDownLatch(1);
    protected final AuthorizationCallback callback;
    private Bundle result;

    protected BaseFuture(AuthorizationCallback callback) {
        this.callback = callback;
    }

    public void onSuccess(Bundle result) {
        this.result = result;
        latch.countDown();
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    public void onError(AuthError error) {
        this.result = AuthError.toBundle(error);
        latch.countDown();
        if (callback != null) {
            callback.onError(error);
        }
    }

    protected Bundle getResult() {
        return result;
    }
}
