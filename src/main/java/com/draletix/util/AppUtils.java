/*
 * Static helpers for an Android app: start-up and shutdown of audio, user session and background
 * sync; credentials and server selection kept in static fields; zip extraction that refuses
 * entries leaving the target directory; file, stream and asset text reading; hashing, hex and
 * checksum formatting; XOR and AES string encoding; device identity and screen metrics; root-shell
 * flag paths; audio effects; and a session statistics report. Every piece of state is a static
 * field shared by all callers. initialize stores the credentials and API settings, and their
 * getters return null until it runs; startServices and shutdownServices then bracket each active
 * period. Session reporting is a sequence: reportSession(true) opens a log, addActivityLog appends
 * to it, and reportSession(false) hands it to a background task and resets it. Many of the I/O and
 * platform methods catch their exceptions, report them through AppLog and return a default such as
 * null, an empty string or zero.
 */
package com.draletix.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.draletix.android.Application;
import com.draletix.AsyncTaskHandler;
import com.draletix.ContentPackManager;
import com.draletix.InteractionTracker;
import com.draletix.Pack;
import com.draletix.Preferences;
import com.draletix.ProfileManager;
import com.draletix.SleepManager;
import com.draletix.UserSession;
import com.draletix.audio.AudioPlaybackManager;
import com.draletix.crypto.CryptoHelper;
import com.draletix.constants.SerializerAccessor;
import com.draletix.contentprovider.SmartToyContentProvider;
import com.draletix.http.ServerApi;
import com.draletix.wifi.WifiConnectionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A collection of static utility methods that are used in various places throughout the app.
 */
public class AppUtils
{
    /**
     * Receives progress updates of a zip extraction.
     */
    public interface ProgressListener
    {
        /**
         * Implement this method to provide progress updates on resource file extraction operations 
         * @param progressFraction Fraction of extraction operation completed. 1 meaning operation is finished.
         */
        void onProgress( float progressFraction );
    }

    public static final String ACCEL_UPSIDE_DOWN = "accel.upsidedown";
    public static final String ACCEL_SIDEWAYS = "accel.sideways";
    public static final String ACCEL_TOSSED = "accel.tossed";
    public static final String ACCEL_IMPACT = "accel.impact";
    public static final String BUMP = "bump";
    public static final String SLEEP = "sleep";
    public static final String MENU_ERROR = "menu.error";
    public static final String BATTERY_LOW = "battery.low";
    public static final String BATTERY_VERY_LOW = "battery.very_low";
    public static final String CHARGING_START = "charging.start";
    public static final String CHARGING_INTERRUPT = "charging.interrupt";
    public static final String DOWNLOAD_COMPLETE = "download.complete";
    public static final String CARD_LOAD = "card.load";
    public static final String SMARTTOY_UPGRADE = "smarttoy.upgrade";
    public static final String WIFI_CONNECT = "wifi.connect";
    public static final String VOICE_WAKE = "voice.wake";
    public static final String MOTION_WAKE = "motion.wake";
    public static final String MOTION_TRIGGER = "motion.trigger";
    public static final String BUTTON_WAKE = "button.wake";
    public static final String BUTTON_PRESS = "button.press";
    public static final String ACCEL_WAKE = "accel.wake";
    public static final String BUTTON_DOUBLE_PRESS = "button.doublepress";
    public static final String IGNORE_EVENT = "<ignore>";
    public static final String MENU_ATTACK = "menu.attack";
    public static final String ATTACK = "attack";

    public static final String COINS_EARNED_IN_TOY = "CoinsEarnedInToy";
    public static final String SERVER_PORT = "3443";

    /**
     * SERVER_URL is not final: useProductionServer and useLocalServer both rewrite it and
     * SERVER_URL_HTTP at runtime, so a copy read before a switch keeps the old address.
     */
    public static String SERVER_URL = "https://www.toyserver.example";
    public static String SERVER_URL_HTTP = "http://www.toyserver.example";
    public static final String TOY_PREFIX = "ST";

    public static final String UPDATER_PACKAGE= "com.draletix.updater";

    public static final String DEFAULT_API_VERSION = "10";

    public static final String BOOT_WAKE = "boot.wake";
    public static final String WAKE = "wake";
    public static final String MENU = "menu";
    public static final String IDLE = "idle";
    public static final String INTRO_WAKE = "intro.wake";
    public static final String MENU_CHECK_FOR_SKIP = "menu.checkForSkip";
    public static final String ACCEL_SHAKE = "accel.shake";

    public static final String ENABLE_MUSIC_KEY = "EnableMusic";
    public static final String TOY_DISCONNECTED_BY_PARENT_NOTIFICATION = "kToyDisconnectedByParent";
    public static final String PACKS_UPDATED_MSG = "MSG_PACKS_UPDATED";
    public static final String PROFILES_ARRAY_KEY = "ProfilesArray";
    public static final String SELECTED_PROFILE_KEY = "SelectedProfile";
    public static final String USER_LOGGED_IN_KEY = "UserLoggedIn";

    public static final String BUNDLED_PACKS_EXTRACTED_KEY = "bundled-packs-extracted";
    public static final String TIME_ZONE_KEY = "SMART_TOY_TIME_ZONE";

    /**
     * The boot flag is a directory: createBootFlag makes it with mkdir, clearBootFlag removes it
     * with rm -r, and hasBootFlag only checks that the path exists.
     */
    public static final String BOOT_FLAG_PATH = "/data/sile";
    /**
     * createFactoryResetFlag also creates this path with mkdir, so this flag is a directory as
     * well.
     */
    public static final String FACTORY_RESET_FLAG_PATH = "/mnt/private/autorun.flag";
    /**
     * Unlike the other two flags, this path is created with touch through
     * Utils.executeTerminalCommand, so it is an ordinary empty file.
     */
    public static final String AUTO_FACTORY_RESET_FLAG_PATH = "/data/system.notfirstrun.chiphd";

    public static final String OS_UPDATE_AVAILABLE_KEY = "OS_UPDATE_AVAILABLE";
    public static final String OS_DOWNLOAD_STATUS_KEY = "OS_DOWNLOAD_STATUS";
    public static final String OS_DOWNLOAD_PROGRESS_KEY = "OS_DOWNLOAD_PROGRESS";
    public static final String OS_DOWNLOAD_COMPLETE_KEY = "OS_DOWNLOAD_COMPLETE";

    public static final String APK_UPDATE_AVAILABLE_KEY = "APK_UPDATE_AVAILABLE";
    public static final String APK_DOWNLOAD_STATUS_KEY = "APK_DOWNLOAD_STATUS";
    public static final String APK_DOWNLOAD_PROGRESS_KEY = "APK_DOWNLOAD_PROGRESS";
    public static final String APK_DOWNLOAD_COMPLETE_KEY = "APK_DOWNLOAD_COMPLETE";
    public static final String CHARGER_STATE_CHANGED_KEY = "Charger_Connected_Or_Disconnected";

    public static final String NETWORK_AVAILABLE_KEY = "IS_NETWORK_AVAILABLE";
    public static final String SILENT_WAKE_KEY = "SILENT_WAKE";
    public static final String FIRMWARE_UPDATE_READY_KEY = "FIRMWARE_UPDATE_READY";
    public static final String CONTENT_UPDATE_VERSION_KEY = "CONTENT_UPDATE_VERSION";

    // Constants
    public static final int RETRY_LIMIT = 4;
    /**
     * Names the Application timer that reportSession starts when a session opens and stops when it
     * closes to get the session length.
     */
    public static final String STATS_SESSION_KEY = "STATS_SESSION_KEY";
    public static final String DEFAULT_PRODUCT_ID = "5";
    public static final String TIMEOUT_ERROR_TAG = "<timeout>";
    public static final float DEFAULT_SCALE = 8f;
    public static final String UNRECOGNIZED_TAG = "<unrecognized>";

    public static final String LOCALIZATIONS_FILE_FORMAT = "localizations-%s";
    public static final String DATE_FORMAT_SLASH = "MM/d/yyyy";
    public static final String DATE_FORMAT_ISO = "yyyy-MM-d";
    public static final String APP_MODE_FORMAT = "AppMode-%s";

	public static final String STARTUP_DOWNLOAD_COMPLETE_NOTIFICATION = "kStartupDownLoadComplete";
	public static final String STARTUP_DOWNLOAD_PROGRESS_NOTIFICATION = "kStartupDownLoadProgress";
	public static final String STARTUP_DOWNLOAD_NO_WIFI_NOTIFICATION = "kStartupDownLoadNoWifi";
	public static final String STARTUP_DOWNLOAD_FOUND_WIFI_NOTIFICATION = "kStartupDownLoadFoundWifi";
	public static final String NOTIF_BATCH_TEST_NOTIFICATION = "kNotifBatchTest";
    
    public static final String PLACEHOLDER_VALUE = "something";
    

	public static final String TOY_CONNECTION_UPDATED_NOTIFICATION = "ToyConnectionUpdated";
	public static final String ACTIVITIES_QUEUE_UPDATED_NOTIFICATION = "ActivitiesQueueUpdated";
	public static final String NETWORK_SSIDS_UPDATED_NOTIFICATION = "NetworkSSIDsUpdated";
	public static final String CONNECTED_TO_NETWORK_NOTIFICATION = "ConnectedToNetwork";
	public static final String TOY_CONNECTED_NOTIFICATION = "ToyConnectedNotification";
	public static final String NEW_TOY_CONNECTED_NOTIFICATION = "NewToyConnectedNotification";
	public static final String NEW_TOY_INFO_NOTIFICATION = "kNewToyINFONotification";
	public static final String QR_SETUP_NEW_TOY_NOTIFICATION = "kQRSetupNewToyNotification";
	public static final String UPDATE_TOY_DASHBOARD_UI_NOTIFICATION = "kUpdateToyDashboardUINotification";
	public static final String PROFILES_DOWNLOADED_NOTIFICATION = "kProfilesDownloadedNotification";
    public static final String INVALID_API_TOKEN_FOUND_NOTIFICATION = "InvalidAPITokenFound";

    /**
     * Preference that holds the device ID once getDeviceId has chosen one, so later calls and
     * restarts read the same value.
     */
    private static final String DEVICE_ID_KEY = "ST_DEVICE_ID";
    /**
     * Preference backing teamSocketId; setTeamSocketId writes it and getTeamSocketId reads it when
     * the in-memory copy is empty.
     */
    private static final String TEAM_SOCKET_ID_KEY = "kTeamSocketID";

    /**
     * Effects attached to the main player; applyEqualizer releases the previous pair before
     * creating a new one, so at most one pair per field is alive.
     */
    static Equalizer playerEqualizer;
    static LoudnessEnhancer playerLoudnessEnhancer;
    
    /**
     * A separate pair for asset playback, so applying effects to one player never releases the
     * effects on the other.
     */
    static Equalizer assetEqualizer;
    static LoudnessEnhancer assetLoudnessEnhancer;

