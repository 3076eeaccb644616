/*
 * Turns an OAuth token-exchange HTTP response into access and refresh token objects, or into a
 * typed AuthError when the body carries an error. parseBody, which parseResponse also calls, fills
 * accessToken from "access_token" and its expiry. It fills refreshToken from "refresh_token", and
 * both tokens carry the clientId and appId given at construction. checkError sends the "error"
 * string through the is* predicates in a fixed order to choose the error type. normalizeResponse
 * and logRequestId add a fallback and header logging to the superclass steps. The getters return
 * what the last parse stored, which is null before any parse.
 */
package com.amazon.identity.auth.device.request;

import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.InvalidGrantAuthError;
import com.amazon.identity.auth.device.InvalidTokenAuthError;
import com.amazon.identity.auth.device.dataobject.Token;
import com.amazon.identity.auth.device.token.AccessToken;
import com.amazon.identity.auth.device.token.RefreshToken;
import com.amazon.identity.auth.map.device.token.TimeUtils;
import com.amazon.identity.auth.map.device.token.TokenResult;
import com.amazon.identity.auth.map.device.utils.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

class TokenExchangeResponse extends AuthResponse {
  // Constants
  static final String ERROR_UNSUPPORTED_GRANT_TYPE = "unsupported_grant_type";
  /**
   * OAuth error codes compared with the response's "error" value in checkError.
   */
  static final String ERROR_INSUFFICIENT_SCOPE = "insufficient_scope";
  static final String ERROR_INVALID_TOKEN = "invalid_token";
  static final String ERROR_DESCRIPTION_KEY = "error_description";
  static final String ERROR_INVALID_GRANT = "invalid_grant";
  static final String ERROR_INVALID_REQUEST = "invalid_request";
  /**
   * Serves both as the JSON field holding the token and as the substring isInvalidToken looks for
   * in an invalid_request description.
   */
  static final String ACCESS_TOKEN_KEY = "access_token";
  static final String ERROR_INVALID_CLIENT = "invalid_client";
  static final String ERROR_INVALID_SCOPE = "invalid_scope";
  static final String ERROR_UNAUTHORIZED_CLIENT = "unauthorized_client";
  private static final String LOG_TAG = TokenExchangeResponse.class.getName();
  /**
   * Response header whose value logRequestId writes to the log when present.
   */
  private static final String REQUEST_ID_HEADER = "x-amzn-RequestId";
  // Member Variables
  protected AccessToken accessToken;
  private final String clientId;
  private String appId;
  /**
   * Left null when the response has no "refresh_token" field.
   */
  private RefreshToken refreshToken = null;

  TokenExchangeResponse(final HttpResponse response, final String clientId, final String appId) {
    super(response);
    this.clientId = clientId;
    this.appId = appId;
  }

  /**
   * Parses token exchange response and populate appropriate member fields with parsed data
   *
   * @param response
   *            json body
   * @throws AuthError
   */
  public void parseResponse(final JSONObject response) throws AuthError {
    // Public entry that runs the same parsing as parseBody on a JSON object the caller supplies.
    parseBody(response);
  }

  @Override
  protected void parseBody(final JSONObject response) throws AuthError {
    // The access token is parsed first. If it is missing, the AuthError is thrown before
    // refreshToken is touched, so refreshToken keeps its earlier value.
    accessToken = parseAccessToken(response);
    refreshToken = parseRefreshToken(response);
  }

  public TokenResult createToken(final String tokenText, final long expireLong) {
    // expireLong is already an absolute time; no refresh token is attached to the access token
    // built here.
    return new AccessToken(clientId, appId, tokenText, expireLong, null);
  }

