package com.amazon.identity.auth.device.async;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.internal.AuthorizationCallback;
import com.amazon.identity.auth.device.authorization.internal.AuthorizationKeys;
import com.amazon.identity.auth.device.callback.AuthCallback;
import com.amazon.identity.auth.map.device.utils.Logger;

/**
 * A class that combines the asynchronicity of Futures with Authorization
 * Callbacks.
 *
 */
public class BundleFuture extends BaseFuture implements AuthorizationCallback
{
    private static final String LOG_TAG = BundleFuture.class.getName();


    private Bundle result;

    /**
     * Constructs a BundleFuture with no callback AuthorizationCallback, to be
     * always used as a Future.
     */
    public BundleFuture()
    {
        this(null);
    }

    /**
     * Create a new BundleFuture with a given callback
     *
     * @param callback the callback to be called when the result is obtained
     *
     */
    public BundleFuture(AuthorizationCallback callback)
    {
        super(callback);
    }

    /**
     * Create a new BundleFuture with a given listener
     *
     * @param listener the listener to be called when the result is obtained
     *
     */
    public BundleFuture(final AuthCallback listener)
    {
        // A null listener is allowed and turns success and error into no-ops. onResult only logs,
        // so the cancel outcome never reaches the listener.
        super(new AuthorizationCallback()
        {
            @Override
            public void onSuccess(Bundle result)
            {
                if (listener != null)
                {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError(AuthError ae)
            {
                if (listener != null)
                {
                    listener.onError(ae);
                }
            }

            @Override
            public void onResult(Bundle result)
            {
                Logger.w(LOG_TAG, "onCancel called in for APIListener");
            }
        });
    }

    @Override
    public void onResult(Bundle result)
    {
        // result must not be null: putSerializable would throw before the latch is counted down.
        // The caller's bundle is marked in place, not copied.
        this.result = result;
        this.result.putSerializable(AuthorizationKeys.Key.FUTURE.key, AuthorizationKeys.FutureValue.CANCEL);
        // The latch is released before the callback runs, so a throwing callback cannot keep
        // waiters blocked.
        latch.countDown();

        callback.onResult(this.result);
    }

    /**
     * The result of the future.
     * 
     * @return the bundle passed to onResult if there was one, otherwise the base result.
     */
    @Override
    protected Bundle getResult()
    {
        // A bundle received through onResult takes priority over whatever the base class holds.
        return this.result != null ? this.result : super.getResult();
    }
}
