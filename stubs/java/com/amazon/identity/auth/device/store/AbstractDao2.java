package com.amazon.identity.auth.device.store;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazon.identity.auth.device.dataobject.DataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sign-in SDK: the base of its table readers. Rows are looked up by column values
 * given as query parameters; column 0 is the row id.
 */
public abstract class AbstractDao2 {
    private final SQLiteDatabase db;

    public AbstractDao2(SQLiteDatabase db) {
        this.db = db;
    }

    public abstract String getLogTag();

    public abstract String getTableName();

    public abstract String[] getAllColumns();

    public abstract DataObject fromCursor(Cursor cursor);

    protected int getColumnIndex(Cursor cursor, int column) {
        return cursor.getColumnIndex(getAllColumns()[column]);
    }

    protected <T extends DataObject> List<T> queryList(String key, String value) {
        return query(new String[] {key}, new String[] {value});
    }

    protected DataObject queryFirst(String key, String value) {
        return findOneByKeys(new String[] {key}, new String[] {value});
    }

    protected DataObject queryById(long id) {
        return queryFirst(getAllColumns()[0], String.valueOf(id));
    }

    protected DataObject findOneByKeys(String[] keys, String[] values) {
        List<DataObject> rows = query(keys, values);
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected int countBy(String key, String value) {
        return (int) DatabaseUtils.queryNumEntries(db, getTableName(), key + " = ?", new String[] {value});
    }

    @SuppressWarnings("unchecked")
    private <T extends DataObject> List<T> query(String[] keys, String[] values) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = db.query(getTableName(), getAllColumns(), TextUtils.join(" = ? AND ", keys) + " = ?", values,
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                rows.add((T) fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