  public AccessToken parseAccessToken(final JSONObject obj) throws AuthError {
    try {
      // A body without "access_token" is reported as ERROR_JSON, the same type as a malformed
      // body.
      if (!obj.has(ACCESS_TOKEN_KEY)) {
        Logger.e(LOG_TAG,
            "Unable to find AccessAtzToken in JSON response, throwing AuthError");
        throw new AuthError("JSON response did not contain an AccessAtzToken",
            AuthError.ErrorType.ERROR_JSON);
      }

      final String tok = obj.getString(ACCESS_TOKEN_KEY);
      // The cast holds because createToken here always builds an AccessToken. An override
      // returning any other TokenResult would make it throw ClassCastException.
      return (AccessToken) createToken(tok, TimeUtils.toAbsoluteTime(getExpiresIn(obj)));
    } catch (final JSONException js) {
      Logger.e(LOG_TAG, "Error reading JSON response, throwing AuthError");
      // Any JSONException inside the try, whether from the token string or the expiry, is rethrown
      // as an ERROR_JSON AuthError.
      throw new AuthError("Error reading JSON response", AuthError.ErrorType.ERROR_JSON);
    }
  }

  public RefreshToken parseRefreshToken(final JSONObject obj) throws AuthError {
    RefreshToken ret = null;
    Logger.i(LOG_TAG, "Extracting RefreshToken");
    try {
      // A missing refresh token is not an error: ret stays null and is returned as is.
      if (obj.has("refresh_token")) {
        final String tok = obj.getString("refresh_token");
        ret = new RefreshToken(getClientId(), appId, tok, null);
      } else {
        Logger.e(LOG_TAG, "Unable to find RefreshAtzToken in JSON response");
      }
    } catch (final JSONException js) {
      Logger.e(LOG_TAG, "Error reading JSON response, throwing AuthError");
      throw new AuthError("Error reading JSON response", AuthError.ErrorType.ERROR_JSON);
    }
    return ret;
  }

  /**
   *
   * @return client id
   */
  public String getClientId() {
    return clientId;
  }

  /**
   * @return access token received in the response
   */
  public AccessToken getAccessToken() {
    return accessToken;
  }

  /**
   * @return refresh token received in the response
   */
  public RefreshToken getRefreshToken() {
    return refreshToken;
  }

  /**
   * @return access and refresh tokens
   */
  public Token[] getTokens() {
    // The array always has two slots, access token first; the second is null when no refresh token
    // came back.
    return new Token[]{accessToken, refreshToken};
  }

  /**
   * Normalizes the response, logging a warning when it has no response type.
   *
   * @param response original JSON
   * @return normalized JSON
   */
  @Override
  protected JSONObject normalizeResponse(final JSONObject response) {
    JSONObject result = response;
    try {
      // If the superclass throws JSONException, the original response is returned unmodified
      // instead of failing.
      result = super.normalizeResponse(response);
    } catch (final JSONException e) {
      Logger.w(LOG_TAG, "No Response type in the response");
    }
    return result;
  }

  /**
   * Maps the error in the response to an error category on the client side.
   *
   * @param response the json response.
   *
   * @throws AuthError if the response holds an error.
   */
  @Override
  protected void checkError(final JSONObject response) throws AuthError {

    String error = null;
    try {
      // With no "error" key, getString throws and error stays null. The catch then sees an empty
      // error and returns normally, so the body is treated as a success.
      error = response.getString("error");
      if (!TextUtils.isEmpty(error)) {
        // A present error without "error_description" makes getString throw with error already
        // set. The catch then raises a generic server-response AuthError.
        final String errorDescription = response.getString(ERROR_DESCRIPTION_KEY);
        // Checks run in order and the first match throws. For example,
        // {"error":"invalid_request","error_description":"access_token expired"} fails the grant
        // check and passes isInvalidToken, so throwInvalidToken fires.
        if (isInvalidGrant(error, errorDescription)) {
          final String msg = "Invalid source authorization in exchange." + response;
          Logger.logDetails(LOG_TAG, "Invalid source authorization in exchange.", "info=" + response);
          throw new InvalidGrantAuthError(msg);
        } else if (isInvalidToken(error, errorDescription)) {
          throwInvalidToken(response);
        } else if (isInvalidClient(error, errorDescription)) {
          final String msg = "Invalid Client. ApiKey is invalid " + response;
          Logger.logDetails(LOG_TAG, "Invalid Client. ApiKey is invalid ", "info=" + response);
          throw new AuthError(msg, AuthError.ErrorType.ERROR_INVALID_CLIENT);
        } else if (isInvalidScope(error, errorDescription) || isInsufficientScope(error, errorDescription)) {
          final String msg = "Invalid Scope. Authorization not valid for the requested scopes " + response;
          Logger.logDetails(LOG_TAG, "Invalid Scope. Authorization not valid for the requested scopes ", "info=" + response);
          throw new AuthError(msg, AuthError.ErrorType.ERROR_INVALID_SCOPE);
        } else if (isUnauthorizedClient(error, errorDescription)) {
          final String msg = "Unauthorized Client.  The authenticated client is not authorized to use this authorization grant type. " + response;
          Logger.logDetails(LOG_TAG, "Unauthorized Client.  The authenticated client is not authorized to use this authorization grant type. ", "info=" + response);
          throw new AuthError(msg, AuthError.ErrorType.ERROR_UNAUTHORIZED_CLIENT);
        } else {
          final String msg = "Server error doing authorization exchange. " + response;
          Logger.logDetails(LOG_TAG, "Server error doing authorization exchange. ", "info=" + response);
          throw new AuthError(msg, AuthError.ErrorType.ERROR_SERVER_REPSONSE);
        }
      }
    } catch (final JSONException e1) {
      // For example, {"error":"invalid_grant"} with no description ends here as "Server Error :
      // invalid_grant". The grant mapping is skipped because the description read failed first.
      if (!TextUtils.isEmpty(error)) {
        throw new AuthError("Server Error : " + error, AuthError.ErrorType.ERROR_SERVER_REPSONSE);
      }
    }
  }

