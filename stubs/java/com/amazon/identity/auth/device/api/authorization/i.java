package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/**
 * Stand-in for the sign-in SDK (not served by any registry), under the name the app calls it by:
 * a scope to authorize, with the data that goes with it.
 */
public class i {
    final String name;
    final JSONObject data;

    private i(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    public static i a(String name, JSONObject data) {
        return new i(name, data);
    }
}
