/*
 * Sends request parameters as a JSON object in a UTF-8 POST body. setRequestEntity turns the
 * inherited parameters into a JSON string with buildJsonBody and attaches it to the inherited
 * httpRequest. getHeaders labels the body as JSON.
 */
package com.amazon.identity.auth.device.request;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.dataobject.AppInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonBodyRequest<T extends ResponseCallback> extends BaseRequest<T>
{
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    public JsonBodyRequest(Context context, AppInfo appInfo)
    {
        super(context, appInfo);
    }

    @Override
    protected void setRequestEntity() throws UnsupportedEncodingException, AuthError
    {
        // The cast below throws ClassCastException unless httpRequest is already an HttpPost when
        // this runs. A JSON-building failure surfaces here as AuthError before any entity is set.
        StringEntity entity = new StringEntity(buildJsonBody(), HTTP.UTF_8);
        ((HttpPost)httpRequest).setEntity(entity);
    }

    @Override
    protected List<Header> getHeaders()
    {
        // A fresh list is returned on every call, holding only the Content-Type header.
        List<Header> headers = new ArrayList<Header>();
        headers.add(new BasicHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON));

        return headers;
    }

    private String buildJsonBody() throws AuthError
    {
        JSONObject jsonObj = new JSONObject();

        try
        {
            String name;
            String val;
            // Each parameter name becomes a key. With a repeated name, put replaces the earlier
            // value, so the last one wins: ("a","1") then ("a","2") yields {"a":"2"}.
            for (NameValuePair parameter : parameters)
            {
                name = parameter.getName();
                val = parameter.getValue();
                jsonObj.put(name, val);
            }
        }
        catch (JSONException e)
        {
            // A JSONException from put, such as one caused by a null name, is reported as a
            // bad-parameter AuthError that keeps the cause.
            throw new AuthError(
                    "Received JSONException while building request",
                    e, AuthError.ErrorType.ERROR_BAD_PARAM);
        }

        return jsonObj.toString();
    }


}
