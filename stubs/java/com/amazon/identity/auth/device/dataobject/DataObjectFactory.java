package com.amazon.identity.auth.device.dataobject;

import com.amazon.identity.auth.device.token.AccessToken;
import com.amazon.identity.auth.device.token.RefreshToken;

/**
 * Stand-in for the sign-in SDK: makes an empty token of a stored type.
 */
public final class DataObjectFactory {
    private DataObjectFactory() {
    }

    public static Token create(Token.TokenType type) {
        return type == Token.TokenType.ACCESS ? new AccessToken() : new RefreshToken();
    }
}
