/*
 * Runs a request that subclasses define in performRequest against an authorization service reached
 * through ServiceConnector, retrying when no response comes back or the remote call fails. execute
 * fetches a response, hands it to performRequest, and unbinds the service on every exit that has a
 * response or an exception.
 */
package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.os.RemoteException;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.AuthorizationResponse;
import com.amazon.identity.auth.device.authorization.ServiceConnector;
import com.amazon.identity.auth.map.device.utils.Logger;

public abstract class RetryableTask<Result>
{
    private static final int MAX_RETRIES = 3;
    private static final String LOG_TAG = RetryableTask.class.getName();

        public final Result execute(final Context context, final ServiceConnector connector) throws AuthError {
            Result result = null;
            RemoteException toThrow = null;

            // Allows four attempts in total, retries 0 through 3; a null response or a
            // RemoteException moves on to the next attempt.
            for (int retries = 0; retries <= MAX_RETRIES; retries++) {
                // Uses the cache on every attempt but the last
                boolean useCache = retries != MAX_RETRIES;
                try {

                    AuthorizationResponse response = connector.getResponse(context, useCache);
                    if (response != null) {
                        try {
                            result = this.performRequest(context, response);
                        } catch (AuthError e) {
                            // Unbinding before rethrowing releases the connection even when the
                            // request fails, and the AuthError ends the loop with no further
                            // retries.
                            ServiceConnector.unbind(context);
                            throw e;
                        }
                        ServiceConnector.unbind(context);
                        return result;
                    }
                } catch (RemoteException e) {
                    // Only the latest RemoteException is kept, and it becomes the cause of the
                    // final error.
                    toThrow = e;
                    Logger.e(LOG_TAG, "RemoteException", e);
                    ServiceConnector.unbind(context);
                }
            }

            // result is always null here, since success returns early. An AuthError from
            // performRequest unbinds and is rethrown, so it ends the loop immediately.
            if (result == null && toThrow != null) {
                throw new AuthError("Service Failure", toThrow, AuthError.ErrorType.ERROR_THREAD);
            }
            // Reached with null when every attempt returned a null response and none threw.
            return result;
        }

    protected abstract Result performRequest(Context context, AuthorizationResponse response)
            throws RemoteException, AuthError;
}
