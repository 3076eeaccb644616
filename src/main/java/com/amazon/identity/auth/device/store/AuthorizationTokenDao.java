/*
 * Reads authorization tokens from the AuthorizationToken table of the shared SQLite database and
 * rebuilds typed Token objects from rows. It offers lookups by row id, family id or directed id,
 * plus counts by family and directed id. A single lazily created instance wraps the database from
 * DatabaseHelper, and reset clears it along with DatabaseHelper, so the next getInstance reopens
 * it. Column names come from Token.columns, indexed by Token.Column.index, and fromCursor lets the
 * base class's generic DataObject signature reach readCursor.
 */
package com.amazon.identity.auth.device.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.identity.auth.device.utils.DatabaseHelper;
import com.amazon.identity.auth.device.dataobject.DataObject;
import com.amazon.identity.auth.device.dataobject.DataObjectFactory;
import com.amazon.identity.auth.device.dataobject.Token;
import com.amazon.identity.auth.map.device.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.List;

public final class AuthorizationTokenDao extends AbstractDao2
{
    private static final String LOG_TAG;
    private static AuthorizationTokenDao instance;
    private static final String[] columns;
    
    static {
        LOG_TAG = AuthorizationTokenDao.class.getName();
        columns = Token.columns;
    }
    
    private AuthorizationTokenDao(final SQLiteDatabase sqLiteDatabase) {
        super(sqLiteDatabase);
    }
    
    /**
     * Synchronized lazy creation; the context is used only when no instance exists yet, so later
     * calls ignore it.
     */
    public static synchronized AuthorizationTokenDao getInstance(final Context context) {
        if (AuthorizationTokenDao.instance == null) {
            AuthorizationTokenDao.instance = new AuthorizationTokenDao(DatabaseHelper.getDatabase(context));
        }
        return AuthorizationTokenDao.instance;
    }
    
    /**
     * Shares the class lock with getInstance, so clearing and recreating cannot overlap.
     */
    public static synchronized void reset() {
        AuthorizationTokenDao.instance = null;
        DatabaseHelper.reset();
    }
    
    /**
     * Builds a Token from the cursor's current row. Null or empty cursors give null, and so does
     * any failure while reading, such as an unparsable date or a stored type ordinal outside
     * Token.TokenType.values(); the failure is logged, not thrown.
     */
    public Token readCursor(final Cursor cursor) {
        Token token = null;
        if (cursor == null || cursor.getCount() == 0) {
            token = null;
        }
        else {
            // The formatter is fetched once per call and reused for both creation and expiration
            // times. Both columns must hold text in that format, or the whole read returns null.
            final SimpleDateFormat dateFormat = DateFormats.getDateFormat();
            // Type is read first because DataObjectFactory.create makes the token instance from
            // it, e.g. a stored 0 selects TokenType.values()[0], before any other field is set.
            try {
                // The token type is stored as the ordinal of its enum constant
                token = DataObjectFactory.create(Token.TokenType.values()[cursor.getInt(this.getColumnIndex(cursor, Token.Column.TYPE.index))]);
                token.setId(cursor.getLong(this.getColumnIndex(cursor, Token.Column.ID.index)));
                token.setFamilyId(cursor.getString(this.getColumnIndex(cursor, Token.Column.APP_FAMILY_ID.index)));
                token.setToken(cursor.getString(this.getColumnIndex(cursor, Token.Column.TOKEN.index)));
                token.setCreationTime(dateFormat.parse(cursor.getString(this.getColumnIndex(cursor, Token.Column.CREATION_TIME.index))));
                token.setExpirationTime(dateFormat.parse(cursor.getString(this.getColumnIndex(cursor, Token.Column.EXPIRATION_TIME.index))));
                // Misc data is read as a raw byte blob, not as text.
                token.setMiscData(cursor.getBlob(this.getColumnIndex(cursor, Token.Column.MISC_DATA.index)));
                token.setDirectedId(cursor.getString(this.getColumnIndex(cursor, Token.Column.DIRECTED_ID.index)));
                return token;
            }
            catch (Exception ex) {
                Logger.e(AuthorizationTokenDao.LOG_TAG, "" + ex.getMessage(), ex);
                return null;
            }
        }
        return token;
    }
    
    @Override
    public DataObject fromCursor(final Cursor cursor) {
        return this.readCursor(cursor);
    }
    
    public List<Token> getByFamilyId(final String s) {
        return this.queryList(AuthorizationTokenDao.columns[Token.Column.APP_FAMILY_ID.index], s);
    }
    
    public Token getById(final long n) {
        // Row id lookup; getByRowId below behaves identically.
        return (Token)this.queryById(n);
    }
    
    public Token getByRowId(final long n) {
        return (Token)this.queryById(n);
    }
    
    public List<Token> getByDirectedId(final String s) {
        // Returns every token whose directed id equals s, via the inherited list query.
        return this.queryList(AuthorizationTokenDao.columns[Token.Column.DIRECTED_ID.index], s);
    }
    
    public int countByFamilyId(final String s) {
        return this.countBy(AuthorizationTokenDao.columns[Token.Column.APP_FAMILY_ID.index], s);
    }
    
    public int countByDirectedId(final String s) {
        return this.countBy(AuthorizationTokenDao.columns[Token.Column.DIRECTED_ID.index], s);
    }
    
    @Override
    public String getLogTag() {
        return AuthorizationTokenDao.LOG_TAG;
    }
    
    @Override
    public String getTableName() {
        return "AuthorizationToken";
    }
    
    @Override
    public String[] getAllColumns() {
        return AuthorizationTokenDao.columns;
    }
}
