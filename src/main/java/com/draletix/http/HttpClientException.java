/*
 * Unchecked exception for HTTP client failures; the no-argument form uses the message "HttpClient
 * Exception", and the other constructors pass message and cause to RuntimeException.
 */
package com.draletix.http;

public class HttpClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public HttpClientException() {
        super("HttpClient Exception");
    }

    public HttpClientException(String str) {
        super(str);
    }

    public HttpClientException(Throwable exception) {
        super(exception);
    }

    public HttpClientException(String str, Throwable trowable) {
        super(str, trowable);
    }

}
