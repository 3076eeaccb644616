/*
 * Holds the names of the activities table and its columns, plus static builders for raw SQL
 * statements on that table. The qualified column forms go into the content provider's WHERE
 * clauses, and ActivityRecord reads the plain forms back from cursors.
 */
package com.draletix.activity;

public class ActivityQueries
{
    public static final String JSON_KEY = "json";
    
    /**
     * Table-qualified names, used in selections such as "activities.handle = ?" built by the
     * provider.
     */
    public static final String ID_COLUMN_QUALIFIED = "activities.id";
    public static final String ROWID_COLUMN_QUALIFIED = "activities.rowid";
    public static final String HANDLE_COLUMN_QUALIFIED = "activities.handle";
    public static final String SCRIPT_COLUMN_QUALIFIED = "activities.script";
    public static final String ON_TAP_COLUMN_QUALIFIED = "activities.onTap";
    
    public static final String TABLE_NAME = "activities";
    
    /**
     * rowid is SQLite's implicit row key, returned only when named explicitly in the column list.
     */
    public static final String COL_ROWID = "rowid";
    public static final String COL_ID = "id";
    public static final String COL_HANDLE = "handle";
    public static final String COL_SCRIPT = "script";
    public static final String COL_ON_TAP = "onTap";
    public static final String COL_SKIP_ACTION = "skipAction";
    
    public static String getNoOpSql()
    {
        return null;
    }
    
    public static String buildDeleteAllSql()
    {
        String sql = "DELETE FROM "+TABLE_NAME;
        return sql;
    }
    
    public static String buildDropTableSql()
    {
        String sql = "DROP TABLE IF EXISTS "+TABLE_NAME;
        return sql;
    }
    
    /**
     * A null handle becomes the text "null" through String.valueOf, so it matches a row whose
     * handle is that word, not SQL NULL.
     */
    public static String buildSelectIdByHandleSql(String handle)
    {
        // Single quotes are doubled so the handle cannot break out of the SQL literal.
        String sql = "SELECT "+COL_ID+" FROM "+TABLE_NAME+" WHERE "+COL_HANDLE+" = '"+String.valueOf(handle).replace("'", "''")+"'";
        return sql;
    }
    
    public static String buildSelectScriptAndOnTapSql(long id)
    {
        // The numeric id is written inside quotes, e.g. id 42 gives WHERE id = '42'.
        String sql = "SELECT "+COL_SCRIPT+","+COL_ON_TAP+" FROM "+TABLE_NAME+" WHERE "+COL_ID+" = '"+id+"'";
        return sql;
    }
}
