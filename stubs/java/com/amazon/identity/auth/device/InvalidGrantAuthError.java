package com.amazon.identity.auth.device;

/**
 * Stand-in for the sign-in SDK: the error for an authorization grant the server refused.
 */
public class InvalidGrantAuthError extends AuthError {
    public InvalidGrantAuthError(String message) {
        super(message, ErrorType.ERROR_SERVER_REPSONSE);
    }
}
