/*
 * Reads app registration records from the AppInfo table of the shared SQLite database and turns
 * each row into an AppInfo. It offers lookups and counts by family id, variant id or package name.
 * One lazily created shared instance wraps the database from DatabaseHelper, and reset drops both,
 * so the next getInstance reopens them. Lookups pass a column name from AppInfo.columns and a
 * value to the inherited query helpers. fromCursor adapts readCursor to the DataObject type the
 * base class declares.
 */
package com.amazon.identity.auth.device.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.identity.auth.device.utils.DatabaseHelper;
import com.amazon.identity.auth.device.dataobject.AppInfo;
import com.amazon.identity.auth.device.dataobject.DataObject;
import com.amazon.identity.auth.map.device.utils.Logger;

import java.util.List;

public final class AppInfoDao extends AbstractDao2
{
    private static final String LOG_TAG;
    private static AppInfoDao instance;
    /**
     * Column names are indexed by AppInfo.Column.index, so columns[APP_FAMILY_ID.index] is the
     * family id column name used in queries.
     */
    private static final String[] columns;
    
    static {
        LOG_TAG = AppInfoDao.class.getName();
        columns = com.amazon.identity.auth.device.dataobject.AppInfo.columns;
    }
    
    private AppInfoDao(final SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }
    
    /**
     * Synchronized with getInstance, so a reset cannot interleave with lazy creation. After it,
     * the next getInstance builds a new DAO over whatever database DatabaseHelper then returns.
     */
    public static synchronized void reset() {
        AppInfoDao.instance = null;
        DatabaseHelper.reset();
    }
    
    /**
     * Maps the cursor's current row to an AppInfo without moving the cursor. It returns null for a
     * null or empty cursor, and also when any column read fails, logging the exception instead of
     * throwing.
     */
    public AppInfo readCursor(final Cursor cursor) {
        AppInfo appInfo = null;
        if (cursor != null && cursor.getCount() != 0) {
            try {
                appInfo = new AppInfo();
                appInfo.setRowId(cursor.getLong(this.getColumnIndex(cursor, AppInfo.Column.ROW_ID.index)));
                appInfo.setFamilyId(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.APP_FAMILY_ID.index)));
                appInfo.setVariantId(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.APP_VARIANT_ID.index)));
                appInfo.setPackageName(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.PACKAGE_NAME.index)));
                // Scopes and permissions are stored as one string each and are split on commas
                // into lists.
                appInfo.setAllowedScopes(DatabaseHelper.splitToList(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.ALLOWED_SCOPES.index)), ","));
                appInfo.setGrantedPermissions(DatabaseHelper.splitToList(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.GRANTED_PERMISSIONS.index)), ","));
                appInfo.setClientId(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.CLIENT_ID.index)));
                appInfo.setAuthzHost(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.AUTHZ_HOST.index)));
                appInfo.setExchangeHost(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.EXCHANGE_HOST.index)));
                appInfo.setPayload(cursor.getString(this.getColumnIndex(cursor, AppInfo.Column.PAYLOAD.index)));
            }
            catch (Exception ex) {
                Logger.e(AppInfoDao.LOG_TAG, "" + ex.getMessage(), ex);
                // A partly filled object is discarded, so callers get either a fully read record
                // or null.
                appInfo = null;
            }
        }
        return appInfo;
    }
    
    /**
     * The context matters only on the first call, or the first after reset; later calls return the
     * cached instance whatever context is passed.
     */
    public static synchronized AppInfoDao getInstance(final Context context) {
        if (AppInfoDao.instance == null) {
            AppInfoDao.instance = new AppInfoDao(DatabaseHelper.getDatabase(context));
        }
        return AppInfoDao.instance;
    }
    
    @Override
    public DataObject fromCursor(final Cursor cursor) {
        return readCursor(cursor);
    }
    
    public List<AppInfo> getByFamilyId(final String s) {
        return this.queryList(AppInfoDao.columns[AppInfo.Column.APP_FAMILY_ID.index], s);
    }
    
    /**
     * Returns a single AppInfo even if several rows share the variant id; which one is up to the
     * inherited queryFirst.
     */
    public AppInfo getByVariantId(final String s) {
        return (AppInfo)this.queryFirst(AppInfoDao.columns[AppInfo.Column.APP_VARIANT_ID.index], s);
    }
    
    public AppInfo getByPackageName(final String s) {
        return (AppInfo)this.queryFirst(AppInfoDao.columns[AppInfo.Column.PACKAGE_NAME.index], s);
    }
    
    /**
     * Alias of getByVariantId with identical behaviour.
     */
    public AppInfo getByVariant(final String s) {
        return this.getByVariantId(s);
    }
    
    public int countByFamilyId(final String s) {
        return this.countBy(AppInfoDao.columns[AppInfo.Column.APP_FAMILY_ID.index], s);
    }
    
    public int countByPackageName(final String s) {
        return this.countBy(AppInfoDao.columns[AppInfo.Column.PACKAGE_NAME.index], s);
    }
    
    @Override
    public String getLogTag() {
        return AppInfoDao.LOG_TAG;
    }
    
    @Override
    public String getTableName() {
        return "AppInfo";
    }
    
    @Override
    public String[] getAllColumns() {
        return AppInfoDao.columns;
    }
}
