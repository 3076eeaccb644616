package com.amazon.identity.auth.device.api.authorization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * an authorize request of a request context, built with a_2.
 */
public class d {
    final com.amazon.identity.auth.device.api.a.b_2 requestContext;
    final List<i> scopes;
    final b_2 grantType;
    final String codeChallenge;
    final String codeChallengeMethod;

    private d(a_2 builder) {
        requestContext = builder.requestContext;
        scopes = new ArrayList<>(builder.scopes);
        grantType = builder.grantType;
        codeChallenge = builder.codeChallenge;
        codeChallengeMethod = builder.codeChallengeMethod;
    }

    /** What the request asks for. */
    public enum b_2 {
        AUTHORIZATION_CODE
    }

    /** Builder of a request. */
    public static class a_2 {
        private final com.amazon.identity.auth.device.api.a.b_2 requestContext;
        private final List<i> scopes = new ArrayList<>();
        private b_2 grantType;
        private String codeChallenge;
        private String codeChallengeMethod;

        public a_2(com.amazon.identity.auth.device.api.a.b_2 requestContext) {
            this.requestContext = requestContext;
        }

        /** Adds a scope. */
        public a_2 b(i scope) {
            scopes.add(scope);
            return this;
        }

        /** Sets the grant type. */
        public a_2 b(b_2 grantType) {
            this.grantType = grantType;
            return this;
        }

        /** Sets the PKCE code challenge and its method. */
        public a_2 g(String codeChallenge, String method) {
            this.codeChallenge = codeChallenge;
            this.codeChallengeMethod = method;
            return this;
        }

        /** Builds the request. */
        public d cz() {
            return new d(this);
        }
    }
}
