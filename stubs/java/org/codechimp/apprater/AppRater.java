package org.codechimp.apprater;

import android.content.Context;

/**
 * Stand-in for the codechimp AppRater library (served by no registry). An app-store rating
 * prompt is not rebuilt: the launch report is taken and no prompt is shown.
 */
public class AppRater {
    public static void app_launched(Context context, int daysUntilPrompt, int launchesUntilPrompt,
                                    int daysForRemind, int launchesForRemind) {
    }
}
