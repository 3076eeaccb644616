/*
 * Reads and counts rows of the RequestedScope table through one shared instance per process, built
 * over the database from DatabaseHelper. Each finder and counter looks up its column name in
 * RequestedScope.columns by the Column enum's index and hands name and value to the inherited
 * queryList, countBy or findOneByKeys helpers. Matching rows come back through fromCursor, which
 * delegates to cursorToScope. After resetInstance, the next getInstance call builds a new instance
 * over the database DatabaseHelper then returns.
 */
package com.amazon.identity.auth.device.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.identity.auth.device.dataobject.DataObject;
import com.amazon.identity.auth.device.dataobject.RequestedScope;
import com.amazon.identity.auth.device.utils.DatabaseHelper;
import com.amazon.identity.auth.map.device.utils.Logger;

import java.util.List;

public final class RequestedScopeTable extends AbstractDao2
{
	private static final String LOG_TAG = RequestedScopeTable.class.getName();
	
	/**
	 * Shared instance, read and written only inside the synchronized static methods; it is null
	 * before the first getInstance call and again after resetInstance.
	 */
	private static RequestedScopeTable i = null;
	
	private static final String[] columns = RequestedScope.columns;
	
	/**
	 * Private, so other code can obtain the table only through getInstance.
	 */
	private RequestedScopeTable(final SQLiteDatabase db)
	{
		super(db);
	}
	
	public static synchronized RequestedScopeTable getInstance(final Context context)
	{
		// The context is used only when no instance exists yet; later calls ignore it.
		if (i == null)
		{
			i = new RequestedScopeTable(DatabaseHelper.getDatabase(context));
		}
		return i;
	}
	
	public static synchronized void resetInstance()
	{
		RequestedScopeTable.i = null;

		DatabaseHelper.reset();
	}
	
	public List<RequestedScope> findByScope(final String scope)
	{
		return queryList(columns[RequestedScope.Column.SCOPE.index], scope);
	}
	
	public List<RequestedScope> findByAppFamilyId(final String appFamilyId)
	{
		return queryList(columns[RequestedScope.Column.APP_FAMILY_ID.index],
		appFamilyId);
	}
	
	public List<RequestedScope> findByDirectedId(final String directedId)
	{
		return queryList(columns[RequestedScope.Column.DIRECTED_ID.index],
		directedId);
	}

	public List<RequestedScope> findByAccessTokenId(final long id)
	{
		// The numeric id is passed as its decimal text, so 42 becomes "42", because the lookup
		// helper takes string values.
		return queryList(columns[RequestedScope.Column
		.AUTHORIZATION_ACCESS_TOKEN_ID.index],
		"" + id);
	}

	public List<RequestedScope> findByRefreshTokenId(final long id)
	{
		return queryList(columns[RequestedScope.Column
		.AUTHORIZATION_REFRESH_TOKEN_ID.index],
		"" + id);
	}

	public RequestedScope findByScopeAppFamilyDirectedId(final String scope,
														 final String appFamilyId,
														 final String directedId)
	{
		// Keys and values are paired by array position, so the column order and the value order
		// must stay the same.
		return (RequestedScope) findOneByKeys(
		new String[] { columns[RequestedScope.Column.SCOPE.index],
		columns[RequestedScope.Column.APP_FAMILY_ID.index],
		columns[RequestedScope.Column.DIRECTED_ID.index] }, new String[] {scope,
		appFamilyId, directedId });
	}
	
	public int countByScope(final String scope)
	{
		return countBy(columns[RequestedScope.Column.SCOPE.index], scope);
	}
	
	public int countByAppFamilyId(final String appFamilyId)
	{
		return countBy(columns[RequestedScope.Column.APP_FAMILY_ID.index],
		appFamilyId);
	}
	
	public int countByDirectedId(final String directedId)
	{
		return countBy(columns[RequestedScope.Column.DIRECTED_ID.index],
		directedId);
	}
	
	@Override
	public String getLogTag()
	{
		return LOG_TAG;
	}
	
	@Override
	public String getTableName()
	{
		return "RequestedScope";
	}
	
	@Override
	public String[] getAllColumns()
	{
		return columns;
	}
	
	@Override
	public DataObject fromCursor(Cursor cursor)
	{	
		return cursorToScope(cursor);
	}
	
	public RequestedScope cursorToScope(Cursor c)
	{
		// A null or empty cursor gives null rather than an empty object.
		if (c == null || c.getCount() == 0)
		{
		return null;
		}
	
		RequestedScope output = null;
		try
		{
			output = new RequestedScope();
			// Each column position is resolved from the Column enum index through the inherited
			// getColumnIndex.
			output.setRowId(c.getLong(this
			.getColumnIndex(c, RequestedScope.Column.ROW_ID.index)));
			output.setScope(c.getString(this
			.getColumnIndex(c, RequestedScope.Column.SCOPE.index)));
			output.setAppFamilyId(c.getString(this.getColumnIndex(c,
			RequestedScope.Column.APP_FAMILY_ID.index)));
			output.setDirectedId(c.getString(this.getColumnIndex(c,
			RequestedScope.Column.DIRECTED_ID.index)));
			output.setAuthorizationAccessTokenId(c.getLong(this
			.getColumnIndex(c, RequestedScope.Column
			.AUTHORIZATION_ACCESS_TOKEN_ID.index)));
			output.setAuthorizationRefreshTokenId(c.getLong(this
			.getColumnIndex(c, RequestedScope.Column
			.AUTHORIZATION_REFRESH_TOKEN_ID.index)));
		}
		catch (Exception e)
		{
			// Prefixing with "" turns a null exception message into the text "null"; returning
			// null means callers never receive a half-filled object.
			Logger.e(LOG_TAG, "" + e.getMessage(), e);
			return null;
		}
		return output;
	}
}
