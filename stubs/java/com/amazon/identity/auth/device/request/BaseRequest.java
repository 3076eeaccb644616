package com.amazon.identity.auth.device.request;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.dataobject.AppInfo;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stand-in for the sign-in SDK: the base of its HTTP requests to the sign-in servers, with the
 * steps each kind of request fills in.
 */
public abstract class BaseRequest<T extends ResponseCallback> {
    protected final Context context;
    protected final AppInfo appInfo;
    protected HttpRequestBase httpRequest;
    protected List<BasicNameValuePair> parameters;

    public BaseRequest(Context context, AppInfo appInfo) {
        this.context = context;
        this.appInfo = appInfo;
    }

    protected abstract void setRequestEntity() throws UnsupportedEncodingException, AuthError;

    protected abstract HttpRequestBase createRequest(String url);

    protected abstract void processResponse();

    protected abstract List<Header> getHeaders();

    protected abstract String getEndpointPath();

    protected abstract List<BasicNameValuePair> buildParameters();

    protected abstract boolean isSandboxMode();

    protected abstract T parseHttpResponse(HttpResponse response);

    protected abstract void logExecution();
}
