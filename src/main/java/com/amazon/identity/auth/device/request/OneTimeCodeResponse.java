/*
 * Reads a one-time code out of a JSON response body and keeps it for getOneTimeCode.
 * normalizeResponse hands the body back unchanged, so parseBody sees exactly what the server sent.
 */
package com.amazon.identity.auth.device.request;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class OneTimeCodeResponse extends AuthResponse {

  private static final String ONE_TIME_CODE_KEY = "oneTimeCode";

  private String oneTimeCode;

  public OneTimeCodeResponse(HttpResponse response) {
    super(response);
  }

  @Override
  protected void parseBody(JSONObject response) throws JSONException {
    // getString throws JSONException when the "oneTimeCode" key is missing, so parsing fails
    // rather than storing null.
    String oneTimeCode = response.getString(ONE_TIME_CODE_KEY);
    setOneTimeCode(oneTimeCode);
  }

  @Override
  protected JSONObject normalizeResponse(JSONObject response) {
    return response;
  }

  public String getOneTimeCode() {
    return oneTimeCode;
  }

  public void setOneTimeCode(String oneTimeCode) {
    this.oneTimeCode = oneTimeCode;
  }
}
