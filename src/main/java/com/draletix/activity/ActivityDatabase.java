/*
 * Keeps one SQLiteOpenHelper for each content pack database file, keyed by a name built from the
 * pack id and version. The first time a pack and version are requested, it copies the pack's
 * bundled database into the app's database directory. getInstance and cacheInstance share the
 * static INSTANCES map. The release methods close a helper's connection and drop its map entry,
 * while the close methods only close the connection and leave the helper cached for later reuse.
 * Small static helpers build SQL fragments (aliased projections and joined WHERE clauses) for
 * callers such as the content provider.
 */
package com.draletix.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.draletix.ContentPackManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@TargetApi(5)
public class ActivityDatabase extends SQLiteOpenHelper {
    public Context context = null;
    public static final int DATABASE_VERSION = 1;
    /**
     * Cache of helpers keyed by database file name, e.g. "pack1_3.db"; getInstance, cacheInstance
     * and cacheInstanceByName all read and write this one map.
     */
    private static HashMap<String, ActivityDatabase> INSTANCES = new HashMap <String, ActivityDatabase>();
    public String databaseName = null;
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        
    }

    public ActivityDatabase(Context context, String databaseName)
    {
        // No cursor factory is given; version 1 is handed to SQLiteOpenHelper, which compares it
        // with the version stored in the file to decide whether onCreate or onUpgrade runs.
        super(context, databaseName, null, DATABASE_VERSION);

        this.context = context;
        this.databaseName = databaseName;      
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int version)
    {

    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    /**
     * Maps each alias to "expression AS alias", e.g. {"name" -> "t.col"} becomes {"name" -> "t.col
     * AS name"}, the form a projection map for SQLiteQueryBuilder takes.
     */
    public static HashMap<String, String> aliasColumns(HashMap<String, String> table)
    {
        HashMap<String, String> aliased = new HashMap<String, String>();
        for(Map.Entry<String, String> columnMap: table.entrySet())
        {
            aliased.put(columnMap.getKey(), columnMap.getValue()+" AS "+columnMap.getKey());
        }
        return aliased;
    }

    /**
     * Returns the cached helper for this pack and version, or creates one if the database file
     * already exists or can be copied from the pack. Returns null when the file is missing and the
     * copy fails; nothing is cached then, so the next call tries the copy again.
     */
    public static ActivityDatabase getInstance(Context context, String packId, String version)
    {
        
        String databaseFileName = buildDatabaseFileName(packId, version);
        
        ActivityDatabase db = INSTANCES.get(databaseFileName);

        if (db == null) {
         
            // getDatabasePath resolves the bare file name inside the app's private database
            // directory, the same place SQLiteOpenHelper opens it from by name.
            File f = context.getDatabasePath(databaseFileName);
            
            String dbPath = f.getAbsolutePath();
            
            // Use the existing database file, or copy it from the content pack first.
            if( ContentPackManager.fileExists(dbPath) || ContentPackManager.copyFile(ContentPackManager.getDatabasePath(packId), dbPath))
            {
                // The helper is built and cached only once the file is in place, so a cached
                // helper always has its file on disk at that moment.
                db = new ActivityDatabase(context, databaseFileName);
                INSTANCES.put(databaseFileName, db);
            }
        }

        return db;
    }

    public static void cacheInstance(String packId, String version, ActivityDatabase db)
    {

        // The copy source in getInstance depends only on packId, but the cache key also includes
        // the version, so each version gets its own copied file.
        String databaseFileName = buildDatabaseFileName(packId, version);

        // Null removes the entry so the next getInstance builds a new helper; a non-null helper
        // replaces whatever was cached under the same name.
        if (db == null) {
            INSTANCES.remove(databaseFileName);
        } else {
            INSTANCES.put(databaseFileName, db);
        }
    }

    public static ActivityDatabase findInstanceByName(Context context, String dbName)
    {
        return null;
    }

    public static synchronized boolean isReady()
    {
        return false;
    }

    public static void cacheInstanceByName(String dbName, ActivityDatabase db)
    {   
        // Takes the map key directly, so dbName must have the form buildDatabaseFileName produces
        // for getInstance to find the entry.
        String databaseFileName = dbName;
        
        if (db == null) {
            INSTANCES.remove(databaseFileName);
        } else {
            INSTANCES.put(databaseFileName, db);
        }
    }

    /**
     * Empty or null clause returns add unchanged; otherwise add is parenthesised and joined, e.g.
     * clause "a = ?", add "b = ?", join "AND" gives "a = ? AND (b = ?)".
     */
    public static String buildJoinClause(String clause, String add, String join)
    {
        String joinClause = null;
        if(TextUtils.isEmpty(clause))
        {
            joinClause = add;
        }
        else
        {
            joinClause = clause+" "+join+" ("+add+")";
        }

        return joinClause;
    }
    
    /**
     * Closes the connection and then the helper if one is found, and removes the cache entry in
     * either case.
     */
    public static void releaseDatabase(Context context, String dbName)
    {
        ActivityDatabase db = ActivityDatabase.findInstanceByName(context, dbName);
        if (db != null) {
            db.getWritableDatabase().close();
            db.close();
        }
        ActivityDatabase.cacheInstanceByName(dbName, null);
    }
    
    /**
     * Closes only the connection; the helper stays cached, and a later getWritableDatabase on it
     * reopens the file.
     */
    public static void closeDatabase(Context context, String dbName)
    {
        ActivityDatabase db = ActivityDatabase.findInstanceByName(context, dbName);
        if (db != null) {
            db.getWritableDatabase().close();
        }
    }

    public static void releaseDatabaseForVersion(Context context, String packId, String versionId)
    {
        // Goes through getInstance, so if nothing is cached it may first copy the pack database
        // and create a helper just to close it.
        ActivityDatabase db = ActivityDatabase.getInstance(context, packId, versionId);

        if (db != null) {
            db.getWritableDatabase().close();
            db.close();
        }

        ActivityDatabase.cacheInstance(packId, versionId, null);
    }

    public static void closeDatabaseForVersion(Context context, String packId, String versionId)
    {
        // Opens or reuses the writable connection only to close it; the helper remains in the
        // cache.
        ActivityDatabase db = ActivityDatabase.getInstance(context, packId, versionId);
        if (db != null) {
            SQLiteDatabase dbObj = db.getWritableDatabase();
            dbObj.close();
        }
    }

    public static String buildDatabaseFileName(String packId, String version)
    {
        // e.g. packId "pack1" and version "3" give "pack1_3.db"; a null argument is written as the
        // text "null".
        return packId + "_" + version + ".db";
    }
}
