package com.amazon.identity.auth.device.authorization;

import android.content.Context;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.dataobject.AppInfo;

/**
 * Stand-in for the sign-in SDK: builds the address of the sign-in page. There is no sign-in
 * service behind this stand-in, so it has no page to point at.
 */
final class AuthorizationUrlBuilder {
    private AuthorizationUrlBuilder() {
    }

    static String buildUrl(Context context, String packageName, String clientId, String[] scopes, String requestId,
            boolean isBrowserFlow, boolean isSandbox, Bundle extras, AppInfo appInfo) throws AuthError {
        throw new AuthError("No sign-in service to build an authorization URL for", AuthError.ErrorType.ERROR_UNKNOWN);
    }
}
