package com.amazon.identity.auth.device.request;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.dataobject.AppInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;

public abstract class OAuthTokenRequest<T extends ResponseCallback> extends BaseRequest<T>
{

    protected static final String TOKEN_PATH = "/auth/o2/token";
    protected static final String GRANT_TYPE_PARAM = "grant_type";
    private static final String CLIENT_ID_PARAM = "client_id";

    private final String clientId;
    private final String appId;

    public OAuthTokenRequest(Context context, AppInfo appInfo) throws AuthError
    {
        // Java requires super() to run first, so BaseRequest already receives a null appInfo
        // before this check rejects it.
        super(context, appInfo);
        if (appInfo == null)
        {
            throw new AuthError("Appinfo can not be null to make an OAuthTokenRequest",
                    AuthError.ErrorType.ERROR_UNKNOWN);
        }
        this.appId = appInfo.getAppId();
        this.clientId = appInfo.getClientId();
    }

    @Override
    protected String getEndpointPath()
    {
        return TOKEN_PATH;
    }

    @Override
    protected List<BasicNameValuePair> buildParameters()
    {
        // Build out the parameters for the token request.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // setup defaults
        params.add(new BasicNameValuePair(GRANT_TYPE_PARAM, getGrantType()));
        params.add(new BasicNameValuePair(CLIENT_ID_PARAM, this.clientId));

        // setup any extra
        List<BasicNameValuePair> extraParams = getExtraParameters();
        // A null from getExtraParameters means no extra parameters; an empty list has the same
        // effect.
        if (extraParams != null)
        {
            params.addAll(extraParams);
        }

        return params;
    }

    @Override
    protected List<Header> getHeaders()
    {
        // Returns an empty list: token requests add no headers of their own.
        return new ArrayList<Header>();
    }

    /**
     * Get the id of the app doing this request.
     */
    protected String getAppId()
    {
        return this.appId;
    }

    /**
     * Get the grant type for this request
     * 
     * @return the grant_type parameter value.
     */
    protected abstract String getGrantType();

    /**
     * Get the extra parameters for this token request
     * 
     * @return the extra parameters to be sent along with the request or null if no extra parameters
     *         are required.
     */
    protected abstract List<BasicNameValuePair> getExtraParameters();

}
