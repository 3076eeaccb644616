package com.draletix.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Helpers for building request URLs and form bodies.
 */
public class HttpUtils {

    /**
     * URL-encodes the pairs as "k1=v1&k2=v2" in UTF-8, in the map's order. A null value is sent
     * as an empty one. Null or empty params give "".
     */
    public static String buildQueryString(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                query.append('=');
                query.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }
}
