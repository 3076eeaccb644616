package com.draletix.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * One HTTP response: the status code and the whole body as a string. The stream constructor
 * reads the body at once and closes the stream, so the connection can be dropped afterwards.
 */
public class HttpResponse2 {

    private final int code;
    private final String body;

    /**
     * Headers and the status message are not kept: no caller reads them.
     */
    public HttpResponse2(Map<String, List<String>> headers, int code, String message, String body) {
        this.code = code;
        this.body = body;
    }

    /**
     * A null stream gives an empty body. The body is decoded as UTF-8.
     */
    public HttpResponse2(Map<String, List<String>> headers, int code, String message, InputStream stream) throws IOException {
        this(headers, code, message, readBody(stream));
    }

    /**
     * 4xx and 5xx statuses are errors, whose body comes from the connection's error stream.
     */
    public static boolean isErrorCode(int code) {
        return code >= 400;
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            stream.close();
        }
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }
}
