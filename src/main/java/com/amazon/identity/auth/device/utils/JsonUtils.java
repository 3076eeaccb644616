package com.amazon.identity.auth.device.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.amazon.identity.auth.map.device.utils.Logger;

public class JsonUtils
{
    private static final String LOG_TAG = JsonUtils.class.getName();

    /**
     * Converts a JSONArray within a JSONObject associated with a key
     * into a java string array.
     *
     * @param jso The JSONObject that contains the JSONArray.
     * @param key The key to the JSONArray.
     * @return The resulting array.
     */
    public static String[] getStringArray(JSONObject jso, String key)
    {
        final List<String> stringList = getStringList(jso, key);
        // Null when the key is missing, is not an array, or any element fails. An empty JSON array
        // gives an empty array, not null.
        return stringList == null ? null : stringList.toArray(new String[stringList.size()]);
    }

    public static List<String> getStringList(JSONObject jso, String key)
    {
        // optJSONArray gives null both for a missing key and for a non-array value.
        JSONArray jsonArray = jso.optJSONArray(key);
        if (jsonArray != null)
        {
            List<String> result = new ArrayList<String>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    // One element that getString rejects makes the whole result null rather than
                    // being skipped.
                    result.add(jsonArray.getString(i));
                }
                catch (JSONException e)
                {
                    Logger.i(LOG_TAG, key + " has no mapping in json, returning null array");
                    return null;
                }
            }
            return result;
        }
        else
        {
            return null;
        }
    }

}
