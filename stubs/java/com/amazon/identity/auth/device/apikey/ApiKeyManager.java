package com.amazon.identity.auth.device.apikey;

import android.content.Context;

import com.amazon.identity.auth.device.dataobject.AppInfo;

/**
 * Stand-in for the sign-in SDK's API-key check. It holds no key and checks none, so it refuses
 * every key and knows no app.
 */
public class ApiKeyManager {
    public boolean isApiKeyValid(String apiKey, Context context) {
        return false;
    }

    public AppInfo getAppInfo(String packageName, Context context) {
        return null;
    }
}
