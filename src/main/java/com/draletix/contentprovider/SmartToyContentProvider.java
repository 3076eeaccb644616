/*
 * Serves queries on the activities table of a content pack database through a ContentProvider URI.
 * initialize must run first: it sets the authority, builds ACTIVITIES_URI and registers that path
 * with URI_MATCHER, and until then no URI matches. A query reads the pack id and version from the
 * URI's query parameters, gets the matching ActivityDatabase helper, and narrows the caller's
 * selection with the optional handle and activity_id parameters as bound arguments. rawQueryForUri
 * runs caller-supplied SQL on the same database without going through a ContentResolver.
 */
package com.draletix.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.draletix.android.Application;
import com.draletix.activity.ActivityDatabase;
import com.draletix.activity.ActivityQueries;
import com.draletix.util.AppLog;

public class SmartToyContentProvider extends ContentProvider{
    
    private static final String  ACTIVITIES_TABLE    = "activities";

    public static final String HANDLE_PARAM = "handle";
    public static final String ACTIVITY_ID_PARAM = "activity_id";
    public static final String CONTENT_PACK_ID_PARAM = "content_pack_id";
    public static final String CONTENT_PACK_VERSION_PARAM = "content_pack_version_id";

    private static final int    ACTIVITIES_CODE = 1000;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    
    /**
     * Filled by initialize with four activity columns; rowid is not among them.
     */
    public static String[] ACTIVITY_COLUMNS = null;
    public static String[] ALTERNATE_COLUMNS = null;

    public static String AUTHORITY = null;
    public static Uri BASE_URI = null;
    public static Uri ACTIVITIES_URI = null;
    public static Uri PACK_URI = null;
    public static Uri PACK_VERSION_URI = null;

    /**
     * Makes initialize take effect once; later calls with another name are ignored, so the first
     * authority stays in use.
     */
    private static boolean initialized = false;

    public static void initialize(String name)
    {
        if(!initialized)
        {
            
            AUTHORITY = name;
            
            BASE_URI = Uri.parse("content://"+AUTHORITY);
            
            ACTIVITIES_URI = BASE_URI.buildUpon().appendPath(ACTIVITIES_TABLE).build();
            
            ACTIVITY_COLUMNS = new String[] 
            {
                    ActivityQueries.COL_ID,
                    ActivityQueries.COL_HANDLE,
                    ActivityQueries.COL_SCRIPT,
                    ActivityQueries.COL_ON_TAP
            };
            
            URI_MATCHER.addURI(AUTHORITY, ACTIVITIES_TABLE, ACTIVITIES_CODE);

            initialized = true;
        }
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null for any URI outside the activities path, or when the pack database can't be
     * found or copied. Missing pack or version parameters reach getInstance as null, e.g. the file
     * name "null_null.db".
     */
    private ActivityDatabase getHelper(Uri uri) {
        ActivityDatabase helper = null;

        switch (URI_MATCHER.match(uri)) {
        case ACTIVITIES_CODE:
        {
            String packId = uri.getQueryParameter(CONTENT_PACK_ID_PARAM);
            String version = uri.getQueryParameter(CONTENT_PACK_VERSION_PARAM);

            helper = ActivityDatabase.getInstance(getContext(), packId, version);
        }
        break;

        default:
            break;
        }

        return helper;
    }

    /**
     * Throws NullPointerException when getHelper finds no helper.
     */
    public SQLiteDatabase openWritableDatabase(Uri uri) {
        return getHelper(uri).getWritableDatabase();
    }
    
    private SQLiteDatabase openReadableDatabase(Uri uri) {

        SQLiteDatabase database = null;
        
        ActivityDatabase db = getHelper(uri);

        if (db != null) {
            database = db.getReadableDatabase();
        }

        return database;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return uri;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The database is opened before the URI is checked; for an unmatched URI getHelper returns
        // null, nothing is opened, and the switch below throws.
        SQLiteDatabase database = openReadableDatabase(uri);
        
        Cursor cursor = null;
        switch (getUriMatcher().match(uri))
        {
        case ACTIVITIES_CODE:
            cursor = buildActivityQuery(uri, database, projection, selection, selectionArgs, sortOrder);
            if(cursor!=null)
                cursor.setNotificationUri(getContext().getContentResolver(), ACTIVITIES_URI);
            break;

        default:
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return cursor;
    }
    
    /**
     * Static, so it takes its Context from the Application singleton rather than the provider. sql
     * runs as given with no bound arguments. Any exception, including a null URI, is logged and
     * yields null, as does a pack database that can't be found or copied.
     */
    public static Cursor rawQueryForUri(Uri uri, String sql)
    {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        
        try
        {
            String packId = uri.getQueryParameter(SmartToyContentProvider.CONTENT_PACK_ID_PARAM);
            String version = uri.getQueryParameter(SmartToyContentProvider.CONTENT_PACK_VERSION_PARAM);

            Application application = Application.getInstance();
            Context context = application.getApplicationContext();
            ActivityDatabase db = ActivityDatabase.getInstance(context, packId, version);

            if (db != null) {
                database = db.getReadableDatabase();
            }

            if(database!=null)
            {
                cursor = database.rawQuery(sql, null);
            }
        }
        catch(Exception ex)
        {
            AppLog.error(ex);
        }

        return cursor;
    }

    /**
     * Adds each non-empty filter parameter as an AND-ed placeholder after the caller's selection.
     * Example: selection null, handle=h1 and activity_id=7 give "activities.handle = ? AND
     * (activities.id = ?)" with arguments ["h1", "7"].
     */
    public Cursor buildActivityQuery(Uri uri, SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs , String sortOrder)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        
        builder.setTables(ACTIVITIES_TABLE);

        String handle = uri.getQueryParameter(HANDLE_PARAM);
        if(false == TextUtils.isEmpty(handle))
        {
            String[] handleSelectionArgs = new String[]{handle};
            
            selection = ActivityDatabase.buildJoinClause(selection, ActivityQueries.HANDLE_COLUMN_QUALIFIED+" = ?", "AND");

            // Handle arguments are appended before the id argument, matching the order in which
            // the placeholders are added, and after any arguments the caller passed for its own
            // placeholders.
            selectionArgs = appendSelectionArgs( selectionArgs, handleSelectionArgs );
        }

        String activityId = uri.getQueryParameter(ACTIVITY_ID_PARAM);
        if(false == TextUtils.isEmpty(activityId))
        {
            String[] idSelectionArgs = new String[]{activityId};
            
            selection = ActivityDatabase.buildJoinClause(selection, ActivityQueries.ID_COLUMN_QUALIFIED+" = ?", "AND");
            
            selectionArgs = appendSelectionArgs( selectionArgs, idSelectionArgs );
        }
        
        return builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        
        // Every update is rejected, whatever the URI.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    public UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    public String getAuthority() {
        return AUTHORITY;
    }
    
    /**
     * Null or empty selectionArgs returns args itself; otherwise a new array holds both in order,
     * e.g. ["a"] and ["b"] give ["a", "b"]. args must not be null when selectionArgs has entries.
     */
    public static String[] appendSelectionArgs(String[] selectionArgs, String[] args) {
        if ((selectionArgs == null) || (selectionArgs.length == 0)) {
            selectionArgs = args;
        } else {
            String[] tmp = new String[selectionArgs.length + args.length];

            System.arraycopy(selectionArgs, 0, tmp, 0, selectionArgs.length);
            System.arraycopy(args, 0, tmp, selectionArgs.length, args.length);

            selectionArgs = tmp;
        }

        return selectionArgs;
    }
}
