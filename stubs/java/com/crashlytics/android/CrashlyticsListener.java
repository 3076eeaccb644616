package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting SDK's CrashlyticsListener (served by no registry). The
 * stand-in keeps no crash records, so it is never told of a crash in a previous run.
 */
public interface CrashlyticsListener {
    void crashlyticsDidDetectCrashDuringPreviousExecution();
}
