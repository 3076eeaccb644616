/*
 * Runs one interactive authorization flow. It builds the authorization URL from the client id,
 * scopes, extras and app info. When the redirect arrives, it passes the returned URI and scopes to
 * RedirectHandler together with the stored callback. The constructor adds the request type to the
 * extras before getAuthorizationUrl reads them, so the built URL can carry it.
 */
package com.amazon.identity.auth.device.authorization;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.InteractiveRequestBase;
import com.amazon.identity.auth.device.api.authorization.ApiAuthorizationRequest;
import com.amazon.identity.auth.device.authorization.internal.AuthorizationCallback;
import com.amazon.identity.auth.device.dataobject.AppInfo;

public class InteractiveAuthorizationRequest extends InteractiveRequestBase
{
    private final AuthorizationCallback callback;
    private final String clientId;
    private final AppInfo dataStore;
    private final String[] scopes;
    private final Bundle requestExtras;

    public InteractiveAuthorizationRequest(ApiAuthorizationRequest request, final String clientId, final String[] scopes, final Bundle requestExtras, final AppInfo dataStore, final AuthorizationCallback callback) {
        super(request);
        this.clientId = clientId;
        this.scopes = scopes;
        this.requestExtras = requestExtras;
        this.dataStore = dataStore;
        this.callback = callback;
        if (request != null) {
            // This writes into the caller's Bundle, so requestExtras must be non-null whenever
            // request is non-null.
            this.requestExtras.putString("InteractiveRequestType", request.getRequestType());
        }

    }

    @Override
    public String getAuthorizationUrl(Context context) throws AuthError {
        return AuthorizationUrlBuilder.buildUrl(context, context.getPackageName(), clientId, this.scopes, requestId.toString(), true, false, this.requestExtras, this.dataStore);
    }

    @Override
    public boolean handleRedirect(Uri uri, Context context) {

        // A non-null API request marks this flow as a web auth dialog for the response handling.
        final boolean isWebAuthDialog = this.request != null;

        RedirectHandler.handleResponse(context, uri, scopes, isWebAuthDialog, this.callback);
        // Every redirect reaching this request is reported as handled.
        return true;
    }
}