    /**
     * Counter behind nextId; it starts at 0, so the first ID handed out is 1.
     */
    private static int idCounter = 0;
    /**
     * The three credentials stay null until initialize stores them; the getters return whatever
     * was stored, with no check for null.
     */
    private static String clientId = null;
    /**
     * These defaults equal DEFAULT_API_VERSION and DEFAULT_PRODUCT_ID and survive when initialize
     * receives an empty string for either.
     */
    private static String apiVersion = "10";
    private static String productId = "5";
    private static String clientSecret = null;
    private static String accessToken = null;
    private static String language = "en";
    /**
     * Starts as null and changes only through setServerOverride.
     */
    private static String serverOverride = null;
    /**
     * In-memory copy of the team socket ID, filled lazily from preferences by getTeamSocketId.
     */
    private static String teamSocketId = null;
    // Lock object for counting activities in a content pack database
    private static String ACTIVITIES_COUNT_LOCK = "activitiesCountSyncKey";

    /**
     * Called with the client credentials when the app is initialized.
     * 
     * @param clientId Client ID associated with this application
     * @param clientSecret Client secret
     * @param accessToken Access token for server calls
     * @param apiVersion The API version to use for server calls, ignored if empty
     * @param productId The Product ID to use for server calls, ignored if empty
     */
    public static void initialize( String clientId, String clientSecret, String accessToken, String apiVersion, String productId ) 
    {
        // The arguments are stored as given, null included; the setup calls further down run only
        // after all five values are in place, and initDataPaths receives the stored client ID
        // directly.
        AppUtils.clientId = clientId;
        AppUtils.clientSecret = clientSecret;
        AppUtils.accessToken = accessToken;
        
        // isEmpty is called on the argument, so a null apiVersion or productId throws here before
        // any setup call runs; an empty string keeps the current value, "10" or "5" by default.
        if ( !apiVersion.isEmpty() )
            AppUtils.apiVersion = apiVersion;

        if ( !productId.isEmpty() )
            AppUtils.productId = productId;
        
        // The returned instance is discarded, so the call matters only for what obtaining the
        // SleepManager instance sets up.
        SleepManager.getInstance();

        ServerApi.initAuthHeaders();
        ContentPackManager.initDataPaths( AppUtils.clientId );
        UserSession.init();

    }


    /**
     * Start the necessary services for SmartToy.
     */
    public static void startServices() 
    {
        // runBackgroundInit only enqueues the sync work, so the audio calls that follow run on the
        // calling thread without waiting for it.
        runBackgroundInit();
        AudioPlaybackManager.getInstance().resumeAudio();
        AudioPlaybackManager.getInstance().resumeAlert();
        AudioPlaybackManager.getInstance().loadSpeechDictionary();
        WifiConnectionManager.getInstance().clearAttemptCounts(); 
    }
    
    /**
     * Set and cleared within a single call of runBackgroundInit around the enqueue step; the
     * queued task runs later, after the flag is already false again.
     */
    private static boolean initializing = false;
    
    public static void runBackgroundInit() 
    {
        if(!initializing)
        {
            initializing = true;
            
            
            // On a parent device nothing is enqueued; only the flag is toggled.
            if ( !Application.getInstance().isParent() )
            {
                AsyncTaskHandler.getInstance().enqueueTask(
                        new AsyncTaskHandler.AsyncTask2<Boolean>() {
        
                            @Override
                            public Boolean call() 
                            {
                                // Runs on the task queue's thread in this order: validate the
                                // user, queue the pack metadata download, start interaction
                                // tracking, push completed activities and recent purchases, then
                                // start the content version check; it returns true once all six
                                // calls have returned.
                                UserSession.validateUserOnServer();
                                UserSession.enqueuePacksMetadataDownload();
                                InteractionTracker.getInstance().startTracking();
                                UserSession.syncCompletedActivities();
                                UserSession.syncRecentPurchases();
                                ContentPackManager.startVersionCheckIfNotParent();
                                return true;
                            }
                        },
                        AsyncTaskHandler.TaskPriority.Priority
                );
            }
            
            initializing = false;
        }
    }

    /**
     * Stop the necessary services for SmartToy.
     */
    public static void shutdownServices() 
    {
        // Audio is paused rather than released, so a later startServices can resume it; clearCache
        // is the path that releases audio state.
        AudioPlaybackManager.getInstance().pauseAudio();
        AudioPlaybackManager.getInstance().stopListening(null);
        AudioPlaybackManager.getInstance().stopAlert();
        SleepManager.getInstance().refreshSleepTimer();
    }


    /**
     * Releases the audio state and logs the user session out.
     */
    public static void clearCache() 
    {
        // Unlike shutdownServices, this releases the audio state and ends the user session through
        // UserSession.onLogout.
        AudioPlaybackManager.getInstance().releaseState();
        UserSession.onLogout();
    }


    /**
     * Returns the unique client ID associated with this application.
     * @return Client ID
     */
    public static String getClientId() 
    {
        return clientId;
    }

    /**
     * Returns the client secret.
     * @return Client Secret
     */
    public static String getClientSecret() 
    {
        return clientSecret;
    }

    /**
     * Returns the access token for connecting to server.
     * @return The access token
     */
    public static String getAccessToken() {
        return accessToken;
    }


    /**
     * Sets the temporary server override.
     * @param serverOverride The server override string
     */
    public static void setServerOverride( String serverOverride ) 
    {
        AppUtils.serverOverride = serverOverride;
    }

    /**
     * Returns the temporary server override.
     * @return The server override string
     */
    public static String getServerOverride() 
    {
        return serverOverride;
    }

    /**
     * Returns is app is in test mode
     * @return true if test mode
     */
    public static boolean isTestMode() {
        return false;
    }

    /**
     * Returns the difference in time between two dates
     * @param dateA The first point in time
     * @param dateB The second point in time
     * @return The time between A and B in milliseconds.
     */
    public static long getTimeDifference( Date dateA, Date dateB ) 
    {
        // The result is positive when dateA is later than dateB; for example A at 10:00:05 and B
        // at 10:00:00 give 5000. The Calendar round trip yields the same millisecond values as the
        // Dates themselves.
        Calendar calA = Calendar.getInstance();
        calA.setTime(dateA);
        Calendar calB = Calendar.getInstance();
        calB.setTime(dateB);

        return (calA.getTimeInMillis() - calB.getTimeInMillis());
    }

    /**
     * Method used to get an integer identifier. The counter increments and wraps to 0 at Integer.MAX_VALUE.
     * @return The next integer
     */
    public static int nextId() {
        // After the call that returns MAX_VALUE - 1, the next increment reaches MAX_VALUE, resets
        // to 0 and returns 0, so MAX_VALUE itself is never returned and the call after that
        // returns 1.
        idCounter++;
        if ( idCounter == Integer.MAX_VALUE ) idCounter = 0;
        return idCounter;
    }


    /**
     * Reads in a stream and converts to a single string with new line after each line
     * @param inputStream The input stream to read
     * @return The read data
     * @throws IOException
     */
    public static String readStreamToString(InputStream inputStream) throws IOException 
    {
        // Uses the platform default charset. readLine drops "\n", "\r\n" or "\r" terminators and
        // "\n" is appended after every line including the last, so "a\r\nb" becomes "a\nb\n". The
        // stream is not closed here; the caller keeps ownership.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;

        while ( (line = bufferedReader.readLine() ) != null) {
            stringBuilder.append(line).append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Checks to see if any sort of network connection is available
     * @return true if WiFi or data network found
     */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) Application.getInstance().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi is checked first, then mobile data, then whatever network is active. Connecting
        // counts as available, so true can come before a link carries traffic; getNetworkInfo
        // returns null for a network type the device lacks, hence the null checks.
        NetworkInfo wifiInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        if ( wifiInfo != null && wifiInfo.isConnectedOrConnecting() ) {
            return true;
        }

        NetworkInfo dataInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
        if ( dataInfo != null && dataInfo.isConnectedOrConnecting() ) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Returns the version name string from the manifest file
     * @return The version name from the manifest
     */
    public static String getAppVersionName()
    {
        Context context = Application.getInstance().getApplicationContext();

        // Stays an empty string when the package lookup throws.
        String versionName = "";

        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e ) {
            AppLog.error( e );
        }

        return versionName;
    }

    /**
     * Returns the version code of this app from the manifest file
     * @return The version code
     */
    public static int getAppVersionCode()
    {
        // Stays 0 when the package lookup throws.
        int versionCode = 0;
        Context context = Application.getInstance().getApplicationContext();

        try {
            versionCode  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e ) {
            AppLog.error( e );

        }

        return versionCode;
    }

