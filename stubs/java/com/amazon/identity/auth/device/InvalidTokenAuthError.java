package com.amazon.identity.auth.device;

/**
 * Stand-in for the sign-in SDK: the error for a token the server refused.
 */
public class InvalidTokenAuthError extends AuthError {
    public InvalidTokenAuthError(String message) {
        super(message, ErrorType.ERROR_SERVER_REPSONSE);
    }
}
