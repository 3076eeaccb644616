package com.draletix;

import android.content.Context;

import com.google.gson.Gson;
import com.greendao.greendao.DaoMaster;
import com.greendao.greendao.Map;
import com.greendao.greendao.MapDao;
import com.draletix.android.Application;
import com.draletix.util.AppLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The app's persistent key/value store. Every value is kept as a string, in memory and in the
 * greenDAO table MAP(KEY, VALUE), so one key can be written as an int and read back as a string
 * or a float. Objects go through Gson. Until init() has run, values live in memory only.
 */
public class Preferences {

    private static final String DATABASE_NAME = "preferences-db";

    /**
     * True once init() has read the stored values back.
     */
    public static boolean loaded = false;

    private static final HashMap<String, String> values = new HashMap<String, String>();
    private static final Gson gson = new Gson();
    private static MapDao mapDao = null;

    /**
     * Opens the database with the application context and loads every stored value. Later calls
     * do nothing; without a context the store stays in memory.
     */
    public static synchronized void init() {
        if (loaded) {
            return;
        }
        Context context = Application.getInstance().getApplicationContext();
        if (context == null) {
            AppLog.warn("Preferences: no application context yet");
            return;
        }
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DATABASE_NAME, null);
        mapDao = new DaoMaster(helper.getWritableDatabase()).newSession().getMapDao();
        for (Map entry : mapDao.loadAll()) {
            // Values written before init stay over the stored ones.
            if (!values.containsKey(entry.getKey()) && entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        for (java.util.Map.Entry<String, String> entry : values.entrySet()) {
            mapDao.insertOrReplace(new Map(entry.getKey(), entry.getValue()));
        }
        loaded = true;
    }

    /**
     * A missing key gives "".
     */
    public static synchronized String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    /**
     * A null value removes the key.
     */
    public static synchronized void putString(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        if (mapDao != null) {
            mapDao.insertOrReplace(new Map(key, value));
        }
    }

    /**
     * Stores the value's string form, e.g. true as "true".
     */
    public static void put(String key, Object value) {
        putString(key, value != null ? String.valueOf(value) : null);
    }

    public static boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public static void setBoolean(String key, boolean value) {
        put(key, value);
    }

    /**
     * A missing or non-numeric value gives 0; "54.5" gives 54.
     */
    public static int getInt(String key) {
        return (int) getLong(key);
    }

    public static void putInt(String key, int value) {
        put(key, value);
    }

    public static long getLong(String key) {
        String value = getString(key);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return (long) getFloat(key);
        }
    }

    public static void putLong(String key, long value) {
        put(key, value);
    }

    /**
     * A missing or non-numeric value gives 0.
     */
    public static float getFloat(String key) {
        try {
            return Float.parseFloat(getString(key));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public static void putFloat(String key, float value) {
        put(key, value);
    }

    public static String toJson(Object object, Type type) {
        return gson.toJson(object, type);
    }

    /**
     * Null for an empty string; a malformed one throws Gson's JsonSyntaxException.
     */
    public static Object fromJson(String json, Type type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, type);
    }

    public static void putObject(String key, Object object, Type type) {
        putString(key, toJson(object, type));
    }

    /**
     * Null when the key is missing or its value is not JSON of the given type.
     */
    public static Object getObject(String key, Type type) {
        try {
            return fromJson(getString(key), type);
        } catch (RuntimeException e) {
            AppLog.warn("Preferences: %s does not hold a %s", key, type);
            return null;
        }
    }

    public static synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public static synchronized void remove(String key) {
        values.remove(key);
        if (mapDao != null) {
            mapDao.deleteByKey(key);
        }
    }

    public static synchronized void removeKeys(ArrayList<String> keys) {
        for (String key : keys) {
            remove(key);
        }
    }

    /**
     * Removes every key but the given ones.
     */
    public static synchronized void clearAllExcept(ArrayList<String> keysToKeep) {
        ArrayList<String> keys = new ArrayList<String>(values.keySet());
        keys.removeAll(keysToKeep);
        removeKeys(keys);
    }

    /**
     * Each write reaches the database as it is made, so there is nothing left to flush here;
     * callers end a batch of writes with it.
     */
    public static void commit() {
    }
}
