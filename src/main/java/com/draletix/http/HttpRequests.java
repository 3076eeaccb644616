/*
 * Performs HTTP calls on HttpURLConnection, plus one JSON POST through the Apache HttpClient. get,
 * post, put and delete all go through request, which opens a connection with the query string
 * appended, applies default and caller headers, writes form-encoded body parameters, and wraps
 * status, headers and body stream in an HttpResponse2. The two download methods stream a GET
 * response to a file or to a caller's stream. They refuse it up front when the announced length
 * exceeds free storage, and report progress and outcome through a DownloadListener. Failures are
 * logged and turned into null or false results after a call to
 * NetworkUtils.checkNetworkWhenEmbedded.
 */
package com.draletix.http;

import com.draletix.android.Application;
import com.draletix.AsyncTaskHandler;
import com.draletix.util.AppLog;
import com.draletix.util.AppUtils;
import com.draletix.wifi.networkevents.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequests {

    /**
     * Passes every check to the platform's default hostname verifier, so it accepts exactly the
     * hosts that verifier accepts.
     */
    static final HostnameVerifier ALLOW_ALL_HOSTS = new HostnameVerifier()
    {
        public boolean verify(final String host, final SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }
    };
    
    private static Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();

    /**
     * Passed as the tag to DownloadListener callbacks by downloadToStream; downloadToFile uses its
     * own tag argument instead.
     */
    public Object callbackTag = null;

    public static void trustAllCertificates()
    {
        // Install an SSL context backed by the platform's default trust managers
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
            // Replaces the process-wide default socket factory, which every later
            // HttpsURLConnection picks up; if setup fails, the error is logged and the previous
            // factory stays in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch(Exception ex) { 
            AppLog.error(ex); 
        }
    }

    /**
     * Callbacks run on the thread doing the download. onProgress gets bytes read divided by
     * Content-Length, e.g. 8192 of 65536 gives 0.125, and is called only when that length is
     * positive.
     */
    public interface DownloadListener
    {
        public void onSuccess(String url, Object tag, String filePath);
        public void onFailure(String url, Object tag, String filePath);
        public void onSizeExceeded(String url, Object tag, String filePath);
        public void onProgress(float ratio);
    }

    /**
     * Like the other three verb helpers, returns null when request fails; bodyParams are written
     * as a form body even for GET.
     */
    public static HttpResponse2 get(
        String url,
        Map<String, String> headers,
        Map<String, String> queryParams,
        Map<String, String> bodyParams)
    {
        HttpResponse2 result;
        result = HttpRequests.request("GET", url, headers, queryParams, bodyParams);
        return result;
    }

    public static HttpResponse2 post(
        String url,
        Map<String, String> headers,
        Map<String, String> queryParams,
        Map<String, String> bodyParams)
    {
        HttpResponse2 result;
        result = HttpRequests.request("POST", url, headers, queryParams, bodyParams);
        return result;
    }

    public static HttpResponse2 put(
        String url,
        Map<String, String> headers,
        Map<String, String> queryParams,
        Map<String, String> bodyParams)
    {
        HttpResponse2 result;
        result = HttpRequests.request("PUT", url, headers, queryParams, bodyParams);
        return result;
    }

    public static HttpResponse2 delete(
        String url,
        Map<String, String> headers,
        Map<String, String> queryParams,
        Map<String, String> bodyParams)
    {
        HttpResponse2 result;
        result = HttpRequests.request("DELETE", url, headers, queryParams, bodyParams);
        return result;
    }
    
    /**
     * Returns true only after the whole body is written, the file is closed and onSuccess has run.
     * onSizeExceeded fires before any data is read; onFailure fires on any exception, after the
     * open streams are closed and the connection dropped.
     */
    public boolean downloadToFile(
        String url,
        Map<String, String> headers,
        String fileName,
        Object tag,
        DownloadListener listener)
    {
        boolean result = false;
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream fout = null;

        try {
            connection = (HttpURLConnection)HttpRequests.openConnection(url, null);
            connection.setRequestMethod("GET");
            // Connect and read timeouts of 200000 ms (200 seconds), far longer than the 40 s that
            // request uses.
            connection.setConnectTimeout(200000);
            connection.setReadTimeout(200000);
            HttpRequests.applyHeaders(connection, headers);

            // getContentLength returns -1 when the length is unknown; that value passes the size
            // check and turns off progress reports.
            float streamLength = (float)connection.getContentLength();
            if(isWithinSizeLimit(streamLength) == false) {
                connection.disconnect();
                connection = null;
                if(listener != null) {
                    listener.onSizeExceeded(url, tag, fileName);
                }
                return false;
            }

            in = new BufferedInputStream(connection.getInputStream(), 8192);
            // Opening the file truncates any existing file of that name.
            fout = new FileOutputStream(fileName);
            byte data[] = new byte[4096];
            int count;
            float total = 0.0f;
            float reportInterval = 2.0f;
            int last_report = 0;
            boolean report_needed = false;
            while ((count = in.read(data)) != -1) {
                ++last_report;
                total += (float)count;
                fout.write(data, 0, count);
                // Progress fires on every second read when the length is known. With full
                // 4096-byte reads that is about every 8 KB, and less when reads come back short.
                if(last_report == reportInterval) {
                    last_report = 0;
                    report_needed = false;
                    if(listener != null && streamLength > 0) {
                        listener.onProgress(total / streamLength);
                    }
                }
                else {
                    report_needed = true;
                }
            }

            // Sends one last report if the final reads fell between scheduled reports, so a
            // listener sees the end ratio, e.g. 1.0 once every byte of a known length has arrived.
            if(report_needed) {
                if(listener != null && streamLength > 0) {
                    listener.onProgress(total / streamLength);
                }
            }

            fout.flush();
            fout.close();
            in.close();

            connection.disconnect();
            connection = null;

            if(listener != null) {
                listener.onSuccess(url, tag, fileName);
            }
            // Only successful file downloads update the last network event time.
            Application.getInstance().updateLastNetworkEventTime();
            result = true;
        }
        catch (Exception ex) {
            AppLog.warn(ex);
            try { if(fout != null) fout.close(); } catch (IOException e) { }
            try { if(in != null) in.close(); } catch (IOException e) { }
            if(connection != null) {
                connection.disconnect();
                connection = null;
            }

            if(listener != null) {
                listener.onFailure(url, tag, fileName);
            }
            NetworkUtils.checkNetworkWhenEmbedded();
        }

        return result;
    }
    
    /**
     * Writes into a caller-supplied stream and closes it on success, so the caller must not reuse
     * it afterward. Callbacks receive callbackTag and a null file path.
     */
    public boolean downloadToStream(
        String url,
        Map<String, String> headers,
        FileOutputStream stream,
        DownloadListener listener)
    {
        boolean result = false;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)HttpRequests.openConnection(url, null);
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(200000);
            connection.setReadTimeout(200000);
            HttpRequests.applyHeaders(connection, headers);

            // Same unknown-length rule as downloadToFile: -1 passes the size check and suppresses
            // progress reports.
            float streamLength = (float)connection.getContentLength();
            if(isWithinSizeLimit(streamLength) == false) {
                connection.disconnect();
                connection = null;
                if(listener != null) {
                    listener.onSizeExceeded(url, callbackTag, null);
                }
                return false;
            }

            InputStream in = new BufferedInputStream(connection.getInputStream(), 8192);
            FileOutputStream fout = stream;
            int count;
            float total = 0.0f;
            float reportInterval = 2.0f;
            int last_report = 0;
            boolean report_needed = false;
            byte data[] = new byte[4096];
            while ((count = in.read(data)) != -1) {
                ++last_report;
                total += (float)count;
                fout.write(data, 0, count);
                if(last_report == reportInterval) {
                    last_report = 0;
                    report_needed = false;
                    if(listener != null && streamLength > 0) {
                        listener.onProgress(total / streamLength);
                    }
                }
                else {
                    report_needed = true;
                }
            }

            if(report_needed) {
                if(listener != null && streamLength > 0) {
                    listener.onProgress(total / streamLength);
                }
            }

            fout.flush();
            fout.close();
            in.close();

            connection.disconnect();
            connection = null;

            if(listener != null) {
                listener.onSuccess(url, callbackTag, null);
            }
            result = true;
        }
        catch (Exception ex) {
            AppLog.warn(ex);
            if(connection != null) {
                connection.disconnect();
                connection = null;
            }

            if(listener != null) {
                listener.onFailure(url, callbackTag, null);
            }
            NetworkUtils.checkNetworkWhenEmbedded();
        }

        return result;
    }
    
    /**
     * Converts bytes to MiB and compares that with free storage, e.g. 52428800 bytes gives 50.0,
     * which passes only when more than 50 MB is reported available. An unknown length (-1) gives a
     * negative value, which passes against any non-negative figure.
     */
    private boolean isWithinSizeLimit(float streamLength) {
        float streamSizeInMB = streamLength / (1024.0f * 1024.0f);
        return (streamSizeInMB < AppUtils.getAvailableStorageMb());
    }

    /**
     * Returns null on any exception. Otherwise it returns an HttpResponse2 for whatever status
     * came back, including error codes, which carry the error stream as their body.
     */
    public static HttpResponse2 request(
        String method,
        String url,
        Map<String, String> headers,
        Map <String, String> queryParams,
        Map<String, String> bodyParams)
    {
        HttpResponse2 result = null;
        try {
            HttpURLConnection connection = (HttpURLConnection)HttpRequests.openConnection(url, queryParams);
            connection.setRequestMethod(method);
            // 40-second connect and read timeouts.
            connection.setConnectTimeout(40000);
            connection.setReadTimeout(40000);
            HttpRequests.applyHeaders(connection, headers);
            // The body must be written before readResponse, because asking for the response code
            // sends the request.
            HttpRequests.writeFormBody(connection, bodyParams);
            result = HttpRequests.readResponse(connection);
            connection.disconnect();
            // The last network event time is updated only after a response was read without
            // exception.
            Application.getInstance().updateLastNetworkEventTime();
        } catch (Exception ex) {
            AppLog.debug(ex);
            NetworkUtils.checkNetworkWhenEmbedded();
            result = null;
        }
        return result;
    }
    /**
     * Sends body as raw UTF-8 bytes with 20-second timeouts. Content-Type stays at the
     * form-encoded default from applyHeaders unless headers overrides it.
     */
    public static HttpResponse2 postBody(
        String url,
        Map<String, String> headers,
        String body)
    {
        HttpResponse2 result = null;
        try {
            URL uri = new URL(url);
            HttpURLConnection connection;
            if(uri.getProtocol().toLowerCase().equals("https"))
            {
                connection = (HttpsURLConnection) uri.openConnection();
            } else {
                connection = (HttpURLConnection) uri.openConnection();
            }
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            HttpRequests.applyHeaders(connection, headers);

            // Write the body as UTF-8.
            byte[] buffer = body.getBytes("UTF-8");
            OutputStream outStream = new BufferedOutputStream(connection.getOutputStream(), 8192);
            outStream.write(buffer);
            outStream.flush();
            outStream.close();

            // Read the response.
            result = HttpRequests.readResponse(connection);
            connection.disconnect();
        } catch (Exception ex) {
            AppLog.debug(ex);
            NetworkUtils.checkNetworkWhenEmbedded();
            result = null;
        }
        return result;
    }

    /**
     * Returns the response body only for status 200, and null otherwise. A 401 also switches off
     * further API calls through AsyncTaskHandler before falling through to null. The finally block
     * shuts down the client's connection manager on every path.
     */
    public static String postJson(
        String urlString,
        Map<String, String> headers,
        String data)
    {
        HttpClient client = null;
        try {
            client = new DefaultHttpClient();
            HttpPost post = new HttpPost(urlString);
            post.setEntity(new StringEntity(data, "UTF-8"));

            HttpParams hp = post.getParams();
            HttpConnectionParams.setConnectionTimeout(hp, 20000);
            HttpConnectionParams.setSoTimeout(hp, 20000);

            post.setHeader("Accept", "application/json");
            post.setHeader("Content-Type", "application/json");

            // Caller headers are set after the JSON defaults, so they replace Accept or
            // Content-Type when given.
            if((headers != null) && (headers.isEmpty() == false)) {
                for(Map.Entry<String, String> entry: headers.entrySet()) {
                    post.setHeader(entry.getKey(), entry.getValue());
                }
            }

            HttpResponse response = client.execute(post);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream instream = response.getEntity().getContent();
                String result = instream != null? readStream(instream) : null;
                return result;
            } else if ( response.getStatusLine().getStatusCode() == 401) {
                AsyncTaskHandler.getInstance().setApiCallsAllowed(false);
            } else {
                return null;
            }
        } catch (Exception e) {
            AppLog.warn(e);
            NetworkUtils.checkNetworkWhenEmbedded();
        } finally {
            if(client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * Concatenates lines without their terminators, so "a\nb" comes back as "ab"; decoding uses
     * the platform default charset. Closes the stream once its end is reached.
     */
    private static String readStream(InputStream instream) throws IOException {
        BufferedReader inreader = new BufferedReader(new InputStreamReader(instream));
        String line = "";
        String result = "";
        while ((line = inreader.readLine()) != null) {
            result += line;
        }
        instream.close();
        return result;
    }

    
    public static URLConnection openConnection(String url, Map<String, String> queryParams) throws IOException
    {
        HttpURLConnection connection;
        // A null or empty query leaves url unchanged; otherwise "?" plus the query string from
        // HttpUtils is appended to it.
        String query = HttpUtils.buildQueryString(queryParams);
        if(query != null && query.length() > 0) {
            url += "?" + query;;
        }
        URL uri = new URL(url);
        // HTTPS URLs get an HttpsURLConnection, which uses the default socket factory set by
        // trustAllCertificates if that has been called.
        if(uri.getProtocol().toLowerCase().equals("https"))
        {
            connection = (HttpsURLConnection) uri.openConnection();
        } else {
            connection = (HttpURLConnection) uri.openConnection();
        }

        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Any IOException thrown while reading the status, other than the two messages below, is
     * swallowed. In that case the code goes on with responseCode 0 and an empty header map.
     */
    public static HttpResponse2 readResponse(HttpURLConnection connection) throws IOException {
        Map<String, List<String>> headers;
        headers = new HashMap<String, List<String>>();
        int responseCode = 0;
        String responseMessage = null;
        try {
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            headers = connection.getHeaderFields();
        } catch (IOException ex)
        {
            // These two messages are mapped to a synthetic 401 response with empty headers and an
            // empty body, so callers see Unauthorized instead of a null result.
            if(ex.toString().equals("java.io.IOException: Received authentication challenge is null")
                || ex.toString().equals("java.io.IOException: No authentication challenges found"))
            {
                HashMap<String, List<String>> errorHeaders = new HashMap<String, List<String>>();
                HttpResponse2 response = new HttpResponse2(errorHeaders,
                                                          401,
                                                          "Unauthorized",
                                                          "");
                return response;                                     
            }
        }
        

        HttpResponse2 result = null;

        // Non-error codes wrap the input stream and error codes wrap the error stream, so an error
        // response's body can still be read.
        if(HttpResponse2.isErrorCode(responseCode) == false) {
            BufferedInputStream stream = new BufferedInputStream(connection.getInputStream(), 8192);
            result = new HttpResponse2(headers, responseCode, responseMessage, stream);
        }
        else {
            BufferedInputStream stream = new BufferedInputStream(connection.getErrorStream(), 8192);
            result = new HttpResponse2(headers, responseCode, responseMessage, stream);
        }
        return result;
    }

    /**
     * Sets the defaults first and the caller's headers afterward; setRequestProperty replaces any
     * value under the same key, so a caller's Content-Type overrides the form default.
     */
    public static void applyHeaders(HttpURLConnection connection, Map<String, String> headers) {
        // headers
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept-Encoding", "");
        connection.setRequestProperty("Content-Encoding", "");
        if((headers != null) && (headers.isEmpty() == false)) {
            for(Map.Entry<String, String> entry: headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Does nothing for null or empty params. Content-Length counts the bytes from getBytes() in
     * the platform default charset, the same encoding used for the bytes written, so the two
     * agree.
     */
    public static void writeFormBody(HttpURLConnection connection, Map<String, String> bodyParams) throws IOException {
        // write parameters
        if((bodyParams != null) && (bodyParams.isEmpty() == false)) {
            connection.setDoOutput(true);
            final String content = HttpUtils.buildQueryString(bodyParams);
            connection.setRequestProperty( "Content-Length", "" + Integer.toString(content.getBytes().length));
            OutputStream stream = new BufferedOutputStream(connection.getOutputStream(), 8192);
            stream.write(content.getBytes());
            stream.flush();
            stream.close();
        }
    }
}