    /** 
     * Unzip blob
     *
     * @param zipFilePath Location of the zip file
     * @param locationToUnzipTo Location to put contents of the zip file
     * @param listener Progress callback or null
     */
    public static void unzipFile( String zipFilePath, String locationToUnzipTo, ProgressListener listener )
    {
        ZipFile zipFile = null;
        BufferedInputStream bufferedInputStream = null;
        FileOutputStream outputStream = null;
        try {
            // One 4 KB buffer is reused for every entry.
            byte[] buffer = new byte[4096];

            float totalCount = 0;
            float currCount = 0;

            zipFile = new ZipFile( zipFilePath );
            // The total includes directory entries, and so does currCount below, so the fraction
            // reaches 1 only after the last entry of either kind.
            totalCount = zipFile.size();
            Enumeration zipFileEntries = zipFile.entries();
            while ( zipFileEntries.hasMoreElements() )
            {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                if ( !entry.isDirectory() )
                {  
                    // Only the target root is created for a file entry; nested folders appear only
                    // when their own directory entry has come earlier in the archive, so a nested
                    // file listed before its folder makes the FileOutputStream throw.
                    new File( locationToUnzipTo ).mkdirs();

                    bufferedInputStream = new BufferedInputStream( zipFile.getInputStream( entry ) ); 

                    File outputFile = new File( locationToUnzipTo + File.separator + entry.getName() );
                    // Names such as "../x" whose canonical path leaves the target are rejected;
                    // the IOException ends the whole extraction in the catch below, and entries
                    // already written stay on disk.
                    if ( !isInsideDirectory( locationToUnzipTo + File.separator, outputFile ) )
                    {
                        throw new IOException( "Zip entry outside of target directory: " + entry.getName() );
                    }
                    outputStream = new FileOutputStream( outputFile );
                    int count;
                    while ( (count = bufferedInputStream.read( buffer ) ) != -1 ) {
                        outputStream.write( buffer, 0, count );
                    }
                    // Both streams are closed per entry; the finally block closes whichever ones
                    // were still open when an exception struck.
                    bufferedInputStream.close();
                    outputStream.close();
                } else {
                    File entryDir = new File( locationToUnzipTo + File.separator + entry.getName() );
                    if ( !isInsideDirectory( locationToUnzipTo + File.separator, entryDir ) )
                    {
                        throw new IOException( "Zip entry outside of target directory: " + entry.getName() );
                    }
                    entryDir.mkdirs();
                }

                currCount += 1;
                // Progress is reported every ten entries: 25 entries give calls with 10/25 and
                // 20/25, then the final report below gives 25/25.
                if ( ( listener != null ) && ( currCount % 10 == 0 ) ) 
                {
                    listener.onProgress( currCount / totalCount );
                }
            }

            // The final report always follows the loop, so 20 entries report 1.0 twice; an empty
            // archive reports 0/0, which in float arithmetic is NaN.
            if ( listener != null ) 
            {
                listener.onProgress( currCount / totalCount );
            }


            // ZipFile is Closeable, whose close has no effect once already closed, so the second
            // close in finally matters only on the exception path.
            zipFile.close();
        } 
        catch (Exception ex) 
        {
            AppLog.error( ex );
        }
        finally
        {
            closeQuietly( bufferedInputStream );
            closeQuietly( outputStream );
            if ( zipFile != null )
            {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    AppLog.error( e );
                }
            }
        }
    }

    /**
     * Joins every asset inside the asset folder zipFileName whose name contains partFileName, in
     * sorted name order, into one stream and unpacks it as a single zip into destinationDirectory.
     * Entry names are appended to destinationDirectory with no separator added, so it should end
     * with one.
     */
    public static void extractZipFromAssets(String zipFileName, String partFileName, String destinationDirectory)
    {
        final int BUFFER = 1024;

        try
        {
            List<InputStream> streams = new ArrayList<InputStream>();
            AssetManager assetManager = Application.getInstance().getApplicationContext().getAssets();
            String[] fileNames = assetManager.list(zipFileName);
            // Sorting is lexicographic, so "x.zip.01" precedes "x.zip.02" but "part10" sorts
            // before "part2"; part numbers need equal width for the bytes to join in the right
            // order.
            Arrays.sort(fileNames);
            for(int i = 0 ; i < fileNames.length; i++)
            {
                // A plain contains test: any asset in the folder whose name holds partFileName
                // anywhere is joined.
                if(fileNames[i].contains(partFileName))
                {
                    AppLog.debug("Found Zip Part: "+fileNames[i]);
                    streams.add(assetManager.open(zipFileName+File.separator+fileNames[i]));				
                }
            }
            // SequenceInputStream reads each part to its end before opening the next, so the parts
            // act as one archive cut at arbitrary byte positions; when no part matches, the stream
            // is empty and getNextEntry returns null at once.
            ZipInputStream zin = new ZipInputStream(new SequenceInputStream(Collections.enumeration(streams)));
            try
            {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null)
                {
                    File unzipFile = new File( destinationDirectory + ze.getName() );
                    // With destinationDirectory "/data/out/", an entry "../x" resolves to
                    // "/data/x", outside the target, so the whole extraction stops here.
                    if (!isInsideDirectory(destinationDirectory, unzipFile))
                    {
                        throw new IOException("Zip entry outside of target directory: " + ze.getName());
                    }
                    if(ze.isDirectory())
                    {
                        unzipFile.mkdirs();
                    }
                    else
                    {
                        // FileOutputStream truncates an existing file, so earlier content is
                        // overwritten; the parent folder must already exist from an earlier
                        // directory entry.
                        if(!unzipFile.exists())
                        {
                            unzipFile.createNewFile();
                        }

                        OutputStream out = new BufferedOutputStream(new FileOutputStream(unzipFile));
                        try 
                        {
                            byte[] bytesIn = new byte[BUFFER];
                            int read = 0;
                            // ZipInputStream.read returns -1 at the end of the current entry, not
                            // of the whole archive, so this loop copies exactly one entry.
                            while ((read = zin.read(bytesIn, 0, BUFFER)) > -1) {
                                out.write(bytesIn, 0, read);
                            }
                            out.flush();
                        }
                        finally 
                        {
                            out.close();
                        }
                    }
                }
            }
            finally
            {
                // Closing the ZipInputStream closes the SequenceInputStream, which in turn closes
                // the part streams it still holds.
                zin.close();
            }
        }
        catch (Exception e) 
        {
            // Any failure, a rejected entry included, is logged with the archive name, and files
            // already extracted remain.
            AppLog.error("Extract failed: " + zipFileName);
            AppLog.error(e);
        }
    }
    
    /**
     * Works like extractZipFromAssets, but the parts are files on disk in zipFileName's directory
     * whose names contain its last path component.
     */
    public static void extractSplitZip(String zipFileName, String destinationDirectory)
    {
        final int BUFFER = 1024;

        try
        {
            // For "/sdcard/pack.zip" the directory is "/sdcard" and the base name "pack.zip",
            // matching "pack.zip.001", "pack.zip.002" and "pack.zip" itself; with no slash both
            // the directory and the base name are the whole string.
            String filePath = zipFileName.substring(0,(zipFileName.lastIndexOf("/") < 0 ? zipFileName.length() : zipFileName.lastIndexOf("/"))) ;
            // When the name ends in "/", the start index equals the length and the base name is
            // empty; every file name contains the empty string, so every file in the directory is
            // joined.
            final String baseFileName = zipFileName.substring((zipFileName.lastIndexOf("/")+1 > zipFileName.length() ? 0 : zipFileName.lastIndexOf("/")+1), zipFileName.length());

            FileFilter fileFilter = new FileFilter() 
            {
                @Override
                public boolean accept(File file)
                {
                    return file.getName().contains(baseFileName);
                }
            };

            List<InputStream> streams = new ArrayList<InputStream>();
            // listFiles returns null when filePath is not a readable directory; Arrays.sort then
            // throws and the catch below logs the failure.
            File[] zipFileParts = new File(filePath).listFiles(fileFilter);
            // File ordering compares path names lexicographically, so the equal-width numbering
            // rule of extractZipFromAssets applies here too.
            Arrays.sort(zipFileParts);
            for(int i = 0 ; i < zipFileParts.length; i++)
            {
                AppLog.debug("Found Zip Part: "+zipFileParts[i].getName());
                streams.add( new FileInputStream(zipFileParts[i]));				
            }
            ZipInputStream zin = new ZipInputStream(new SequenceInputStream(Collections.enumeration(streams)));
            try
            {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null)
                {
                    // destinationDirectory is joined to the entry name with no separator, so it
                    // should end with one.
                    File unzipFile = new File( destinationDirectory + ze.getName() );
                    if (!isInsideDirectory(destinationDirectory, unzipFile))
                    {
                        throw new IOException("Zip entry outside of target directory: " + ze.getName());
                    }
                    if(ze.isDirectory())
                    {
                        unzipFile.mkdirs();
                    }
                    else
                    {
                        if(!unzipFile.exists())
                        {
                            unzipFile.createNewFile();
                        }

                        OutputStream out = new BufferedOutputStream(new FileOutputStream(unzipFile));
                        try 
                        {
                            byte[] bytesIn = new byte[BUFFER];
                            int read = 0;
                            while ((read = zin.read(bytesIn, 0, BUFFER)) > -1) {
                                out.write(bytesIn, 0, read);
                            }
                            out.flush();
                        }
                        finally 
                        {
                            out.close();
                        }
                    }
                }
            }
            finally
            {
                zin.close();
            }
        }
        catch (Exception e) 
        {
            AppLog.error("Extract failed: " + zipFileName);
            AppLog.error(e);
        }
    }	
    
    /**
     * Unzip blob
     *
     * @param assetManager      The Android {@link AssetManager}
     * @param zipFileName       The file name of the zip file in assets
     * @param locationToUnzipTo Location to put contents of the zip file
     */
    public static void unzipAssetFile(final AssetManager assetManager,
            final String zipFileName,
            final String locationToUnzipTo)
    {
        InputStream added = null;
        ZipInputStream zipInputStream = null;
        FileOutputStream outputStream = null;
        try {
            ZipEntry zipEntry;

            byte[] buffer = new byte[4096];

            // AssetManager.open throws when the asset is missing; the catch below logs that and
            // nothing is extracted.
            added = assetManager.open(zipFileName);
            zipInputStream = new ZipInputStream(added);
            while ( (zipEntry = zipInputStream.getNextEntry()) != null) {
                if ( zipEntry.isDirectory() )
                {
                    // Directory entries are joined to locationToUnzipTo with no separator, while
                    // file entries below add File.separator. With "/data/out", a folder entry
                    // "img/" becomes "/data/outimg/" but the file "img/a.png" lands at
                    // "/data/out/img/a.png", so the location should end with a separator for both
                    // to share one tree.
                    File file = new File(locationToUnzipTo + zipEntry.getName() );
                    if ( !isInsideDirectory( locationToUnzipTo, file ) )
                    {
                        throw new IOException( "Zip entry outside of target directory: " + zipEntry.getName() );
                    }
                    if(!file.isDirectory())  
                    {
                        file.mkdirs();  
                    } 
                }
                else
                {  
                    // Only the root is created here; a nested file depends on its directory entry
                    // having appeared earlier.
                    new File( locationToUnzipTo ).mkdirs();

                    File outputFile = new File( locationToUnzipTo + File.separator + zipEntry.getName() );
                    if ( !isInsideDirectory( locationToUnzipTo + File.separator, outputFile ) )
                    {
                        throw new IOException( "Zip entry outside of target directory: " + zipEntry.getName() );
                    }
                    outputStream = new FileOutputStream( outputFile );
                    int n;
                    while ( (n = zipInputStream.read(buffer) ) != -1 ) {
                        outputStream.write( buffer, 0, n );
                    }
                    // The read loop above stops at the end of this entry; closeEntry moves past it
                    // and the output file is closed before the next entry opens a new one.
                    zipInputStream.closeEntry();
                    outputStream.close();
                }
            }
            zipInputStream.close();
        } catch (Exception ex) 
        {
            AppLog.error( ex );
        }
        finally
        {
            closeQuietly( outputStream );
            closeQuietly( zipInputStream );
            closeQuietly( added );
        }
    }

    /**
     * Write a string as text to a file
     * @param string The text to write
     * @param filePath Full path to the file
     */
    public static void writeStringToFile( String string, String filePath )
    {
        // Uses the platform default charset and replaces any existing file; a missing parent
        // folder makes FileOutputStream throw, which is caught, and nothing is written.
        File file = new File(filePath);
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(string.getBytes());
            fileOutputStream.close();
        } catch (final Exception e) {
            AppLog.error( e );
        }
    }

    /**
     * Returns contents of text file as a string
     * @param filePath The full path to the file
     * @result The string read from the file
     */
    public static String readFileText( String filePath )
    {
        String currLine = "";
        String currText = "";

        // A file that ContentPackManager.fileExists rejects yields "". Each line, the last
        // included, gets "\r\n", so "a\nb" becomes "a\r\nb\r\n"; on a read error the text gathered
        // so far is returned.
        if ( ContentPackManager.fileExists( filePath ) )
        {
            try {
                BufferedReader reader = new BufferedReader( new FileReader( filePath ) );   

                while ( ( currLine = reader.readLine() ) != null ) {
                    currText += currLine;
                    currText += "\r\n"; 
                }

                reader.close();             
            } catch ( Exception ex ) {
                AppLog.error( ex );
            }
        }

        return currText;
    }
    
    
    /**
     * Returns a file name with no extension
     * @param fileName File name with or without extension
     * @result The file name without extension
     */
    public static String stripExtension( String fileName )
    {                       
        // Only the last dot counts: "a.tar.gz" gives "a.tar", and a dot in a folder name also
        // counts, so "dir.v2/file" gives "dir".
        if ( fileName.lastIndexOf( "." ) != -1 ) 
        {
            fileName = fileName.substring( 0, fileName.lastIndexOf( "." ) );
        }
        
        return fileName;
    }
    
    /**
     * Returns the part of a path from its last slash on
     * @param fileName Full file name path with or without extension
     * @result The file name without the leading directories
     */
    public static String getFileName( String fileName )
    {                       
        // The slash is kept: "a/b.txt" gives "/b.txt"; a name without a slash comes back
        // unchanged, and one ending in a slash gives "/".
        if ( fileName.lastIndexOf( "/" ) != -1 ) 
        {
            fileName = fileName.substring( fileName.lastIndexOf( "/" ), fileName.length() );
        }
        
        return fileName;
    }
    
    /**
     * Adds some jitter to the time of the notification. A time before 9 am moves to 9 am, one
     * after 9 pm to 9 am the next day, each give or take up to two hours; a daytime one stays.
     * @param notificationTime The time of the notification
     * @result The notification time with some jitter
     */
    public static Date jitterNotificationTime( Date notificationTime ) 
    {
        // Both bounds fall on notificationTime's calendar day in the default time zone.
        Date morningTime = AppUtils.getMorningTime( notificationTime );
        Date eveningTime = AppUtils.getEveningTime( notificationTime );

        // isBetween is strict, so a time exactly at 9:00 or 21:00 counts as outside.
        if ( !AppUtils.isBetween( notificationTime, morningTime, eveningTime ) )
        {
            // Despite the names, both differences are in milliseconds.
            long diffFromMorningInSeconds = ( morningTime.getTime() - notificationTime.getTime() );
            long diffFromEveningInSeconds = ( eveningTime.getTime() - notificationTime.getTime() );

            // Both differences non-negative means at or before 9:00; the difference plus the time
            // equals 9:00, and the jitter is added. nextInt() % 7200 lies in -7199..7199 and times
            // 1000 gives milliseconds, so 7:00 moves to 9:00 shifted by up to about two hours
            // either way.
            if (diffFromMorningInSeconds >= 0 && diffFromEveningInSeconds >= 0 )
            {
                notificationTime = new Date( diffFromMorningInSeconds + new Random().nextInt() % 7200 * 1000L + notificationTime.getTime() );
            } else if (diffFromMorningInSeconds < 0 && diffFromEveningInSeconds < 0 )
            {
                // Both negative means after 21:00; the time plus (21:00 - time) plus 12 hours is
                // 9:00 the next day, e.g. 23:00 with a -2 h difference gives 23 + 12 - 2 = 9:00,
                // plus jitter. At exactly 21:00 the evening difference is 0, neither branch
                // applies and the time is returned unchanged.
                notificationTime = new Date( 12 * 60 * 60 * 1000L + diffFromEveningInSeconds + new Random().nextInt() % 7200 * 1000L + notificationTime.getTime() );
            }
        }

        return notificationTime;
    }

    /**
     * Returns a new time on same date a 9 am
     * @param notificationTime The time to check
     * @result The new starting time on the same date
     */
    public static Date getMorningTime( Date notificationTime ) 
    {
        // The default time zone applies, and Calendar.set leaves the millisecond field alone, so
        // 14:23:45.678 gives 9:00:00.678 on the same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime( notificationTime );
        cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DATE ), 9, 0, 0 );
        return new Date( cal.getTimeInMillis() );
    }

    /**
     * Returns a new time on the same date at 9 pm.
     * @param notificationTime Time to check
     * @result The new ending time on the same date
     */
    public static Date getEveningTime( Date notificationTime ) 
    {
        // As in getMorningTime, the input's milliseconds carry over into the 21:00 result.
        Calendar cal = Calendar.getInstance();
        cal.setTime( notificationTime );
        cal.set( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ), cal.get( Calendar.DATE ), 21, 0, 0 );
        return new Date( cal.getTimeInMillis() );
    }

    /*
     * Returns true if date is between two other dates
     * @param date The date to test
     * @param DateA The first point in time
     * @param DateB The second point in time
     * @result True if the date is in between A and B
     */
    public static boolean isBetween( Date date, Date DateA, Date DateB ) 
    {
        // Equal to either bound gives false, and when DateA is after DateB no date qualifies, so
        // the order of the bounds matters.
        if ( ( date.compareTo( DateA ) > 0 ) && ( date.compareTo( DateB ) < 0 ) ) 
        {
            return true;
        }

        return false;
    }

    /**
     * Removes a json item from a json array
     * @param jsonArray The array to remove the object from
     * @param idx The index of the item to remove
     * @result The array with the item removed
     */
    public static JSONArray removeJsonItem(JSONArray jsonArray, int idx) 
    {
        JSONArray tmpArray = null;

        // The input array itself is returned when it is null, empty or idx is at or past its end;
        // otherwise a new array comes back, e.g. [a, b, c] with idx 1 gives [a, c]. A negative idx
        // passes the check but matches no position, so a full copy results.
        if ( jsonArray != null && jsonArray.length() > 0 && idx < jsonArray.length() ) 
        {
            tmpArray = new JSONArray();

            for ( int i = 0; i < jsonArray.length(); i++ ) 
            {
                if ( i != idx ) 
                {
                    try {
                        tmpArray.put( jsonArray.get( i ) );
                    } catch (JSONException ex) {
                        AppLog.error( ex );
                    }
                }
            }
        } else {
            tmpArray = jsonArray;
        }

        return tmpArray;
    }

    /**
     * @return the language
     */
    public static String getLanguage() {
        return language;
    }

    /**
     * @param language the language to set
     */
    public static void setLanguage(String language) {
        AppUtils.language = language;
    }

    /**
     * Generate a psuedo-random integer in the given range
     * @param start The start of the range
     * @param end The end of the range
     * @result A random integer in the range
     */
    public static int randomInRange ( final int start, final int end )
    {
        int rc = start;

        // Both ends are inclusive: 3 to 5 calls nextInt(3), giving 0..2, so 3..5; equal ends skip
        // the random call.
        if ( start != end )
        {
            try {
                // When end < start, or the range is too wide for an int, the bound is zero or
                // negative, nextInt throws IllegalArgumentException and start is returned after
                // the warning; e.g. start 5, end 3 gives bound -1.
                rc = start + AppUtils.random.nextInt ( end + 1 - start );
            } catch (Exception ex)
            {
                AppLog.warn( ex );
            } 
        }

        return rc;
    }
    
    // The CRC32 of the toy device's ID.
    public static String getDeviceIdChecksum()
    {
        // Eight lowercase hex digits; the first call may generate and store the device ID through
        // getDeviceId.
        return crc32Hex (getDeviceId());
    }
    
    public static String getRandomIdChecksum()
    {
        // A new random ID is made on each call and not stored, so the checksum differs every time.
        return crc32Hex (generateRandomId());
    }
    
    public static String getTeamSocketId()
    {
        // Loads from preferences whenever the cached value is null or empty, so an empty stored
        // value is read again on every call.
        if (TextUtils.isEmpty( teamSocketId))
        {
            teamSocketId = Preferences.getString( TEAM_SOCKET_ID_KEY );
        }
        return teamSocketId;
    }
    
    public static void setTeamSocketId(String socketId)
    {
        // Updates both the cached value and the preference; unlike getDeviceId, no
        // Preferences.commit follows the put.
        teamSocketId = socketId;
        Preferences.putString( TEAM_SOCKET_ID_KEY, teamSocketId );
    }
    
    /**
     * @return A java.util.UUID
     */
    public static String generateUuid()
    {
        return UUID.randomUUID().toString();
    }
    
    /**
     * Returns the version of the Android SDK present on this device
     * @return The SDK version integer.
     */
    public static int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }
    
    /**
     * Returns the amount of space available on this device.
     * @return The amount of free space, in megabytes.
     */
    public static double getAvailableStorageMb() 
    {   
        double availableMb = 0.0;   
        
        try 
        {       
            StatFs stat;
            // Without an application delegate the data partition is measured; with one, the
            // partition holding the app's files directory.
            if (Application.getInstance().getSmartToyApplicationDelegate() == null)
            {
            	stat = new StatFs(Environment.getDataDirectory().getPath());
            }
            else
            {
            	stat = new StatFs(Application.getInstance().getApplicationContext().getFilesDir().getAbsolutePath());
            }          
            // Both factors are widened to double before multiplying, so a large partition cannot
            // overflow: 2,000,000 blocks of 4096 bytes give about 8.2e9 bytes, which the next step
            // turns into about 7812.5 MB.
            double sdAvailSize = ( double )stat.getAvailableBlocks() 
                    * ( double )stat.getBlockSize();    
            // One binary megabyte equals 1,048,576 bytes
            availableMb = sdAvailSize / 1048576.0;    
        }
        catch( Exception e ) 
        {
            AppLog.error( e );
        }

        return availableMb;
    }
    
    /**
     * Returns a copy of profileImage clipped to the ellipse filling its bounds, a circle for a
     * square image, with transparent corners; profileImage is recycled here, so the caller must
     * not use it afterwards.
     */
    public static Bitmap makeCircularBitmap( Bitmap profileImage )
    {
        int height = profileImage.getHeight();
        int width = profileImage.getWidth();
    
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
    
        // Only this color's alpha matters, since the oval serves as a mask for the bitmap drawn
        // over it.
        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so everything outside the oval stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        // SRC_IN draws the image only where the oval already has pixels, taking the oval's alpha,
        // so the anti-aliased oval edge becomes a soft circular border.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap( profileImage, rect, rect, paint );
        profileImage.recycle();
        return output;
    }
    
    public static int countActivities( Pack pack )
    {
        // All callers share one lock object, so count queries run one at a time. The count is 0
        // when the pack has no database path, the file is missing, the cursor is null or it has no
        // rows.
        synchronized ( ACTIVITIES_COUNT_LOCK ) 
        {
            int numberOfActivities = 0;
            
            final String packId = pack.getId();
            final String packVersionId = pack.getVersionId();
            
            String databasePath = ContentPackManager.getDatabasePath( packId );
            
            if ( databasePath != null && ContentPackManager.fileExists( databasePath ) ) 
            {
                Uri procedureUri = SmartToyContentProvider.ACTIVITIES_URI.buildUpon().appendQueryParameter( "content_pack_id", packId ).build();
                // The query URI carries both the pack ID and its version ID as parameters for the
                // content provider.
                Uri newUri = procedureUri.buildUpon().appendQueryParameter( "content_pack_version_id", packVersionId).build();
    
                Cursor cursor = SmartToyContentProvider.rawQueryForUri( newUri, "SELECT COUNT(*) FROM activities" );
                
                if ( cursor != null ) 
                {
                    // The cursor is closed on both branches; a null cursor needs no close.
                    if ( cursor.getCount() != 0 ) 
                    {
                        cursor.moveToFirst();
    
                        numberOfActivities = cursor.getInt( 0 );
                        cursor.close();
                    } else {
                        cursor.close();
                    }
                }
            }
            
            return numberOfActivities;
        }
    }
    
    public static int dpToPx( int dp ) 
    {
        // At density 1.5, 10 dp gives 15 px.
        return Math.round( dp * Application.getInstance().getApplicationContext().getResources().getDisplayMetrics().density );
    }
    
    public static int pxToDp( int px ) 
    {
        // Float division before rounding: 15 px at density 2.0 gives 7.5, rounded to 8 dp.
        return Math.round( px / Application.getInstance().getApplicationContext().getResources().getDisplayMetrics().density );
    }

    /**
     * Returns the version of the Android OS present on this device
     * @return A version string. Example, 4.0.3.
     */
    public static String getOsVersion()
    {
        String osVersion;
        try 
        {
            osVersion = android.os.Build.VERSION.RELEASE;
        }
        catch(Exception e)
        {
            osVersion = null;
            AppLog.error( e );
        }
        return osVersion;
    }
    
    /**
     * Returns the manufacturer and model of this Android device
     * @return The device name
     */
    public static String getDeviceName()
    {
        String adbDeviceName;
        try 
        {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // The comparison is case-sensitive: manufacturer "Maker" with model "Maker X1" gives
            // "Maker X1", while model "X1" gives "Maker X1" by joining both.
            if (model.startsWith(manufacturer)) 
            {
                adbDeviceName = model;
            } else 
            {
                adbDeviceName = manufacturer + " " + model;
            }
        }
        catch(Exception e)
        {
            adbDeviceName = null;
            AppLog.error( e );
        }
        
        return adbDeviceName;
    }
    
    /**
     * Returns the version name string for this application.
     * @return A version name string from the manifest file
     */
    public static String getCurrentVersionName()
    {
        String currentVersion;
        try 
        {
            // Same lookup as getAppVersionName, but a failure gives null instead of an empty
            // string.
            currentVersion = Application.getInstance().getApplicationContext().getPackageManager().getPackageInfo(Application.getInstance().getApplicationContext().getPackageName(), 0).versionName;
        }
        catch(Exception e)
        {
            currentVersion = null;
            AppLog.error( e );
        }

        return currentVersion;
    }
    
    /**
     * Returns the contents of an asset file, with the lines joined without separators.
     * @param fileName The relative path (from asset folder) to the asset file.
     * @return A string representing the contents of the asset file
     */
    public static String readAssetText(String fileName)
    {
        String fileContents = "";
        InputStream is = null;
        try
        {
            is = Application.getInstance().getApplicationContext().getAssets().open( fileName );
            // A missing asset raises FileNotFoundException in open, which is logged, and "" is
            // returned.
            if( is != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader( is );
                BufferedReader reader = new BufferedReader( inputStreamReader );

                String line;
                StringBuilder builder = new StringBuilder();
                while( ( line = reader.readLine() ) != null )
                {
                    builder.append( line );
                }
                is.close();
                fileContents = builder.toString();
            }
        }
        catch( FileNotFoundException fnfe )
        {
            AppLog.error( fnfe );
        }
        catch( Exception e )
        {
            AppLog.error( e );
        }

        return fileContents;
    }
    
    /**
     * Converts a frame whose first width*height bytes are luma, followed by interleaved V,U bytes
     * at half resolution, into opaque ARGB ints, sampling every scale-th pixel in both directions.
     * rgb is filled row by row and must hold ceil(width/scale) * ceil(height/scale) entries.
     */
    public static void yuvToRgb(int[] rgb, byte[] yuv420sp, int width, int height, int scale)
    {
        
        final int frameSize = width * height;

        for ( int j = 0, yp = 0; j < height; j += scale )
        {
            // Each chroma row serves two image rows, so image row j reads chroma from frameSize +
            // (j / 2) * width.
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for ( int i = 0; i < width; i += scale, yp++ )
            {
                // The luma value is shifted down by 16 and floored at 0 before scaling.
                int y = (0xff & ((int) yuv420sp[j * width + i])) - 16;
                if (y < 0)
                    y = 0;
                // One V,U pair, V first, is read on each even column and reused for the following
                // odd column.
                if ( (i & 1) == 0 )
                {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                int y1192 = 1192 * y;
                int r = (y1192 + 1634 * v);
                int g = (y1192 - 833 * v - 400 * u);
                int b = (y1192 + 2066 * u);

                // Clamping to 0..262143 (2^18 - 1) keeps each channel within 18 bits before the
                // shifts below.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);

                // The shifts place bits 10..17 of each channel into its byte, so each channel
                // becomes its value divided by 1024 within 0..255; r = 262143 becomes 255.
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g << 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }
    
    /**
     * Returns TRUE if the current device is a tablet
     * @return TRUE if the current device is a tablet. Else returns FALSE
     */
    public static boolean isTabletDevice()
    {
        // A zero diagonal means not yet measured; once nonzero, the result is fixed for the life
        // of the process. A tablet needs both a large or bigger screen layout and a diagonal of at
        // least 6 inches, and a failed measurement (0) is retried on the next call.
        if(screenDiagonal == 0 )
        {
            boolean xlarge = ((Application.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            screenDiagonal = getScreenDiagonalInches();
            if ( screenDiagonal >= 6.0 && xlarge ) 
            {
                isTablet = true;
            }
        }
        return isTablet;
    }
    
    /**
     * Gets the screen diagonal. 
     * @return double representing screen diagnonal in inches.
     */
    public static double getScreenDiagonalInches() {
        double diagonalInches = 0.0;

        try {
            DisplayMetrics dm = Application.getInstance().getApplicationContext().getResources().getDisplayMetrics();
            // Width and height come from pixels over dots per inch: 1280 x 800 pixels at 160 dpi
            // give 8 x 5 inches and a diagonal of sqrt(89), about 9.43.
            float widthInches = dm.widthPixels / dm.xdpi;
            float heightInches = dm.heightPixels / dm.ydpi;
            diagonalInches = Math.sqrt( Math.pow( widthInches, 2 ) + Math.pow( heightInches, 2 ) );

        } catch( Exception e ) {
            AppLog.error( e );
        }

        return diagonalInches;
    }
    
    public static double getScreenWidthInches() {
        double widthInches = 0.0;

        try {
            DisplayMetrics dm = Application.getInstance().getApplicationContext().getResources().getDisplayMetrics();
            widthInches = dm.widthPixels / dm.xdpi;
        } catch( Exception e ) {
            AppLog.error( e );
        }

        return widthInches;
    }
    
    //Unzip a stream to a directory
    public static void unzipStream( InputStream streamToUnzip, String outputPath ) 
    {
        byte[] buffer = new byte[4096];
        ZipInputStream zipInputStream = null;
        ZipEntry zipEntry;

        FileOutputStream outputStream = null;

        try {
            File dir = new File(outputPath);
            // mkdir creates only the last path component here; file entries create their full
            // parent chain themselves further down.
            if ( !dir.exists() ) 
            {
                dir.mkdir();

            }

            // Closing zipInputStream also closes the caller's streamToUnzip, so the caller cannot
            // reuse it afterwards.
            zipInputStream = new ZipInputStream( streamToUnzip );
          zipEntry =  zipInputStream.getNextEntry();
          while( zipEntry != null ){
           String fileName = zipEntry.getName();
           //Append the output path
           File newFile = new File(outputPath + File.separator + fileName );
           // Same containment test as the other extractors, with a separator appended to
           // outputPath so entry names land inside it.
           if ( !isInsideDirectory( outputPath + File.separator, newFile ) )
           {
               throw new IOException( "Zip entry outside of target directory: " + fileName );
           }

           if ( !zipEntry.isDirectory() ) 
           {
               //create the parent directory structure if needed
               new File(newFile.getParent()).mkdirs();

               outputStream = new FileOutputStream(newFile);
               int n;
               // read returns -1 at the end of the current entry, ending this copy loop.
               while ( (n = zipInputStream.read(buffer) ) > 0 ) {
                   outputStream.write(buffer, 0, n);
                   
               }

               outputStream.close();
           } else {
               if ( !newFile.exists() ) 
               {
                   newFile.mkdirs();
               }
           }
          
          //close this ZipEntry
          zipInputStream.closeEntry();
          // The loop ends when getNextEntry returns null at the end of the archive.
          zipEntry = zipInputStream.getNextEntry();
          }
          
          zipInputStream.close();

        } 
        catch (IOException ex) 
        {
            // Only IOException is caught; any other exception propagates to the caller after the
            // finally block closes both streams.
            AppLog.error( ex );
        }
        finally
        {
            closeQuietly( outputStream );
            closeQuietly( zipInputStream );
        }

    }
    
    /**
     * Returns true if the file lies inside the directory that names appended to the prefix are placed in.
     */
    private static boolean isInsideDirectory( String pathPrefix, File file ) throws IOException
    {
        // Appending "x" and taking the parent yields the folder that names appended to the prefix
        // land in, with or without a trailing separator: "/data/out/" gives "/data/out", while
        // "/data/out" gives "/data", since "/data/outfoo" sits in "/data". Canonical paths resolve
        // ".." and symbolic links on both sides.
        String base = new File( new File( pathPrefix + "x" ).getAbsoluteFile().getParent() ).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The separator is added before startsWith so that "/data/outer" does not pass as inside
        // "/data/out"; the base itself counts as inside, and the endsWith check covers a base of
        // "/".
        return target.equals( base ) || target.startsWith( base.endsWith( File.separator ) ? base : base + File.separator );
    }

    private static void closeQuietly( Closeable closeable )
    {
        // Accepts null so finally blocks can pass streams that were never opened; a close failure
        // is logged instead of thrown.
        if ( closeable != null )
        {
            try {
                closeable.close();
            } catch (IOException e) {
                AppLog.error( e );
            }
        }
    }

    private static String utcTimestamp()
    {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads. The
        // quoted 'Z' is literal text, correct only because the zone is set to UTC on the next
        // line; there are no milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return format.format( new Date() );
    }

    /**
     * Writes a source stream to a file.
     *
     * @param source The source stream
     * @param outputDirectory Output directory
     * @param outputFileName Name of the destination file
     */
    public static void copyStreamToFile( final InputStream source, final String outputDirectory, final String outputFileName)
    {
        File outputFile;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            int length;
            final byte[] buffer = new byte[1024];

            // outputDirectory must already exist; otherwise FileOutputStream throws
            // FileNotFoundException, which is logged, and nothing is written.
            outputFile = new File(outputDirectory + File.separator + outputFileName);

            // source is closed by this method on every path, so the caller hands over ownership of
            // the stream.
            inputStream = source;
            outputStream = new FileOutputStream( outputFile );

            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            outputStream.close();
        } catch (FileNotFoundException fnfe) 
        {
            AppLog.error( fnfe );
        } catch (IOException ioe) 
        {
            AppLog.error( ioe );
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppLog.error( e );
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    AppLog.error( e );
                }
            }
        }
    }
    
    public static boolean isActivityAllowed( final Pack pack )
    {
        // Checked in order with short-circuiting: a purchased pack, a valid purchase on the user
        // session, or the pack's ID in the recently purchased list, which is fetched twice.
        return  pack.getPurchased() 
                    || UserSession.isPurchaseValid() 
                    || (UserSession.getRecentlyPurchasedPackIds() != null 
                            && UserSession.getRecentlyPurchasedPackIds().contains( pack.getId() ));
    }
    
    /**
     * Returns the API Version
     * @return API Version
     */
    public static String getApiVersion()
    {
        return apiVersion;
    }
    
    /**
     * Returns the Product ID
     * @return Product ID
     */
    public static String getProductId()
    {
        return productId;
    }

    
    public static String sha1OfFile(String path)
    {
        String resultPath = null;
        int readBytes = -1;
        byte[] buffer = new byte[1024];
        InputStream in = null;
        
        try
        {
            in = new FileInputStream(path);
            // The digest is 20 bytes, so the result is 40 lowercase hex characters; a missing file
            // or read error gives null. Chunks are fed until read returns -1, and a zero-length
            // read is skipped.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            do
            {
                readBytes = in.read(buffer);
                if (readBytes > 0)
                {
                    digest.update(buffer, 0, readBytes);
                }
            }
            while(readBytes != -1);
            
            in.close();
            
            byte[] result = digest.digest();
            
            resultPath = toHexString(result);
        }
        catch (Exception e)
        {
            AppLog.error(e);
        }
        finally
        {
            closeQuietly( in );
        }
        
        return resultPath;
    }

    /**
     * Returns the sha1 digest of an input stream.
     *
     * @param in The stream to digest; it is closed afterwards.
     * @return Returns the sha1 digest as a hex String.
     */
    public static String sha1OfStream(InputStream in)
    {
        // Reads the stream to its end and closes it on success; on an exception null is returned
        // and the stream is closed only if the failure came after that point.
        String resultPath = null;
        
        int readBytes = -1;
        byte[] buffer = new byte[1024];
        
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            do
            {
                readBytes = in.read(buffer);
                if (readBytes > 0)
                {
                    digest.update(buffer, 0, readBytes);
                }
            }
            while(readBytes != -1);
            
            in.close();
            
            byte[] result = digest.digest();
            
            resultPath = toHexString(result);
        }
        catch (Exception e)
        {
            AppLog.error(e);
        }
        
        return resultPath;
    }

    /**
     * Returns a byte array as a Hex-formatted string.
     * @param bytes The bytes to convert the hex String
     * @return Hex string.
     */
    public static String toHexString(byte[] bytes)
    {
        final char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) 
        {
            // Masking with 0xFF turns a negative byte into 0..255: byte -89 becomes 167, that is
            // 0xa7, written as "a7"; an empty array gives "".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }
    
    /**
     * Encodes a string using xor symmetric cipher and returns a Base64 string.
     * @param stringToEncode The string to encode
     * @return the encoded string. 
     */
    public static String xorEncodeBase64(String stringToEncode)
    {
        String encodedString = null;
        try
        {
            // Encoding and decoding both take the key from SerializerAccessor, so a round trip
            // works only while both sides get the same key.
            String keyString = SerializerAccessor.getSerializedString();

            char[] key = keyString.toCharArray();

            char[] charList = stringToEncode.toCharArray();

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i< charList.length; i++)
            {
                // The key repeats: with a four-character key, character 5 (index 4) is XORed with
                // key[0] and index 5 with key[1].
                char s = (char) (charList[i] ^ key[i % key.length]);
                sb.append(s);
            }

            // XORed characters can fall outside ASCII, so they are encoded as UTF-8 before Base64;
            // NO_WRAP keeps the output on one line.
            byte[] encodedStringBytes = sb.toString().getBytes("UTF-8");

            encodedString = Base64.encodeToString(encodedStringBytes, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            AppLog.error(e);
        }
        return encodedString;
    }

    /**
     * Decodes an  encoded string that uses xor symmetric cipher and Base64 encoding.
     *
     * @param encodedString The string to decode
     * @return The decoded string
     */
    public static String xorDecodeBase64(String encodedString)
    {
        String decodedString = null;
        try 
        {
            // Reverses the encoding step by step: Base64 to bytes, UTF-8 to characters, then the
            // same XOR, which restores each character because XOR with the same key character
            // twice cancels out.
            byte[] decoded = Base64.decode(encodedString, Base64.NO_WRAP);

            encodedString = new String(decoded, "UTF-8");

            String keyString = SerializerAccessor.getSerializedString();

            char[] key = keyString.toCharArray();

            char[] charList = encodedString.toCharArray();

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i< charList.length; i++)
            {
                char s = (char) (charList[i] ^ key[i % key.length]);
                sb.append(s);
            }
            
            decodedString = sb.toString();
        }
        catch (Exception e)
        { 
            AppLog.error(e);
        }
        return decodedString;
    }
    
    public static String encryptAes(String stringToEncrypt)
    {
        String encryptedString = null;
        try
        {
            // Two byte arrays from SerializerAccessor become an AES key and an HMAC-SHA256 key;
            // CryptoHelper does the encryption, and toString gives the string form that decryptAes
            // parses back with EncryptedInput.
            byte[] bytes = SerializerAccessor.getSerializedBytes();

            byte[] deSerializedbyte = SerializerAccessor.getDeserializedBytes();

            SecretKeySpec secret = new SecretKeySpec(bytes, "AES");

            SecretKeySpec macSecret = new SecretKeySpec(deSerializedbyte, "HmacSHA256");

            CryptoHelper.SecretKeys secretKeys = new CryptoHelper.SecretKeys(secret, macSecret);

            encryptedString = CryptoHelper.encrypt(stringToEncrypt, secretKeys).toString();
        }
        catch (Exception e)
        {
            AppLog.error(e);
        }
        // Returns null on failure, while decryptAes returns an empty string on failure, so callers
        // test the two results differently.
        return encryptedString;
    }
    
    public static String decryptAes(String stringToDecrypt)
    {
        String decryptedString = "";
        try
        {
            byte[] bytes = SerializerAccessor.getSerializedBytes();

            byte[] deSerializedbyte = SerializerAccessor.getDeserializedBytes();

            SecretKeySpec secret = new SecretKeySpec(bytes, "AES");

            SecretKeySpec macSecret = new SecretKeySpec(deSerializedbyte, "HmacSHA256");

            CryptoHelper.SecretKeys secretKeys = new CryptoHelper.SecretKeys(secret, macSecret);
            
            CryptoHelper.EncryptedInput encryptedInput = new CryptoHelper.EncryptedInput(stringToDecrypt);
            
            decryptedString = CryptoHelper.decrypt(encryptedInput, secretKeys);
        }
        catch (Exception e)
        { 
            AppLog.error(e);
        }
        return decryptedString;
    }

    /**
     * Returns the version code of an installed package
     * @param packageName The package to query for
     * @return The version code of the package
     */
    public static int getVersionCodeForPackage( String packageName )
    {
        int versionCode = 0;
        Context context = Application.getInstance().getApplicationContext();

        try {
            // A package that isn't installed makes getPackageInfo throw; the warning is logged and
            // 0 is returned.
            versionCode  = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e ) 
        {
            AppLog.warn( e );
        }

        return versionCode;
    }

    /**
     * Returns the version name of an installed package
     * @param packageName The package to query for
     * @return The version name of the package
     */
    public static String getVersionNameForPackage( String packageName)
    {
        String versionName = "";
        Context context = Application.getInstance().getApplicationContext();

        try {
            // As with the version code, a package that isn't installed gives the empty-string
            // default.
            versionName  = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e ) 
        {
            AppLog.warn( e );

        }

        return versionName;

    }
    
    /**
     * Gets the device identifier.
     *
     * Uses the stored id if there is one, else the device serial number, else a generated random id,
     * and stores the result.
     *
     * @return The device identifier
     */
    public static String getDeviceId()
    {
        
        // A stored ID always wins, so after the first call the value stays the same, whatever the
        // source it came from.
        String deviceIdentifier = Preferences.getString( DEVICE_ID_KEY );

        if( deviceIdentifier.isEmpty() )
        {
            try 
            {
                //Try to get the serialno.
                @SuppressWarnings("rawtypes")
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                @SuppressWarnings("unchecked")
                Method get = systemPropertiesClass.getMethod("get", new Class[] { String.class });
                String paramKey = "ro.serialno";  //Special serial no property
                Object[] params = new Object[]{paramKey};
                // SystemProperties is not part of the public SDK, so its get method is reached by
                // reflection; any failure is swallowed and the empty preference value stands.
                deviceIdentifier = (String)get.invoke(systemPropertiesClass, params);
            } 
            catch (Exception e) 
            {
                // Serial number not available
            }
            
            // Without a serial number, generateRandomId supplies a value such as
            // "1234567890123aB3xYz".
            if (deviceIdentifier.isEmpty())
            {
                deviceIdentifier = generateRandomId();
                AppLog.info( "No valid serial number found. Generating a unique id for socket = %s", deviceIdentifier );
            }
            
            // Stored and committed so later calls, and later launches, read the same ID.
            Preferences.putString( DEVICE_ID_KEY, deviceIdentifier );
            Preferences.commit();
             
        }

        return deviceIdentifier;
    }
    
    /**
     * Returns the firmware version of the device.
     */
    public static String getFirmwareVersion() 
    {
        String firmwareVersion = "";
        try 
        {
            @SuppressWarnings("rawtypes")
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method get = systemPropertiesClass.getMethod("get", new Class[] { String.class });

            // Read through the same reflective SystemProperties call as the serial number; any
            // failure gives "" with a warning.
            String paramKey = "ro.product.firmware";  //Special firmware version
            Object[] params = new Object[]{paramKey};
            firmwareVersion =  (String)get.invoke(systemPropertiesClass, params);
        }   
        catch(Exception e)
        {
            firmwareVersion =  "";
            AppLog.warn(e);
        }
        
        return firmwareVersion;
    }
    
    /**
     * When BOOT_FLAG_PATH is absent, starts a root shell and writes mkdir and chmod 777 commands
     * to its input. The method neither waits for the shell nor checks its exit status, so the
     * folder may appear only after the method returns; the error is logged only when starting or
     * writing to the process throws.
     */
    public static void createBootFlag()
    {
        try
        {
            File file =  new File(BOOT_FLAG_PATH);
            if (!file.exists()) 
            {
                Process workerProcess = Runtime.getRuntime().exec("su");   
                DataOutputStream outstr = new DataOutputStream(workerProcess.getOutputStream());
                // Commands are separated by newlines, and closing the stream ends the shell's
                // input after them.
                String command = "mkdir "+BOOT_FLAG_PATH+" \n chmod 777 "+BOOT_FLAG_PATH + "\n";
                outstr.writeBytes(command);
                outstr.flush();
                outstr.close();
            }
        }
        catch (Exception e)
        {   
            AppLog.error("Error creating boot flag");
        }
    }
    
    /**
     * Creates FACTORY_RESET_FLAG_PATH through a root shell in the same way as createBootFlag, with
     * the same lack of waiting.
     */
    public static void createFactoryResetFlag()
    {
        try
        {
            File file =  new File(FACTORY_RESET_FLAG_PATH);
            if (!file.exists()) 
            {
                Process workerProcess = Runtime.getRuntime().exec("su");

                DataOutputStream outstr = new DataOutputStream(workerProcess.getOutputStream());
                String command = "mkdir "+FACTORY_RESET_FLAG_PATH+" \n chmod 777 "+FACTORY_RESET_FLAG_PATH + "\n";
                outstr.writeBytes(command);
                outstr.flush();
                outstr.close();
                
                AppLog.debug("factory reset flag created");
            }
        }
        catch (Exception e)
        {   
            AppLog.error("Error creating factory reset flag");
        }
        finally
        {
            // The finally block runs createAutoFactoryResetFlag on every call, whether this flag
            // already existed, was created, or failed.
            createAutoFactoryResetFlag();
        }
    }
    
    public static void createAutoFactoryResetFlag()
    {
        File file =  new File(AppUtils.AUTO_FACTORY_RESET_FLAG_PATH);
        if (!file.exists()) 
        {
            String command = "touch " + AppUtils.AUTO_FACTORY_RESET_FLAG_PATH;
            // The success value returned by Utils.executeTerminalCommand only decides whether the
            // debug message is logged.
            boolean success = Utils.executeTerminalCommand(command, null);
            
            if(success)
            {
                AppLog.debug("auto factory reset flag created");
            }
        }
    }
    
    public static void clearBootFlag()
    {
        try
        {
            File file =  new File(BOOT_FLAG_PATH);
            if (file.exists()) 
            {
                Process workerProcess = Runtime.getRuntime().exec("su");   
                DataOutputStream outstr = new DataOutputStream(workerProcess.getOutputStream()) ;    
                // rm -r is needed because the boot flag is a folder; the "cleared" message is
                // logged once the command is written, before the shell has run it.
                String command = "rm -r "+BOOT_FLAG_PATH+" \n";         
                outstr.writeBytes(command);
                outstr.flush();
                outstr.close();      
                AppLog.error("Boot flag cleared");
            }
        }
        catch (Exception e)
        {   
            AppLog.error("Unable to clear boot flag");
        }
    }
    
    public static boolean hasBootFlag()
    {
        File file =  new File(BOOT_FLAG_PATH);
        return file.exists();
    }
    
    private static TextToSpeech textToSpeech = null;
    
    public static void speak( String string ) {
        try {
            // The engine is created on first use with no init listener, and the same instance
            // serves all later calls.
            if ( textToSpeech == null )  {
                textToSpeech = new TextToSpeech( Application.getInstance().getApplicationContext(), null);
            }
            
            // When the engine is already speaking, the text is dropped rather than queued, even
            // though QUEUE_ADD would append it.
            if ( !textToSpeech.isSpeaking() ) 
            {
                textToSpeech.setLanguage( Locale.US );
                textToSpeech.speak( string, TextToSpeech.QUEUE_ADD, null );
            }

        } catch ( Exception ex ) 
        {
            AppLog.warn( ex );
        }

    }
    
    /**
     * Switches the server URLs to the production server and enables server calls.
     */
    public static void useProductionServer()
    {
        SERVER_URL = "https://www.toyserver.example";
        SERVER_URL_HTTP = "http://www.toyserver.example";
        
		// The URLs change in any case; server calls are switched on only when an application
		// delegate exists.
		if (Application.getInstance().getSmartToyApplicationDelegate() != null)
			Application.getInstance().getSmartToyApplicationDelegate().setServerCalls(true);
    }
    
    public static void useLocalServer()
    {
        // Both URL fields get the same local loopback address, and server calls are switched off
        // when a delegate exists.
        SERVER_URL = "http://127.0.0.1/";
        SERVER_URL_HTTP = SERVER_URL;
        
		if (Application.getInstance().getSmartToyApplicationDelegate() != null)
			Application.getInstance().getSmartToyApplicationDelegate().setServerCalls(false);
    }
    
    private static String bleName = null;
    
    /*
     * Returns the BLE name that a smart toy device should use. It is determined by calculating
     * the CRC32 of the device's unique ID.
     */
    public static String getBleName()
    {
        // Computed once per process and cached. A CRC of "0001abcd" loses its first two
        // characters, giving "01abcd", and TOY_PREFIX makes it "ST01abcd"; a null device ID leaves
        // only the prefix.
        if (bleName == null)
        {
            String deviceId = getDeviceId();
            String crc = null;
            if (deviceId != null)
            {
                crc = crc32Hex(deviceId);
                // Cut off the first two characters.
                crc = crc.substring(2);
            }
            bleName = TOY_PREFIX + ((crc == null) ? "" : crc);
            AppLog.debug("BLE name = " + bleName);
        }
        return bleName;
    }
    
    public static String crc32Hex(String value)
    {
        String checksum = null;
        try
        {
            CRC32 crc = new CRC32();
            crc.update(value.getBytes());
            // "%8s" pads on the left with spaces, which become zeros: a CRC of 0x1abcd gives
            // "1abcd", then "   1abcd", then "0001abcd". getBytes uses the platform default
            // charset.
            checksum = String.format("%8s", Long.toHexString(crc.getValue())).replace(' ', '0');
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
        
        return checksum;
    }
    
    public static String getADLER32(String value)
    {
    	String checksum = null;
        try
        {
        	Adler32 adler = new Adler32();
        	adler.update(value.getBytes());
        	// Formatted the same way as crc32Hex: always eight lowercase hex digits with leading
        	// zeros.
        	checksum = String.format("%8s", Long.toHexString(adler.getValue())).replace(' ', '0');
        }
        catch (Exception e)
        {
            AppLog.warn(e);
        }
        
        return checksum;
    }
    
    /**
     * Generate a random ID made of the current time in milliseconds and six letters or digits.
     */
    public static String generateRandomId()
    {
        // The result is the decimal millisecond clock followed by six characters, each drawn from
        // 62 letters and digits by a fresh Random per call.
        long millis = System.currentTimeMillis();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random rand = new Random();
        final int length = 6;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            builder.append(chars.charAt(rand.nextInt(chars.length())));
        }
        return String.format("%d%s", millis, builder.toString());
    }
    
    /**
     * Writes out the total memory and available memory to the logs in MB
     */
    public static void logMemoryInfo() 
    {
        try 
        {
            // Runs only on non-release builds at API level 16 or above; a missing application
            // delegate throws here, and that exception goes to AppLog.verbose with the rest.
            if ( !Application.getInstance().getSmartToyApplicationDelegate().isReleaseBuild() 
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) 
            {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) Application.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);

                // 0x100000 is 1,048,576 bytes, so the division yields whole binary megabytes,
                // rounded down.
                long totalMb = mi.totalMem / 0x100000L;
                long availMb = mi.availMem / 0x100000L;

                // Logged at error level, so the line shows even when lower log levels are
                // filtered.
                AppLog.error( "RAM: total = %d MB, available = %d MB", totalMb, availMb );
            }
        } catch ( Exception ex ) {
            AppLog.verbose( ex );
        }
    }
    
    /**
     * Returns the available RAM in MB
     */
    public static long getAvailableMemoryMb() 
    {
        return getAvailableMemoryBytes() / 0x100000L;
    }

    /**
     * Returns the available RAM in bytes
     */
    public static long getAvailableMemoryBytes() 
    {
        long availBytes = 0L;

        // Below API level 16 the result is 0; nothing here catches exceptions, so any failure
        // reaches the caller.
        if ( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN ) 
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) Application.getInstance().getApplicationContext().getSystemService( Context.ACTIVITY_SERVICE );
            activityManager.getMemoryInfo(mi);
            availBytes = mi.availMem;
        }
                
        return availBytes;
    }

    /**
     * Log an activity to the currently running activities log
     * @param activityName The name of the activity
     * @param activityId The id of the activity
     */
    public static void addActivityLog( String activityName, String activityId ) 
    {
        try {
            // Entries are kept only between reportSession(true) and reportSession(false); a null
            // activityId is skipped, and putOpt leaves out a null activity name.
            if ( activityId != null && activitiesLog != null ) 
            {
                activitiesLog.put( new JSONObject()
                .putOpt( "ActivityID", activityId )
                .putOpt( "ActivityName", activityName )
                .putOpt("Timestamp", utcTimestamp() ) );
            }
        } catch (Exception ex) 
        {
            AppLog.warn( ex );
        }
    }
      
    
    private static float batteryStartLevel = 0;
    private static long startRamMb = 0;
    private static JSONArray activitiesLog = null;
    private static JSONObject sessionJson = null;
    private static JSONObject eventJson = null;
    private static JSONObject profileJson = null;
    
    public static void reportSession( boolean start ) 
    {
        try {
            
            // Opening replaces any session already open, dropping its activities without sending
            // them.
            if ( start ) 
            {
                sessionJson = new JSONObject();
                
                sessionJson.putOpt( "DeviceID", getDeviceId() );
                sessionJson.putOpt( "IsToy", Application.getInstance().isEmbeddedToy() );
                
                Application.getInstance().startTimer( STATS_SESSION_KEY );

                // registerReceiver with a null receiver registers nothing and returns the last
                // sticky battery broadcast; level 45 of scale 100 gives 0.45.
                Intent batteryIntent = Application.getInstance().getApplicationContext().registerReceiver( null,  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryStartLevel = ((float)level / (float)scale );
    
                startRamMb = getAvailableMemoryMb();
                
                profileJson = new JSONObject();
                
                eventJson = new JSONObject();

                eventJson.putOpt( "Type", "session" );
                eventJson.putOpt( "Timestamp", utcTimestamp() );
                
                activitiesLog = new JSONArray();
                
            } 
            else {
                // Without an API token, the counters and the activity log are reset, but the
                // session, event and profile objects keep their old contents until the next open.
                if ( TextUtils.isEmpty( Preferences.getString( "ApiToken" ) )) 
                {
                    batteryStartLevel = 0;
                    startRamMb = 0;
                    activitiesLog = null;
                    return;  // without an API token nothing is logged
                }
                
                // A null log means no session is open, either never opened or already sent, so a
                // repeated close does nothing.
                if ( activitiesLog != null ) 
                {
                    profileJson.putOpt( "CustomerID", UserSession.getUserId()  );
                    profileJson.putOpt( "FirmwareVersion", AppUtils.getFirmwareVersion() );
                    // Reports 0 when the updater package is not installed, as
                    // getVersionCodeForPackage defaults to.
                    profileJson.putOpt( "UpdaterVersion", Integer.toString(AppUtils.getVersionCodeForPackage("com.draletix.updater")) );
                    profileJson.putOpt( "AppVersion", Integer.toString(AppUtils.getAppVersionCode()) );
                    
                    Intent batteryIntent = Application.getInstance().getApplicationContext().registerReceiver( null,  new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                                        
                    JSONObject batteryJson = new JSONObject()
                    .putOpt("Start", batteryStartLevel)
                    .putOpt("End", (float) ((float)level / (float)scale ));
                    
                    profileJson.putOpt("Battery", batteryJson );
                    
                    JSONObject ramJson = new JSONObject()
                    .putOpt("Start", startRamMb)
                    .putOpt("End", getAvailableMemoryMb() );
                    
                    profileJson.putOpt("RAM", ramJson );
                    
                    // JSONObject.getString throws when the selected profile lacks one of these
                    // keys; the outer catch logs it and the session stays open and unsent.
                    profileJson.putOpt("HeroName", ProfileManager.getSelectedProfile().getString( "heroNameOne" ) + " " + ProfileManager.getSelectedProfile().getString( "heroNameTwo" ) );
                    profileJson.putOpt("HeroPower", ProfileManager.getSelectedProfile().getString( "teamMatePower1_0" ) + " " + ProfileManager.getSelectedProfile().getString( "teamMatePower2_0" ) );

                    // stopTimer returns milliseconds, and integer division gives whole seconds:
                    // 125,900 ms becomes 125.
                    long sessionLengthInMilliseconds = Application.getInstance().stopTimer( STATS_SESSION_KEY );
                                        
                    eventJson.put("Length", sessionLengthInMilliseconds / 1000 );
                    eventJson.put("Activities", activitiesLog );
                
                    sessionJson.putOpt("Profile", profileJson );   
                    sessionJson.putOpt("Event", eventJson );                        
                    
                      // The JSON is turned into a String now, so clearing the fields below cannot
                      // change what the queued task sends.
                      AsyncTaskHandler.getInstance().enqueueTask(
                              new SessionStatsTask( sessionJson.toString() ),
                              AsyncTaskHandler.TaskPriority.Priority );
                      
                      // Reset so a second close without a new open sends nothing.
                      batteryStartLevel = 0;
                      startRamMb = 0;
                      activitiesLog = null;
                      eventJson = null;
                      profileJson = null;
                      sessionJson = null;
                } 
            }    
        } 
        catch (Exception ex) 
        {
            AppLog.warn( ex );
        }
    }
    
    /**
     * Background task that posts one session's statistics JSON string to the server.
     */
    static class SessionStatsTask extends AsyncTaskHandler.AsyncTask2<Boolean> 
    {
        private String sessionJson = null;
        
        public SessionStatsTask( final String sessionToLog ) 
        {
            sessionJson = sessionToLog;
            setPersistent( false );
            setTag( "SessionStatsAsyncTask" );
        }

        @Override
        public Boolean call() 
        {
            boolean completed = false;
            
            try 
            {
                // An empty string counts as done and returns true without a request; otherwise the
                // result of ServerApi.logSessionJson is returned, and any exception, including a
                // null string, gives false.
                if (!sessionJson.isEmpty())
                {
                   AppLog.debug("Log Session stats on server" );
                   
                   completed = ServerApi.logSessionJson( sessionJson );
                }
                else
                {
                    AppLog.error( "Stats json is empty" );
                    completed = true;
                }

            } catch (Exception ex) 
            {
                AppLog.warn( ex );
            }
            
            return completed;
        }

    }

    public static String readFileLines(String fileName) throws IOException
    {
        // Each line, the last included, gets the system line separator; unlike readFileText, a
        // missing file or read error is thrown to the caller rather than logged.
        String LS = System.getProperty("line.separator");
        BufferedReader reader = new BufferedReader(
                new FileReader(fileName));
        String line = "", results = "";
        while ((line = reader.readLine()) != null) {
            results += line + LS;
        }
        reader.close();
        return results;
    }
    
    /**
     * Creates a fingerprint for a device from its serial number, WLAN MAC address and Android ID,
     * or from a random UUID if none of them is available.
     * @return an md5 string of the combined values
     */
	public static String getDeviceFingerprint ()
	{
		// The serial number is read reflectively; a failure leaves serialId null without any log
		// entry.
		String toMD5String = "";
		String serialId = null;
		
		try 
		{
            @SuppressWarnings("rawtypes")
			Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
			@SuppressWarnings("unchecked")
			Method get = systemPropertiesClass.getMethod("get", new Class[] { String.class });

			//Gets the serial number. 
			String paramKey = "ro.serialno";  //Special serial no property
			Object[] params = new Object[]{paramKey};
			serialId = (String)get.invoke(systemPropertiesClass, params);     
		} catch (Exception e) {}
        
        // bleId holds the value of WifiConnectionManager.getWlanMacAddress.
        String bleId = WifiConnectionManager.getInstance().getWlanMacAddress();
        
		String androidId = null;

		try
		{
			androidId = getAndroidId( Application.getInstance().getApplicationContext() );
		}
		catch( Exception ex )
		{
			AppLog.warn( ex );
		}

        // A random UUID is used only when all three values are empty, and then the fingerprint
        // differs on every call.
        if( TextUtils.isEmpty( androidId ) && TextUtils.isEmpty( bleId ) && TextUtils.isEmpty( serialId ) )
        {
        	toMD5String = AppUtils.generateUuid();
        }
        else
        {
        	// String concatenation writes a null part as "null": serial null, address "aa" and ID
        	// "b" give "nullaab".
        	toMD5String = serialId + bleId + androidId;
        }

		String hash = Utils.getMD5OfString(toMD5String);

		return hash;
	}
	
	public static String getAndroidId( final Context context )
	{
		// The value comes from the secure settings table and can be null, which
		// getDeviceFingerprint handles through TextUtils.isEmpty.
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	
	 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyEqualizer(MediaPlayer mp) {
        try {
            if (mp != null)  {
                AppLog.debug("Applying equalizer.");
                // The previous effects are disabled and released before new ones attach to mp's
                // audio session; if createEqualizer throws, the field stays null and the loudness
                // enhancer is not replaced on this call.
                if(playerEqualizer != null) {
                    AppLog.debug("releasing prev equalizer.");
                    playerEqualizer.setEnabled(false);
                    playerEqualizer.release();
                    playerEqualizer = null;
                }
                playerEqualizer = createEqualizer(mp.getAudioSessionId());

                if(playerLoudnessEnhancer != null) {
                    playerLoudnessEnhancer.setEnabled(false);
                    playerLoudnessEnhancer.release();
                    playerLoudnessEnhancer = null;
                }
                playerLoudnessEnhancer = createLoudnessEnhancer(mp.getAudioSessionId());
            }
        } catch ( Exception e) {
            AppLog.warn(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyAssetEqualizer(MediaPlayer mp) {
        try {
            if (mp != null) {
                AppLog.debug("Applying equalizer.");
                // Same sequence as applyEqualizer, but on the asset fields, so the main player's
                // effects are left alone.
                if(assetEqualizer != null) {
                    AppLog.debug("releasing prev asset equalizer.");
                    assetEqualizer.setEnabled(false);
                    assetEqualizer.release();
                    assetEqualizer = null;
                }
                assetEqualizer = createEqualizer(mp.getAudioSessionId());
    
                if(assetLoudnessEnhancer != null) {
                    assetLoudnessEnhancer.setEnabled(false);
                    assetLoudnessEnhancer.release();
                    assetLoudnessEnhancer = null;
                }
                assetLoudnessEnhancer = createLoudnessEnhancer(mp.getAudioSessionId());
            }
        } catch(Exception e) {
            AppLog.warn(e);
        }
    }

    public static Equalizer createEqualizer(int sessionId) {
        // Priority 10000 is passed so this equalizer wins control over lower-priority effects on
        // the same session.
        Equalizer equalizer = new Equalizer(10000, sessionId);
        equalizer.setEnabled(true);

        // Band levels are in millibels, so -1500 is -15 dB; bands 0 to 4 must exist and each level
        // must lie inside the equalizer's band range, otherwise an exception reaches the caller's
        // catch.
        equalizer.setBandLevel((short) 0, (short) -1500);
        equalizer.setBandLevel((short) 1, (short) 200);
        equalizer.setBandLevel((short) 2, (short) -1100);
        equalizer.setBandLevel((short) 3, (short) 500);
        equalizer.setBandLevel((short) 4, (short) 700);

        // The listener logs every enable-state change at error level.
        equalizer.setEnableStatusListener(new AudioEffect.OnEnableStatusChangeListener() {
            @Override
            public void onEnableStatusChange(AudioEffect effect, boolean enabled)
            {
                AppLog.error("Equalizer enabled. %b", enabled);
            }
        });

        return equalizer;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static LoudnessEnhancer createLoudnessEnhancer(int sessionId) {
        LoudnessEnhancer enhancer = new LoudnessEnhancer(sessionId);
        enhancer.setEnabled(true);
        // The target gain is in millibels, so 2000 is +20 dB.
        enhancer.setTargetGain(2000);
        return enhancer;
    }

    /**
     * Cache for isTabletDevice: a zero diagonal means not measured yet, and isTablet is valid only
     * after a nonzero measurement.
     */
    private static double screenDiagonal = 0;
    private static boolean isTablet = false; 
   
    /**
     * Shared by randomInRange; static initializers run when the class is loaded, so it exists
     * before any method runs.
     */
    private static Random random = new Random();

    /**
     * -1 means not yet computed, 0 caches a false result and 1 a true one.
     */
    private static int deviceRevision = -1;

    public static boolean isNewRevision() 
    {
        boolean isNew = true;
        if (deviceRevision == -1) 
        {
            // Hyphens are removed and spaces trimmed, then the seventh character decides:
            // "abc-def0gh" becomes "abcdef0gh", whose index 6 is '0', giving false. An ID shorter
            // than seven characters after stripping throws StringIndexOutOfBoundsException, which
            // nothing here catches.
            String uppercaseShipDate = getDeviceId().replace("-", "").trim();
            if (uppercaseShipDate.charAt(6) == '0') 
            {
                deviceRevision = 0;
                isNew = false;
            } 
            else 
            {
                deviceRevision = 1;
            }
        } 
        else if (deviceRevision == 0) 
        {
            isNew = false;
        }
        
        return isNew;
    }

}
