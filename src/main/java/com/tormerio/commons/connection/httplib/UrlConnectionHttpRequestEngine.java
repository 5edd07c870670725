/*
 * Adapts one HttpURLConnection to IHttpConnection. create must run first: it checks the URL
 * through HttpRequest.getValidURL, opens the connection directly or through an HTTP proxy, and
 * sets the method and both timeouts. Every other method forwards to the stored connection. Setters
 * must come before the response code or a stream is read, because reading those sends the request.
 */
package com.tormerio.commons.connection.httplib;

import com.tormerio.commons.utils.HSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The AUTO engine: the platform's HttpURLConnection.
 */
/*package*/ class UrlConnectionHttpRequestEngine implements IHttpConnection {
    /**
     * Set by create and null before it, so calling any other method first throws
     * NullPointerException.
     */
    private HttpURLConnection connection;

    @Override
    public void create(String urlString, HttpRequest.Method requestMethod) throws IOException {
        // A null proxy host selects the direct branch below, where the port 0 is never read.
        create(urlString, requestMethod, null, 0);
    }

    @Override
    public void create(String urlString, HttpRequest.Method requestMethod, String proxyHost, int proxyPort) throws IOException {
        URL url;
        try {
            url = HttpRequest.getValidURL(urlString);
        } catch (URISyntaxException e) {
            // Wraps the URISyntaxException so that callers deal only with IOException.
            throw new IOException(e);
        }
        if (proxyHost == null) {
            // The cast holds for http and https URLs. A URL of another scheme opens a different
            // connection type, and the cast throws ClassCastException.
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }
        // The enum constant's name is sent as the verb, so it must be one HttpURLConnection
        // accepts, such as GET or POST; otherwise a ProtocolException is thrown.
        connection.setRequestMethod(requestMethod.name());
        // These are defaults that setConnectTimeout and setReadTimeout can replace until the
        // request is sent.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
    }

    @Override
    public String getRequestProperty(String field) {
        return connection.getRequestProperty(field);
    }

    @Override
    public String getHeaderField(String fieldName) {
        return connection.getHeaderField(fieldName);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public long getHeaderFieldDate(String field, long defaultValue) {
        return connection.getHeaderFieldDate(field, defaultValue);
    }

    @Override
    public int getHeaderFieldInt(String field, int defaultValue) {
        return connection.getHeaderFieldInt(field, defaultValue);
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // For an error status this throws, for example FileNotFoundException on 404, and the body
        // must then be read from getErrorStream.
        return connection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public void setRequestProperty(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setDoInput(boolean b) {
        connection.setDoInput(b);
    }

    @Override
    public void setDoOutput(boolean b) {
        connection.setDoOutput(b);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void trustAllCerts() {
        HSLog.e("trustAllCerts() not implement!!!");
    }

    @Override
    public void trustAllHosts() {
        HSLog.e("trustAllHosts() not implement!!!");
    }
}
