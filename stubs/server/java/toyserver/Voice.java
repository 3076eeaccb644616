/*
 * Stand-in for the voice service the toy's AvsClient calls (a sign-in and voice service is not
 * rebuilt): its token endpoint (/auth/O2/token) and its events endpoint (/v20160207/events), on
 * the host names stubs/server/hosts points at this machine. The token endpoint redeems each
 * authorization code once, for a client, into an access token (an hour) and a refresh token, and
 * trades a refresh token for a new access token for the client it was issued to; errors answer
 * 400 {"error":..., "error_description":...} as OAuth 2 does. The events endpoint takes speech
 * from a valid access token and answers 204 with no directives: nothing is recognized here.
 */
package toyserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Voice {

    private static final long LIFETIME_SECONDS = 3600;

    private final Set<String> redeemedCodes = new HashSet<>();
    /** refresh token -> client id */
    private final Map<String, String> refreshTokens = new HashMap<>();
    /** access token -> expiry (ms) */
    private final Map<String, Long> accessTokens = new HashMap<>();

    synchronized Api.Reply handle(String path, Map<String, List<String>> q, String authorization) {
        if (path.equals("/auth/O2/token")) {
            return token(q);
        }
        if (path.equals("/v20160207/events")) {
            Long expiry = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : accessTokens.get(authorization.substring(7).trim());
            if (expiry == null || expiry < System.currentTimeMillis()) {
                return error(403, "invalid_token", "Unknown or expired access token");
            }
            return new Api.Reply(204, "text/plain", new byte[0]);
        }
        return error(404, "not_found", "No such endpoint: " + path);
    }

    private Api.Reply token(Map<String, List<String>> q) {
        String client = value(q, "client_id");
        if (client.isEmpty()) {
            return error(400, "invalid_client", "Missing client_id");
        }
        String refreshToken;
        switch (value(q, "grant_type")) {
        case "authorization_code":
            String code = value(q, "code");
            if (code.isEmpty() || value(q, "redirect_uri").isEmpty() || !redeemedCodes.add(code)) {
                return error(400, "invalid_grant", "Missing or already redeemed code");
            }
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, client);
            break;
        case "refresh_token":
            refreshToken = value(q, "refresh_token");
            if (!client.equals(refreshTokens.get(refreshToken))) {
                return error(400, "invalid_grant", "Unknown refresh token for this client");
            }
            break;
        default:
            return error(400, "unsupported_grant_type", "Unknown grant_type");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + LIFETIME_SECONDS * 1000);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", accessToken);
        out.addProperty("refresh_token", refreshToken);
        out.addProperty("token_type", "bearer");
        out.addProperty("expires_in", LIFETIME_SECONDS);
        return Api.Reply.json(out);
    }

    private static String value(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null || values.isEmpty() || values.get(0) == null ? "" : values.get(0);
    }

    private static Api.Reply error(int status, String error, String description) {
        JsonObject out = new JsonObject();
        out.addProperty("error", error);
        out.addProperty("error_description", description);
        return new Api.Reply(status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
