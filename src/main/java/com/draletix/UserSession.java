/*
 * Keeps the app's account state (logged-in flag, account-exists flag, user id) in static fields
 * mirrored to Preferences, and routes every account, purchase, pack and activity operation to
 * ServerApi. init() must run first at startup: it reloads the persisted flags and, on non-parent
 * builds that already hold an API token, queues server validation and a pack-metadata download.
 * The sign-in paths (signIn, signInWithUserId, register, LoginTask) set the same fields and
 * preference keys, so isLoggedIn() and getUserId() reflect whichever ran last. Offline work such
 * as completed activities, coin deltas and purchased pack ids is cached under preference keys and
 * uploaded later by the sync methods, which drop an entry only once the server accepts it.
 */
package com.draletix;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.draletix.android.Application;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.constants.SerializerAccessor;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.wifi.networkevents.receiver.NetworkConnectionChangeReceiver;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
    /**
     * Preference key for the persisted logged-in flag; it is also the notification name LoginTask
     * posts after a successful login.
     */
    public static final String userLoggedInKey = "UserLoggedIn";
    public static final String userAccountExistsKey = "UserAccountExists";
    public static final String userEmailKey = "UserEmail";
    public static final String userNameKey = "UserName";
    public static final String userPasswordKey = "UserPassword";
    public static final String loggedInUserIdKey = "LoggedInUserID";
    public static final String apiTokenKey = "ApiToken";
    public static final String cachedCompletedActivitiesKey = "CachedCompletedActivities";
    public static final String activityIdKey = "activityID";
    public static final String profileIdKey = "profileID";
    /**
     * Per-user key formats: %s is replaced with getUserId(), so a signed-out device uses the
     * suffix "0", e.g. "UsedCredits-0".
     */
    public static final String usedCreditsKeyFormat = "UsedCredits-%s";
    public static final String purchaseCreditsKeyFormat = "PurchaseCredits-%s";
    /**
     * Re-entry guard for verifyPurchase; it is set before the server call and cleared after it.
     */
    private static boolean purchaseVerificationRunning = false;
    /**
     * Per-profile key format: %s is the selected profile id, and the stored value is a list of
     * pack ids whose first entry is the most recently moved-to-front pack.
     */
    public static final String childPacksKeyFormat = "kChildPacksArrayKey-%s";
    public static final String activityScoreCalledOnceKey = "ActivityScoreCalledOnce";
    public static final String hasToyReportedKeyFormat = "%s-HasToyReported";
    /**
     * In-memory copies of the persisted account flags and user id; init() and the sign-in methods
     * keep them in step with Preferences.
     */
    public static boolean accountExists = false;
    public static boolean loggedIn = false;
    public static String loggedInUserId = null;
    static boolean isPurchaseValid = false, isPurchaseRestored = false;
    /**
     * Guards that stop a second sync or metadata request from starting while one is already marked
     * in progress.
     */
    private static boolean completedActivitiesSyncing = false;
    private static boolean recentPurchasesSyncing = false;
    /**
     * Set by enqueuePacksMetadataDownload and cleared only by PacksMetadataTask after the server
     * returns a pack map, so once a fetch returns no map, later calls queue nothing.
     */
    private static boolean packsMetadataRequested = false;

    /**
     * Must run before the getters are read, because it copies the persisted flags and user id into
     * the static fields.
     */
    public static void init() {
        accountExists = Preferences.getBoolean(userAccountExistsKey);
        loggedIn = Preferences.getBoolean(userLoggedInKey);
        loggedInUserId = Preferences.getString(loggedInUserIdKey);
        ProfileManager.init();
        // Server work starts only on non-parent builds that already hold an API token; a first
        // launch without a token gets its token through ensureToyRegistered or
        // loginWithStoredCredentials instead.
        if(!Application.getInstance().isParent() && !TextUtils.isEmpty(Preferences.getString(apiTokenKey))) {
            AsyncTaskHandler.getInstance().enqueueTask(new AsyncTaskHandler.AsyncTask2<Boolean>() {
                @Override
                public Boolean call() {
                    // The profile download is chained after validation inside one task, so it only
                    // runs when the server accepts the stored user id.
                    boolean serverSuccess = validateUserOnServer();
                    if(serverSuccess)
                        ProfileManager.ensureProfileDownloaded();
                    return serverSuccess;
                }
            }, AsyncTaskHandler.TaskPriority.ASAP);
            // Locally cached metadata is loaded at once so packs are usable while the fresh copy
            // downloads in the background.
            ContentPackManager.loadPacksMetadata();
            enqueuePacksMetadataDownload();
        }
    }

    static public boolean isPurchaseValid() {
        return isPurchaseValid;
    }

    static public void setPurchaseValid(boolean purchaseValid) {
        isPurchaseValid = purchaseValid;
    }

    static public void setPurchaseRestored(boolean purchaseRestored) {
        isPurchaseRestored = purchaseRestored;
    }

    /**
     * Returns "0" instead of null or empty, so the per-user key formats and server calls always
     * get a non-empty id.
     */
    public static String getUserId() {
        if(loggedInUserId == null || loggedInUserId.equals(""))
            return "0";
        return loggedInUserId;
    }


    /**
     * Asks the server to redeem the given code for the current user and returns its answer; a JSON
     * error is logged and reported as false.
     */
    public static boolean isPackAvailable(String packKey) {
        boolean packAvailable = false;
        try {
            packAvailable = ServerApi.redeemUnlockCode(packKey, getUserId());
        } catch (JSONException e) {
            AppLog.error(e);
        }

        return packAvailable;
    }

    /**
     * Does nothing unless logged in and a token was stored under "deviceToken".
     */
    public static void uploadDeviceToken() {
        if(isLoggedIn()) {
            String token = Preferences.getString("deviceToken");
            if(!TextUtils.isEmpty(token))
                ServerApi.setPushToken(token);
        }
    }

    public static void setLoggedInUserId(String id) {
        loggedInUserId = id;
    }


    /**
     * Adds to the running total stored under the per-user key, e.g. a stored 3 plus creditCount 2
     * becomes 5; a negative count lowers it, and zero skips the write and commit.
     */
    public static void addUsedCredits(int creditCount) {
        if(creditCount != 0) {
            String usedCreditsKey = String.format(UserSession.usedCreditsKeyFormat, getUserId());
            Preferences.putInt(usedCreditsKey, Preferences.getInt(usedCreditsKey) + creditCount);
            Preferences.commit();
        }
    }

    /**
     * Same running-total update as addUsedCredits, kept under the separate purchase-credits key.
     */
    public static void addPurchaseCredits(int creditCount) {
        if(creditCount != 0) {
            String purchaseCreditsKey = String.format(UserSession.purchaseCreditsKeyFormat, getUserId());
            Preferences.putInt(purchaseCreditsKey, Preferences.getInt(purchaseCreditsKey) + creditCount);
            Preferences.commit();
        }
    }


    public static boolean hasAccount() {
        return accountExists;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Reads the user id straight from Preferences rather than the static field, so it sees what
     * the last login stored even before init() copied it.
     */
    public static boolean validateUserOnServer() {
        return ServerApi.validateCustomer(Preferences.getString(loggedInUserIdKey));
    }


    /**
     * When no API token is stored, logs in or registers with the device id as the name and the
     * value AppUtils.getADLER32 derives from it as the password, via a queued LoginTask.
     */
    public static void ensureToyRegistered() {
        if(TextUtils.isEmpty(Preferences.getString(apiTokenKey))) {
            AppLog.debug("loginOrRegisterToy called");
            final String deviceId = AppUtils.getDeviceId();
            final String deviceIdHash = AppUtils.getADLER32(deviceId);
            AsyncTaskHandler.getInstance().enqueueTask(new LoginTask(deviceId, deviceIdHash), AsyncTaskHandler.TaskPriority.ASAP);
        }
        else {
            AppLog.debug("loginOrRegisterToy already done");
            // With a token already present, activity scores are fetched only once, as tracked by
            // the activityScoreCalledOnceKey flag.
            if(!Preferences.getBoolean(UserSession.activityScoreCalledOnceKey)) {
                InteractionTracker.getInstance().fetchActivityScores(null);
            }
        }
        // Common phrases are fetched whenever none are loaded, whether or not a login was queued.
        if(AudioPlaybackManager.getInstance().getCommonPhrases() == null) {
            AsyncTaskHandler.getInstance().enqueueTask(new AudioPlaybackManager.CommonPhrasesTask(),
                    AsyncTaskHandler.TaskPriority.ASAP);
        }
    }

    /**
     * Skips login only when both a token and a selected profile exist; a token alone still
     * triggers a fresh LoginTask.
     */
    public static void loginWithStoredCredentials() {
        if(!TextUtils.isEmpty(Preferences.getString(apiTokenKey)) && ProfileManager.getSelectedProfile() != null) {
            AppLog.debug("loginOrRegisterToy already done");
        }
        else {
            String userName = getUserName();
            String password = getUserPassword();
            // When either stored credential is empty, both are replaced with the
            // SerializerAccessor values and written back, so the next call reuses the same pair.
            if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                userName = SerializerAccessor.getHandle();
                password = SerializerAccessor.getSerializedProperty();
                Preferences.putString(UserSession.userNameKey, userName);
                Preferences.putString(UserSession.userPasswordKey, password);
            }
            AppLog.debug("loginOrRegisterToy %s", userName);
            AsyncTaskHandler.getInstance().enqueueTask(new LoginTask(userName, password), AsyncTaskHandler.TaskPriority.ASAP);
        }
    }

    public static String getUserEmail() {
        return Preferences.getString(userEmailKey);
    }

    /**
     * Runs the server login on the calling thread and returns its result; empty or null
     * credentials skip the server and return false.
     */
    public static boolean signIn(String username, String password){
        boolean loginSuccess = false;
        // The previous user id is captured before login changes it, so fetchActivityScores can be
        // told which user's scores were held before.
        final String oldUserId = String.format("%s", UserSession.getUserId());
        if (username != null && !username.equals("") && password != null && !password.equals("")) {
            try {
                loginSuccess = ServerApi.loginCustomer(username, password);
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        // On success the flags and credentials are saved, then init() is re-run so the stored
        // token drives validation and metadata loading for the new user.
        if (loginSuccess) {
            loggedIn = true;
            accountExists = true;
            ContentPackManager.startVersionCheckIfNotParent();
            Preferences.putString(userEmailKey, username);
            Preferences.putString(userPasswordKey, password);
            Preferences.setBoolean(userLoggedInKey, loggedIn);
            Preferences.setBoolean(userAccountExistsKey, accountExists);
            enqueuePacksMetadataDownload();
            ProfileManager.init();
            init();
            (Application.getInstance().getSmartToyApplicationDelegate()).registerUserWithAnalytics();
            InteractionTracker.getInstance().fetchActivityScores(oldUserId);

            // Reports the login play status once per device: a random UUID is created and stored
            // on first use, and the "play-status-loggedIn" flag keeps the result so later sign-ins
            // skip the call when it succeeded.
            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!Preferences.getBoolean("play-status-loggedIn")) {
                            String uuid = Preferences.getString("play-status-uuid");
                            if (uuid == null || uuid.equals(""))
                            {
                                uuid = UUID.randomUUID().toString();
                                Preferences.putString("play-status-uuid", uuid);
                            }
                            if (uuid != null && !uuid.equals(""))
                                Preferences.setBoolean("play-status-loggedIn", ServerApi.logPlayStatus(uuid, true, 0, false, true, !TextUtils.isEmpty(loggedInUserId) ? loggedInUserId : null));
                        }
                    } catch (Exception e) {
                        AppLog.error(e);
                    }
                }
            });

        }

        return loginSuccess;
    }


    /**
     * Same login as signIn, but it copies the user id that the login left in Preferences into the
     * static field and defers the play-status report to a LoginStatusTask at Sleep priority.
     */
    public static boolean signInWithUserId(String username, String password){
        boolean loginSuccess = false;
        final String oldUserId = String.format("%s", UserSession.getUserId());
        if (username != null && !username.equals("") && password != null && !password.equals("")) {
            try {
                loginSuccess = ServerApi.loginCustomer(username, password);
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        if (loginSuccess) {
            loggedIn = true;
            accountExists = true;
            loggedInUserId = Preferences.getString(loggedInUserIdKey);

            Preferences.putString(userEmailKey, username);
            Preferences.putString(userPasswordKey, password);
            Preferences.setBoolean(userLoggedInKey, loggedIn);
            Preferences.setBoolean(userAccountExistsKey, accountExists);

            ProfileManager.init();

            ContentPackManager.loadPacksMetadata();
            enqueuePacksMetadataDownload();
            (Application.getInstance().getSmartToyApplicationDelegate()).registerUserWithAnalytics();
            InteractionTracker.getInstance().fetchActivityScores(oldUserId);
            AsyncTaskHandler.getInstance().enqueueTask(new LoginStatusTask(loggedInUserId), AsyncTaskHandler.TaskPriority.Sleep);
        }

        return loginSuccess;
    }

    /**
     * Registers and, on success, treats the user as logged in; unlike the sign-in paths, it
     * commits Preferences here and triggers no metadata download.
     */
    public static boolean register(String username, String password) {
        boolean registered = false;

        final String oldUserId = String.format("%s", UserSession.getUserId());
        try {
           registered = ServerApi.registerCustomer(username, password);
        } catch (JSONException e) {
            AppLog.error(e);
        }
        if (registered) {
            loggedIn = true;
            accountExists = true;
            ProfileManager.init();
            Preferences.putString(userEmailKey, username);
            Preferences.putString(userPasswordKey, password);

            Preferences.setBoolean(userLoggedInKey, loggedIn);
            Preferences.setBoolean(userAccountExistsKey, accountExists);
            Preferences.commit();

            (Application.getInstance().getSmartToyApplicationDelegate()).registerUserWithAnalytics();
            InteractionTracker.getInstance().fetchActivityScores(oldUserId);
        }

        return registered;
    }

    /**
     * Returns the server's result for a password reset request; a JSON error is logged and
     * reported as false.
     */
    public static boolean forgotPassword(String email) {
        boolean passwordReset = false;
        try {
            passwordReset = ServerApi.forgotPassword(email);
        } catch (JSONException e) {
            AppLog.error(e);
        }
        return passwordReset;
    }

    /**
     * Updates the user's email address.
     */
    public static boolean updateEmail(String email) {
        boolean emailUpdated = false;
        try
        {
            emailUpdated = ServerApi.updateEmail(email);
        }
        catch(JSONException e)
        {
            AppLog.error(e);
        }
        return emailUpdated;
    }

    /**
     * Updates the user's password.
     */
    public static boolean updatePassword(String password)
    {
        boolean passwordUpdated = false;
        try
        {
            passwordUpdated = ServerApi.updatePassword(password);
        }
        catch(JSONException e)
        {
            AppLog.error(e);
        }
        return passwordUpdated;
    }

    /**
     * Sends the profile to ServerApi.createProfile and returns whether it was created; any
     * exception is logged and reported as false.
     */
    public static boolean isItemAvailable(Profile profile) {
        boolean profileCreated = false;
        try {
            profileCreated = ServerApi.createProfile(profile);
        } catch (Exception e) {
            AppLog.error(e);
        }
        return profileCreated;
    }

    /**
     * Asks the server to delete the profile with the given id and returns the result; any
     * exception is logged and reported as false.
     */
    public static boolean isPackRegistered(String profileId) {
        boolean profileDeleted = false;
        try {
            profileDeleted = ServerApi.deleteProfile(profileId);
        } catch (Exception e) {
            AppLog.error(e);
        }
        return profileDeleted;
    }


    /**
     * Clears the login flag, stored email, password and API token, and drops all profiles; the
     * account-exists flag and the userNameKey value are left in place.
     */
    public static void logout() {
        loggedIn = false;
        String.format("%s", UserSession.getUserId());
        Preferences.setBoolean(userLoggedInKey, loggedIn);
        Preferences.remove(userEmailKey);
        Preferences.remove(userPasswordKey);
        Preferences.remove(apiTokenKey);
        loggedInUserId = null;
        ProfileManager.clearProfiles();
    }

    public static void onLogout() {}


    // Completed activities are cached locally and uploaded later by syncCompletedActivities()
    public static void recordCompletedActivity(String activityId, String profileId) {
        JSONArray cachedCompletedActivities = null;
        try {
            String completedActivitiesString = Preferences.getString(cachedCompletedActivitiesKey);
            if (completedActivitiesString != null && completedActivitiesString.length() != 0) {
                cachedCompletedActivities = new JSONArray(completedActivitiesString);
            }
        }
        catch (JSONException jex) {
            // If the stored JSON cannot be parsed, the list starts empty, so the write below
            // replaces the old string with only the new entry.
            AppLog.error(jex);
        }
        if (cachedCompletedActivities == null) {
            cachedCompletedActivities = new JSONArray();
        }
        boolean hasSingleActivity = true;
        for (int i = 0; i < cachedCompletedActivities.length(); i++) {
            JSONObject obj = cachedCompletedActivities.optJSONObject(i);
            String cachedActivityId = obj.optString(activityIdKey);
            String cachedProfileId = obj.optString(profileIdKey);
            if (activityId.equals(cachedActivityId) && profileId.equals(cachedProfileId)) {
                hasSingleActivity = false;
                break;
            }
        }
        if (hasSingleActivity) {
            JSONObject newObject = new JSONObject();
            try {
                newObject.putOpt(activityIdKey, activityId);
                newObject.putOpt(profileIdKey, profileId);
                cachedCompletedActivities.put(newObject);
            }
            catch (JSONException jex) {
                AppLog.error(jex);
            }
            Preferences.put(cachedCompletedActivitiesKey, cachedCompletedActivities.toString());
            Preferences.commit();
        }
    }

    public static void syncCompletedActivities() {
        // Runs only with a network and a logged-in user, and returns at once if another sync is
        // already marked as running.
        if(AppUtils.isNetworkAvailable() && isLoggedIn()) {
            if(!completedActivitiesSyncing) {
                completedActivitiesSyncing = true;
                try {
                    String completedActivitiesString = Preferences.getString(cachedCompletedActivitiesKey);
                    JSONArray cachedCompletedActivities = new JSONArray();
                    if(completedActivitiesString != null && completedActivitiesString.length() != 0) {
                        cachedCompletedActivities = new JSONArray(completedActivitiesString);
                    }
                    if(cachedCompletedActivities != null && cachedCompletedActivities.length() > 0) {
                        // First pass drops duplicate pairs and saves the de-duplicated list, so a
                        // pair recorded twice is uploaded once.
                        JSONArray uniqueActivities = new JSONArray();
                        for(int i = 0; i < cachedCompletedActivities.length(); i++) {
                            JSONObject obj = cachedCompletedActivities.optJSONObject(i);
                            String cachedActivityId = obj.optString(activityIdKey);
                            String cachedProfileId = obj.optString(profileIdKey);

                            boolean singleActivity = true;
                            for(int j = 0; j < uniqueActivities.length(); j++) {
                                JSONObject uact = uniqueActivities.optJSONObject(j);
                                String uniqueActivityId = uact.optString(activityIdKey);
                                String uniqueProfileId = uact.optString(profileIdKey);
                                if(cachedActivityId.equals(uniqueActivityId) && cachedProfileId.equals(uniqueProfileId)) {
                                    singleActivity = false;
                                    break;
                                }
                            }
                            if(singleActivity)
                                uniqueActivities.put(obj);
                        }
                        Preferences.put(cachedCompletedActivitiesKey, uniqueActivities.toString());
                        Preferences.commit();

                        JSONArray failedUploads = new JSONArray();
                        for(int i = 0; i < uniqueActivities.length(); i++) {
                            // Stops at once if the user logs out part way, leaving the entries not
                            // yet uploaded in the cache.
                            if(!isLoggedIn()){
                                completedActivitiesSyncing = false;
                                return;
                            }
                            JSONObject obj = uniqueActivities.optJSONObject(i);
                            String activityId = obj.optString(activityIdKey);
                            String profileId = obj.optString(profileIdKey);
                            if(activityId != null && profileId != null) {
                                boolean completed = ServerApi.completeActivity(activityId, profileId);
                                if(completed) {
                                    // After a successful upload the list is re-read from
                                    // Preferences, so entries recorded during the upload are kept,
                                    // then the uploaded pair is removed and saved.
                                    String completedActivitiesString1 = Preferences.getString(cachedCompletedActivitiesKey);
                                    uniqueActivities = new JSONArray();
                                    if(completedActivitiesString1 != null && completedActivitiesString1.length() != 0) {
                                        uniqueActivities = new JSONArray(completedActivitiesString1);
                                    }
                                    for(int j = 0; j < uniqueActivities.length(); j++) {
                                        JSONObject uact = uniqueActivities.optJSONObject(j);
                                        String uaActivityId = uact.optString(activityIdKey);
                                        String uaProfileId = uact.optString(profileIdKey);
                                        if(activityId.equals(uaActivityId) && profileId.equals(uaProfileId)) {
                                            uniqueActivities = AppUtils.removeJsonItem(uniqueActivities, j);
                                            Preferences.put(cachedCompletedActivitiesKey, uniqueActivities.toString());
                                            Preferences.commit();
                                            // Removing the item shifts the later ones down, so the
                                            // index is stepped back: with [A,B,C], uploading A at
                                            // i=0 leaves [B,C], i becomes -1 and the loop's
                                            // increment makes the next pass read B at 0.
                                            i--;
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // A rejected upload stays in the cached list, so the next sync
                                    // retries it.
                                    failedUploads.put(obj);
                                }
                            }
                        }
                    }
                }
                catch(JSONException jex) {
                    AppLog.error(jex);
                }
                // The guard is released here as well as on the early logout return, so a JSON
                // error does not block later syncs.
                completedActivitiesSyncing = false;
            }
        }
    }

    /**
     * Runs on the executor; for each profile it applies the coin delta stored under
     * "CoinsChanged-<profile>-<customer>" to the profile's coins and sends the total to the
     * server.
     */
    public static void syncCoinChanges()
    {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                //For each profile that we have unpersisted coin commands, persist the coins here and reset the delta
                for(Profile p : ProfileManager.getProfiles()) {
                    String coinsChangedKey = String.format("CoinsChanged-%s-%s", p.getProfile(), p.getCustomer());
                    int currentCoins = p.getCoins();
                    int coinDelta = Preferences.getInt(coinsChangedKey);
                    if(coinDelta != 0) {
                        int newCoins = currentCoins + coinDelta;
                        // The total is clamped at zero, e.g. 5 coins with a delta of -8 sends 0.
                        if(newCoins < 0) {
                            newCoins = 0;
                        }
                        boolean persisted = ServerApi.setCoins(newCoins, p.getProfile());
                        // The local coins are updated and the delta reset only when the server
                        // accepted the total; on failure the delta is kept for the next call.
                        if(persisted) {
                            p.setCoins(newCoins);
                            Preferences.putInt(coinsChangedKey, 0);
                            Preferences.commit();
                        }
                    }
                }

            }
        });
    }


    /**
     * Returns the per-user list of pack ids awaiting upload, or whatever Preferences.getObject
     * yields when none is stored; syncRecentPurchases drains it.
     */
    public static ArrayList<String> getRecentlyPurchasedPackIds(){
        String key = String.format("RecentlyPurchasedPackIDs-%s", UserSession.getUserId());
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return (ArrayList<String>)Preferences.getObject(key, type);
    }

    /**
     * Runs the subscription check on the calling thread and records its result as both the valid
     * and restored purchase state; a call made while one is marked running does nothing.
     */
    public static void verifyPurchase(String signatureData, final String profileId) {
        if (signatureData != null && signatureData.toString() != null && !purchaseVerificationRunning) {
            purchaseVerificationRunning = true;
            boolean isPackPurchaseValid = ServerApi.createSubscription(UserSession.getUserId(), signatureData, null);
            setPurchaseValid(isPackPurchaseValid);
            setPurchaseRestored(isPackPurchaseValid);
            purchaseVerificationRunning = false;
        }
    }



    /**
     * Adds the SKU to the per-user in-progress list only if it is not already present, so each SKU
     * appears once; a null SKU is ignored.
     */
    public static void addPaymentInProgress(String itemSku){
        if(itemSku != null) {
            String key = String.format("PaymentsInProgress-%s", UserSession.getUserId());
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            ArrayList<String> paymentsInProgress = (ArrayList<String>)Preferences.getObject(key, type);
            if (paymentsInProgress == null)
                paymentsInProgress = new ArrayList<String>();
            if(!paymentsInProgress.contains(itemSku)) {
                paymentsInProgress.add(itemSku);
                Preferences.putObject(key, paymentsInProgress, type);
                Preferences.commit();
            }

        }
    }
    /**
     * Removes the oldest entry, so SKUs leave the list in the order addPaymentInProgress added
     * them.
     */
    public static void popPaymentInProgress(){
        String key = String.format("PaymentsInProgress-%s", UserSession.getUserId());
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        ArrayList<String> paymentsInProgress = (ArrayList<String>)Preferences.getObject(key, type);
        if (paymentsInProgress != null && paymentsInProgress.size() > 0) {
            paymentsInProgress.remove(0);
        }
        Preferences.putObject(key, paymentsInProgress, type);
        Preferences.commit();
    }

    public static boolean isFeatureEnabled() {
        return true;

    }



    /**
     * Uploads each stored pack id and then saves only the ids the server rejected, so accepted ids
     * leave the list and rejected ones are retried next time.
     */
    public static void syncRecentPurchases(){
        if(!recentPurchasesSyncing) {
            recentPurchasesSyncing = true;
            if(AppUtils.isNetworkAvailable() && isLoggedIn()) {
                ArrayList<String> recentlyPurchasedPackIds = getRecentlyPurchasedPackIds();
                if (recentlyPurchasedPackIds != null && recentlyPurchasedPackIds.size() > 0) {
                    ArrayList<String> failedPacks = new ArrayList<String>();
                    for (int i = 0; i < recentlyPurchasedPackIds.size(); i++) {
                        // On logout part way the stored list is not rewritten, so every id stays
                        // queued.
                        if(!isLoggedIn()){
                            recentPurchasesSyncing = false;
                            return;
                        }
                        String packId = recentlyPurchasedPackIds.get(i);
                        if (!ServerApi.purchasePack(packId)) {
                            failedPacks.add(packId);
                        }
                    }
                    String key = String.format("RecentlyPurchasedPackIDs-%s", UserSession.getUserId());
                    Preferences.putObject(key, failedPacks, new TypeToken<ArrayList<String>>(){}.getType());
                    Preferences.commit();
                    recentPurchasesSyncing = false;

                    // A pack version check follows a completed pass so newly purchased packs can
                    // be fetched.
                    ContentPackManager.startVersionCheckIfNotParent();
                }
            }
            // Also reached when offline, logged out or with nothing queued, so the guard never
            // stays set on those paths.
            recentPurchasesSyncing = false;
        }

    }

    /**
     * Queues at most one PacksMetadataTask at a time, and never on parent builds.
     */
    public static void enqueuePacksMetadataDownload() {
        if(!Application.getInstance().isParent() && !packsMetadataRequested) {
            packsMetadataRequested = true;
            AsyncTaskHandler.getInstance().enqueueTask(new PacksMetadataTask(), AsyncTaskHandler.TaskPriority.Priority);
        }
    }


    /**
     * Sends the event name and the payload's text, joined by a space, as one log line for the
     * selected profile on the executor.
     */
    public static void sendEventAsync(final String eventName, final JSONObject eventPayload) {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                String profileId = ProfileManager.getSelectedProfileId();
                boolean success = ServerApi.sendLog(eventName + " " + eventPayload, profileId);
                if(!success) {
                }
            }
        });
    }


    /**
     * Sends the same "name payload" log line as sendEventAsync, also tagged with the selected
     * profile.
     */
    public static void sendStatusAsync(final String eventName, final JSONObject eventPayload) {
        Application.getInstance().runOnExecutor(new Runnable() {
            @Override
            public void run() {
                String profileId = ProfileManager.getSelectedProfileId();
                boolean success = ServerApi.sendLog(eventName + " " + eventPayload, profileId);
                if(!success) {
                }
            }
        });
    }

    /**
     * Queues the activation on the task handler at Priority level; the server result becomes the
     * task's Boolean result.
     */
    public static void activatePacks(ArrayList<String> packIds, String profileId) {
        AsyncTaskHandler.getInstance()
                .enqueueTask(new ActivatePacksTask(packIds, profileId), AsyncTaskHandler.TaskPriority.Priority);
    }

    public static void deactivatePacks(ArrayList<String> packIds, String profileId) {
        AsyncTaskHandler.getInstance()
                .enqueueTask(new DeactivatePacksTask(packIds, profileId), AsyncTaskHandler.TaskPriority.Priority);
    }

    /**
     * Holds the ids and profile until the handler calls call(), which makes one server request for
     * the whole list.
     */
    static class ActivatePacksTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
        private ArrayList<String> packIds;
        private String profileId;

        public ActivatePacksTask(ArrayList<String> pids, String pId) {
            this.packIds = pids;
            this.profileId = pId;
        }

        @Override
        public Boolean call() {
            AppLog.error("Async Activate Packs");
            return ServerApi.activatePacks(packIds, profileId);
        }
    }

    /**
     * Mirror of ActivatePacksTask that calls the server's deactivate request.
     */
    static class DeactivatePacksTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
        private ArrayList<String> packIds;
        private String profileId;

        public DeactivatePacksTask(ArrayList<String> pids, String pId) {
            this.packIds = pids;
            this.profileId = pId;
        }

        @Override
        public Boolean call() {
            AppLog.error("Async Deactivate packs");
            return ServerApi.deactivatePacks(packIds, profileId);
        }
    }


    /**
     * Reads the ordered pack-id list kept for the currently selected profile, as written by
     * moveChildPackToFront.
     */
    public static ArrayList<String> getChildPacks() {
        String selectedProfileId = ProfileManager.getSelectedProfileId();
        String key = String.format(childPacksKeyFormat, selectedProfileId);
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return (ArrayList<String>)Preferences.getObject(key, type);
    }

    /**
     * Removes the pack's id from the selected profile's list and reinserts it at index 0, creating
     * the list when none is stored, then saves it.
     */
    public static void moveChildPackToFront(Pack pack) {
        String selectedProfileId = ProfileManager.getSelectedProfileId();
        String key = String.format(childPacksKeyFormat, selectedProfileId);
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        ArrayList<String> childPacks = (ArrayList<String>)Preferences.getObject(key, type);
        if(childPacks == null) {
            childPacks = new ArrayList<String>();
        }
        childPacks.remove(pack.getId());
        childPacks.add(0, pack.getId());
        Preferences.putObject(key, childPacks, type);
        Preferences.commit();
    }

    /**
     * Fetches scores on the calling thread and hands them to InteractionTracker only when logged
     * in and the server returned a map.
     */
    public static void syncProfileData(final String profileId) {
        if (isLoggedIn()) {
            HashMap<String, String> profileActivities = ServerApi.getProfileActivityScores(profileId);
            if (profileActivities != null) {
                InteractionTracker.getInstance().setProfileActivityScores(profileActivities, profileId);
            }
        }
    }

    /**
     * Passes scores keyed by profile straight to InteractionTracker without contacting the server.
     */
    public static void pushProfileUpdate(HashMap<String, HashMap<String, String>> profileActivities) {
        InteractionTracker.getInstance().setActivityScores(profileActivities);

    }


    public static String getUserName() {
        return Preferences.getString(userNameKey);
    }
    public static String getUserPassword() {
        return Preferences.getString(userPasswordKey);
    }

    /**
     * Uploads the given history array for the current user id and returns the server's result.
     */
    public static boolean importHistory(JSONArray historyArray) {
        return ServerApi.updateToys(historyArray, getUserId());
    }

    /**
     * Returns null, without a server call, when no user is logged in.
     */
    public static ArrayList<HashMap<String, String>> getPlayHistory() {
        if(isLoggedIn()) {
            return ServerApi.getToys(getUserId());
        }
        return null;
    }

    /**
     * Runs as an ASAP task; the local teardown and finishAction happen only after the server
     * confirms the account was deleted.
     */
    public static void clearAccountHistory(final Runnable finishAction) {
        AsyncTaskHandler.getInstance().enqueueTask(new AsyncTaskHandler.AsyncTask2<Boolean>() {
            @Override
            public Boolean call() {
                AppLog.debug("Clear Account History.");
                try {
                    if (ServerApi.deleteAccount(getUserId())) {
                        Application.getInstance().getSmartToyApplicationDelegate().cancelAllAppAlarms();
                        UserSession.logout();
                        com.amazon.avs.AvsClient.getInstance().logout();
                        // Network change events are ignored from here on, so removing every saved
                        // Wi-Fi network does not trigger the connection-change handling.
                        NetworkConnectionChangeReceiver.ignoreEvents = true;
                        (Application.getInstance().getSmartToyApplicationDelegate()).removeAllWiFiNetworks();
                        // These keys hold pack, dictionary and phrase data, which does not belong
                        // to the account, so they survive the wipe along with the delegate's own
                        // keys.
                        ArrayList<String> keysToKeep = new ArrayList<>();
                        keysToKeep.add("COBALT_AM_VERSION_KEY");
                        keysToKeep.add("COBALT_AMCONFIG_VERSION_KEY");
                        keysToKeep.add("PacksMetadata");
                        keysToKeep.add("bundled-packs-extracted");
                        keysToKeep.add("Speech_Dictionary");
                        keysToKeep.add("ContentPacks");
                        keysToKeep.add("CommonPhrases");

                        keysToKeep.addAll(Application.getInstance().getSmartToyApplicationDelegate().keysToPersist());

                        Preferences.clearAllExcept(keysToKeep);
                        Preferences.commit();
                        if (finishAction != null)
                            finishAction.run();
                    }
                }
                catch (Exception e){
                    AppLog.warn(e);
                }

                // The task reports true even when deletion failed or threw; only finishAction not
                // running shows the failure.
                return true;
            }
        }, AsyncTaskHandler.TaskPriority.ASAP);
    }

