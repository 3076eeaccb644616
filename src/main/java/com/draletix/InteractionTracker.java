package com.draletix;

import com.google.gson.reflect.TypeToken;
import com.draletix.android.Application;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scores how well the child engages with each activity the toy plays. While an activity runs,
 * answers and movements count as engaged interactions and timeouts as missed ones; a skip scores
 * it 0. When the next activity starts (or the current one goes idle) the score, 0..100, is
 * averaged into the selected profile's stored score and sent to the server. The ratio of a
 * profile's score to the average score of all players guides which activity plays next.
 */
public class InteractionTracker {

    public enum InteractionType {
        kInteractionTypeMovement,
        kInteractionTypeTimeout,
        kInteractionTypeAnswer
    }

    private static final String ACTIVITY_SCORES_KEY = "ActivityScores";
    private static final String AVERAGE_SCORES_KEY = "ActivityAverageScores";

    /**
     * An activity with no interaction for this long is scored and closed.
     */
    private static final long IDLE_TIMEOUT_MS = 5 * 60 * 1000;

    private static final Type SCORES_TYPE = new TypeToken<HashMap<String, HashMap<String, String>>>(){}.getType();
    private static final Type AVERAGES_TYPE = new TypeToken<HashMap<String, String>>(){}.getType();

    private static InteractionTracker instance = null;

    /** profile id -> activity id -> score */
    private HashMap<String, HashMap<String, String>> activityScores;
    /** activity id -> average score of all players */
    private HashMap<String, String> averageScores;

    private String currentActivityId = null;
    private int engagedCount = 0;
    private int missedCount = 0;
    private boolean skipped = false;
    private long lastInteractionTime = 0;

    private InteractionTracker() {
        activityScores = (HashMap<String, HashMap<String, String>>) Preferences.getObject(ACTIVITY_SCORES_KEY, SCORES_TYPE);
        if (activityScores == null) {
            activityScores = new HashMap<String, HashMap<String, String>>();
        }
        averageScores = (HashMap<String, String>) Preferences.getObject(AVERAGE_SCORES_KEY, AVERAGES_TYPE);
        if (averageScores == null) {
            averageScores = new HashMap<String, String>();
        }
    }

    public static synchronized InteractionTracker getInstance() {
        if (instance == null) {
            instance = new InteractionTracker();
        }
        return instance;
    }

    /**
     * Refreshes the average scores of all players from the server. Runs on the caller's thread.
     */
    public void startTracking() {
        HashMap<String, String> averages = ServerApi.getAverageScores();
        if (averages != null) {
            synchronized (this) {
                averageScores = averages;
                Preferences.putObject(AVERAGE_SCORES_KEY, averageScores, AVERAGES_TYPE);
            }
        }
    }

    /**
     * Downloads the scores of every profile and the averages in the background. A previous user id
     * other than the current one drops the scores stored for that account first.
     */
    public void fetchActivityScores(final String oldUserId) {
        if (oldUserId != null && !oldUserId.equals(UserSession.getUserId())) {
            setActivityScores(new HashMap<String, HashMap<String, String>>());
        }
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                boolean complete = true;
                for (Profile profile : new ArrayList<Profile>(ProfileManager.getProfiles())) {
                    HashMap<String, String> scores = ServerApi.getProfileActivityScores(profile.getProfile());
                    if (scores != null) {
                        setProfileActivityScores(scores, profile.getProfile());
                    } else {
                        complete = false;
                    }
                }
                startTracking();
                if (complete) {
                    Preferences.setBoolean(UserSession.activityScoreCalledOnceKey, true);
                }
            }
        });
    }

    public synchronized void setProfileActivityScores(HashMap<String, String> scores, String profileId) {
        activityScores.put(profileId, scores);
        Preferences.putObject(ACTIVITY_SCORES_KEY, activityScores, SCORES_TYPE);
    }

    /**
     * Replaces the scores of all profiles (profile id -> activity id -> score).
     */
    public synchronized void setActivityScores(HashMap<String, HashMap<String, String>> scores) {
        activityScores = scores;
        Preferences.putObject(ACTIVITY_SCORES_KEY, activityScores, SCORES_TYPE);
    }

    /**
     * Scores the activity that was running and starts counting for this one.
     */
    public synchronized void recordActivityStart(String activityId) {
        finishActivity();
        currentActivityId = activityId;
        lastInteractionTime = System.currentTimeMillis();
    }

    public synchronized void recordInteraction(InteractionType type) {
        if (type == InteractionType.kInteractionTypeTimeout) {
            missedCount++;
        } else {
            engagedCount++;
        }
        lastInteractionTime = System.currentTimeMillis();
    }

    public synchronized void recordSkip() {
        skipped = true;
    }

    /**
     * Closes the running activity when nothing has happened in it for IDLE_TIMEOUT_MS, so the
     * time the child was away is not scored against the next one.
     */
    public synchronized void checkIdleState() {
        if (currentActivityId != null && System.currentTimeMillis() - lastInteractionTime > IDLE_TIMEOUT_MS) {
            AppLog.debug("InteractionTracker: %s went idle", currentActivityId);
            finishActivity();
        }
    }

    /**
     * Activity id -> the selected profile's score divided by the average score, for activities
     * that have both. Empty without a selected profile.
     */
    public synchronized HashMap<String, String> getActivityRatios() {
        HashMap<String, String> ratios = new HashMap<String, String>();
        HashMap<String, String> scores = activityScores.get(ProfileManager.getSelectedProfileId());
        if (scores == null) {
            return ratios;
        }
        for (String activityId : scores.keySet()) {
            try {
                float average = Float.parseFloat(averageScores.get(activityId));
                if (average > 0) {
                    ratios.put(activityId, Float.toString(Float.parseFloat(scores.get(activityId)) / average));
                }
            } catch (RuntimeException e) {
                // no average, or a score that is not a number
            }
        }
        return ratios;
    }

    /**
     * Stores and submits the running activity's score when anything was recorded for it.
     */
    private void finishActivity() {
        final String activityId = currentActivityId;
        final String profileId = ProfileManager.getSelectedProfileId();
        int total = engagedCount + missedCount;
        boolean recorded = skipped || total > 0;
        int score = skipped ? 0 : (total > 0 ? Math.round(100f * engagedCount / total) : 0);
        currentActivityId = null;
        engagedCount = 0;
        missedCount = 0;
        skipped = false;
        if (activityId == null || !recorded || "0".equals(profileId)) {
            return;
        }

        HashMap<String, String> scores = activityScores.get(profileId);
        if (scores == null) {
            scores = new HashMap<String, String>();
            activityScores.put(profileId, scores);
        }
        String previous = scores.get(activityId);
        if (previous != null) {
            try {
                score = Math.round((Float.parseFloat(previous) + score) / 2f);
            } catch (NumberFormatException e) {
                // the new score replaces one that is not a number
            }
        }
        scores.put(activityId, Integer.toString(score));
        Preferences.putObject(ACTIVITY_SCORES_KEY, activityScores, SCORES_TYPE);

        final HashMap<String, String> submitted = new HashMap<String, String>();
        submitted.put(activityId, Integer.toString(score));
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                ServerApi.submitScores(submitted, profileId);
            }
        });
    }
}
