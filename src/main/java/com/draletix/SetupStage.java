/*
 * Eleven setup stage constants, from content pack extraction through OS, app and content updates
 * to completion, plus low battery.
 */
package com.draletix;

public enum SetupStage
{
    EXTRACTING_CONTENT_PACKS,
    CHECKING_OS_UPDATE,
    OS_DOWNLOAD_PROGRESS,
    INSTALLING_OS,
    CHECKING_APP_UPDATE,
    APP_DOWNLOAD_PROGRESS,
    INSTALLING_APP,
    UPDATING_CONTENT,
    CONTENT_UPDATE_PROGRESS,
    SETUP_COMPLETE,
    BATTERY_LOW
}
