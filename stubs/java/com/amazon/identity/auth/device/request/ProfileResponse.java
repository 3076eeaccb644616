package com.amazon.identity.auth.device.request;

import org.apache.http.HttpResponse;

/**
 * Stand-in for the sign-in SDK: the answer to a profile request.
 */
public class ProfileResponse implements ResponseCallback {
    private final HttpResponse response;

    public ProfileResponse(HttpResponse response) {
        this.response = response;
    }

    @Override
    public void finish() {
    }

    @Override
    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }
}
