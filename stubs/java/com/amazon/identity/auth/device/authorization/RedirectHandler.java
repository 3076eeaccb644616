package com.amazon.identity.auth.device.authorization;

import android.content.Context;
import android.net.Uri;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.internal.AuthorizationCallback;
import com.amazon.identity.auth.device.bundle.BundleUtils;

/**
 * Stand-in for the sign-in SDK: hands the authorization code of a sign-in redirect to the
 * callback, or an error when the redirect carries none.
 */
final class RedirectHandler {
    private RedirectHandler() {
    }

    static void handleResponse(Context context, Uri uri, String[] scopes, boolean isWebAuthDialog,
            AuthorizationCallback callback) {
        String code = uri.getQueryParameter("code");
        if (code == null) {
            callback.onError(new AuthError("Redirect without an authorization code: " + uri,
                    AuthError.ErrorType.ERROR_SERVER_REPSONSE));
        } else {
            callback.onSuccess(BundleUtils.singleStringBundle("code", code));
        }
    }
}
