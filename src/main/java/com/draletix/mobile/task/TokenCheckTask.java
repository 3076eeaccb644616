/*
 * Keeps the token and listener given to the constructor. checkToken runs on the AsyncTask worker
 * thread so the UserSession query stays off the UI thread, and notifyResult then runs on the UI
 * thread from onPostExecute.
 */
package com.draletix.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

import com.draletix.UserSession;

/**
 * Reports UserSession.isPackAvailable(token) to the listener on the UI thread, whether it is true
 * or false.
 */
public class TokenCheckTask extends AsyncTask<Void, Void, Boolean>  {
	public interface TokenListener {
		void onTokenChecked(boolean valid);
	}
	private TokenListener listener;
	private String token;

	public TokenCheckTask(Context context, String token, TokenListener listener) {
		this.listener = listener;
		this.token = token;
	}

	protected Boolean checkToken(Void... paths) {
		return UserSession.isPackAvailable(token);
	}

	protected void notifyResult(Boolean result) {
		// The listener must be non-null; nothing here checks it.
		this.listener.onTokenChecked(result);
	}

	@Override
	protected Boolean doInBackground(Void... paths) {
		return checkToken(paths);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
	}
}
