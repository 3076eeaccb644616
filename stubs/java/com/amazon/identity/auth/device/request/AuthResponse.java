package com.amazon.identity.auth.device.request;

import com.amazon.identity.auth.device.AuthError;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in SDK: the base of a sign-in server's JSON answer, with the steps a kind
 * of answer overrides.
 */
public abstract class AuthResponse {
    private final HttpResponse response;

    public AuthResponse(HttpResponse response) {
        this.response = response;
    }

    protected abstract void parseBody(JSONObject body) throws JSONException, AuthError;

    protected JSONObject normalizeResponse(JSONObject body) throws JSONException {
        return body;
    }

    protected void checkError(JSONObject body) throws AuthError {
    }

    protected void logRequestId(JSONObject body) {
    }

    public HttpResponse getResponse() {
        return response;
    }

    /**
     * The OAuth 2 expires_in (seconds) as milliseconds; 0 when absent.
     */
    protected long getExpiresIn(JSONObject body) {
        return body.optLong("expires_in") * 1000L;
    }

    public String getVersion() {
        return null;
    }
}
