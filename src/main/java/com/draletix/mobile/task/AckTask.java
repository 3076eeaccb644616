/*
 * Runs runCheck on a worker thread, then on the UI thread calls the listener only when the result
 * is true. As written, runCheck returns true, so the listener receives true.
 */
package com.draletix.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

public class AckTask extends AsyncTask<Void, Void, Boolean>  {
	public interface AckListener {
		void onAcknowledged(boolean ack);
	}
	private AckListener listener;

	public AckTask(Context context, String toyUrl, String json, AckListener listener) {
		this.listener = listener;
	}

	protected Boolean runCheck(Void... paths) {
		return true;
	}

	protected void dispatchAck(Boolean ack) {
		if (ack) {
			this.listener.onAcknowledged(ack);
		}
	}

	@Override
	protected Boolean doInBackground(Void... paths) {
		return runCheck(paths);
	}

	@Override
	protected void onPostExecute(Boolean ack) {
		dispatchAck(ack);
	}
}
