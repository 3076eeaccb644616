package com.bravelio.spiderman;

import android.app.Application;

/**
 * Custom application extension.
 */
public class SpiderManApplication extends Application
{
    /**
     * No startup work is added beyond the framework's own Application setup.
     */
    @Override public void onCreate()
    {
        // must call super
        super.onCreate();
    }
}