  boolean isUnauthorizedClient(String error, String errorDescription) {
    return ERROR_UNAUTHORIZED_CLIENT.equals(error);
  }

  boolean isInvalidScope(String error, String errorDescription) {
    return ERROR_INVALID_SCOPE.equals(error);
  }

  boolean isInvalidClient(String error, String errorDescription) {
    return ERROR_INVALID_CLIENT.equals(error);
  }

  boolean isInvalidGrant(String error, String errorDescription) {
    // unsupported_grant_type is reported the same way as invalid_grant, as InvalidGrantAuthError.
    return ERROR_INVALID_GRANT.equals(error) || ERROR_UNSUPPORTED_GRANT_TYPE.equals(error);
  }

  boolean isInsufficientScope(final String error, final String errorDescription) {
    return ERROR_INSUFFICIENT_SCOPE.equals(error);
  }

  boolean isInvalidToken(String error, String errorDescription) {
    final boolean reservedInvalidValue = ERROR_INVALID_TOKEN.equals(error);
    // invalid_request counts only when the description mentions "access_token"; "missing
    // client_id" would fall through to the later checks.
    final boolean reservedInvalidRequestButAtzToken = ERROR_INVALID_REQUEST.equals(error)
        && !TextUtils.isEmpty(errorDescription)
        && errorDescription.contains(ACCESS_TOKEN_KEY);
    return reservedInvalidValue || reservedInvalidRequestButAtzToken;
  }

  @Override
  protected void logRequestId(JSONObject responseJSON) {
    super.logRequestId(responseJSON);

    // Reads the first matching header from the raw HTTP response kept by the superclass, after the
    // superclass's own request-id logging.
    Header header = getResponse().getFirstHeader(REQUEST_ID_HEADER);
    if (header != null) {
      Logger.logDetails(LOG_TAG,"ExchangeRepsonse", "requestId=" + header.getValue());
    } else {
      Logger.w(LOG_TAG, "No RequestId in OAuthTokenRepsonse headers");
    }
  }

  /**
   * Logs the response and throws an InvalidTokenAuthError.
   *
   * @param jsonResponse the json response to log.
   *
   * @throws InvalidTokenAuthError this method always throws an invalid token
   * auth error.
   */
  void throwInvalidToken(JSONObject jsonResponse) throws InvalidTokenAuthError {
    final String errorMsg = "Invalid Token in exchange." + jsonResponse;
    Logger.logDetails(LOG_TAG, "Invalid Token in exchange.", "info=" + jsonResponse);
    // Never returns normally; callers rely on this to end the checkError branch.
    throw new InvalidTokenAuthError(errorMsg);
  }

  @Override
  public String getVersion() {
    // Fixed version string this response type reports through getVersion.
    return "3.0.0";
  }
}
