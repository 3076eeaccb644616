/*
 * Callback contract for authorization: results and successes arrive as Bundles and failures as
 * AuthError, tying ResultCallback's type parameters to AuthCallback.
 */
package com.amazon.identity.auth.device.authorization.internal;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.ResultCallback;
import com.amazon.identity.auth.device.callback.AuthCallback;

public interface AuthorizationCallback extends ResultCallback<Bundle, Bundle, AuthError>, AuthCallback {
    @Override
    void onError(AuthError authError);

    @Override
    void onResult(Bundle bundle);

    void onSuccess(Bundle bundle);
}
