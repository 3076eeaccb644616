package com.amazon.identity.auth.device;

import android.content.Context;
import android.net.Uri;

import com.amazon.identity.auth.device.api.authorization.ApiAuthorizationRequest;

import java.util.UUID;

/**
 * Stand-in for the sign-in SDK: the base of a request that sends the user to a sign-in page and
 * takes the redirect back. Each request gets its own id.
 */
public abstract class InteractiveRequestBase {
    protected final ApiAuthorizationRequest request;
    protected final UUID requestId = UUID.randomUUID();

    protected InteractiveRequestBase(ApiAuthorizationRequest request) {
        this.request = request;
    }

    public abstract String getAuthorizationUrl(Context context) throws AuthError;

    public abstract boolean handleRedirect(Uri uri, Context context);
}
