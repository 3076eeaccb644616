package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;

import java.util.UUID;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * authorize and sign out. No sign-in service is behind it: an authorize request that asks for an
 * authorization code with a scope and a PKCE challenge is granted at once with a new code, issued
 * to this app (client id = package name) for the redirect URI "<package>:/authorize"; any other
 * request gets an ERROR_BAD_PARAM. The outcome goes to the request context's listeners.
 */
public class b_2 {
    private b_2() {
    }

    public static void a(d request) {
        String packageName = request.requestContext.getContext().getPackageName();
        Object outcome;
        if (request.grantType != d.b_2.AUTHORIZATION_CODE || request.scopes.isEmpty()
                || TextUtils.isEmpty(request.codeChallenge) || TextUtils.isEmpty(request.codeChallengeMethod)) {
            outcome = new AuthError("An authorization code request needs a scope and a code challenge",
                    AuthError.ErrorType.ERROR_BAD_PARAM);
        } else {
            outcome = new e(UUID.randomUUID().toString(), packageName + ":/authorize", packageName);
        }
        for (c_2 listener : request.requestContext.getListeners()) {
            if (outcome instanceof e) {
                listener.d(outcome);
            } else {
                listener.e(outcome);
            }
        }
    }

    /**
     * Nothing is kept signed in by this stand-in, so signing out always succeeds.
     */
    public static void a(Context context, com.amazon.identity.auth.device.api.c_2 listener) {
        listener.d(null);
    }
}
