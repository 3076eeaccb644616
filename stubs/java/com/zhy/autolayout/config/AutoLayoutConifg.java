package com.zhy.autolayout.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Stand-in for the AutoLayout library's config (com.zhy:autolayout, served by no registry):
 * holds the design size from the manifest meta-data design_width / design_height and the
 * screen size, which AutoUtils scales design pixels by.
 */
public class AutoLayoutConifg {
    private static final AutoLayoutConifg INSTANCE = new AutoLayoutConifg();

    private int designWidth;
    private int designHeight;
    private int screenWidth;
    private int screenHeight;

    public static AutoLayoutConifg getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            designWidth = meta.getInt("design_width");
            designHeight = meta.getInt("design_height");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            throw new IllegalStateException("manifest meta-data design_width/design_height missing", e);
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /** Design pixels to screen pixels across; unscaled until init has run. */
    public int scaleWidth(float designPx) {
        return designWidth == 0 ? Math.round(designPx) : Math.round(designPx * screenWidth / designWidth);
    }

    public int scaleHeight(float designPx) {
        return designHeight == 0 ? Math.round(designPx) : Math.round(designPx * screenHeight / designHeight);
    }
}
