package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazon.identity.auth.device.dataobject.AppInfo;
import com.amazon.identity.auth.device.dataobject.Profile;
import com.amazon.identity.auth.device.dataobject.RequestedScope;
import com.amazon.identity.auth.device.dataobject.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the sign-in SDK's database: one app-private SQLite file with the four tables its
 * readers use, shared until reset.
 */
public final class DatabaseHelper {
    private static SQLiteDatabase database;

    private DatabaseHelper() {
    }

    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (database == null) {
            database = context.openOrCreateDatabase("authorization.db", Context.MODE_PRIVATE, null);
            createTable("AppInfo", AppInfo.columns);
            createTable("AuthorizationToken", Token.columns);
            createTable("Profile", Profile.columns);
            createTable("RequestedScope", RequestedScope.columns);
        }
        return database;
    }

    /**
     * The next getDatabase opens the file again.
     */
    public static synchronized void reset() {
        database = null;
    }

    /**
     * "a,b" with "," gives [a, b]; null gives an empty list.
     */
    public static List<String> splitToList(String joined, String separator) {
        return joined == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(TextUtils.split(joined, separator)));
    }

    private static void createTable(String table, String[] columns) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + TextUtils.join(", ", columns) + ")");
    }
}
