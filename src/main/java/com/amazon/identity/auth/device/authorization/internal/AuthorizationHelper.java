/*
 * Static pass-through for authorization code: each call logs its argument at debug level, then
 * builds a new ApiKeyManager to validate an API key or to look up an app's stored AppInfo.
 */
package com.amazon.identity.auth.device.authorization.internal;

import android.content.Context;

import com.amazon.identity.auth.device.apikey.ApiKeyManager;
import com.amazon.identity.auth.device.dataobject.AppInfo;
import com.amazon.identity.auth.map.device.utils.Logger;

public final class AuthorizationHelper {
    private static final String LOG_TAG;

    static {
        LOG_TAG = AuthorizationHelper.class.getName();
    }

    /**
     * Private constructor keeps the class static-only.
     */
    private AuthorizationHelper() {
    }

    public static boolean isApiKeyValid(final String apiKey, final Context context) {
        Logger.d(AuthorizationHelper.LOG_TAG, "isAPIKeyValid for " + apiKey);
        return new ApiKeyManager().isApiKeyValid(apiKey, context);
    }

    /**
     * The returned AppInfo comes unchanged from ApiKeyManager.
     */
    public static AppInfo getAppInfo(final String packageName, final Context context) {
        Logger.d(AuthorizationHelper.LOG_TAG, "getAppInfo for " + packageName);
        return new ApiKeyManager().getAppInfo(packageName, context);
    }
}
