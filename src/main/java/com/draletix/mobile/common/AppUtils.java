/*
 * Static helpers for an Android app: confirm dialogs and toasts posted to the main thread, bitmap
 * decoding with power-of-two downsampling, conversion between org.json values and plain maps and
 * lists, localized strings and language names, network type labels, and lookups from string keys
 * to drawable resource ids. Several parts keep static state that sets an order of calls. init must
 * store a Context before getVersionCode is used. initIconMaps must fill the four icon maps before
 * any get…Icon call can return anything but -1. The language names are built from localized
 * strings on first use and then cached.
 */
package com.draletix.mobile.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.draletix.android.Application;
import com.draletix.ContentPackManager;
import com.draletix.mobile.app.Localizer;
import com.draletix.util.AppLog;
import com.bravelio.spiderman.MainActivity;
import com.bravelio.spiderman.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static final String SWIPE_LEFT = "kSwipToLeft";
    public static final String SWIPE_TOP = "kSwipToTop";
    public static final String SWIPE_BOTTOM = "kSwipToBottom";
    public static final String SWIPE_RIGHT = "kSwipToRight";

    /**
     * Lookup tables from string keys to drawable resource ids. They stay empty until initIconMaps
     * fills them, and each get…Icon method reads exactly one of them with case-sensitive HashMap
     * lookup.
     */
    private static HashMap<String, Integer> heroTypeIcons = new HashMap<String, Integer>(20);
    private static HashMap<String, Integer> heroIcons = new HashMap<String, Integer>(20);
    private static HashMap<String, Integer> powerIcons = new HashMap<String, Integer>(20);
    private static HashMap<String, Integer> attackIcons = new HashMap<String, Integer>(20);

    /**
     * Built once by getGrayscaleFilter and reused by every later call.
     */
    private static ColorMatrixColorFilter saturationFilter = null;
    /**
     * Localized names cached on first use and index-aligned with languageCodes: entry i of one
     * matches entry i of the other, so both arrays must keep the same order and length.
     */
    private static String[] languageNames = null;
    private static String[] languageCodes = {"en", "ja", "es", "de", "fr", "it"};

    /**
     * Set by init. getVersionCode dereferences it, so init must run first.
     */
    private static Context mContext = null;

    public static void init(Context context) {
        mContext = context;
    }

    public static boolean isSupported() {
        return true;
    }

    public static String passThrough(String str) {
        return str;
    }

    public static boolean isValidEmail(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
        }
    }

    public static void showConfirmDialog(final String title, final String message, final ActionCallback listener, final String okStr, final String cancelStr) {
        // The dialog is built inside a Runnable posted to the main thread because Android UI must
        // be created there. It attaches to the current MainActivity instance, not to the
        // application context.
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Context context = MainActivity.getInstance();
                new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                        .setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null listener is allowed; the button then only dismisses the
                                // dialog.
                                if (listener != null) {
                                    listener.onPositive();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onNegative();
                                }
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    public static void showToast(final String message, final int duration) {
        // Posted to the main thread like the dialog. It uses the application context, so it needs
        // no activity on screen.
        Application.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Application.getInstance().getApplicationContext(), message, duration).show();
            }
        });
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot. For example,
     * "archive.tar.gz" gives "gz", "file." gives "" and "README" gives "". A null name throws
     * NullPointerException.
     */
    public static String getFileExtension(String name) {
        String ext = "";

        if (name.lastIndexOf(".") == -1) {
            ext = "";
        } else {
            ext = name.substring(name.lastIndexOf(".") + 1, name.length());
        }

        return ext;
    }

    /**
     * Returns 0 when the package lookup fails, after logging the error.
     */
    public static int getVersionCode() {
        int v = 0;
        try {
            v = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

            AppLog.error(e);
        }
        return v;
    }

    /**
     * Returns null if the file cannot be opened or decoded. With lowSample, a bounds-only pass
     * reads the size, then the sample size doubles while both halved dimensions stay at least 100.
     * Without it, the file is decoded at full size with only inDensity set.
     */
    public static Bitmap decodeFile(String filePath, boolean lowSample) {
        Bitmap bitmap = null;

        try {
            File f = new File(filePath);

            if (lowSample) {
                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
                // decodeAndClose opens a new stream for the real decode because this one has
                // already been consumed and closed.
                decodeAndClose(f, o);

                //The new size we want to scale to
                final int REQUIRED_SIZE = 100;

                //Find the correct scale value. It should be the power of 2.
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;
                // Example: 1000x600 halves to 500x300 (scale 2), then to 250x150 (scale 4).
                // Halving again would give 125x75, below 100, so the loop stops with scale 4 and a
                // result of about 250x150.
                while (true) {
                    if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                        break;
                    }

                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                bitmap = decodeAndClose(f, o2);
            } else {
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inDensity = 320;
                bitmap = decodeAndClose(f, o2);
            }

        } catch (FileNotFoundException e) {
        }

        return bitmap;
    }

    /**
     * Opens a fresh stream for each call and closes it in finally, even when decoding throws;
     * close errors are ignored. Returns null when BitmapFactory cannot decode the data.
     */
    private static Bitmap decodeAndClose(File f, BitmapFactory.Options o) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(f);
        try {
            return BitmapFactory.decodeStream(in, null, o);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Uses the same halving rule as decodeFile, but with the caller's reqSize and an in-memory
     * byte array. Any exception, including a null array, makes it return null. Example with
     * reqSize 200: 800x800 halves to 400x400 (scale 2), then to 200x200 (scale 4). The next
     * halving gives 100, below 200, so scale stays 4.
     */
    public static Bitmap decodeSampledBytes(byte[] data, int reqSize) {
        Bitmap srcBmp = null;
        try {
            //Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: the returned bitmap is null and only the out fields are read.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < reqSize || height_tmp / 2 < reqSize) {
                    break;
                }

                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // Decode bitmap with inSampleSize set
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            srcBmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        } catch (Exception e) {

        }

        return srcBmp;
    }

    /**
     * False maps to INVISIBLE, which keeps the view's space in the layout, rather than GONE.
     */
    public static int visibilityOf(boolean bTrue) {
        return bTrue ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Reads line by line and appends a newline after every line, so a non-empty result always ends
     * in "\n" and CRLF endings become LF. It uses the default charset. Closing the stream is left
     * to the caller.
     */
    public static String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line).append("\n");
        }

        return out.toString();
    }

    /**
     * Maps are converted recursively: each key becomes its toString() and each value passes
     * through this method again. Iterable elements are put into the JSONArray as they are, without
     * recursion. Any other value, null included, is returned unchanged.
     */
    public static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = ((Map) value);
            for (Object key : map.keySet()) {
                json.put(key.toString(), AppUtils.toJsonValue(map.get(key)));
            }
            return json;
        } else if (value instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object v : ((Iterable) value)) {
                json.put(v);
            }
            return json;
        } else {
            return value;
        }
    }

    /**
     * org.json's names() returns null for an object with no keys, which is the test used here.
     */
    public static boolean isEmptyJsonObject(JSONObject object) {
        return object.names() == null;
    }

    /**
     * Throws JSONException when the key is missing or its value is not an object.
     */
    public static Map<String, Object> getJsonMap(JSONObject json, String key) throws JSONException {
        return toMap(json.getJSONObject(key));
    }

    /**
     * Converts recursively through convertJsonValue: nested objects become maps, arrays become
     * lists and JSONObject.NULL becomes Java null, so callers get plain Java collections.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, convertJsonValue(object.get(key)));
        }

        return map;
    }

    private static Object convertJsonValue(Object value) throws JSONException {
        // JSONObject.NULL is a sentinel object, so it is compared by identity and mapped to null
        // before the type checks.
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else {
            return value;
        }
    }

    /**
     * Keeps array order, and each element gets the same conversion as a map value.
     */
    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(convertJsonValue(array.get(i)));
        }
        return list;
    }

    /**
     * Reads only the first line of /proc/meminfo, which on Linux is the MemTotal line in kB. For
     * example, "MemTotal: 3882236 kB" splits into three tokens and yields 3882236 * 1024 bytes.
     * Returns -1 on an IO error.
     */
    public static long getTotalMemory() {
        long totalSize = 0L;

        try {
            FileReader fstream = new FileReader("/proc/meminfo");
            BufferedReader in = new BufferedReader(fstream, 8192);
            String load = in.readLine();

            String[] memorys = load.split("\\s+");

            // Logs every whitespace-separated token of the line, tagged with the whole line.
            AppLog.info(load, memorys[0] + "\t");

            for (int i = 1, len = memorys.length; i < len; i++) {
                AppLog.info(load, memorys[i] + "\t");
            }

            // Token 0 is the label, so token 1 holds the number; multiplying by 1024 turns kB into
            // bytes.
            totalSize = Long.valueOf(memorys[1]).longValue() * 1024L;

            in.close();
        } catch (IOException e) {
            return -1L;
        }

        return totalSize;
    }

    /**
     * Half-width in degrees shared by all four isNear checks. It is package-private, so code in
     * this package can change it.
     */
    static int angleTolerance = 30;

    public static boolean isNearZeroDegrees(int angle) {
        // Zero wraps around, so two ranges are tested. With tolerance 30, both 330 to 360 and 0 to
        // 30 match. Negative angles and values above 360 never match.
        return (angle >= (360 - AppUtils.angleTolerance) && angle <= 360) || (angle >= 0 && angle <= AppUtils.angleTolerance);
    }

    public static boolean isNearOneEightyDegrees(int angle) {
        // With tolerance 30 this accepts 150 to 210 inclusive. Angles between the four ranges,
        // such as 45, match none of the checks.
        return (angle >= (180 - AppUtils.angleTolerance) && angle <= (180 + AppUtils.angleTolerance));
    }

    public static boolean isNearNinetyDegrees(int angle) {
        return (angle >= (90 - AppUtils.angleTolerance) && angle <= (90 + AppUtils.angleTolerance));
    }

    public static boolean isNearTwoSeventyDegrees(int angle) {
        return (angle >= (270 - AppUtils.angleTolerance) && angle <= (270 + AppUtils.angleTolerance));
    }

    /**
     * Only 0 to 9 have words. Any other count, negative ones included, keeps the "zero" string set
     * before the switch.
     */
    public static String getDigitString(int count) {
        String digitString = AppUtils.getLocalizedString(R.string.zero);
        switch (count) {
            case 0:
                digitString = AppUtils.getLocalizedString(R.string.zero);
                break;
            case 1:
                digitString = AppUtils.getLocalizedString(R.string.one);
                break;
            case 2:
                digitString = AppUtils.getLocalizedString(R.string.two);
                break;
            case 3:
                digitString = AppUtils.getLocalizedString(R.string.three);
                break;
            case 4:
                digitString = AppUtils.getLocalizedString(R.string.four);
                break;
            case 5:
                digitString = AppUtils.getLocalizedString(R.string.five);
                break;
            case 6:
                digitString = AppUtils.getLocalizedString(R.string.six);
                break;
            case 7:
                digitString = AppUtils.getLocalizedString(R.string.seven);
                break;
            case 8:
                digitString = AppUtils.getLocalizedString(R.string.eight);
                break;
            case 9:
                digitString = AppUtils.getLocalizedString(R.string.nine);
                break;
        }
        return digitString;
    }

    /**
     * Localizer's text wins. When it returns null or empty, the app's own string resource for the
     * same id is used.
     */
    public static String getLocalizedString(int resId) {
        String text = Localizer.getString(resId);
        return TextUtils.isEmpty(text) ? Application.getInstance().getString(resId) : text;
    }

    /**
     * Built once and cached, so the names reflect whatever localization was in effect at the first
     * call to any of the three language methods.
     */
    public static String[] getLanguageNames() {
        if (languageNames == null) {
            languageNames = new String[]{
                    AppUtils.getLocalizedString(com.draletix.android.R.string.english_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.japanese_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.spanish_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.german_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.french_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.italian_lng)
            };
        }
        return languageNames;
    }

    /**
     * Matches codes without regard to case, so "JA" returns the second name. Null, empty and
     * unknown codes return null.
     */
    public static String getLanguageNameForCode(String lang) {
        if (languageNames == null) {
            languageNames = new String[]{
                    AppUtils.getLocalizedString(com.draletix.android.R.string.english_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.japanese_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.spanish_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.german_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.french_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.italian_lng)
            };
        }

        if (lang != null && !lang.equals("")) {
            for (int i = 0; i < languageCodes.length; i++) {
                if (languageCodes[i].equalsIgnoreCase(lang)) {
                    return languageNames[i];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reverse lookup against the cached localized names, so a name matches only in the language
     * the cache was built in. Null, empty or unknown names return null.
     */
    public static String getLanguageCodeForName(String name) {
        if (languageNames == null) {
            languageNames = new String[]{
                    AppUtils.getLocalizedString(com.draletix.android.R.string.english_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.japanese_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.spanish_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.german_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.french_lng),
                    AppUtils.getLocalizedString(com.draletix.android.R.string.italian_lng)
            };
        }

        if (name != null && !name.equals("")) {
            for (int i = 0; i < languageNames.length; i++) {
                if (languageNames[i].equalsIgnoreCase(name)) {
                    return languageCodes[i];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reads one entry from the manifest's application meta-data. Any exception, including one from
     * a missing meta-data bundle, is logged and gives null.
     */
    public static Object getMetaData(String metaKey, Context context) {
        Object obj = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            obj = ai.metaData.get(metaKey);
        } catch (Exception e) {
            AppLog.error(e);
        }
        return obj;
    }

    /**
     * Reads login.json from the assets, passes the text through decryptAes and parses the result
     * as JSON. Any failure in decryption or parsing is logged and yields null, so callers must
     * handle null.
     */
    public static JSONObject loadLoginJson() {
        JSONObject json = null;

        String jsonStr = ContentPackManager.readAssetText("login.json");

        try {
            String decrypted = com.draletix.util.AppUtils.decryptAes(jsonStr);
            json = new JSONObject(decrypted);
        } catch (Exception e) {
            AppLog.error(e);
            json = null;
        }

        return json;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is, so "hELLO" becomes "HELLO".
     * Null or empty input gives "".
     */
    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        char[] arr = s.toCharArray();
        arr[0] = Character.toUpperCase(arr[0]);
        return new String(arr);
    }

    public static String toLowerCaseSafe(String value) {
        // Null or empty input gives "". Otherwise toLowerCase() uses the default locale.
        return TextUtils.isEmpty(value) ? "" : String.format("%s", value).toLowerCase();
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // devices without wifi or mobile radio report no network info for that type
        if (mWifi != null && mWifi.isConnected()) {
            return "WiFi";
        } else if (mobile != null && mobile.isConnected()) {
            return getMobileNetworkType(context);
        }
        return "Not Connected";
    }

    /**
     * Only four network types get specific labels; every other type, LTE included, returns the
     * generic "Mobile Data".
     */
    public static String getMobileNetworkType(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "Mobile Data GPRS";

            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "Mobile Data EDGE 2G";

            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "Mobile Data 3G";

            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "Mobile Data 4G";

            default:
                return "Mobile Data";
        }
    }

    /**
     * Parses a 12-hour time with the US locale so that "AM" and "PM" are recognised, then prints
     * it in 24-hour form. For example, "07","05",false gives "19:05" and "12","30",true gives
     * "00:30". On a parse failure it logs a warning and returns "".
     */
    public static String formatTime(String hour, String minuite, boolean isAM) {
        SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm a", Locale.US);

        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String formattedString = "";
        try {
            String s = String.format("%s:%s %s", hour, minuite, isAM ? "AM" : "PM");
            formattedString = dateFormat.format(parseFormat.parse(s));
        } catch (Exception e) {
            com.draletix.util.AppLog.warn(e);
        }

        return formattedString;
    }

    /**
     * Clears each map before filling it, so repeat calls end with the same contents.
     */
    public static void initIconMaps() {
        powerIcons.clear();
        powerIcons.put("super", R.drawable.v4_super);
        powerIcons.put("laser", R.drawable.v4_lasers);
        powerIcons.put("explosive", R.drawable.v4_explosive);
        powerIcons.put("sticky", R.drawable.v4_sticky);
        powerIcons.put("tremor", R.drawable.v4_tremor);
        powerIcons.put("rapid", R.drawable.v4_rapid);
        powerIcons.put("freezing", R.drawable.v4_freezing);
        powerIcons.put("acid", R.drawable.v4_acid);
        powerIcons.put("whirlwind", R.drawable.v4_whirlwind);
        powerIcons.put("flaming", R.drawable.v4_flaming);
        powerIcons.put("electric", R.drawable.v4_electric);
        powerIcons.put("indestructible", R.drawable.v4_indestructible);
        powerIcons.put("shockwave", R.drawable.v4_shockwave);
        powerIcons.put("thunder", R.drawable.v4_thunder);
        powerIcons.put("plasma", R.drawable.v4_plasma);
        powerIcons.put("radioactive", R.drawable.v4_radioactive);
        powerIcons.put("piercing", R.drawable.v4_piercing);
        powerIcons.put("projectile", R.drawable.v4_projectiles);
        powerIcons.put("bionic", R.drawable.v4_bionic);
        powerIcons.put("magnetized", R.drawable.v4_magnetized);

        attackIcons.clear();
        attackIcons.put("clap", R.drawable.v4_clap);
        attackIcons.put("fangs", R.drawable.v4_fangs);
        attackIcons.put("missiles", R.drawable.v4_missiles);
        attackIcons.put("stomp", R.drawable.v4_stomp);
        attackIcons.put("bark", R.drawable.v4_bark);
        attackIcons.put("burst", R.drawable.v4_burst);
        attackIcons.put("breath", R.drawable.v4_breath);
        attackIcons.put("kick", R.drawable.v4_kick);
        attackIcons.put("claws", R.drawable.v4_claws);
        attackIcons.put("fists", R.drawable.v4_fists);
        attackIcons.put("shock", R.drawable.v4_shock);
        attackIcons.put("blasters", R.drawable.v4_blasters);
        attackIcons.put("hammer", R.drawable.v4_hammer);
        attackIcons.put("tail", R.drawable.v4_tail);
        attackIcons.put("blades", R.drawable.v4_blades);
        attackIcons.put("webs", R.drawable.v4_webs);
        attackIcons.put("grenades", R.drawable.v4_grenades);
        attackIcons.put("waves", R.drawable.v4_waves);
        attackIcons.put("strength", R.drawable.v4_strength);
        attackIcons.put("arms", R.drawable.v4_arms);

        heroIcons.clear();
        heroIcons.put("wolf", R.drawable.v4_wolf);
        heroIcons.put("raven", R.drawable.v4_raven);
        heroIcons.put("king", R.drawable.v4_king);
        heroIcons.put("shark", R.drawable.v4_shark);
        heroIcons.put("saber", R.drawable.v4_saber);
        heroIcons.put("hound", R.drawable.v4_hound);
        heroIcons.put("cat", R.drawable.v4_cat);
        heroIcons.put("striker", R.drawable.v4_striker);
        heroIcons.put("tiger", R.drawable.v4_tiger);
        heroIcons.put("patriot", R.drawable.v4_patriot);
        heroIcons.put("lady", R.drawable.v4_lady);
        heroIcons.put("dude", R.drawable.v4_dude);
        heroIcons.put("machine", R.drawable.v4_machine);
        heroIcons.put("fury", R.drawable.v4_fury);
        heroIcons.put("falcon", R.drawable.v4_falcon);
        heroIcons.put("hunter", R.drawable.v4_hunter);
        heroIcons.put("kid", R.drawable.v4_kid);
        heroIcons.put("master", R.drawable.v4_master);
        heroIcons.put("raptor", R.drawable.v4_raptor);
        heroIcons.put("hornet", R.drawable.v4_hornet);


        heroIcons.clear();
        heroIcons.put("wolf", R.drawable.v4_wolf);
        heroIcons.put("raven", R.drawable.v4_raven);
        heroIcons.put("king", R.drawable.v4_king);
        heroIcons.put("shark", R.drawable.v4_shark);
        heroIcons.put("saber", R.drawable.v4_saber);
        heroIcons.put("hound", R.drawable.v4_hound);
        heroIcons.put("cat", R.drawable.v4_cat);
        heroIcons.put("striker", R.drawable.v4_striker);
        heroIcons.put("tiger", R.drawable.v4_tiger);
        heroIcons.put("patriot", R.drawable.v4_patriot);
        heroIcons.put("lady", R.drawable.v4_lady);
        heroIcons.put("dude", R.drawable.v4_dude);
        heroIcons.put("machine", R.drawable.v4_machine);
        heroIcons.put("fury", R.drawable.v4_fury);
        heroIcons.put("falcon", R.drawable.v4_falcon);
        heroIcons.put("hunter", R.drawable.v4_hunter);
        heroIcons.put("kid", R.drawable.v4_kid);
        heroIcons.put("master", R.drawable.v4_master);
        heroIcons.put("raptor", R.drawable.v4_raptor);
        heroIcons.put("hornet", R.drawable.v4_hornet);

        heroTypeIcons.clear();
        heroTypeIcons.put("stealth", R.drawable.v4_stealth);
        heroTypeIcons.put("galactic", R.drawable.v4_galactic);
        heroTypeIcons.put("ultimate", R.drawable.v4_ultimate);
        heroTypeIcons.put("mech", R.drawable.v4_mech);
        heroTypeIcons.put("doctor", R.drawable.v4_doctor);
        heroTypeIcons.put("turbo", R.drawable.v4_turbo);
        heroTypeIcons.put("supreme", R.drawable.v4_supreme);
        heroTypeIcons.put("pyro", R.drawable.v4_pyro);
        heroTypeIcons.put("mini", R.drawable.v4_mini);
        heroTypeIcons.put("colossal", R.drawable.v4_colossal);
        heroTypeIcons.put("ghost", R.drawable.v4_ghost);
        heroTypeIcons.put("incredible", R.drawable.v4_incredible);
        heroTypeIcons.put("danger", R.drawable.v4_danger);
        heroTypeIcons.put("spark", R.drawable.v4_spark);
        heroTypeIcons.put("frost", R.drawable.v4_frost);
        heroTypeIcons.put("sonic", R.drawable.v4_sonic);
        heroTypeIcons.put("scarlet", R.drawable.v4_scarlet);
        heroTypeIcons.put("battle", R.drawable.v4_battle);
        heroTypeIcons.put("midnight", R.drawable.v4_midnight);
        heroTypeIcons.put("amazing", R.drawable.v4_amazing);
    }

    /**
     * A missing key makes get return null, and unboxing that null throws; the exception is caught
     * and logged, and -1 is returned. The same happens before initIconMaps has run.
     */
    public static int getHeroTypeIcon(String key) {
        int res = -1;
        try {
            res = heroTypeIcons.get(key).intValue();
        } catch (Exception e) {
            com.draletix.util.AppLog.warn(e);
        }

        return res;
    }

    /**
     * Same lookup and -1 fallback as getHeroTypeIcon, on the hero map.
     */
    public static int getHeroIcon(String key) {
        int res = -1;
        try {
            res = heroIcons.get(key).intValue();
        } catch (Exception e) {
            com.draletix.util.AppLog.warn(e);
        }

        return res;
    }

    /**
     * Same lookup and -1 fallback, on the power map.
     */
    public static int getPowerIcon(String key) {
        int res = -1;
        try {
            res = powerIcons.get(key).intValue();
        } catch (Exception e) {
            com.draletix.util.AppLog.warn(e);
        }

        return res;
    }

    /**
     * Same lookup and -1 fallback, on the attack map.
     */
    public static int getAttackIcon(String key) {
        int res = -1;
        try {
            res = attackIcons.get(key).intValue();
        } catch (Exception e) {
            com.draletix.util.AppLog.warn(e);
        }

        return res;
    }

    /**
     * The cast to BitmapDrawable throws ClassCastException for any other drawable type. The
     * parameters come height first, but createScaledBitmap takes width first. Filtering is off, so
     * scaling is nearest-neighbour.
     */
    public static BitmapDrawable scaleDrawable(Drawable image, int height, int width) {
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();

        bitmap = Bitmap.createScaledBitmap(bitmap, width,
                height, false);

        return new BitmapDrawable(MainActivity.getInstance().getResources(), bitmap);
    }

    /**
     * Zero saturation removes all colour. The one filter instance is shared by every caller.
     */
    public static ColorMatrixColorFilter getGrayscaleFilter() {
        if (saturationFilter == null) {
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            saturationFilter = new ColorMatrixColorFilter(colorMatrix);
        }

        return saturationFilter;
    }

    /**
     * Divides by density and rounds, so 300 px at density 2.0 gives 150 dp.
     */
    public static int pxToDp(int rawPixel, Context context) {
        // get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // convert the raw pixels to dp
        return Math.round(rawPixel / scale);
    }

    /**
     * The int cast truncates rather than rounds: 10.5 dp at density 1.5 gives 15.75 px, returned
     * as 15.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int dpToSp(float dp, Context context) {
        // Multiplies by density, then divides by scaledDensity. With font scale 1.0 the two are
        // equal, so the value passes through, truncated to an int.
        return (int) (dp * context.getResources().getDisplayMetrics().density / context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Tells the caller which button closed the confirm dialog; one method runs per click.
     */
    public interface ActionCallback {
        void onPositive();
        void onNegative();
    }
}
