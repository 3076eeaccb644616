package com.amazon.identity.auth.device.request;

import android.net.Uri;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;

import java.util.HashMap;
import java.util.Map;

/**
 * State param parser. This parser will parse key value pair of request time parameters.
 * <p>
 *     E.g. <br/>
 *     State param : para=value1&parm2=value2
 *     The parseStateParameters() will return a Map&lt;String, String&gt; with the key-value pair of state param.
 * </p>
 */
public class StateParser {
    public static final String STATE_PARAM = "state";
    private final Uri uri;

    public StateParser(final Uri uri) {
        this.uri = uri;
    }

    /**
     * Parse state param to Map of key-value pair.
     *
     * @return Map of parameter and its value in state param.
     * @throws AuthError if there is no state param.
     */
    public Map<String, String> parseStateParameters() throws AuthError {
        // A missing state parameter gives null and an error, while an empty one gives an empty
        // map.
        final String statePram = uri.getQueryParameter(STATE_PARAM);

        if (statePram == null) {
            throw new AuthError(String.format("Response does not have a state parameter: %s",
                    uri.toString()), AuthError.ErrorType.ERROR_SERVER_REPSONSE);
        }

        final Map<String, String> map = new HashMap<String, String>();
        // TextUtils.split takes a regular expression; "&" and "=" have no special meaning in one.
        final String[] valuePairs = TextUtils.split(statePram, "&");
        for (final String s : valuePairs) {
            final String[] pair = TextUtils.split(s, "=");
            // Items without exactly one '=' are dropped, e.g. "a=b=c" or "flag". A repeated key
            // keeps its last value.
            if (pair != null && pair.length == 2) {
                map.put(pair[0], pair[1]);
            }
        }

        return map;
    }
}
