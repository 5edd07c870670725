/*
 * Declares the operations each request engine in this package offers: creating a request for a URL
 * and method, optionally with a proxy, setting timeouts, headers and flags, reading the status,
 * headers and streams, and tearing the connection down.
 */
package com.tormerio.commons.connection.httplib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

interface IHttpConnection {
	/**
	 * Default timeout in milliseconds, 60000 being 60 seconds; the Apache engine applies it to
	 * both connect and socket timeouts in create.
	 */
	static final int TIMEOUT_MILLIS = 60000;

	void create(String urlString, HttpRequest.Method requestMethod) throws IOException;
	void create(String urlString, HttpRequest.Method requestMethod, String proxyHost, int proxyPort) throws IOException ;

	String getRequestProperty(String field);
	String getHeaderField(String fieldName);
	Map<String, List<String>> getHeaderFields();

	long getHeaderFieldDate(String field, long defaultValue);
	int getHeaderFieldInt(String field, int defaultValue);

	int getResponseCode() throws IOException;
	String getResponseMessage() throws IOException;

	InputStream getInputStream() throws IOException;
	InputStream getErrorStream();
	OutputStream getOutputStream() throws IOException;

	void setConnectTimeout(int timeout);
	void setReadTimeout(int timeout);
	void setRequestProperty(String name, String value);

	void setUseCaches(boolean useCaches);
	void setIfModifiedSince(long ifModifiedSince);
	void setFixedLengthStreamingMode(int contentLength);
	void setDoInput(boolean b);
	void setDoOutput(boolean b);

	void setChunkedStreamingMode(int chunkLength);

	void setInstanceFollowRedirects(boolean followRedirects);

	void disconnect();

	void trustAllCerts();
	void trustAllHosts();

}
