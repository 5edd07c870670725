/*
 * Collects the settings of one HTTP request and creates its IHttpConnection lazily, on the first
 * call that needs it. At that moment the settings and headers are copied into the connection. A
 * body is written through openOutput, or through the part methods, which build a
 * multipart/form-data body. code, and every response reader that goes through it, first ends and
 * closes the body and then asks the connection for the response. The order is therefore settings,
 * then body, then response. Settings other than headers that change after the connection exists do
 * not reach it.
 */
package com.tormerio.commons.connection.httplib;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request, built by chained calls and run through an IHttpConnection: the AUTO engine
 * uses HttpURLConnection, APACHE uses the Apache HttpClient. The connection is opened when the
 * body is first written or the response is first read.
 */
public class HttpRequest {

    public enum Method {
        GET, POST, PUT, DELETE, HEAD
    }

    public enum HttpEngineType {
        AUTO, APACHE
    }

    /**
     * Reports the bytes of a part's stream written so far; total is -1 when unknown.
     */
    public interface ProgressCallback {
        void onProgress(long transfered, long total);
    }

    /**
     * The request body. Text is written as UTF-8.
     */
    public static class RequestOutputStream extends BufferedOutputStream {
        RequestOutputStream(OutputStream output, int bufferSize) {
            super(output, bufferSize);
        }

        /**
         * Returns this so text writes can be chained.
         */
        public RequestOutputStream write(String value) throws IOException {
            write(value.getBytes("UTF-8"));
            return this;
        }
    }

    /**
     * The same fixed string goes into the Content-Type header and into every delimiter, so the
     * server can split the parts.
     */
    private static final String BOUNDARY = "00hsmultipartboundary00";
    private static final String CRLF = "\r\n";
    /**
     * Serves both as the body's buffer size and as the chunk size when a part's stream is copied.
     */
    private static final int BUFFER_SIZE = 8192;

    private final String url;
    private final Method method;
    private HttpEngineType engineType = HttpEngineType.AUTO;
    private boolean followRedirects = true;
    private int connectTimeout = IHttpConnection.TIMEOUT_MILLIS;
    private int readTimeout = IHttpConnection.TIMEOUT_MILLIS;
    private boolean useCaches = true;
    /**
     * Kept in insertion order so headers reach the connection in the order they were added;
     * setting a name again replaces its value in place.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * Null until getConnection first runs; from then on the same connection serves the body and
     * the response.
     */
    private IHttpConnection connection;
    /**
     * Non-null only while a body is open; closeOutput sets it back to null.
     */
    private RequestOutputStream output;
    /**
     * Set once the first part is written. It decides whether the next part needs a leading CRLF
     * and whether closeOutput writes the closing delimiter.
     */
    private boolean multipart;
    private ProgressCallback progressCallback;

    public HttpRequest(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    /**
     * Params always go into the URL query, for POST and PUT too, never into the body.
     */
    public static HttpRequest get(String url, Map<?, ?> params, boolean encode) {
        return new HttpRequest(append(url, params, encode), Method.GET);
    }

    public static HttpRequest post(String url, Map<?, ?> params, boolean encode) {
        return new HttpRequest(append(url, params, encode), Method.POST);
    }

    public static HttpRequest put(String url, Map<?, ?> params, boolean encode) {
        return new HttpRequest(append(url, params, encode), Method.PUT);
    }

    public static HttpRequest delete(String url, Map<?, ?> params, boolean encode) {
        return new HttpRequest(append(url, params, encode), Method.DELETE);
    }

    public static HttpRequest head(String url, Map<?, ?> params, boolean encode) {
        return new HttpRequest(append(url, params, encode), Method.HEAD);
    }

    /**
     * The URL with the characters that a URL cannot hold escaped; throws when it is no valid URL.
     */
    public static URL getValidURL(String url) throws MalformedURLException, URISyntaxException {
        URL validURL = new URL(encode(url));
        // toURI is called only as a check: it throws URISyntaxException for a URL that URL accepts
        // but URI syntax does not, and its result is dropped.
        validURL.toURI();
        return validURL;
    }

    /**
     * Adds the params as the query: "name=value" joined by "&". With encode the characters that a
     * URL cannot hold are escaped; values that are already escaped stay as they are.
     */
    private static String append(String url, Map<?, ?> params, boolean encode) {
        StringBuilder result = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            result.append(url.indexOf('?') < 0 ? '?' : '&');
            boolean first = true;
            for (Map.Entry<?, ?> param : params.entrySet()) {
                if (!first) {
                    result.append('&');
                }
                first = false;
                result.append(param.getKey()).append('=');
                if (param.getValue() != null) {
                    // Names and values are appended raw, so an & or = inside a value reads as a
                    // separator; encode only escapes characters a URL cannot hold.
                    result.append(param.getValue());
                }
            }
        }
        // Encoding runs over the whole joined URL, so it also applies to the base URL.
        return encode ? encode(result.toString()) : result.toString();
    }

