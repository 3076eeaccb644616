/*
 * Builds an authenticated GET request for the user profile path. The request sends no query
 * parameters and a single Authorization header made from the access token. A sandbox flag is read
 * from the options bundle. parseHttpResponse hands the HTTP response to createProfileResponse,
 * which is the one place that decides the ProfileResponse type.
 */
package com.amazon.identity.auth.device.request;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

import com.amazon.identity.auth.device.authorization.internal.AuthorizationKeys;
import com.amazon.identity.auth.device.dataobject.AppInfo;
import com.amazon.identity.auth.map.device.utils.Logger;

public class ProfileRequest extends GetRequest {
  private static final String LOG_TAG = ProfileRequest.class.getName();

  private static final String PROFILE_PATH = "/user/profile";
  private static final String BEARER_PREFIX = "Bearer ";
  private static final String AUTHORIZATION_HEADER = "Authorization";
  protected static final String SANDBOX_HOST_PRIMARY = "api.sandbox";
  protected static final String SANDBOX_HOST_SECONDARY = "api.sandbox";
  protected static final String SANDBOX_HOST_INTEG = "api-sandbox.integ";


  private String accessToken;
  /**
   * Stays false when options is null or the SANDBOX key is absent, because getBoolean is also
   * given false as its default.
   */
  private boolean sandboxEnabled = false;

  public ProfileRequest(final Bundle options, final String accessToken, final Context context, final AppInfo appInfo) {
    super(context, appInfo);
    this.accessToken = accessToken;
    if (options != null) {
      sandboxEnabled = options.getBoolean(AuthorizationKeys.Option.SANDBOX.value, false);
    }
  }

  @Override
  protected List<BasicNameValuePair> buildParameters() {
    // A fresh empty list, so the profile call carries its credentials only in the header.
    return new ArrayList<BasicNameValuePair>();
  }

  @Override
  protected String getEndpointPath() {
    return PROFILE_PATH;
  }

  @Override
  protected List<Header> getHeaders() {
    final List<Header> headers = new ArrayList<Header>();
    // The header value is the prefix followed by the token, for example "Bearer abc123" for token
    // "abc123".
    headers.add(new BasicHeader(AUTHORIZATION_HEADER, BEARER_PREFIX + accessToken));
    return headers;
  }

  @Override
  protected boolean isSandboxMode() {
    return sandboxEnabled;
  }

  @Override
  protected ResponseCallback parseHttpResponse(final HttpResponse response) {
    return createProfileResponse(response);
  }

  protected ProfileResponse createProfileResponse(final HttpResponse response) {
    return new ProfileResponse(response);
  }

  @Override
  protected void logExecution() {
    // Only a placeholder is logged, so the bearer token never reaches the log output.
    Logger.logDetails(LOG_TAG, "Executing profile request", "accessToken=<redacted>");
  }
}
