package com.amazon.identity.auth.device.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.identity.auth.device.dataobject.DataObject;
import com.amazon.identity.auth.device.dataobject.Profile;
import com.amazon.identity.auth.device.utils.DatabaseHelper;
import com.amazon.identity.auth.map.device.utils.Logger;

/**
 * Provides convenient access to the Profile table.
 */
public class ProfileTable extends AbstractDao2
{
	private final static String LOG_TAG = ProfileTable.class.getName();

	private static ProfileTable i = null;
	private static final String[] columns = Profile.columns;


	public ProfileTable(final SQLiteDatabase db)
	{
		super(db);
	}

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls build only one.
	 */
	public static synchronized ProfileTable getInstance(final Context context)
	{
		if (i == null)
		{
			i = new ProfileTable(DatabaseHelper.getDatabase(context));
		}
		return i;
	}

	/**
	 * Also resets the shared database helper, so the next getInstance opens a fresh database
	 * handle.
	 */
	public static synchronized void resetInstance()
	{
		ProfileTable.i = null;

		DatabaseHelper.reset();
	}

	@Override
	public String getLogTag()
	{
		return LOG_TAG;
	}

	@Override
	public String getTableName()
	{
		return "Profile";
	}

	@Override
	public String[] getAllColumns()
	{
		return columns;
	}

	@Override
	public DataObject fromCursor(Cursor cursor)
	{
		return cursorToProfile(cursor);
	}

	/**
	 * Converts a cursor to a profile. Returns null for an empty cursor or
	 * when the conversion fails.
	 */
	public Profile cursorToProfile(Cursor c)
	{
		// Reads only the cursor's current row; the caller must have moved it onto a row.
		if (c == null || c.getCount() == 0)
		{
			return null;
		}

		Profile output = null;
		// Any failure, including an unparsable expiration time, gives null rather than a partly
		// filled profile.
		try
		{
			output = new Profile();
			output.setId(c.getLong(this.getColumnIndex(c, Profile.Column.ID.index)));
			output.setAppId(c.getString(this.getColumnIndex(c, Profile.Column.APP_ID.index)));
			output.setExpirationTime(DateFormats.getDateFormat().parse(
					c.getString(this.getColumnIndex(c, Profile.Column.EXPIRATION_TIME.index))));
			output.setData(c.getString(this.getColumnIndex(c, Profile.Column.DATA.index)));
		}
		catch (Exception e)
		{
			// Concatenation keeps the message non-null; a missing message is logged as "null".
			Logger.e(LOG_TAG, "" + e.getMessage(), e);
			return null;
		}

		return output;
	}

	/**
	 * Retrieves the profile with the given application ID.
	 *
	 * @param applicationId The application ID to search by
	 * @return A profile with that application ID
	 */
	public Profile findByAppId(final String applicationId)
	{
		return (Profile) queryFirst("AppId",
				applicationId);
	}
}
