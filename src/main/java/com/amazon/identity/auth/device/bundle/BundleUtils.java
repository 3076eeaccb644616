package com.amazon.identity.auth.device.bundle;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.internal.AuthorizationKeys;

/**
 * A collection of utility methods for Bundles.
 *
 */
public final class BundleUtils
{
    /** Do not instantiate. */
    private BundleUtils() throws Exception
    {
        // Throwing, not just being private, also stops instantiation through reflection.
        throw new Exception("This class is not instantiable!");
    }

    /**
     * Returns a Bundle with a single entry.
     *
     * @param key The key for the string.
     * @param value The string value.
     * @return The bundle.
     */
    public static Bundle singleStringBundle(String key, String value) {
        final Bundle outBundle = new Bundle();
        outBundle.putString(key, value);
        return outBundle;
    }

    /**
     * Returns a Bundle holding the cause id and, for cause 1, the rejected scopes.
     *
     * @param cause The cause id.
     * @param rejectedScopeList The rejected scopes, may be null.
     * @return The bundle.
     */
    public static Bundle causeBundle(int cause, String[] rejectedScopeList) {
        final Bundle bundle = new Bundle();
        bundle.putInt(AuthorizationKeys.Key.CAUSE_ID.key, cause);
        // Rejected scopes are stored only for cause 1 with a non-null list. For any other cause
        // the list is dropped even if given.
        if (cause == 1 && rejectedScopeList != null) {
            bundle.putStringArray(AuthorizationKeys.Key.REJECTED_SCOPE_LIST.key, rejectedScopeList);
        }
        return bundle;
    }

    /**
     * Returns a Bundle filled with an AuthError.
     *
     * @param ae The auth error.
     * @return The bundle.
     */
    public static Bundle errorBundle(AuthError ae) {
        return AuthError.toBundle(ae);
    }
}
