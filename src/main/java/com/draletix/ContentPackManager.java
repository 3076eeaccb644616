/*
 * Keeps content packs on the device and in sync with the server, using static state only. It
 * resolves a data directory, loads per-profile pack metadata and a pack-id-to-version map from
 * Preferences, and builds every content path from that directory. A version check runs as a
 * background task. Once the app version meets the server's minimum, a second task fetches the pack
 * list, caches it per profile, queues thumbnail and pack downloads, and deletes pack folders that
 * are no longer listed. initDataPaths must run before any path helper is used, and
 * extractBundledContent can seed the same storage from bundled assets.
 */
package com.draletix;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draletix.activity2.ActivityManager2;
import com.draletix.android.Application;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.http.HttpRequests;
import com.draletix.http.ServerApi;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.util.Utils;
import com.calveza.cobalt.DefaultFilesDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPackManager {
    /**
     * Set to true only by VersionCheckTask, once the app version meets the server minimum, and
     * never reset in this class. It gates scheduleUpdateCheck and the shortcut taken in
     * scheduleVersionCheck.
     */
    private static boolean versionCheckPassed = false;
    private static boolean initialized = false;
    private static boolean contentLoadPending = false;
    private static boolean updateCheckPending = false;
    /**
     * Set by VersionCheckTask when the app version is below the server's currentVersion. It is
     * read through isUpdateAvailable.
     */
    private static boolean updateAvailable = false;
    /**
     * Set by VersionCheckTask when the app version is below the server's minApiVersion. In that
     * case versionCheckPassed stays false and no pack sync is scheduled.
     */
    private static boolean apiVersionTooOld = false;
    private static boolean updateRequired = false;
    /**
     * Mirrors the "NewAudioContentReadyForPlay" preference. It is loaded in initDataPaths and
     * cleared through clearNewAudioReady.
     */
    private static boolean newAudioReady = false;
    private static double pollIntervalSeconds = 30;

    public static final String PACKS_METADATA_KEY = "PacksMetadata";
    public static final String CONTENT_PACKS_KEY = "ContentPacks";
    public static final String COMMON_PHRASES_KEY = "CommonPhrases";
    /**
     * Filled with the current language, so the thumbnail wipe in resetThumbnailsFirstRun happens
     * once per language.
     */
    public static final String THUMBS_FIRST_RUN_FORMAT = "ThumbsFirstRunCompleted-%s";

    public static final String ACTIVITIES_DB_NAME = "activities.sqlite";
    private static final String THUMBNAIL_FILE_NAME = "thumbnail.png";

    private static final String CONFIG_FILE_NAME = "config.txt";

    private static final int PACK_CACHE_SIZE = 29;

    /**
     * Maps each pack id to its installed version string and is persisted under CONTENT_PACKS_KEY.
     * getPackPath and getThumbnailFilePath read this field directly rather than through
     * getPacksJson, so it must already be loaded when they are called.
     */
    private static JSONObject packsJson = null;
    /**
     * Pack lists keyed by profile id. Key "0" holds the built-in packs after extraction, and it is
     * also used for the server list when no profile is selected.
     */
    private static HashMap<String, ArrayList<Pack>> packsMetadata = null;

    /**
     * Set by initDataPaths and always ends with a separator, so the relative folder names below
     * are appended to it directly.
     */
    public static String dataDirectory = null;
    public static String activityPacksDir = "activitypacks";
    public static String imagesDir = "images";
    public static String fontsDir = "fonts";
    public static String zipDownloadsDir = "zipDownloads";
    public static String thumbnailsDir = "thumbnails";
    public static String appDataDir = null;
    public static String packsAudioDir = "packsaudio";

    /**
     * Caps how many files one /api/zip request URL may list, in both buildZipUrl and
     * buildZipUrlFromJson.
     */
    public static final int MAX_FILES_PER_ZIP = 50;
    public static final String EMBEDDED_CONTENT_DIR = "embedded_content/content/default";
    /**
     * Preference keys for the two hashes that extractBundledContent reads from the bundled
     * version.json.
     */
    public static final String AM_VERSION_KEY_NAME = "COBALT_AM_VERSION_KEY";
    public static final String AMCONFIG_VERSION_KEY_NAME = "COBALT_AMCONFIG_VERSION_KEY";

    public static final String AEC_CHANNEL_ONE_FILE = "aec-channel-one.pcm";
    public static final String AEC_CHANNEL_TWO_FILE = "aec-channel-two.pcm";

    /**
     * Embedded toys keep data per language and locale in internal storage. Otherwise external app
     * storage is used when mounted, with internal storage as fallback. The path ends with a
     * separator either way.
     */
    public static void initDataPaths(String localeCode) {
        // Any exception here leaves dataDirectory and appDataDir unchanged (null on first use).
        // Execution still continues below, so initialized is set to true even then.
        try {
            if (Application.getInstance().isEmbeddedToy()) {
                // The result is nested by language and locale. For example, language "en" and
                // locale code "US" give <filesDir>/en/US/.
                dataDirectory = Application.getInstance().getApplicationContext().getFilesDir().getAbsolutePath()  + File.separator + AppUtils.getLanguage() + File.separator + localeCode + File.separator;
            } else {
                Context context = Application.getInstance().getApplicationContext();
                String state = Environment.getExternalStorageState();

                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // We can read and write the media
                    File dataPath = context.getExternalFilesDir(null);
                    // getExternalFilesDir can return null even while storage reports mounted, so
                    // internal storage is used instead.
                    if (dataPath == null) {
                        dataDirectory = context.getFilesDir().getAbsolutePath() + File.separator;
                    } else {
                        dataDirectory = dataPath.getAbsolutePath() + File.separator;
                    }
                } else {
                    dataDirectory = context.getFilesDir().getAbsolutePath() + File.separator;
                }
            }

            // This is the app's private data directory, which getSensoryDirectory builds on.
            appDataDir = Application.getInstance().getApplicationContext().getApplicationInfo().dataDir + File.separator;
            AppLog.debug("Path to store data: " + dataDirectory);
        } catch (Exception e) {
            AppLog.error(e);
        }

        // Read outside the try so the flag is restored even when path resolution failed.
        newAudioReady = Preferences.getBoolean("NewAudioContentReadyForPlay");
        initialized = true;
    }

    /**
     * Must run after initDataPaths, because the directory creation uses dataDirectory. Metadata is
     * loaded before the version map.
     */
    public static void init() {
        ensureActivityPacksDirectory();
        AudioPlaybackManager.getInstance().loadSpeechDictionary();
        loadPacksMetadata();
        loadPacksJson();
    }

    public static boolean isInitialized() {
        // This becomes true after initDataPaths returns, whether or not its paths resolved.
        return initialized;
    }

    public static boolean isNewAudioReady() {
        return newAudioReady;
    }

    public static void clearNewAudioReady() {
        // Writes and commits only when the flag actually changes, so repeated calls cost nothing.
        if (newAudioReady) {
            newAudioReady = false;
            Preferences.put("NewAudioContentReadyForPlay", false);
            Preferences.commit();
        }
    }

    public static boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public static boolean isApiVersionTooOld() {
        return apiVersionTooOld;
    }

    public static boolean isUpdateRequired() {
        return updateRequired;
    }

    public static void startVersionCheckIfNotParent() {
        // Parent builds never run the version check, so the update flags stay false there.
        if (!Application.getInstance().isParent()) {
            scheduleVersionCheck();
        }
    }

    public static JSONObject getPacksJson() {
        // Lazy load. After loadPacksJson the field is never null.
        if (packsJson == null) {
            loadPacksJson();
        }

        return packsJson;
    }

    public static void loadPacksJson() {
        // Loads only once per process. A missing or empty stored string and a parse failure both
        // leave an empty object rather than null.
        if (packsJson == null) {
            try {
                String jsonStr = Preferences.getString(CONTENT_PACKS_KEY);
                if (jsonStr != null && !jsonStr.equals("")) {
                    packsJson = new JSONObject(jsonStr);
                } else {
                    packsJson = new JSONObject();
                }
            } catch (JSONException e) {
                AppLog.error(e);
            }

            if (packsJson == null) {
                packsJson = new JSONObject();
            }
        }
    }

    /**
     * Returns a fresh empty list when metadata is not loaded or the profile has no entry. That
     * empty list is not stored in the map.
     */
    public static ArrayList<Pack> getPacksMetadataFor(String profileId) {
        ArrayList<Pack> packs = null;
        if (packsMetadata != null) {
            packs = packsMetadata.get(profileId);
        }

        return packs != null ? packs : new ArrayList<Pack>();
    }

    /**
     * Cache of the packs listed in the bundled packs.json. Once set, it is reused for the rest of
     * the process.
     */
    static ArrayList<Pack> builtInPacks = null;

    /**
     * Reads the "packs" array from the bundled packs.json and marks every pack activated. Empty or
     * unparseable text yields an empty list, and that list is cached too, so later calls do not
     * retry.
     */
    public static ArrayList<Pack> loadBuiltInPacks() {
        if (builtInPacks == null) {
            builtInPacks = new ArrayList<Pack>();

            String packsJsonText = readAssetText("embedded_content/content/default/packs.json");

            JSONObject jsons = null;
            if (packsJsonText != null && !packsJsonText.equals("")) {
                try {
                    jsons = new JSONObject(packsJsonText);
                } catch (JSONException e) {
                    AppLog.error(e);
                }
            }

            if (jsons != null && jsons.length() > 0) {
                // This local array shadows the static packsJson field within this loop only.
                JSONArray packsJson = jsons.optJSONArray("packs");
                Pack pack;

                for (int i = 0; i < packsJson.length(); i++) {
                    pack = Pack.fromJson(packsJson.optJSONObject(i));
                    pack.setActivated(true);
                    builtInPacks.add(pack);
                }
            }
        }

        return builtInPacks;
    }

    public static void loadPacksMetadata() {
        // Rebuilds only when the map is missing or empty. Stored JSON is an object whose keys are
        // profile ids and whose values are arrays of pack objects.
        if (packsMetadata == null || packsMetadata.size() == 0) {
            packsMetadata = new HashMap<String, ArrayList<Pack>>();

            String packsMetadataText =  Preferences.getString(PACKS_METADATA_KEY);

            JSONObject jsons = null;
            if (packsMetadataText != null && !packsMetadataText.equals("")) {
                try {
                    jsons = new JSONObject(packsMetadataText);
                } catch (JSONException e) {
                    AppLog.error(e);
                }
            }

            if (jsons != null && jsons.length() > 0) {
                JSONArray profileIds = jsons.names();
                String profileId;
                JSONArray packsJson;
                ArrayList<Pack> packs;

                for (int i = 0; i < profileIds.length(); i++) {
                    profileId = profileIds.optString(i);
                    packsJson = jsons.optJSONArray(profileId);
                    packs = new ArrayList<Pack>();

                    for (int j = 0; j < packsJson.length(); j++) {
                        packs.add(Pack.fromJson(packsJson.optJSONObject(j)));
                    }

                    // Profiles whose stored array is empty are left out of the map.
                    if (packs.size() > 0) {
                        packsMetadata.put(profileId, packs);
                    }
                }
            }
        }

        // Runs on every call, even when the cached map was kept unchanged.
        ActivityManager2.getInstance().cacheActivityIds();
    }

    public static void refreshCurrentPack(Pack value) {
        // Skipped for profile "0". For any other selected profile, that profile's list is written
        // back into the map (an empty list if none was cached) and the whole map is saved.
        // packsMetadata must already exist at this point.
        if (!ProfileManager.getSelectedProfileId().equals("0")) {
            ArrayList<Pack> packs = getPacksMetadataFor(ProfileManager.getSelectedProfileId());
            packsMetadata.put(ProfileManager.getSelectedProfileId(), packs);
            saveMetadata(packsMetadata);
        }
    }

    /**
     * Replaces the in-memory map with the argument, so passing a new map drops every profile it
     * does not contain. A null argument is ignored.
     */
    public static void saveMetadata(HashMap<String, ArrayList<Pack>> metadata) {
        if (metadata != null) {
            packsMetadata = metadata;
            // The anonymous TypeToken subclass keeps the generic map type at runtime, so Gson can
            // serialize the nested Pack lists.
            Type type = new TypeToken<HashMap<String, ArrayList<Pack>>>() {
            }.getType();
            // Puts the JSON into Preferences without calling Preferences.commit().
            Preferences.putString(PACKS_METADATA_KEY, Preferences.toJson(packsMetadata, type));
        }
    }

    public static String getProductThumbnailPath(String productId) {
        // The PNG and ZIP for a product share the same base name in the same products/thumbnails
        // folder under dataDirectory.
        return getProductThumbnailsDirectory() + File.separator + productId + ".png";
    }

    public static String getProductZipPath(String productId) {
        return getProductThumbnailsDirectory() + File.separator + productId + ".zip";
    }

    public static String getProductThumbnailsDirectory() {
        return dataDirectory + "products" + File.separator + "thumbnails";
    }

    public static void scheduleVersionCheck() {
        // Before the first passed check, the && short-circuits and checkApkUpdate is not called.
        // After a passed check, a false result from checkApkUpdate skips the full version check
        // and goes straight to the pack sync.
        boolean appUpdated = versionCheckPassed && !ServerApi.checkApkUpdate(AppUtils.getApiVersion(),
                AppUtils.getAppVersionCode(), AppUtils.getDeviceId());

        if (appUpdated) {
            scheduleUpdateCheck();
            return;
        }

        // Otherwise the full version check is queued at Sleep priority.
        AsyncTaskHandler.getInstance().enqueueTask(new VersionCheckTask(), AsyncTaskHandler.TaskPriority.Sleep);
    }

    private static void scheduleUpdateCheck() {
        versionCheckRunning = false;

        // Does nothing until VersionCheckTask has marked the version acceptable.
        if (versionCheckPassed) {
            AsyncTaskHandler.getInstance().enqueueTask(new AsyncTaskHandler.AsyncTask2<Boolean>() {
                @Override
                public Boolean call() {
                    // The sync task is non-persistent. Its result is whatever syncContentPacks
                    // returns, which is always false.
                    setPersistent(false);
                    return syncContentPacks();
                }
            }, AsyncTaskHandler.TaskPriority.Sleep);
        }
    }

    static boolean versionCheckRunning = false;

    private static boolean refreshPending = false;

    /**
     * Background task tagged "VersionCheck". It decides whether the app may sync packs and sets
     * the update flags that the UI reads.
     */
    static class VersionCheckTask extends AsyncTaskHandler.AsyncTask2<Boolean> {
        public VersionCheckTask() {
            setTag("VersionCheck");
        }

        @Override
        public Boolean call() {
            AppLog.debug("starting VersionCheck sleep task");
            boolean success = false;

            boolean forceDownload = ServerApi.checkApkUpdate(AppUtils.getApiVersion(),
                    AppUtils.getAppVersionCode(), AppUtils.getDeviceId());

            // When checkApkUpdate reports true, the task returns at once without fetching version
            // info or touching any flag.
            if (forceDownload) {
                return true;
            }

            String appVersion = AppUtils.getAppVersionName();
            JSONObject versionPackage = ServerApi.fetchVersionInfo();

            // A null version package leaves every flag unchanged and the task reports false.
            if (versionPackage != null) {
                try {
                    String minApiVersion = versionPackage.optString("minApiVersion");

                    // Example: app "2.3" against minimum "2.1" passes. Then, against
                    // currentVersion "2.4", the second comparison fails and updateAvailable
                    // becomes true.
                    if (isVersionAtLeast(appVersion, minApiVersion)) {
                        versionCheckPassed = true;

                        String currentVersion = versionPackage.optString("currentVersion");
                        if (!isVersionAtLeast(appVersion, currentVersion)) {
                            updateAvailable = true;
                        }

                        // The pack sync is queued from inside this task, so it only follows a
                        // passed check.
                        scheduleUpdateCheck();
                    } else {
                        apiVersionTooOld = true;
                    }

                    // Called in both branches. The delegate decides what to show from the flags
                    // set above.
                    ContentPackManager.showUpdateAppAlert();
                    success = true;

                } catch (Exception e) {
                    AppLog.debug("exception in VersionCheck sleep task");
                    AppLog.error(e);
                }
            }

            // Logged at error level whatever the outcome, with the boolean result.
            AppLog.error("VersionCheck sleep task completed %b", success);
            return success;
        }
    }

    /**
     * Queues the default-file and common-phrase downloads, then fetches the selected profile's
     * pack list (a null profile id when none is selected), sorts it, and caches it under that
     * profile or "0". Each pack then gets thumbnail and content-download checks. The method always
     * returns false.
     */
    public static boolean syncContentPacks() {
        AsyncTaskHandler.getInstance().enqueueTask(new DefaultFilesDownloader(), AsyncTaskHandler.TaskPriority.Sleep);
        AsyncTaskHandler.getInstance().enqueueTask(new AudioPlaybackManager.CommonPhrasesTask(), AsyncTaskHandler.TaskPriority.Sleep);

        Profile profile = ProfileManager.getSelectedProfile();
        ArrayList<Pack> packs = sortPacksByStatus(ServerApi.loadPacks(profile != null ? profile.getProfile() : null));
        cachePacks(packs, profile != null ? profile.getProfile() : "0");

        if (!Application.getInstance().isEmbeddedToy()) {
            // Runs before the hash comparisons below, so on an HD tablet's first run in a language
            // every thumbnail counts as missing and is downloaded again.
            resetThumbnailsFirstRun();
        }

        boolean upToDate = true;

        for (Pack pack : packs) {
            String tags = pack.getTags();

            // Only non-embedded builds check thumbnails, and only for packs whose tag string
            // contains one of these substrings. The match is a substring search, not a whole-tag
            // match.
            if (!Application.getInstance().isEmbeddedToy() && (tags.indexOf("helper") != -1 || tags.indexOf("lesson") != -1 || tags.indexOf("status:visible") != -1 || tags.indexOf("like") != -1)) {
                boolean downloadThumbs = false;
                // The last downloaded thumbnail hash is stored per pack under
                // "ThumbnailHash-<id>".
                String thumbHash = Preferences.getString(String.format("ThumbnailHash-%s", pack.getId()));
                boolean fileExists = fileExists(getThumbnailPngPath(pack.getId()));

                boolean thumbAvailable = pack.isThumbnailAvailable();
                boolean thumbEqualsFalse = pack.getThumbnail().equals("false");

                if (Application.getInstance().isHD() && AppUtils.isTabletDevice()) {
                    // On HD tablets the large thumbnail's hash is used when the large thumbnail is
                    // non-empty and not "false"; otherwise the normal hash is used.
                    boolean thumbLargeAvailable = !pack.getThumbnailLarge().equals("false") && !TextUtils.isEmpty(pack.getThumbnailLarge());
                    String serverHash = thumbLargeAvailable ? pack.getThumbnailLargeHash() : pack.getThumbnailHash();

                    // A download is queued when a thumbnail is offered and is not "false", and
                    // either the PNG is missing or the stored hash differs. Example: file present,
                    // stored hash "abc", server hash "abd", so the thumbnail is queued.
                    if (thumbAvailable && !thumbEqualsFalse && (!fileExists || (fileExists && !thumbHash.equals(serverHash)))) {
                        downloadThumbs = true;
                    }
                } else {
                    if (thumbAvailable && !thumbEqualsFalse && (!fileExists || (fileExists && !thumbHash.equals(pack.getThumbnailHash())))) {
                        downloadThumbs = true;
                    }
                }

                if (downloadThumbs) {
                    ThumbnailCache.queueThumbnail(pack);
                }
            }

            // Non-parent builds download a pack when it has a version id, the pack is activated or
            // purchased (or the session's purchase is valid), and isPackOutdated reports true.
            if (!Application.getInstance().isParent() && (((pack.getActivated() || pack.getPurchased()) || UserSession.isPurchaseValid()) && (pack.getVersionId() != null) && (isPackOutdated(pack)))) {
                AsyncTaskHandler.getInstance().enqueueTask(new PackDownloadTask(pack), AsyncTaskHandler.TaskPriority.Sleep);
                upToDate = false;
            }
        }

        // Only when no download was queued and the list is non-empty. Then the app version code is
        // recorded under CONTENT_UPDATE_VERSION (not committed here) and activity ids are
        // recached.
        if (upToDate && packs.size() > 0) {
            Preferences.putInt("CONTENT_UPDATE_VERSION", AppUtils.getAppVersionCode());
            ActivityManager2.getInstance().cacheActivityIds();
        }

        // The content-updated stat is emitted on every run, whether or not anything changed.
        Application.getInstance().getSmartToyApplicationDelegate().createSmartToyStat(StatKeys.StatType.Content_Updated, null);

        return false;
    }

    /**
     * The pack's snapshot.txt holds JSON whose "id" is the installed version, and Gson reads
     * untyped numbers as Double, hence the cast. When the snapshot yields no object, the version
     * counts as 0. The pack is outdated when that number differs from getVersionId or the
     * activities database for that version is missing. Example: snapshot id 12 against versionId
     * "13" means outdated. getVersionId must be numeric, or parseInt throws.
     */
    public static boolean isPackOutdated(Pack pack) {


        Gson gson = new Gson();
        Type snapshotType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        String fileContent = readPackSnapshot(pack.getId());

        HashMap<String, Object> snapshot = gson.fromJson(fileContent, snapshotType);
        int snapshotVersion = snapshot != null ? ((Double) snapshot.get("id")).intValue() : 0;

        String databaseFile = getDatabasePathFor(pack.getId(), pack.getVersionId());
        return (snapshotVersion != Integer.parseInt(pack.getVersionId())) || !fileExists(databaseFile);
    }

    /**
     * Logs each pack's id, name and tags, prefixed with the given number.
     */
    private static void logPacks(ArrayList<Pack> packs, int stringId) {
        Pack pack;
        for (int i = 0; i < packs.size(); i++) {
            pack = packs.get(i);
            AppLog.debug(stringId
                    + " --- packId = " + pack.getId() + " ,packName = " + pack.getName() + " ,tags = " + pack.getTags());
        }
    }

    /**
     * Sorts in place and returns the same list, using adjacent swaps over shrinking ranges. The
     * rank is required > visible > low_priority > none, using substring matches on "status:…"
     * tags. A pair is swapped whenever the later pack ranks at least as high, so packs of equal
     * rank may change relative order. Any exception stops the sort and returns the list as it
     * stands.
     */
    public static ArrayList<Pack> sortPacksByStatus(ArrayList<Pack> packs) {
        Pack curPack, prevPack;
        try {
            for (int i = 0; i < packs.size(); i++) {
                for (int j = 1; j < packs.size() - i; j++) {
                    curPack = packs.get(j);
                    prevPack = packs.get(j - 1);

                    if (curPack.getTags().indexOf("status:required") != -1) {
                        packs.set(j - 1, curPack);
                        packs.set(j, prevPack);
                    } else if (prevPack.getTags().indexOf("status:required") == -1) {
                        if (curPack.getTags().indexOf("status:visible") != -1) {
                            packs.set(j - 1, curPack);
                            packs.set(j, prevPack);
                        } else if (prevPack.getTags().indexOf("status:visible") == -1) {
                            if (curPack.getTags().indexOf("status:low_priority") != -1) {
                                packs.set(j - 1, curPack);
                                packs.set(j, prevPack);
                            } else if (prevPack.getTags().indexOf("status:low_priority") != -1) {
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
        return packs;
    }

    public static void resetThumbnailsFirstRun() {
        // On HD tablets, delete the thumbnails once per language
        String thumbnailsFirstRunKey = String.format(THUMBS_FIRST_RUN_FORMAT, AppUtils.getLanguage());

        // The flag is committed even if the deletion did not fully succeed, so the wipe is
        // attempted once per language.
        if (Application.getInstance().isHD() && AppUtils.isTabletDevice() && !Preferences.getBoolean(thumbnailsFirstRunKey)) {
            deleteDirectory(getThumbnailsDirectory());
            Preferences.put(thumbnailsFirstRunKey, true);
            Preferences.commit();
        }
    }

    public static void showUpdateAppAlert() {
        Application.getInstance().getSmartToyApplicationDelegate().showUpdateAppAlert();
    }

    public static boolean isVersionAtLeast(String appVersion, String targetVersion) {
        if (appVersion == null) {
            return false;
        }

        if (targetVersion == null) {
            return true;
        }

        int app, target;
        String appNum[] = appVersion.split("\\.");
        String targetNum[] = targetVersion.split("\\.");

        for (int i = 0; i < 4; i++) {
            app = appNum.length > i ? Integer.valueOf(appNum[i]) : 0;
            target = targetNum.length > i ? Integer.valueOf(targetNum[i]) : 0;

            if (target > app) {
                return false;
            } else if (app > target) {
                return true;
            }
        }

        return true;
    }

    public static boolean copyFile(String fromPath, String toPath) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(fromPath);
            // Parent folders are created from the text before the last "/". A toPath without "/"
            // makes substring throw, which is caught and returns false.
            String parentDir = toPath.substring(0, toPath.lastIndexOf("/"));
            File dir = new File(parentDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File toFile = new File(toPath);
            out = new FileOutputStream(toFile);

            byte[] buffer = new byte[4096];
            int bytesRead;

            // Copies in 4 KB chunks until read reports end of stream.
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            return true;
        } catch (Exception e) {
            AppLog.error(e);
            return false;
        } finally {
            // Both streams are closed in finally. If closing the input throws, the output close is
            // skipped and only the error is logged.
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                AppLog.error(e);
            }
        }
    }

    /**
     * Background task that fetches the pronunciation audio for one name in the current language.
     * The tag includes the name, and the task is non-persistent.
     */
    private static class NameAudioDownloader extends AsyncTaskHandler.AsyncTask2<Boolean> {
        private String name;

        public NameAudioDownloader(String name) {
            this.name = name;
            setTag(String.format("NameAudioDownloader_%s", name));
            setPersistent(false);
        }

        @Override
        public Boolean call() {
            boolean success = false;

            try {
                // Any exception from the request or parsing becomes a false result instead of
                // propagating.
                success = downloadNameAudio(name);
            } catch (Exception e) {
                AppLog.error(e);
            }

            return success;
        }

        /**
         * Returns true without any network call when a stored path already contains the name.
         * Otherwise it asks /api/names/<encoded name>?lng=<language> for JSON with "location" and
         * "name", downloads the file to names/<name>.mp3 under dataDirectory, and records that
         * path only on success.
         */
        private static boolean downloadNameAudio(String name) throws UnsupportedEncodingException, JSONException {
            String nameAudioKey = "NameAudio_" + name + "_" + AppUtils.getLanguage();
            String nameAudioPath = Preferences.getString(nameAudioKey);
            boolean success = false;

            // The cache test is a substring check, so a stored path containing the name anywhere
            // counts as a hit.
            if (nameAudioPath == null || nameAudioPath.equals("") || !nameAudioPath.contains(name)) {
                String urlPath = URLEncoder.encode(name, "UTF-8");
                String url = AppUtils.SERVER_URL + "/api/names/" + urlPath + "?lng=" + AppUtils.getLanguage();

                HashMap<String, String> headers = new HashMap<String, String>();
                // Basic auth built from the client secret and access token, Base64 without line
                // wraps. The same headers are reused for the file download below.
                headers.put("Authorization", "Basic " + Base64.encodeToString((AppUtils.getClientSecret() + ":" + AppUtils.getAccessToken()).getBytes(), Base64.NO_WRAP));

                String response = HttpRequests.get(url, headers, null, null).getBody();

                if (response != null && response.length() > 0) {
                    JSONObject audio = new JSONObject(response);
                    String audioLocation = audio.optString("location");
                    String audioName = audio.optString("name");

                    if (audioName != null && !audioName.equals("")) {
                        // Only the last path segment is URL-encoded. Example: "/audio/x y.mp3"
                        // becomes SERVER_URL + "/audio/x+y.mp3", since URLEncoder turns a space
                        // into "+".
                        String fileName = audioLocation.substring(audioLocation.lastIndexOf("/") + 1);
                        String encodedFileName = URLEncoder.encode(fileName, "UTF-8");
                        String encodedLocation = audioLocation.replace(fileName, encodedFileName);

                        // Only relative locations get the encoded file name and the server prefix
                        if (audioLocation.startsWith("/")) {
                            audioLocation = AppUtils.SERVER_URL + encodedLocation;
                        } else if (!audioLocation.startsWith("http")) {
                            // A relative location without a leading slash gets a separator
                            // inserted. A location already starting with "http" is used unchanged.
                            audioLocation = AppUtils.SERVER_URL + File.separator + encodedLocation;
                        }

                        String namesDirectory = dataDirectory + "names";

                        if (!fileExists(namesDirectory)) {
                            File file = new File(namesDirectory);
                            file.mkdirs();
                        }

                        // The file is named after the "name" field of the response, not after the
                        // requested name.
                        String audioFile = namesDirectory + File.separator + audioName + ".mp3";

                        // Canonical paths resolve ".." segments, so a response name that would
                        // place the file outside the names folder makes the download fail instead.
                        if (!isInsideDirectory(new File(namesDirectory), new File(audioFile))) {
                            return false;
                        }

                        success = new HttpRequests().downloadToFile(audioLocation, headers, audioFile, null, null);

                        // The path is stored only after a successful download of an existing file,
                        // so a failed attempt is retried on the next request.
                        if (success && fileExists(audioFile)) {
                            Preferences.putString(nameAudioKey, audioFile);
                            Preferences.commit();
                        }
                    }
                }
            } else {
                success = true;
            }

            return success;
        }
    }

    public static String getNameAudioPath(String name) {
        // Same key format as the downloader: "NameAudio_<name>_<language>".
        String nameAudioKey = "NameAudio_" + name + "_" + AppUtils.getLanguage();
        return Preferences.getString(nameAudioKey);
    }

    public static void downloadNameAudioIfMissing(String name) {
        String nameAudioKey = "NameAudio_" + name + "_" + AppUtils.getLanguage();
        String nameAudioPath = Preferences.getString(nameAudioKey);

        // Uses the same test as the downloader and enqueues at ASAP priority. The task checks
        // again when it runs, so a duplicate enqueue does not download twice.
        if (nameAudioPath == null || nameAudioPath.equals("") || !nameAudioPath.contains(name)) {
            AsyncTaskHandler.getInstance().enqueueTask(new NameAudioDownloader(name), AsyncTaskHandler.TaskPriority.ASAP);
        }
    }

    public static void downloadNameAudioForItem(Profile profile) {
        // Same as downloadNameAudioIfMissing, using the profile's name.
        String name = profile.getName();
        String nameAudioKey = "NameAudio_" + name + "_" + AppUtils.getLanguage();
        String audioName = Preferences.getString(nameAudioKey);

        if (audioName == null || audioName.equals("") || !audioName.contains(name)) {
            AsyncTaskHandler.getInstance().enqueueTask(new NameAudioDownloader(name), AsyncTaskHandler.TaskPriority.ASAP);
        }
    }

    public static String getPackPath(String packId) {
        // Reads packsJson directly, so loadPacksJson or getPacksJson must have run first.
        String version = packsJson.optString(packId);
        return getPackDirectory(packId, version);
    }

    public static String getPackDirectory(String packId, String version) {
        // Layout is <data>/activitypacks/<packId>/<version>. For example, pack 42 at version 7
        // gives .../activitypacks/42/7.
        return dataDirectory + activityPacksDir + File.separator + packId + File.separator + version;
    }

    public static String getPackIdDirectory(String packId) {
        return dataDirectory + activityPacksDir + File.separator + packId;
    }

    public static String getSnapshotPath(String packId) {
        // The snapshot sits at pack-id level rather than per version, so each pack has one record
        // of its installed version.
        return getPackIdDirectory(packId) + "/snapshot.txt";
    }

    /**
     * Returns true only when the folder had to be created. The mkdirs result itself is not
     * checked.
     */
    public static boolean createPackDirectory(String packId, String version) {
        boolean dirCreated = false;

        String packPath = getPackDirectory(packId, version);

        if (!fileExists(packPath)) {
            File dir = new File(packPath);
            dir.mkdirs();
            dirCreated = true;
        }

        return dirCreated;
    }

    public static String getDatabasePath(String packId) {
        // Unlike getPackPath, this goes through getPacksJson, which loads the map if needed.
        String version = getPacksJson().optString(packId);
        return getDatabasePathFor(packId, version);
    }

    public static String getDatabasePathFor(String packId, String version) {
        return getPackDirectory(packId, version) + File.separator + ACTIVITIES_DB_NAME;
    }

    public static String getLatestDatabasePath(String packId) {
        return getLatestVersionDirectory(packId) + File.separator + ACTIVITIES_DB_NAME;
    }

    /**
     * Picks the subfolder with the numerically largest name. For example, "9" and "12" give "12",
     * where a text comparison would pick "9". Every entry must have a numeric name. An empty
     * folder returns null, and a missing folder makes list() return null.
     */
    public static String getLatestVersionDirectory(String packId) {
        String packDirectory = getPackIdDirectory(packId);
        String latestVersion = null;

        File activityDir = new File(packDirectory);

        for (String version : activityDir.list()) {
            if (latestVersion == null) {
                latestVersion = version;
                continue;
            }
            if (Integer.valueOf(version) > Integer.valueOf(latestVersion)) {
                latestVersion = version;
            }
        }

        return latestVersion != null ? getPackDirectory(packId, latestVersion) : null;
    }

    public static String getPacksAudioDirectory() {
        return dataDirectory + packsAudioDir;
    }

    public static String getThumbnailFilePath(String packId) {
        // Reads packsJson directly, so it needs the map already loaded, as getPackPath does.
        String version = packsJson.optString(packId);
        return getThumbnailFile(packId, version);
    }

    public static String getThumbnailFile(String packId, String version) {
        return getPackDirectory(packId, version) + File.separator + THUMBNAIL_FILE_NAME;
    }

    public static String getZipDownloadsDirectory() {
        return dataDirectory + zipDownloadsDir;
    }

    public static String getActivityPacksDirectory() {
        return dataDirectory + activityPacksDir;
    }

    public static String getThumbnailsDirectory() {
        return dataDirectory + thumbnailsDir;
    }

    public static String getThumbnailPngPath(String packId) {
        return getThumbnailsDirectory() + File.separator + packId + ".png";
    }

    public static String getThumbnailZipPath(String packId) {
        return getThumbnailsDirectory() + File.separator + packId + ".zip";
    }

    public static String getZipDownloadPath(String location) {
        // The location is appended as given, without encoding or checks.
        return getZipDownloadsDirectory() + File.separator + location;
    }

    public static String getCobaltDirectory() {
        // Ends with a separator, so callers append file names directly.
        return dataDirectory + "cobalt" + File.separator;
    }

    /**
     * Returns two items: the model config path and the model id prefixed with "S". A fixed string
     * is hashed when no profiles are given, and "test" is used literally. Otherwise the ids are
     * lower-cased and sorted, so "b,A" and "a,b" both hash "a,b" and share one config.
     */
    public static ArrayList<String> getModelConfigPaths(String profilesStr) {
        String modelConfigPath;
        String modelId;

        // The model id is the MD5 of the sorted, lower-cased profile list
        if (TextUtils.isEmpty(profilesStr)) {
            modelId = Utils.getMD5OfString("something");
            modelConfigPath = getCobaltDirectory() + modelId + "_model.config";
        } else if (profilesStr.equals("test")) {
            modelId = profilesStr;
            modelConfigPath = getCobaltDirectory() + modelId + "_model.config";
        } else {
            // Arrays.asList gives a fixed-size list, which Collections.sort may still reorder.
            List<String> profileArray = Arrays.asList(profilesStr.toLowerCase().split(","));
            Collections.sort(profileArray, String.CASE_INSENSITIVE_ORDER);
            modelId = Utils.getMD5OfString(TextUtils.join(",", profileArray.toArray()));
            modelConfigPath = getCobaltDirectory() + modelId + "_model.config";
        }

        ArrayList<String> modelPaths = new ArrayList<>();
        modelPaths.add(modelConfigPath);
        modelPaths.add("S" + modelId);

        return modelPaths;
    }

    public static void ensureActivityPacksDirectory() {
        // Creates the activitypacks folder if missing, then calls onInitComplete on non-parent
        // builds.
        File dir = new File(dataDirectory + activityPacksDir);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!Application.getInstance().isParent()) {
            onInitComplete();
        }
    }

    public static void onInitComplete() {

    }

    public static String getSensoryDirectory() {
        // Built from appDataDir rather than dataDirectory, and ends with a separator.
        return appDataDir + "sensory" + File.separator;
    }

    /**
     * When the asset cannot be opened as a file, it is treated as a folder and copied through
     * copyAssetDirectory, which calls back here for each child. Read or write errors return false.
     * IOExceptions from closing the input propagate to the caller.
     */
    public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, File destination) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fromAssetPath);
        } catch (FileNotFoundException file) {
            return copyAssetDirectory(assetManager, fromAssetPath, destination);
        }
        try {
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[4096];
            int bytesRead;
            try {
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
                return true;
            } finally {
                // The output is closed in the inner finally and the input in the outer one, so
                // both close even when the copy fails.
                out.close();
            }
        } catch (Exception e) {
            return false;
        } finally {
            in.close();

        }
    }

    /**
     * Lists the asset folder, creates the destination, and copies each child through copyAsset. It
     * returns true once the destination is a folder, even if some children failed, because their
     * results are not checked.
     */
    public static boolean copyAssetDirectory(AssetManager assetManager, String fromAssetPath, File destination) throws IOException {
        boolean res = false;
        String[] files = assetManager.list(fromAssetPath);
        destination.mkdirs();
        if (destination.isDirectory()) {
            for (int i = 0; i < files.length; i++) {
                copyAsset(assetManager, fromAssetPath + File.separator + files[i], new File(destination + File.separator + files[i]));
            }
            res = true;
        }
        return res;
    }

    public static boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator stops a sibling such as "names2" from counting as inside
            // "names". Canonical paths resolve "..", and a resolution error returns false.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            AppLog.error(e);
            return false;
        }
    }

    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return file.delete();
    }

    /**
     * Deletes depth first, so folders are emptied before their own delete. A null argument returns
     * true. The result reflects only the top-level delete.
     */
    public static boolean deleteRecursively(File resource) {
        boolean success = true;

        if (resource == null) {
            return success;
        }

        if (resource.isDirectory()) {
            for (File child : resource.listFiles()) {
                deleteRecursively(child);
            }
        }

        success = resource.delete();
        return success;
    }

    public static boolean deleteDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        return deleteRecursively(directory);
    }

    public static void ensureZipDownloadsDirectory() {
        String dirPath = getZipDownloadsDirectory();

        // Creates the zip downloads folder only if it does not exist.
        if (!fileExists(dirPath)) {
            File dir = new File(dirPath);
            dir.mkdirs();
        }
    }

    public static String readPackSnapshot(String packId) {
        // Reads the pack-level snapshot.txt that isPackOutdated parses.
        return AppUtils.readFileText(getSnapshotPath(packId));
    }

    public static void saveCurrentMetadata() {
        // Persists the current map through saveMetadata, which does not commit Preferences.
        saveMetadata(packsMetadata);
    }

    public static void writeSnapshot(String packId, String format) {
        // The second argument is the text written to the pack's snapshot.txt.
        AppUtils.writeStringToFile(format, getSnapshotPath(packId));
    }

    /**
     * Builds SERVER_URL/api/zip?files[]=…&files[]=… from each map's URL-decoded "location", which
     * is re-encoded. Example: "a/b.png" and "c d.png" give files[]=a%2Fb.png&files[]=c+d.png.
     * Every visited map is added to fileList when it is given, including skipped thumbnails. The
     * loop stops after 50 locations, so later maps are neither listed nor added. The result is
     * null when nothing was added or on error.
     */
    public static String buildZipUrl(ArrayList<Map<String, String>> listOfMaps
            , ArrayList<Map<String, String>> fileList)
    {
        String serverPath = "files[]=";
        String delimiter = "&";
        String fullPath = "";
        String fileDelimitedList = "";
        int count = 0;

        try
        {
            for (Map<String, String> map : listOfMaps) {
                if (fileList != null) {
                    fileList.add(map);
                }

                // Thumbnail files are left out of the request when the delegate says pack
                // thumbnails should not be downloaded.
                if (!Application.getInstance().getSmartToyApplicationDelegate().shouldDownloadThumbForPacks()) {
                    String fileName = map.get("name") != null ? URLDecoder.decode(map.get("name"), "UTF-8") : null;
                    if (fileName != null && (fileName.equalsIgnoreCase(ContentPackManager.THUMBNAIL_FILE_NAME) || fileName.equalsIgnoreCase("thumbnail-large.png"))) {
                        continue;
                    }
                }

                String location = map.get("location") != null ? URLDecoder.decode(map.get("location"), "UTF-8") : null;
                if (location == null) {
                    continue;
                }
                fullPath = String.format("%s%s%s%s", fullPath, serverPath, URLEncoder.encode(location, "UTF-8"), delimiter);
                count++;

                if (count >= MAX_FILES_PER_ZIP) {
                    break;
                }
            }

            if (TextUtils.isEmpty(fullPath))
            {
                fullPath = null;
                return null;
            }
            else
            {
                // Drops the trailing "&" added after the last file.
                fileDelimitedList = fullPath.substring(0, fullPath.length() - 1);
                fullPath = String.format("%s/api/zip?%s", AppUtils.SERVER_URL, fileDelimitedList);

                return fullPath;
            }
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }

        return null;
    }

    /**
     * Builds the same zip URL from a JSON array. count rises for every element, including ones
     * that fail, but the loop stops only when an append happens at exactly 50. At least one
     * location must have been appended, because stripping the trailing "&" uses length minus one.
     */
    public static String buildZipUrlFromJson(JSONArray array, boolean includeThumb) {
        String serverPath = "files[]=";
        String delimiter = "&";
        String fullPath = "";
        int count = 0;

        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            count++;

            try {
                // An element without "location" throws JSONException, which is logged, and that
                // element is skipped.
                String location = URLDecoder.decode((String) object.get("location"), "UTF-8");
                if (location != null) {
                    fullPath = String.format("%s%s%s%s", fullPath, serverPath, URLEncoder.encode(location, "UTF-8"), delimiter);
                    if (count == MAX_FILES_PER_ZIP) {
                        break;
                    }
                }
            } catch (Exception e) {
                AppLog.error(e);
            }
        }

        String fileDelimitedList = fullPath.substring(0, fullPath.length() - 1);
        fullPath = String.format("%s/api/zip?%s", AppUtils.SERVER_URL, fileDelimitedList);
        return fullPath;
    }

    /**
     * Stores a non-empty list under the profile id, saves the map without committing, and then
     * deletes unlisted pack folders on the executor. A null or empty list changes neither the
     * metadata nor the disk, so an empty server response never removes packs.
     */
    public static void cachePacks(final ArrayList<Pack> packs, String profileId) {
        if (packsMetadata == null) {
            packsMetadata = new HashMap<String, ArrayList<Pack>>();
        }

        if (packs != null && profileId != null && packs.size() > 0) {
            packsMetadata.put(profileId, packs);
            saveMetadata(packsMetadata);

            Application.getInstance().runOnExecutor(new Runnable() {
                @Override
                public void run() {
                    deleteUnpublishedPacks(packs);
                }
            });
        }
    }

    /**
     * Only the list passed in counts. Any folder under activitypacks whose name is not one of its
     * pack ids is deleted, including packs cached only for other profiles. Plain files in that
     * folder are kept.
     */
    public static void deleteUnpublishedPacks(ArrayList<Pack> packs) {
        ArrayList<String> publishedPackIds = new ArrayList<String>();

        for (Pack pack : packs) {
            publishedPackIds.add(pack.getId());
        }

        String packsDirPath = getActivityPacksDirectory();
        File packsDir = new File(packsDirPath);

        for (File packIdDir : packsDir.listFiles()) {
            if (packIdDir.isDirectory() && !publishedPackIds.contains(packIdDir.getName())) {
                AppLog.info("Deleting PackID %s. Reason: Unpublished", packIdDir.getName());
                deleteRecursively(packIdDir);
            }
        }
    }

    /**
     * With alreadyMoved set, each source is deleted after it is copied, making this a move.
     * Folders are deleted after their children, so they are empty by then. mkdir, not mkdirs, is
     * used, so the target's parent must exist.
     */
    public static void copyRecursively(File source, File target, boolean alreadyMoved) throws IOException {
        if (source.isDirectory()) {
            if (!target.exists()) {
                target.mkdir();
            }

            for (String childName : source.list()) {
                copyRecursively(new File(source, childName), new File(target, childName), alreadyMoved);
            }
        } else {
            InputStream sourceStream = new FileInputStream(source);
            try {
                OutputStream targetStream = new FileOutputStream(target);
                try {
                    byte[] buf = new byte[1024];
                    int bytesRead;

                    while ((bytesRead = sourceStream.read(buf)) > 0) {
                        targetStream.write(buf, 0, bytesRead);
                    }
                } finally {
                    targetStream.close();
                }
            } finally {
                sourceStream.close();
            }
        }

        if (alreadyMoved) {
            source.delete();
        }
    }

    /**
     * Seeds storage from the bundled assets on first run. It extracts the packs, audio and cobalt
     * config zips, records the config hashes, builds the version map from the pack folders if none
     * exists, and replaces metadata with the built-in packs. Any exception stops the remaining
     * steps, so "bundled-packs-extracted" is set only when everything ran.
     */
    public static void extractBundledContent(Context context) {
        try {
            AppLog.debug("Extract start");
            AssetManager assetManager = context.getAssets();
            String packsZipDir = getActivityPacksDirectory() + File.separator;
            new File(packsZipDir).mkdirs();

            copyLoginJson(assetManager);

            AppUtils.extractZipFromAssets(EMBEDDED_CONTENT_DIR, "activitypacks.zip", packsZipDir);
            AppUtils.extractZipFromAssets(EMBEDDED_CONTENT_DIR, "packsaudio.zip", dataDirectory);

            String cobaltDir = getCobaltDirectory();
            new File(cobaltDir).mkdirs();
            AppUtils.extractZipFromAssets(EMBEDDED_CONTENT_DIR, "cobalt-config.zip", cobaltDir);
            String versionAssetName = "version.json";
            // version.json arrives inside the cobalt config zip. Its hashes are stored and the
            // file is then deleted.
            String versionAssetText = AppUtils.readFileText(cobaltDir + versionAssetName);

            if (versionAssetText != null) {
                JSONObject versionJson = new JSONObject(versionAssetText);
                // A missing "am" or "amconfig" object makes optJSONObject return null. The
                // resulting exception ends the whole extraction through the outer catch.
                String amHash = versionJson.optJSONObject("am").optString("hash");
                String amconfigHash = versionJson.optJSONObject("amconfig").optString("hash");
                Preferences.putString(AM_VERSION_KEY_NAME, amHash);
                Preferences.putString(AMCONFIG_VERSION_KEY_NAME, amconfigHash);

                deleteFile(cobaltDir + versionAssetName);
            }

            FileFilter onlyDirectoriesFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            };

            JSONObject packsJson = getPacksJson();

            // Runs only when no version map exists yet. Folders whose names are not numeric once
            // commas are removed are ignored.
            if (packsJson.length() == 0) {
                File[] packDirectories = new File(packsZipDir).listFiles(onlyDirectoriesFilter);

                for (File packIdDir : packDirectories) {
                    String packId = packIdDir.getName().replace(",", "");

                    if (!isNumeric(packId)) {
                        continue;
                    }

                    File[] versionDirs = packIdDir.listFiles(onlyDirectoriesFilter);
                    String latestVersion = "0";

                    for (File versionDir : versionDirs) {
                        String versionId = versionDir.getName();

                        // Versions are visited in listing order, and each one above the running
                        // maximum is processed. A lower version listed first is therefore unzipped
                        // too. Example: order "3" then "10" processes both, while "10" then "3"
                        // skips "3".
                        if (!isNumeric(versionId.replace(",", "")) || Integer.parseInt(versionId.replace(",", "")) <= Integer.parseInt(latestVersion.replace(",", ""))) {
                            continue;
                        }

                        File[] zipFiles = versionDir.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isFile();
                            }
                        });

                        for (File zipFile : zipFiles) {
                            String[] zipFileSplitParts = zipFile.getName().split("\\.");

                            // Only names with exactly one dot and a zip extension qualify. "a.zip"
                            // is unzipped into the cobalt folder and deleted, while "a.b.zip" is
                            // left alone.
                            if (zipFileSplitParts.length == 2 && zipFileSplitParts[1].equalsIgnoreCase("zip")) {
                                AppUtils.unzipFile(zipFile.getAbsolutePath(), cobaltDir, null);
                                deleteFile(zipFile.getAbsolutePath());
                            }
                        }

                        latestVersion = versionId;
                    }

                    if (!latestVersion.equals("0")) {
                        // The version is stored without commas. A pack with no numeric version
                        // folder gets no entry.
                        packsJson.put(packId, latestVersion.replace(",", ""));
                    }
                }
                Preferences.putString(ContentPackManager.CONTENT_PACKS_KEY, packsJson.toString());
            }

             // The dictionary asset is stored as a string before loadSpeechDictionary runs further
             // down, so that call sees the bundled copy.
             Preferences.putObject("Speech_Dictionary", readAssetText(EMBEDDED_CONTENT_DIR + "/dictionary.json"), new TypeToken<String>() {
             }.getType());

            Preferences.commit();

            // Reuses builtInPacks if it was already loaded. The metadata map is replaced wholesale
            // with only the "0" entry, dropping any cached profile lists.
            builtInPacks = loadBuiltInPacks();
            packsMetadata = new HashMap<String, ArrayList<Pack>>();
            packsMetadata.put("0", builtInPacks);
            Type type = new TypeToken<HashMap<String, ArrayList<Pack>>>() {
            }.getType();
            Preferences.putString(ContentPackManager.PACKS_METADATA_KEY, Preferences.toJson(packsMetadata, type));
            Preferences.commit();

            AudioPlaybackManager.getInstance().loadSpeechDictionary();
            Preferences.put("bundled-packs-extracted", true);
            Preferences.commit();
            AppLog.debug("Extract complete");

        } catch (Exception e) {
            AppLog.error("Extract error" + e.toString());
            AppLog.error(e);
        }
    }

    public static void copyLoginJson(AssetManager assetManager) {
        // Only embedded builds copy the login file.
        if (!Application.getInstance().isEmbeddedToy()) {
            return;
        }

        try {
            File loginJson = new File(String.valueOf(Environment.getExternalStorageDirectory() + File.separator + "SmartToy_Shared"));
            loginJson.mkdirs();
            File outputFile = new File(loginJson.getPath() + File.separator + "login.json");

            // Copies to SmartToy_Shared on the external storage root, and only when the file is
            // not already there.
            if (!outputFile.exists()) {
                AppLog.debug("Copying login json");
                copyAsset(assetManager, EMBEDDED_CONTENT_DIR + File.separator + "login.json", outputFile);
            } else {
                AppLog.debug("login json already exists");
            }
        } catch (Exception e) {
            // Only an exception triggers a retry; a false return from copyAsset does not. The
            // retry is posted to the main looper after 15 seconds and runs on a new thread,
            // repeating on each further exception.
            AppLog.warn(e);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            copyLoginJson(assetManager);
                        }
                    });

                    thread.start();
                }
            }, 15000);
        }
    }

    /**
     * True when the text parses as an int. "-5" is true, while "1.5" and values beyond the int
     * range are false.
     */
    public static boolean isNumeric(String str) {
        boolean result = false;

        try {
            Integer.parseInt(str);
            result = true;
        } catch (NumberFormatException e) {

        }

        return result;
    }

    /**
     * Lines are joined with no separator between them, using the platform default charset. On an
     * error, whatever was read so far is returned, so the result is never null.
     */
    public static String readAssetText(String filePath) {
        String result = null;

        if (result == null || result.equals("")) {
            InputStream is;
            StringBuilder buf = new StringBuilder();
            try {
                is = Application.getInstance().getApplicationContext().getAssets().open(filePath);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String str;

                while ((str = reader.readLine()) != null) {
                    buf.append(str);
                }

                reader.close();
            } catch (Exception e) {
                AppLog.error(e);
            }

            result = buf.toString();
        }

        return result;
    }

    /**
     * Decrypts the bundled login.json, not the shared copy, and parses it. The result is null if
     * either step fails.
     */
    public static JSONObject readLoginJson() {
        JSONObject jsonObj = null;
        String jsonStr = readAssetText(EMBEDDED_CONTENT_DIR + "/login.json");

        try {
            String decrypted = AppUtils.decryptAes(jsonStr);
            jsonObj = new JSONObject(decrypted);
        } catch (Exception e) {
            AppLog.error(e);
        }

        return jsonObj;
    }

    /**
     * Calls mkdirs on every call. mkdirs has no effect when the folder already exists.
     */
    public static void ensureActivityScoresDirectory() {
        String activityScoresDirPath = getActivityScoresDirectory();
        if(!fileExists(activityScoresDirPath)) {

        }
        File dir = new File(activityScoresDirPath);
        dir.mkdirs();
    }

    public static String getActivityScoresDirectory() {
        // Lives directly under dataDirectory, next to activitypacks.
        return dataDirectory + "ActivityScores";
    }
}
