package com.amazon.identity.auth.device.authorization.internal;

/**
 * Stand-in for the sign-in SDK: the Bundle keys and values its internals exchange.
 */
public final class AuthorizationKeys {
    private AuthorizationKeys() {
    }

    public enum Key {
        FUTURE("future"),
        CAUSE_ID("causeId"),
        REJECTED_SCOPE_LIST("rejectedScopeList");

        public final String key;

        Key(String key) {
            this.key = key;
        }
    }

    public enum FutureValue {
        CANCEL
    }

    public enum Option {
        SANDBOX("sandbox");

        public final String value;

        Option(String value) {
            this.value = value;
        }
    }
}
