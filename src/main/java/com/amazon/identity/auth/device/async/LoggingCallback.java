/*
 * Implements AuthorizationCallback by only writing an info-level log line for each outcome,
 * forwarding nothing, so it fits wherever a callback is required but no action is wanted.
 */
package com.amazon.identity.auth.device.async;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.internal.AuthorizationCallback;
import com.amazon.identity.auth.map.device.utils.Logger;

public class LoggingCallback implements AuthorizationCallback {

	private static final String LOG_TAG = LoggingCallback.class.getName();
	
	@Override
	public void onSuccess(Bundle bundleResult) {
		Logger.i(LOG_TAG, "onSuccess");
	}

	@Override
	public void onError(AuthError ae) {
		Logger.i(LOG_TAG, "onError");
	}

	@Override
	public void onResult(Bundle bundle) {
		// The onResult path is logged under the text onCancel, not onResult.
		Logger.i(LOG_TAG, "onCancel");
	}
}
