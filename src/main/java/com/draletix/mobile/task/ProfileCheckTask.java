/*
 * Asks UserSession.isItemAvailable about the stored profile on a worker thread. On the UI thread
 * it then calls the listener with the result and that same profile.
 */
package com.draletix.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

import com.draletix.Profile;
import com.draletix.UserSession;

public class ProfileCheckTask extends AsyncTask<Void, Void, Boolean>  {
	public interface ResultListener {
		void onResult(boolean result, Profile profile);
	}
	private ResultListener listener;
	private Profile profile;

	public ProfileCheckTask(Context context, Profile profile, ResultListener listener) {
		this.listener = listener;
		this.profile = profile;
	}

	protected Boolean checkProfile(Void... paths) {
		return UserSession.isItemAvailable(profile);
	}

	protected void dispatchResult(Boolean result) {
		// A false result is dropped, so the listener hears only about available profiles.
		if (result) {
			this.listener.onResult(result, profile);
		}
	}

	@Override
	protected Boolean doInBackground(Void... paths) {
		return checkProfile(paths);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dispatchResult(result);
	}
}
