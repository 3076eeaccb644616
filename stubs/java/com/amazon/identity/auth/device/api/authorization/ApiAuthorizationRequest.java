package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for the sign-in SDK: a request made through its public API.
 */
public interface ApiAuthorizationRequest {
    String getRequestType();
}
