package com.amazon.identity.auth.device;

import android.os.Bundle;

/**
 * Stand-in for the sign-in SDK's error type (the SDK is not served by any registry). It carries a
 * message, an optional cause and the kind of failure.
 */
public class AuthError extends Exception {
    public static final String BUNDLE_KEY = "AuthError";

    public enum ErrorType {
        ERROR_BAD_PARAM,
        ERROR_UNKNOWN,
        ERROR_SERVER_REPSONSE,
        ERROR_JSON,
        ERROR_INVALID_CLIENT,
        ERROR_INVALID_SCOPE,
        ERROR_UNAUTHORIZED_CLIENT,
        ERROR_THREAD
    }

    private final ErrorType type;

    public AuthError(String message, ErrorType type) {
        this(message, null, type);
    }

    public AuthError(String message, Throwable cause, ErrorType type) {
        super(message, cause);
        this.type = type;
    }

    public static Bundle toBundle(AuthError error) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY, error);
        return bundle;
    }
}