    private static String encode(String url) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Printable ASCII passes except space, DEL and the listed characters. % passes too,
            // which is why an already escaped "%20" stays as it is.
            if (c > 32 && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                result.append(c);
                continue;
            }
            try {
                for (byte b : String.valueOf(c).getBytes("UTF-8")) {
                    // Each UTF-8 byte becomes %XX: a space gives "%20" and é gives "%C3%A9".
                    result.append(String.format("%%%02X", b & 0xff));
                }
            } catch (IOException e) {
                // getBytes with a charset name declares UnsupportedEncodingException; UTF-8 is a
                // charset every Java platform supports, so this branch is not reached in practice.
                result.append(c);
            }
        }
        return result.toString();
    }

    public HttpRequest setHttpEngine(HttpEngineType engineType) {
        // A null engine is ignored, keeping the earlier choice.
        if (engineType != null) {
            this.engineType = engineType;
        }
        return this;
    }

    public HttpRequest followRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    public HttpRequest connectTimeout(int timeout) {
        this.connectTimeout = timeout;
        return this;
    }

    public HttpRequest readTimeout(int timeout) {
        this.readTimeout = timeout;
        return this;
    }

    public HttpRequest useCaches(boolean useCaches) {
        this.useCaches = useCaches;
        return this;
    }

    public HttpRequest userAgent(String userAgent) {
        return header("User-Agent", userAgent);
    }

    public HttpRequest header(String name, String value) {
        // A null value is ignored, so a header that has been set cannot be removed through this
        // method.
        if (value == null) {
            return this;
        }
        headers.put(name, value);
        if (connection != null) {
            // Once the connection exists the header is also set on it directly, because the copy
            // loop in getConnection has already run.
            connection.setRequestProperty(name, value);
        }
        return this;
    }

    public HttpRequest setProgressCallback(ProgressCallback callback) {
        this.progressCallback = callback;
        return this;
    }

    private IHttpConnection getConnection() throws IOException {
        if (connection == null) {
            // Created once; the engine type, timeouts, caching and redirect setting in force at
            // this point are the ones the connection keeps.
            IHttpConnection newConnection = engineType == HttpEngineType.APACHE
                    ? new ApacheHttpRequestEngine() : new UrlConnectionHttpRequestEngine();
            newConnection.create(url, method);
            newConnection.setConnectTimeout(connectTimeout);
            newConnection.setReadTimeout(readTimeout);
            newConnection.setUseCaches(useCaches);
            newConnection.setInstanceFollowRedirects(followRedirects);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                newConnection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection = newConnection;
        }
        return connection;
    }

    /**
     * Opens the request body for writing.
     */
    public HttpRequest openOutput() throws IOException {
        if (output == null) {
            IHttpConnection current = getConnection();
            // doOutput is set before the output stream is requested, so the connection allows a
            // body.
            current.setDoOutput(true);
            // Wrapped in a buffer, so bytes reach the connection only when the buffer fills or
            // closeOutput flushes it.
            output = new RequestOutputStream(current.getOutputStream(), BUFFER_SIZE);
        }
        return this;
    }

    public RequestOutputStream getRequestOutputStream() {
        return output;
    }

    /**
     * Writes a name/value field of a multipart/form-data body.
     */
    public HttpRequest part(String name, String value) throws IOException {
        // startPart opens the body on first use, so openOutput need not be called first; a null
        // value is written as an empty field.
        startPart(name, null, null);
        output.write(value == null ? "" : value);
        return this;
    }

    /**
     * Writes a file field of a multipart/form-data body from the stream, then closes the stream.
     */
    public HttpRequest part(String name, String filename, String contentType, InputStream part) throws IOException {
        // A null or empty content type falls back to application/octet-stream.
        startPart(name, filename, contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            // Counts the bytes of this part only, starting at 0 on each call; total is -1 because
            // a stream's length is not known ahead.
            long transfered = 0;
            int read;
            while ((read = part.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                transfered += read;
                if (progressCallback != null) {
                    progressCallback.onProgress(transfered, -1);
                }
            }
        } finally {
            // The stream is closed even when reading or writing fails.
            part.close();
        }
        return this;
    }

    private void startPart(String name, String filename, String contentType) throws IOException {
        if (!multipart) {
            // The Content-Type header is set before openOutput, so it is copied into the
            // connection when openOutput creates it.
            header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            openOutput();
            // The first part opens with the boundary line; each later part begins with CRLF, which
            // ends the previous part's content. Two fields therefore give "--B", headers, blank
            // line, value 1, then CRLF "--B", headers, blank line, value 2. closeOutput then
            // appends CRLF "--B--" CRLF.
            output.write("--" + BOUNDARY + CRLF);
            multipart = true;
        } else {
            output.write(CRLF + "--" + BOUNDARY + CRLF);
        }
        output.write("Content-Disposition: form-data; name=\"" + name + "\"");
        if (filename != null) {
            output.write("; filename=\"" + filename + "\"");
        }
        output.write(CRLF);
        if (contentType != null) {
            output.write("Content-Type: " + contentType + CRLF);
        }
        // An empty line ends the part's headers; the content follows.
        output.write(CRLF);
    }

    /**
     * Ends the body, if any, so the request can be sent.
     */
    private void closeOutput() throws IOException {
        if (output == null) {
            return;
        }
        if (multipart) {
            // The closing delimiter, the boundary followed by --, ends a multipart body.
            output.write(CRLF + "--" + BOUNDARY + "--" + CRLF);
        }
        // Closing flushes the buffered bytes to the connection and ends the body.
        output.close();
        // Cleared so that later calls of code do not write the closing delimiter again.
        output = null;
    }

    /**
     * Sends the request if it has not been sent and gives the response code.
     */
    public int code() throws IOException {
        // A body that is still open is finished first, since the response only comes after the
        // whole request has been sent.
        closeOutput();
        return getConnection().getResponseCode();
    }

    public String message() throws IOException {
        code();
        // code runs first so that the connection exists and the body is finished.
        return connection.getResponseMessage();
    }

    /**
     * The response headers by name; the status line is left out.
     */
    public Map<String, List<String>> headers() throws IOException {
        code();
        Map<String, List<String>> result = new HashMap<>();
        Map<String, List<String>> fields = connection.getHeaderFields();
        if (fields != null) {
            for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                // The entry with a null name, which HttpURLConnection uses for the status line, is
                // dropped. The result is a fresh HashMap, so its order is not that of the
                // response.
                if (field.getKey() != null) {
                    result.put(field.getKey(), field.getValue());
                }
            }
        }
        return result;
    }

    /**
     * The response body; for an error code the error body, empty when there is none.
     */
    public InputStream stream() throws IOException {
        // Codes from 400 up read the error stream; a 404 with no body, for example, gives an empty
        // stream rather than null.
        InputStream stream = code() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }

    public HttpRequest disconnect() {
        // Does nothing when no connection was ever created.
        if (connection != null) {
            connection.disconnect();
        }
        return this;
    }
}
