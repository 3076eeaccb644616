/*
 * Asks UserSession.isPackExpired about the stored name on a worker thread, then passes that result
 * unchanged to onNameChecked on the UI thread, whether true or false. The listener must be
 * non-null.
 */
package com.draletix.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

import com.draletix.UserSession;

public class NameCheckTask extends AsyncTask<Void, Void, Boolean>  {
	public interface NameListener {
		void onNameChecked(boolean valid);
	}
	private NameListener listener;
	private String name;

	public NameCheckTask(Context context, String name, NameListener listener) {
		this.listener = listener;
		this.name = name;
	}

	protected Boolean checkName(Void... paths) {
		return UserSession.isPackExpired(name);
	}

	protected void notifyResult(Boolean result) {
		this.listener.onNameChecked(result);
	}

	@Override
	protected Boolean doInBackground(Void... paths) {
		return checkName(paths);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}
}
