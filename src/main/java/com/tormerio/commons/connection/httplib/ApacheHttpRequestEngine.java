/*
 * Adapts the Apache HttpClient API to the IHttpConnection interface. create builds the request
 * object for the chosen method with a fresh parameter set, and lazily builds one client shared by
 * all instances. Nothing is sent until getResponseCode runs, directly or through the header,
 * message and stream getters; it attaches the parameters and any buffered body, executes once and
 * caches the status code, reason phrase and entity stream. Settings and body writes must therefore
 * happen after create and before the first response call, and disconnect aborts the request and
 * closes both streams.
 */
package com.tormerio.commons.connection.httplib;

import com.tormerio.commons.utils.HSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*package*/ class ApacheHttpRequestEngine implements IHttpConnection {
	/**
	 * Shared by every instance and built once under the class lock in create; its default
	 * parameters are those of whichever request built it.
	 */
	private static DefaultHttpClient httpClient;
	private HttpRequestBase  httpRequest;
	private HttpResponse apache_response;
	private Map<String, List<String>> headerFields;
	private InputStream inputStream;
	private String responseMessage;
	private OutputStream outputStream;
	private HttpParams httpRequestParams;
	/**
	 * -1 means not yet executed; getResponseCode sends the request only while the field holds this
	 * value.
	 */
	private int responseCode = -1;
	/**
	 * When false, getResponseCode adds Cache-Control: no-cache to the received response, so that
	 * header also appears in getHeaderFields.
	 */
	private boolean useCache = false;

	@Override
	public void create(String urlString, HttpRequest.Method requestMethod) {
		// POST, HEAD, PUT and DELETE get their own request types; GET and any other method fall
		// back to HttpGet.
		switch(requestMethod){
			case POST:
				this.httpRequest = new  HttpPost(urlString);
				break;
			case HEAD:
				this.httpRequest = new  HttpHead(urlString);
				break;
			case PUT:
				this.httpRequest = new HttpPut(urlString);
				break;
			case DELETE:
				this.httpRequest = new HttpDelete(urlString);
				break;
			case GET:
			default:  this.httpRequest = new HttpGet(urlString);
		}
		// Each request gets its own parameter object, starting at TIMEOUT_MILLIS for connect and
		// socket timeouts with redirects on; the setters below change it and getResponseCode
		// attaches it.
		httpRequestParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpRequestParams, TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(httpRequestParams, TIMEOUT_MILLIS);
		HttpClientParams.setRedirecting(httpRequestParams, true);
		// Built under the class lock, so two first requests cannot each build a client.
		synchronized (ApacheHttpRequestEngine.class) {
	        if(httpClient == null){
	        	try {
	        		// Only set while the shared client is being built, on the parameters passed to
	        		// it as its defaults.
	        		httpRequestParams.setBooleanParameter("http.protocol.expect-continue", false);
	        		SchemeRegistry scheme = new SchemeRegistry();
	                scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	                scheme.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	                ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpRequestParams, scheme);
	                httpClient = new DefaultHttpClient(ccm, httpRequestParams);
				} catch (Exception e) {
					// Fall back to a default client
					httpClient = new DefaultHttpClient();
				}
			}
		}
	}

	@Override
	public void create(String urlString, HttpRequest.Method requestMethod, String proxyHost, int proxyPort) throws IOException {
		this.create(urlString, requestMethod);
	}

	@Override
	public String getRequestProperty(String field) {
		// Returns the first value set for the header; when none is set getFirstHeader gives null,
		// and the exception that follows is turned into a null return.
		try {
			return this.httpRequest.getFirstHeader(field).getValue();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getHeaderField(String fieldName) {
		// A null name returns the whole map's toString; otherwise the value list's toString has
		// its brackets removed, so [a, b] becomes a, b. An absent name yields null.
		String value;
		try {
			if (fieldName == null) {
				value = getHeaderFields().toString();
			} else {
				value = getHeaderFields().get(fieldName).toString()
						.replaceAll("\\[", "").replaceAll("\\]", "");
			}
		} catch (Exception e) {
			return null;
		}
		return value;
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		// A map built earlier is reused; an empty result is not cached, so later calls try again.
		if(headerFields != null){
			return  this.headerFields;
		}
		// Sends the request if it has not run yet; a failure is only logged and leads to an empty
		// map.
		try {
			this.getResponseCode();
		} catch (Exception e){
			HSLog.d("err:" + e.getMessage());
		}
		try {
			if(apache_response != null && apache_response.getAllHeaders() != null && apache_response.getAllHeaders().length > 0){
				headerFields = new HashMap<String, List<String>>();
                Header[] tempHeaders = apache_response.getAllHeaders();
                String key;
                for(Header h : tempHeaders){
                    key = h.getName();
                    // Square brackets are stripped from each value, and repeated header names are
                    // gathered into one list in the order received.
                    String value = h.getValue().replaceAll("\\[", "").replaceAll("\\]", "");
                    if(headerFields.containsKey(key)){
                        headerFields.get(key).add(value);
                    }else{
                        List<String> list = new ArrayList<String>();
                        list.add(value);
                        headerFields.put(key, list);
                    }
                }
			}


		} catch (Exception e) {
			HSLog.d("err:"+e.getMessage());
		}
        if (headerFields == null){
            return new HashMap<String, List<String>>();
        }
		return headerFields;
	}

	@Override
	public long getHeaderFieldDate(String field, long defaultValue) {
        // Returns the default when the header is absent or its text cannot be parsed as a date.
        String date = this.getHeaderField(field);
        if(date == null) return defaultValue;
		try {
			return  ApacheHttpDate.parse(date).getTime();
		} catch (Exception e) {
		} 
		return defaultValue;

	}

	@Override
	public int getHeaderFieldInt(String field, int defaultValue) {
	    // A missing header gives null, and Integer.parseInt(null) throws NumberFormatException, so
	    // the default is returned; a multi-valued header such as 1, 2 fails the same way.
	    String value = this.getHeaderField(field);
		try{
			return Integer.parseInt(value);
		}catch(NumberFormatException e){
			return defaultValue;
		}
	}

	@Override
	public int getResponseCode() throws IOException {
		// A failed execute rethrows and leaves the code at -1, so a later call tries to send
		// again; once a response has arrived, each call just returns the cached code.
		if(responseCode == -1) {
			// Parameters are attached here, so timeout and redirect changes made before the first
			// call take effect and later ones do not.
			this.httpRequest.setParams(this.httpRequestParams);
			// The body is whatever was written to the buffer since setDoOutput, up to this moment;
			// bytes written afterwards are never sent.
			if (this.outputStream != null) {
				byte[] buffer = ((ByteArrayOutputStream) this.outputStream).toByteArray();
				ByteArrayEntity byteArrayEntity = new ByteArrayEntity(buffer);
				HSLog.d("byteArrayEntity:" + byteArrayEntity.isRepeatable());
				((HttpEntityEnclosingRequestBase) this.httpRequest).setEntity(byteArrayEntity);
			}
			try {
				this.apache_response = httpClient.execute(this.httpRequest);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			if (this.apache_response != null) {
                if(!this.useCache){
                    this.apache_response.addHeader("Cache-Control","no-cache");
                }
				this.responseMessage = this.apache_response.getStatusLine().getReasonPhrase();
				// A HEAD or 204 reply has no entity and so no stream.
				if (this.apache_response.getEntity() != null) {
					this.inputStream = this.apache_response.getEntity().getContent();
				}
				// Set last, so if reading the entity throws, the code stays -1 and the request
				// will be sent again.
				this.responseCode = this.apache_response.getStatusLine().getStatusCode();
			}
		}
		return responseCode;
	}

	@Override
	public String getResponseMessage() throws IOException {
		// Sends the request on first use; may still return null if no response was received.
		if(this.responseMessage != null) {
			return this.responseMessage;
		}
		getResponseCode();
		return this.responseMessage;
	}


	@Override
	public InputStream getInputStream() throws IOException {
		// Sends the request on first use and stays null when the response has no entity; after
		// disconnect it remains null, because the cached code prevents a new execute.
		if(this.inputStream != null) {
			return this.inputStream;
		}
		getResponseCode();
		return this.inputStream;
	}

	@Override
	public InputStream getErrorStream() {
		// Returns the same stream as getInputStream, since this engine keeps only one response
		// stream; any failure gives null.
		try {
			return this.getInputStream();
		} catch (Exception e){
			return null;
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Null until setDoOutput(true) creates the body buffer.
		return this.outputStream;
	}

	/**
	 * Both timeout setters change this request's own parameters, which getResponseCode attaches
	 * before sending.
	 */
	@Override
	public void setConnectTimeout(int timeout) {
		HttpConnectionParams.setConnectionTimeout(this.httpRequestParams, timeout);
	}

	@Override
	public void setReadTimeout(int timeout) {
		HttpConnectionParams.setSoTimeout(this.httpRequestParams, timeout);
	}

	@Override
	public void setRequestProperty(String name, String value) {
        // Replaces any header of the same name already set on the request.
        this.httpRequest.setHeader(name, value);
	}

	@Override
	public void setUseCaches(boolean useCaches) {
	    this.useCache = useCaches;
	}

	@Override
	public void setIfModifiedSince(long ifModifiedSince) {
		// Only logs an error; the value is not used.
		HSLog.e("setIfModifiedSince() not implement!!!");
		return;
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		HSLog.e("setFixedLengthStreamingMode() not implement!!!");
		
	}

	@Override
	public void setDoInput(boolean b) {
		HSLog.e("setDoInput() not implement!!!");
		return;
	}

	@Override
	public void setDoOutput(boolean b) {
		// True creates the body buffer once; false leaves an existing buffer in place.
		if (b) {
			if (this.outputStream == null) {
				this.outputStream = new ByteArrayOutputStream();
			}
		}
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		HSLog.e("setChunkedStreamingMode() not implement!!!");
		return ;
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		HttpClientParams.setRedirecting(this.httpRequestParams, followRedirects);
	}

	@Override
	public void disconnect() {
	    // Aborts the request first, then closes and drops both streams; a close failure is printed
	    // and does not stop the other close.
	    if(this.httpRequest != null){
	        this.httpRequest.abort();
	    }
        try {
        	if(this.inputStream != null){
        		this.inputStream.close();
        		this.inputStream = null;
        	}
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
        	if(this.outputStream != null){
        		this.outputStream.close();
        		this.outputStream = null;
        	}
        } catch (IOException e) {
            e.printStackTrace();
        }
		return;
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
