/*
 * Performs one HTTP request at a time against a fixed URL and keeps the status code and body text
 * of the last one. Callers chain addHeader and addParameter, then call one verb method. Each verb
 * routes to one of three doRequest overloads by body kind: none, a string, or a file. Afterwards
 * getResponseCode and getResponse return the stored result. Headers and parameters build up on the
 * instance and are never cleared, so they are resent on every later request. A static block
 * installs a process-wide cookie manager before any instance exists.
 */
package com.taldatix.panelsync.rest;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class RestClient {
    private static final String CONTENT_TYPE_BINARY = "application/octet-stream";
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    private static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    private static final String CONTENT_TYPE_TEXT = "text/plain; charset=utf-8";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String METHOD_DELETE = "DELETE";
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private static final String METHOD_PUT = "PUT";
    /**
     * Size of the chunk that copy reads from a file and writes to the connection on each loop
     * pass.
     */
    private static final int STREAM_COPY_BUFFER_SIZE = 8192;

    static {
        // Runs once when the class loads and replaces the JVM-wide default CookieHandler. Every
        // HttpURLConnection in the process, not only this client's, then stores cookies from
        // responses and sends them back, and ACCEPT_ALL accepts them from any host.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy( CookiePolicy.ACCEPT_ALL );
        CookieHandler.setDefault( cookieManager );
    }

    /**
     * Supplies the HttpURLConnection for a URL string; the two-argument constructor uses
     * SimpleHttpUrlConnectionProvider.
     */
    private final HttpUrlConnectionProvider connectionProvider;
    private final boolean debug;
    private final String url;
    /**
     * Created on the first addHeader and null until then, which lets processRequestHeaders skip
     * work when no header was added.
     */
    private Map<String, String> requestHeaders;
    /**
     * Used two ways: the no-body and file requests append it as a query string, while post() sends
     * it as the form body.
     */
    private Map<String, String> requestParameters = new HashMap<>();
    /**
     * Both result fields are overwritten by every request; before the first request they are null
     * and 0.
     */
    private String response;
    private int responseCode;
    /**
     * Kept as a field rather than a local so processRequestHeaders can reach it; each request
     * replaces it, so it must be assigned before headers are applied.
     */
    private HttpURLConnection urlConnection;

    public RestClient(String url, boolean debug) {
        this(url, new SimpleHttpUrlConnectionProvider(), debug);
    }

    public RestClient(String url, HttpUrlConnectionProvider connectionProvider, boolean debug) {
        this.url = url;
        this.connectionProvider = connectionProvider;
        this.debug = debug;
    }

    /**
     * A later call with the same key replaces the earlier value. Headers are applied after
     * Content-Type, so a Content-Type entry here overrides the one each verb sets.
     */
    @NonNull
    public RestClient addHeader(@NonNull final String headerKey, @Nullable final String headerValue) {
        if (requestHeaders == null) {
            requestHeaders = new HashMap<>();
        }
        requestHeaders.put(headerKey, headerValue);
        return this;
    }

    /**
     * A repeated key replaces the earlier value. Values are URL-encoded when sent but keys are
     * not, and a null value is sent as the key followed by a bare '='.
     */
    @NonNull
    public RestClient addParameter(@NonNull final String parameterKey, @Nullable final String parameterValue) {
        requestParameters.put(parameterKey, parameterValue);
        return this;
    }

    /**
     * DELETE with no body; parameters go into the query string.
     */
    @NonNull
    public RestClient delete() throws IOException {
        doRequest(METHOD_DELETE, CONTENT_TYPE_JSON);
        return this;
    }

    /**
     * DELETE with a JSON body; this path sends no parameters.
     */
    @NonNull
    public RestClient deleteJSON(@NonNull final String jsonBody) throws IOException {
        doRequest(METHOD_DELETE, jsonBody, CONTENT_TYPE_JSON);
        return this;
    }

    /**
     * GET with parameters in the query string; getJSON differs only in the Content-Type header it
     * sends.
     */
    @NonNull
    public RestClient get() throws IOException {
        doRequest(METHOD_GET, CONTENT_TYPE_TEXT);
        return this;
    }

    @NonNull
    public RestClient getJSON() throws IOException {
        doRequest(METHOD_GET, CONTENT_TYPE_JSON);
        return this;
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Sends the parameters as a form-encoded POST body rather than in the URL; for example, {a=1}
     * gives the body a=1.
     */
    @NonNull
    public RestClient post() throws IOException {
        post(getEncodedParametersString(), CONTENT_TYPE_FORM);
        return this;
    }

    @NonNull
    public RestClient postJSON(@NonNull final String jsonBody) throws IOException {
        post(jsonBody, CONTENT_TYPE_JSON);
        return this;
    }

    /**
     * Uploads the file's raw bytes with PUT; parameters go into the query string.
     */
    @NonNull
    public RestClient put(@NonNull final File file) throws IOException {
        doRequest(METHOD_PUT, file, CONTENT_TYPE_BINARY);
        return this;
    }

    /**
     * Copies until read returns -1; neither stream is closed here, because the caller owns both.
     */
    private static void copy(final InputStream input, final OutputStream output) throws IOException {
        byte[] buffer = new byte[STREAM_COPY_BUFFER_SIZE];

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * try-with-resources closes the file stream even if a write fails; the output stream stays
     * open for the caller.
     */
    private static void copy(final File file, final OutputStream output) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            copy(input, output);
        }
    }

    /**
     * Sends a string body to the URL as given, with no query string, so addParameter values reach
     * the server on this path only through post(). On a 2xx code the response comes from the input
     * stream. Otherwise it comes from the error stream, and the call is logged.
     */
    private void doRequest(@NonNull final String method, @NonNull final String jsonBody, @NonNull final String contentType) throws IOException {
        if (debug) {
            Log.d("RestProvider", "doRequest(" + method + ", " + jsonBody + ", " + contentType + "): " + url);
        }
        urlConnection = connectionProvider.get(url);
        try {
            urlConnection.setRequestMethod(method);
        } catch (final ProtocolException e) {
            // this should never happen
            throw new IllegalArgumentException(e);
        }
        // Set before processRequestHeaders so that a custom Content-Type header replaces it.
        urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
        processRequestHeaders();
        // setDoOutput must be true before getOutputStream is called, and setUseCaches(false) stops
        // the response from being served from a cache.
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        // getBytes() with no argument encodes with the platform default charset.
        urlConnection.getOutputStream().write(jsonBody.getBytes());
        // Closing the stream ends the request body before the status is read.
        urlConnection.getOutputStream().close();
        // getResponseCode sends the request if it has not gone yet and waits for the status line.
        responseCode = urlConnection.getResponseCode();
        if (isRequestSuccessful(responseCode)) {
            response = streamToString(urlConnection.getInputStream());
            urlConnection.getInputStream().close();
        } else {
            // getErrorStream may return null when the server sent no body; streamToString turns
            // that into an empty response.
            response = streamToString(urlConnection.getErrorStream());
            Log.e("PanelSync", String.format(Locale.getDefault(), "code: %d, body: [%s], error: [%s]", responseCode, jsonBody, response));
            if (urlConnection.getErrorStream() != null) {
                urlConnection.getErrorStream().close();
            }
        }
    }

    /**
     * Same flow as the string-body overload, except that the body is the file streamed in chunks
     * and the parameters are added to the URL.
     */
    private void doRequest(@NonNull final String method, @NonNull final File file, @NonNull final String contentType) throws IOException {
        if (debug) {
            Log.d("RestProvider", "doRequest(" + method + ", " + file.getAbsolutePath() + ", " + contentType + "): " + url);
        }
        final String parametersString = getEncodedParametersString();
        if (parametersString.isEmpty()) {
            urlConnection = connectionProvider.get(url);
        } else {
            urlConnection = connectionProvider.get(url + "?" + parametersString);
        }
        try {
            urlConnection.setRequestMethod(method);
        } catch (final ProtocolException e) {
            // this should never happen
            throw new IllegalArgumentException(e);
        }
        urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
        processRequestHeaders();
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        // Must come before getOutputStream; declaring the length up front lets the body stream out
        // without the whole file being buffered.
        urlConnection.setFixedLengthStreamingMode((int) file.length());
        copy(file, urlConnection.getOutputStream());
        urlConnection.getOutputStream().close();
        responseCode = urlConnection.getResponseCode();
        if (isRequestSuccessful(responseCode)) {
            response = streamToString(urlConnection.getInputStream());
            urlConnection.getInputStream().close();
        } else {
            response = streamToString(urlConnection.getErrorStream());
            Log.e("PanelSync", String.format(Locale.getDefault(), "code: %d, error: [%s]", responseCode, response));
            if (urlConnection.getErrorStream() != null) {
                urlConnection.getErrorStream().close();
            }
        }
    }

    /**
     * Request with no body. Unlike the other two overloads it never calls setDoOutput, and it
     * reads the input stream whatever the status, logging any non-2xx code together with the body
     * it read.
     */
    private void doRequest(@NonNull final String method, @NonNull final String contentType) throws IOException {
        if (debug) {
            Log.d("RestProvider", "doRequest(" + method + ", " + contentType + "): " + url);
        }
        final String parametersString = getEncodedParametersString();
        if (parametersString.isEmpty()) {
            urlConnection = connectionProvider.get(url);
        } else {
            urlConnection = connectionProvider.get(url + "?" + parametersString);
        }
        try {
            urlConnection.setRequestMethod(method);
        } catch (final ProtocolException e) {
            // this should never happen
            throw new IllegalArgumentException(e);
        }
        urlConnection.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
        processRequestHeaders();
        responseCode = urlConnection.getResponseCode();
        response = streamToString(urlConnection.getInputStream());
        if (!isRequestSuccessful(responseCode)) {
            Log.e("PanelSync", String.format(Locale.getDefault(), "code: %d, response: %s", responseCode, response));
        }
        urlConnection.getInputStream().close();
    }

    /**
     * Builds key=value pairs joined by '&' in HashMap iteration order, so the pair order is not
     * fixed. Example: {q=a b, x=null} yields q=a+b&x= or the reverse order. Returns an empty
     * string when no parameters are set, which callers check to skip the '?'.
     */
    @NonNull
    private String getEncodedParametersString() {
        final StringBuilder params = new StringBuilder("");
        if (!requestParameters.isEmpty()) {
            for (final Map.Entry<String, String> parameterEntry : requestParameters.entrySet()) {
                // Adds the separator only between pairs, so the result has no leading or trailing
                // '&'.
                if (params.length() > 0) {
                    params.append("&");
                }
                try {
                    params.append(parameterEntry.getKey()).append("=").append(parameterEntry.getValue() == null ? "" : URLEncoder.encode(parameterEntry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // this should never happen
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return params.toString();
    }

    /**
     * Integer division keeps the hundreds digit: 204/100 = 2 counts as success, while 302/100 = 3
     * and 199/100 = 1 do not.
     */
    private static boolean isRequestSuccessful(final int code) {
        return code / 100 == 2;
    }

    private void post(@NonNull final String postBody, @NonNull final String contentType) throws IOException {
        doRequest(METHOD_POST, postBody, contentType);
    }

    /**
     * Copies every stored header onto the current urlConnection; must run after the connection is
     * fetched and before the request is sent.
     */
    private void processRequestHeaders() {
        if (requestHeaders != null) {
            for (final Map.Entry<String, String> headerEntry : requestHeaders.entrySet()) {
                urlConnection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }
        }
    }

    /**
     * A null stream and an empty body both give an empty string, never null. The Scanner is not
     * closed, so closing the stream is left to the caller.
     */
    @NonNull
    private static String streamToString(@Nullable final InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        // "\\A" matches only the start of input, so the whole stream is read as one token
        final Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
