/*
 * Holds the process-wide stage and region, defaulting to PROD and AUTO. Every accessor is static
 * and synchronized on the class, so a value set on one thread is seen by reads on others. Each
 * setter logs the new value.
 */
package com.amazon.identity.auth.device.utils;

import com.amazon.identity.auth.device.api.authorization.AuthRegion;
import com.amazon.identity.auth.device.authorization.AppStage;
import com.amazon.identity.auth.map.device.utils.Logger;

public abstract class AppConfig
{
    private static final String TAG = AppConfig.class.getName();

    private static AppStage stage = AppStage.PROD;
    private static AuthRegion region = AuthRegion.AUTO;

    public synchronized static boolean isProd()
    {
        return stage == AppStage.PROD;
    }

    public synchronized static boolean isNotProd()
    {
        // Calls isProd while already holding the class lock, which Java allows because the lock is
        // reentrant.
        return !isProd();
    }

    public synchronized static AppStage getStage()
    {
        return stage;
    }

    public synchronized static void setStage(AppStage appStage)
    {
        stage = appStage;
        // The log line calls toString on the new value, so a null stage is stored before a
        // NullPointerException is thrown.
        Logger.i(TAG, "App Stage overwritten : " + stage.toString());
    }

    public synchronized static AuthRegion getRegion()
    {
        return region;
    }

    public synchronized static void setRegion(AuthRegion appRegion)
    {
        region = appRegion;
        Logger.i(TAG, "App Region overwritten : " + region.toString());
    }


}
