package com.amazon.identity.auth.device.callback;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;

/**
 * A AuthCallback is a callback object which provides two
 * possible outcomes - success or error.
 *
 */
public interface AuthCallback
{
    /**
     * Called upon success with the result of the operation.
     *
     * @param bundleResult A bundle containing the results of the operation.
     */
    void onSuccess(Bundle bundleResult);

    /**
     * Called upon failure with a description of the error.
     *
     * @param ae An AuthError with a description of the error that occurred.
     */
    void onError(AuthError ae);
}