//================= TASKS ====================
    public static class PacksMetadataTask extends AsyncTaskHandler.AsyncTask2<Boolean> {

        /**
         * The fixed tag names this download task on the handler.
         */
        public PacksMetadataTask() {
            setTag("PacksMetaDataDownloader");
        }

        @Override
        public Boolean call() {
            boolean success = false;
            try {
                // Requests packs for all known profiles in one call; only a non-null map is saved,
                // and only then is the request flag cleared.
                HashMap<String, ArrayList<Pack>> packsMap = ServerApi.getPacksByProfile(ProfileManager.getProfiles());
                if (packsMap != null) {
                    ContentPackManager.saveMetadata(packsMap);
                    // The task's result is the dictionary download outcome, so a saved pack map
                    // with a failed dictionary fetch still returns false.
                    success = ServerApi.downloadDictionary(null);
                    packsMetadataRequested = false;
                }
            } catch(Exception e) {
                AppLog.error(e);
                success = false;
            }
            return success;
        }
    }

    public static class SinglePackMetadataTask extends AsyncTaskHandler.AsyncTask2<Boolean> {

        private String profileId = null;
        /**
         * The tag includes the profile id, so tasks for different profiles get different tags.
         */
        public SinglePackMetadataTask(String pId) {
            setTag("SinglePackMetaDataDownloader-" + pId);
            this.profileId = pId;
        }

        @Override
        public Boolean call() {
            boolean success = false;
            try {
                AppLog.error("Async Packs Metadata downloader");
                // Fetches the packs of this one profile and caches them for it; a null result
                // leaves the cache as it was and returns false.
                ArrayList<Pack> pArray = ServerApi.loadPacks(profileId);
                if (pArray != null) {
                    AppLog.error("Update Profile: packsForProfile SUCCESS");
                    ContentPackManager.cachePacks(pArray, profileId);
                    success = true;
                }
            } catch(Exception e) {
                AppLog.error(e);
            }
            return success;
        }
    }


    /**
     * Deferred form of the play-status report used by signInWithUserId, holding the user id
     * captured when it was queued.
     */
    static class LoginStatusTask extends AsyncTaskHandler.AsyncTask2<Boolean> {

        private String userId;

        public LoginStatusTask(String id){
            this.userId = id;
        }

        @Override
        public Boolean call() {
            boolean success = false;
            try {
                AppLog.error("Async Check login status");
                // Returns true without a server call when the status was already reported;
                // otherwise the server result is both returned and stored as the flag.
                if (!Preferences.getBoolean("play-status-loggedIn")) {
                    String uuid = Preferences.getString("play-status-uuid");
                    if (uuid == null || uuid.equals("")) {
                        uuid = UUID.randomUUID().toString();
                        Preferences.putString("play-status-uuid", uuid);
                    }
                    if (uuid != null && !uuid.equals("")) {
                        success = ServerApi.logPlayStatus(uuid, true, 0, false, true, !TextUtils.isEmpty(userId) ? userId : null);
                        Preferences.setBoolean("play-status-loggedIn", success);
                    }
                    else {
                        success = true;
                    }
                }
                else {
                    success = true;
                }
            } catch(Exception e) {
                AppLog.error(e);
                success = false;
            }
            return success;
        }
    }


    /**
     * Queued login used by ensureToyRegistered and loginWithStoredCredentials, set up as a
     * persistent task tagged "LoginTask" with requiresApi off and requiresActive on.
     */
    private static class LoginTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
        private String email, password;
        public LoginTask(String e, String p) {
            super();
            this.setTag("LoginTask");
            this.setPersistent(true);
            this.setRequiresApi(false);
            this.setRequiresActive(true);
            this.email = e;
            this.password = p;
        }

        @Override
        public Boolean call() {
            return doLogin();
        }

        public boolean doLogin() {
            boolean success = false;
            try {
                // One call logs in or registers the pair; on success the user id that call left in
                // Preferences becomes the static user id.
                success = ServerApi.loginOrRegister(email, password);
                if (success) {
                    loggedIn = true;
                    accountExists = true;
                    loggedInUserId = Preferences.getString(loggedInUserIdKey);
                    Preferences.setBoolean(userLoggedInKey, loggedIn);
                    Preferences.setBoolean(userAccountExistsKey, accountExists);
                    // Listeners receive the logged-in notification before analytics registration
                    // and the score fetch, which are followed by a commit.
                    NotificationCenter.getInstance().postNotification(userLoggedInKey);
                    (Application.getInstance().getSmartToyApplicationDelegate()).registerUserWithAnalytics();
                    InteractionTracker.getInstance().fetchActivityScores(null);
                    Preferences.commit();

                    // Embedded toy builds also ask ToyMessenger to send an API token request after
                    // login.
                    if (Application.getInstance().isEmbeddedToy()) {
                        ToyMessenger.getInstance().sendApiTokenRequest();

                    }
                }
            }
            catch(Exception e) {
                AppLog.error(e);
                success = false;
            }
            return success;
        }

    }
}
