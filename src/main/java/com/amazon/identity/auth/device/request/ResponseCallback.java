/*
 * Result type of parseHttpResponse, exposing a finish step and an HTTP status code.
 */
package com.amazon.identity.auth.device.request;

public interface ResponseCallback {

  void finish();

  int getStatusCode();
}
