package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * the result of an authorize request for an authorization code.
 */
public class e {
    private final String code;
    private final String redirectUri;
    private final String clientId;

    e(String code, String redirectUri, String clientId) {
        this.code = code;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
    }

    /** The authorization code. */
    public String cC() {
        return code;
    }

    /** The redirect URI the code was issued for. */
    public String cF() {
        return redirectUri;
    }

    /** The client id the code was issued to. */
    public String cE() {
        return clientId;
    }
}
