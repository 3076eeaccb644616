/*
 * Plain holder for one row of the activities table, filled from a Cursor by fromCursor using the
 * column names defined in ActivityQueries. COLUMNS lists the same five names fromCursor reads, for
 * use as a query projection.
 */
package com.draletix.activity;

import android.database.Cursor;

public class ActivityRecord
{
    /**
     * Names rowid explicitly because SQLite leaves it out of SELECT * results, and fromCursor
     * needs it.
     */
    public static final String[] COLUMNS = 
    {
        ActivityQueries.COL_ROWID,
        ActivityQueries.COL_ID,
        ActivityQueries.COL_HANDLE,
        ActivityQueries.COL_SCRIPT,
        ActivityQueries.COL_ON_TAP        
    };
    
    private long rowId;
    private long mId;
    private String handle;
    private String script;
    private String onTap;
    
    /**
     * Moves to the first row and rebuilds record on each row, so it returns the last row, or null
     * when the cursor is empty. The cursor must carry all five columns and is left open for the
     * caller to close.
     */
    public static ActivityRecord fromCursor(Cursor cursor)
    {
        
        ActivityRecord record = null;
        
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {  
           record = new ActivityRecord();

           record.setRowId(cursor.getLong(cursor.getColumnIndex(ActivityQueries.COL_ROWID)));
           record.setId(cursor.getLong(cursor.getColumnIndex(ActivityQueries.COL_ID)));
           record.setHandle(cursor.getString(cursor.getColumnIndex(ActivityQueries.COL_HANDLE)));
           record.setScript(cursor.getString(cursor.getColumnIndex(ActivityQueries.COL_SCRIPT)));
           record.setOnTap(cursor.getString(cursor.getColumnIndex(ActivityQueries.COL_ON_TAP)));
           cursor.moveToNext();
        }
        
        return record;
    }

    public long getId()
    {
        return mId;
    }

    public void setId(long mId)
    {
        this.mId = mId;
    }

    public String getHandle()
    {
        return handle;
    }

    public void setHandle(String handle)
    {
        this.handle = handle;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript(String script)
    {
        this.script = script;
    }

    public String getOnTap()
    {
        return onTap;
    }

    public void setOnTap(String onTap)
    {
        this.onTap = onTap;
    }

    public long getRowId()
    {
        return rowId;
    }

    public void setRowId(long rowId)
    {
        this.rowId = rowId;
    }
}
