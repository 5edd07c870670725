/*
 * Wraps one HTTP request in a chained builder. The setters fill an HttpConnectionOption, and
 * startSync or startAsync runs the request once, either on the calling thread or on a new thread.
 * startConnect checks the URL and opens any upload or download files. It then builds an
 * HttpRequest, writes a streamed body for POST or PUT or a multipart form for POST, and reads the
 * response code, headers and body into fields or into the download file. Listener callbacks go
 * through callBackListener, which runs them inline for sync runs and posts them to a Handler for
 * async runs, and drops them once cancel() has been called. The status moves from Init to Running
 * and then to Finished, Failed or Canceled, and a second start is refused.
 */
package com.tormerio.commons.connection;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.commons.connection.httplib.HttpRequest;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.HSLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this is class encapsule the http interface for easy for code invoke
 *
 */
public class HSHttpConnection {

    /**
     * Negative codes carried by the HSError that getError returns and onConnectionFailed receives,
     * so they cannot be mistaken for HTTP status codes, which are read through getResponseCode.
     */
    public static final int HS_CONNECTION_ERROR_UNKNOWN = -1;
    /**
     * Reported when start() finds the status is no longer Init, so each instance can run only
     * once.
     */
    public static final int HS_CONNECTION_ERROR_ALREADY_RUN = -101;
    public static final int HS_CONNECTION_ERROR_FILE_NOT_FOUND = -102;
    public static final int HS_CONNECTION_ERROR_URL_INVALID = -103;
    /**
     * Set on error and returned when a cancel is seen. It never reaches a listener, because
     * callBackListener drops every callback after cancel().
     */
    public static final int HS_CONNECTION_ERROR_CANCELED = -104;
    public static final int HS_CONNECTION_ERROR_IO_EXCEPTION = -105;

    /**
     * Init is set at construction and Running by start(). Finished and Failed are set only inside
     * the posted callbacks, and Canceled is set by cancel(). A callback that gets dropped
     * therefore leaves the status at Running.
     */
    public enum HSConnectionStatus {
        Init, Running, Finished, Failed, Canceled
    }



    /**
     * data holds only the bytes of the latest chunk. dataSize is the running total so far, and
     * totalSize is the Content-Length header or 0 when it is absent. For example, chunks of 4096
     * and 1000 bytes with no header give (4096, 0) and then (5096, 0).
     */
    public interface OnDataReceivedListener {

        public void onDataReceived(HSHttpConnection connection, byte[] data,
                                   long dataSize, long totalSize);


    }


    /**
     * In a streamed upload, dataSize is the byte count of the chunk just written. In a multipart
     * upload, it is the transferred count reported by the HttpRequest progress callback.
     */
    public interface OnDataSentListener {

        public void onDataSent(HSHttpConnection connection, long dataSize);
    }

    /**
     * Runs after the response code and headers have been stored and before any body bytes are
     * read, so getResponseCode and getHeaderField already work here.
     */
    public interface OnHeaderReceivedListener {
        public void onHeaderReceived(HSHttpConnection connection);
    }

    /**
     * The status is set to Failed or Finished on the callback thread just before the matching
     * method runs, so reading getStatus inside the callback gives the final state.
     */
    public interface OnConnectionFinishedListener {
        public void onConnectionFailed(HSHttpConnection connection, HSError hsError);
        public void onConnectionFinished(HSHttpConnection connection);
    }

    /**
     * Set by startSync or startAsync before start(). It decides whether callbacks run inline on
     * the worker or go through callBackHandler.
     */
    private boolean isSync = false;
    /**
     * Written by cancel() on the caller's thread and read by the worker thread and the handler.
     * Every access therefore goes through cancelLock.
     */
    private boolean isCanceled = false;
    private Object cancelLock = new Object();

    /**
     * Defaults to GET.
     */
    public HSHttpConnection(String url) {
        this(url, HttpRequest.Method.GET);
    }

    public HSHttpConnection(String url, HttpRequest.Method method) {
        hsConnectionStatus = HSConnectionStatus.Init;
        connectionOption = new HttpConnectionOption(url);
        connectionOption.setMethod(method);
    }

    public HSHttpConnection setConnectionFinishedListener(
            OnConnectionFinishedListener listener) {
        this.connectFinishedListener = listener;
        return this;
    }

    public HSHttpConnection setDataSentListener(OnDataSentListener listener) {
        this.dataSentListener = listener;
        return this;
    }

    public HSHttpConnection setHeaderReceivedListener(
            OnHeaderReceivedListener listener) {
        this.headerReceivedListener = listener;
        return this;
    }


    public HSHttpConnection setDataReceivedListener(
            OnDataReceivedListener listener) {
        this.dataReceivedListener = listener;
        return this;
    }


    public HSHttpConnection setHttpEngine(HttpRequest.HttpEngineType engine) {
        connectionOption.setHttpEngine(engine);
        return this;
    }

    public HSHttpConnection setMethod(HttpRequest.Method method) {
        connectionOption.setMethod(method);
        return this;
    }

    public HSHttpConnection setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public HSHttpConnection setConnectTimeout(int timeOut) {
        connectionOption.setConnectTimeout(timeOut);
        return this;
    }

    public HSHttpConnection setReadTimeout(int timeOut) {
        connectionOption.setReadTimeout(timeOut);
        return this;
    }

    public HSHttpConnection setUserAgent(String userAgent) {
        connectionOption.setUserAgent(userAgent);
        return this;
    }

    public HSHttpConnection setUseCaches(boolean isUseCache) {
        connectionOption.setUseCaches(isUseCache);
        return this;
    }

    /**
     * Values added under the same name are sent joined with ";" by the header loop in
     * startConnect.
     */
    public HSHttpConnection addHeader(String key, String value) {
        connectionOption.header.add(key, value);
        return this;
    }

    public HSHttpConnection setHeaders(Map<String, String> entrys) {
        connectionOption.header.set(entrys);
        return this;
    }

    public HSHttpConnection setRequestParams(Map<String, String> parameters) {
        connectionOption.setRequestParams(parameters);
        return this;
    }

    public HSHttpConnection putRequestParam(String paramKey, String paramValue) {
        connectionOption.putRequestParam(paramKey, paramValue);
        return this;
    }

    public HSHttpConnection setInstanceFollowRedirects(boolean isRedirecting) {
        connectionOption.setInstanceFollowRedirects(isRedirecting);
        return this;
    }

    public HSHttpConnection setUploadFile(File file) {
        connectionOption.setUploadFile(file);
        return this;
    }

    public HSHttpConnection setDownloadFile(File file) {
        connectionOption.setDownloadFile(file);
        return this;
    }

    /**
     * Encodes with the platform default charset. A null argument throws NullPointerException
     * before anything is stored.
     */
    public HSHttpConnection setRequestBody(String data) {
        connectionOption.setRequestBody(data.getBytes());
        return this;
    }

    public HSHttpConnection setMultiParts(List<HSHttpMultiPart> multiParts) {
        connectionOption.setMultiParts(multiParts);
        return this;
    }

    public HSHttpConnection addFilePart(String partName, String fileName,
                                        String contentType, File file) {
        connectionOption.addFilePart(partName, fileName, contentType, file);
        return this;
    }

    public HSHttpConnection addParamPart(String partName, String partValue) {
        connectionOption.addParamPart(partName, partValue);
        return this;
    }

    /**
     * Runs the whole request, including every listener callback, on the calling thread. The
     * listeners have all run when this returns.
     */
    public void startSync() {
        this.isSync = true;
        start();
    }

    /**
     * The no-argument Android Handler binds to the calling thread's Looper, so this must be called
     * from a thread that has one, such as the main thread. On any other thread the Handler
     * constructor throws.
     */
    public void startAsync() {
        this.startAsync(new Handler());
    }

    /**
     * With a null handler every callback is silently skipped, including the finished one, so the
     * status stays Running and isSucceeded stays false.
     */
    public void startAsync(Handler callbackHandler) {
        this.isSync = false;
        this.callBackHandler = callbackHandler;
        start();
    }

    public String getURL() {
        return connectionOption.url;
    }


    public HSConnectionStatus getStatus() {
        return hsConnectionStatus;
    }

    public HSError getError() {
        return error;
    }

    /**
     * Needs all three to hold: a Finished status, no error, and a code in [200, 400). For example,
     * 200 or a 302 that was not followed succeed, while 404 or the initial -1 fail.
     */
    public boolean isSucceeded() {
        boolean flag = hsConnectionStatus == HSConnectionStatus.Finished;
        flag &= (error == null);
        flag &= (responseCode>=HttpURLConnection.HTTP_OK) && (responseCode<HttpURLConnection.HTTP_BAD_REQUEST);
        return flag;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * A missing header makes getHeaderField return null, and parseLong then throws, so the result
     * is 0. Any non-numeric value also gives 0, for example "abc" gives 0 and "1024" gives 1024.
     */
    public long getContentLength() {
        long length = 0;
        try {
            length = Long.parseLong(getHeaderField("Content-Length"));
        } catch (Exception e) {
        }
        return length;
    }

    public byte[] getBody() {
        return responseData;
    }

    /**
     * Decodes with the platform default charset. After a download to file, responseData is still
     * the initial empty array.
     */
    public String getBodyString() {
        return new String(responseData);
    }

    /**
     * Returns null, and only prints the stack trace, when the body is not a JSON object.
     */
    public JSONObject getBodyJSON() {
        try {
            return new JSONObject(getBodyString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An exact, case-sensitive HashMap lookup on the name as the server sent it. The map is
     * replaced when a response arrives, so it is empty before that.
     */
    public String getHeaderField(String key) {
        return flatHeadersMap.get(key);
    }


    public Map<String, String> getFlatHeaderFields() {
        return flatHeadersMap;
    }


    /**
     * The listeners are cleared and the flag is set. The worker then stops at its next
     * isCanceled() check, and queued callbacks check the flag again when they run, so no listener
     * fires after this returns. The worker is not interrupted, and a blocked read finishes first.
     */
    public void cancel() {
        HSLog.d("SharpLog", "cancel has been invoked");
        hsConnectionStatus = HSConnectionStatus.Canceled;

        synchronized (cancelLock) {
            isCanceled = true;
        }
        cleanListener();
    }


    /**
     * The Init check plus the switch to Running is what enforces one run per instance. An async
     * start returns null at once, and its outcome reaches the caller only through listeners and
     * getError.
     */
    private HSError start() {
        error = null;
        if (hsConnectionStatus != HSConnectionStatus.Init) {
            error = new HSError(HS_CONNECTION_ERROR_ALREADY_RUN,
                    "Connection has run!");
            // This failure callback marks the status Failed, even though the earlier run may still
            // be going or may have finished.
            callBackOnConnectionFailed(error);
            return error;
        }

        hsConnectionStatus = HSConnectionStatus.Running;

        if (isSync) {
            return startConnect();
        } else {
            // A new plain thread is started for each async run. The return value of startConnect
            // is discarded, so callers read getError instead.
            Thread httpThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startConnect();
                }
            });
            httpThread.start();
            return null;
        }
    }

    /**
     * Reads under the same lock cancel() uses, so a cancel made on another thread is seen.
     */
    private boolean isCanceled() {
        boolean result;
        synchronized (cancelLock) {
            result = isCanceled;
        }
        return result;
    }


    private void callBackOnConnectionFailed(final HSError error) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Failed is set only here, so a dropped failure callback leaves the status as it
                // was.
                hsConnectionStatus = HSConnectionStatus.Failed;
                if (connectFinishedListener != null) {
                    connectFinishedListener.onConnectionFailed(HSHttpConnection.this, error);
                }
            }
        };

        callBackListener(runnable);

    }

    /**
     * The first check avoids posting work after a cancel. The wrapper checks again because the
     * handler may run the post after cancel() was called.
     */
    private void callBackListener(final Runnable runnable) {

        if (isCanceled()) {
            return;
        }

        Runnable runnableWrapper = new Runnable() {
            @Override
            public void run() {
                if (isCanceled()) {
                    return;
                }
                runnable.run();
            }
        };

        if (isSync) {
            runnableWrapper.run();
        } else {
            // A post is queued in order, so async listeners see sent and received events and then
            // finished in the order the worker produced them.
            if (callBackHandler != null) {
                callBackHandler.post(runnableWrapper);
            }
        }
    }

    /**
     * Release the disposable listener
     */
    private void cleanListener() {
        // Nulling the listeners drops references to caller objects, and the null checks in each
        // runnable then skip them.
        HSLog.d("SharpLog", "cleanListener");
        connectFinishedListener = null;
        dataSentListener = null;
        headerReceivedListener = null;
        dataReceivedListener = null;
    }


    /**
     * real http request action invoked here
     *
     * @return error which 'error' can use for show the http error, not all http error will get a error
     */
    private HSError startConnect() {
        // A cancel before the request starts returns without a listener callback, since
        // callBackListener would drop it anyway.
        if (isCanceled()) {
            error = new HSError(HS_CONNECTION_ERROR_CANCELED,
                    "connection is canceled");
            return error;
        }

        // validate url format
        try {
            // Only checks that the URL parses. A failure is reported before any file is opened, so
            // there is nothing to close.
            HttpRequest.getValidURL(connectionOption.url);
        } catch (Exception e) {
            error = new HSError(HS_CONNECTION_ERROR_URL_INVALID, "URL is invalid:" + e.getMessage());
            callBackOnConnectionFailed(error);
            return error;
        }

        // prepare for  upload data if need
        if (connectionOption.uploadFile != null) {
            try {
                // uploadStream is opened here and closed by the upload loop or by the outer
                // finally, depending on how far the run gets.
                connectionOption.uploadStream = new BufferedInputStream(new FileInputStream(connectionOption.uploadFile));
            } catch (FileNotFoundException e) {
                error = new HSError(
                        HS_CONNECTION_ERROR_FILE_NOT_FOUND,
                        "upload file not found");
                callBackOnConnectionFailed(error);
                return error;
            }
        }

        // prepare for download data if need
        if (connectionOption.downloadFile != null) {
            try {
                // Deletes any existing file first, so a partial file from an earlier run is never
                // appended to.
                connectionOption.downloadFile.delete();
                connectionOption.downloadStream = new BufferedOutputStream(new FileOutputStream(connectionOption.downloadFile));
            } catch (FileNotFoundException e) {
                // The download file could not be opened after the upload stream already was.
                // Returning here skips the outer finally, so the upload stream is closed in this
                // place.
                if (connectionOption.uploadFile != null) {
                    try {
                        connectionOption.uploadStream.close();
                    } catch (IOException closeError) {
                    }
                }
                error = new HSError(
                        HS_CONNECTION_ERROR_FILE_NOT_FOUND,
                        "download file can't access");
                callBackOnConnectionFailed(error);
                return error;
            }
        }

        try {
            // create http connection
            // if parameters exist, they are handed to the request builder of the chosen method
            if (connectionOption.uploadParams != null&&connectionOption.uploadParams.size()>0) {
                // When parameters are present, they go to the method-specific HttpRequest factory
                // instead of the plain constructor. Methods that are not listed leave httpRequest
                // unset.
                switch (connectionOption.method) {
                    case GET:
                        httpRequest = HttpRequest.get(connectionOption.url, connectionOption.uploadParams, true);
                        break;
                    case DELETE:
                        httpRequest = HttpRequest.delete(connectionOption.url, connectionOption.uploadParams, true);
                        break;
                    case HEAD:
                        httpRequest = HttpRequest.head(connectionOption.url, connectionOption.uploadParams, true);
                        break;
                    case POST:
                        httpRequest = HttpRequest.post(connectionOption.url, connectionOption.uploadParams, true);
                        break;
                    case PUT:
                        httpRequest = HttpRequest.put(connectionOption.url, connectionOption.uploadParams, true);
                        break;
                }
            }
            else {
                httpRequest = new HttpRequest(connectionOption.url, connectionOption.method);
            }
            httpRequest
                    .setHttpEngine(connectionOption.engine)
                    .followRedirects(connectionOption.isFollowRedirects)
                    .connectTimeout(connectionOption.connectionTimeout)
                    .readTimeout(connectionOption.readTimeout)
                    .useCaches(connectionOption.isUseCache);

            // 'User-Agent' is set here; the header loop below skips it
            httpRequest.userAgent(connectionOption.userAgent);

            // Logs the engine chosen by setHttpEngine.
            HSLog.d("use http engine:" + connectionOption.engine);


            // set request header if need
            Map<String, ArrayList<String>> requestHeaders = connectionOption.header.getHeaders();
            // Several values for one name are sent as a single header joined with ";". For
            // example, Accept with ["a","b"] is sent as "a;b". Empty value lists are skipped.
            if (requestHeaders != null && !requestHeaders.isEmpty()) {
                for (HashMap.Entry<String, ArrayList<String>> e : requestHeaders.entrySet()) {
                    List<String> values = e.getValue();
                    if (values != null && values.size() > 0) {
                        String name = e.getKey();
                        // Skipped because userAgent() has already set it from connectionOption.
                        if (name.equalsIgnoreCase("User-Agent")) {
                            continue;
                        }
                        StringBuilder nameValue = new StringBuilder(values.get(0));
                        for (int i = 1; i < values.size(); i++) {
                            nameValue.append(";").append(values.get(i));
                        }
                        httpRequest.header(name, nameValue.toString());
                    }
                }
            }

            // send data if need, if the method is post/put or other method which we support.
            if (connectionOption.method == HttpRequest.Method.POST
                    || connectionOption.method == HttpRequest.Method.PUT) {
                // if a single stream upload, we do it here
                if (connectionOption.uploadStream != null) {
                    // Only POST and PUT send a body. A single upload stream takes precedence, and
                    // multipart parts are used only for POST when there is no upload stream.
                    try {
                        InputStream inputStream = new BufferedInputStream(connectionOption.uploadStream, connectionOption.uploadBufferSize);
                        final int uploadBufferSize = connectionOption.uploadBufferSize;

                        try {
                            httpRequest.openOutput();
                            HttpRequest.RequestOutputStream output = httpRequest.getRequestOutputStream();
                            byte[] uploadBuffer = new byte[uploadBufferSize];
                            int uploadedByteSize;
                            // The cancel check comes after a chunk has been read and before it is
                            // written, so that chunk is dropped and the loop ends. The response is
                            // then skipped by the later cancel check.
                            while ((uploadedByteSize = inputStream.read(uploadBuffer)) != -1) {
                                if (isCanceled()) {
                                    break;
                                }
                                output.write(uploadBuffer, 0, uploadedByteSize);
                                final int uploadedByteSizeFinal = uploadedByteSize;
                                callBackListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dataSentListener != null) {
                                            dataSentListener.onDataSent(HSHttpConnection.this, uploadedByteSizeFinal);
                                        }
                                    }
                                });

                            }
                        } catch (IOException e) {
                            error = new HSError(HS_CONNECTION_ERROR_IO_EXCEPTION, "Upload File Exception:" + e.getMessage());
                            callBackOnConnectionFailed(error);
                            return error;
                        } finally {
                            try {
                                // Closes the wrapper and the original stream. The outer finally
                                // may close uploadStream again.
                                inputStream.close();
                                connectionOption.uploadStream.close();
                            } catch (IOException e) {
                            }
                        }
                    } catch (Exception e) {
                        error = new HSError(HS_CONNECTION_ERROR_UNKNOWN, "Exception:" + e.getMessage());
                        callBackOnConnectionFailed(error);
                        return error;
                    }
                } else if (connectionOption.method == HttpRequest.Method.POST
                        && connectionOption.uploadMultiParts != null
                        && connectionOption.uploadMultiParts.size() > 0) {
                    try {
                        for (final HSHttpMultiPart part : connectionOption.uploadMultiParts) {
                            // A part counts as a file part when it has a stream or a file, and
                            // otherwise it is sent as a name/value pair.
                            if (part.isFilePart()) {
                                // The progress callback is set before each file part is added, and
                                // its counts are relayed to dataSentListener through
                                // callBackListener.
                                httpRequest.setProgressCallback(new HttpRequest.ProgressCallback() {
                                    @Override
                                    public void onProgress(final long transfered, long total) {
                                        callBackListener(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dataSentListener != null) {
                                                    dataSentListener.onDataSent(HSHttpConnection.this, transfered);
                                                }
                                            }
                                        });

                                    }
                                });
                                InputStream partStream = part.getInputStream();
                                // A part built from a stream uses that stream, and only file-based
                                // parts open their file here.
                                if (partStream == null) {
                                    try {
                                        partStream = new BufferedInputStream(new FileInputStream(part.getUploadFile()));
                                    } catch (FileNotFoundException e) {
                                        // Any streams opened for earlier parts in this loop are
                                        // not closed here.
                                        error = new HSError(
                                                HS_CONNECTION_ERROR_FILE_NOT_FOUND,
                                                "upload file not found");
                                        callBackOnConnectionFailed(error);
                                        return error;
                                    }
                                }
                                httpRequest.part(part.getName(), part.getFilename(), part.getContentType(), partStream);;
                            } else { // multiPart is a value for key/value pairs
                                httpRequest.part(part.getName(), part.getValue());
                            }
                        }
                    }
                    catch (IOException e) {
                        error = new HSError(HS_CONNECTION_ERROR_IO_EXCEPTION, "Upload Multi Parts IO Exception:" + e.getMessage());
                        callBackOnConnectionFailed(error);
                        return error;
                    }
                }

            }

            // The last cancel check before the response is fetched, so a request cancelled during
            // upload does not read the body.
            if (isCanceled()) {
                error = new HSError(HS_CONNECTION_ERROR_CANCELED,
                        "connection is canceled");
                return error;
            }

            // last step for get info and receive data form server
            {
                // Asking for the code is the step that completes the request and waits for the
                // server's reply.
                responseCode = httpRequest.code();
                responseMessage = httpRequest.message();
                // get response header
                Map<String, List<String>> headersMap = httpRequest.headers();
                flatHeadersMap = new HashMap<>();
                for (Map.Entry<String, List<String>> eachHeader : headersMap.entrySet()) {
                    List<String> values = eachHeader.getValue();
                    // Repeated header values are flattened with ",". For example, two Set-Cookie
                    // values a=1 and b=2 become "a=1,b=2" under one key.
                    String headerValue = TextUtils.join(",", values);
                    flatHeadersMap.put(eachHeader.getKey(), headerValue);
                }

                // callback header received when header has completed
                callBackListener(new Runnable() {
                    @Override
                    public void run() {
                        if (headerReceivedListener != null) {
                            headerReceivedListener.onHeaderReceived(HSHttpConnection.this);
                        }
                    }
                });

                // proxy the input stream for reading
                final int downloadBufferSize = connectionOption.downloadBufferSize;
                // The buffer size comes from connectionOption, and the same size is used for the
                // read array below.
                InputStream inputStream = new BufferedInputStream(httpRequest.stream(), downloadBufferSize);
                int readSizeTemp;
                final byte[] bufferTemp = new byte[downloadBufferSize];

                // 0 when the server sends no Content-Length, and listeners then receive 0 as
                // totalSize.
                final long totalSize = getContentLength();
                long totalReceivedSizeTemp = 0;
                byte[] receivedDataTemp;


                // if download to file, the temp buffer will not be used
                final ByteArrayOutputStream responseBodyStreamInMemory = new ByteArrayOutputStream();
                try {
                    try {
                        while ((readSizeTemp = inputStream.read(bufferTemp)) != -1) {
                            // On cancel, the loop exits, and the partial data is still saved to
                            // responseData or to the file. The finished callback is then dropped,
                            // so the status stays Canceled.
                            if(isCanceled()) {
                                break;
                            }

                            // Each chunk gets its own array because bufferTemp is refilled on the
                            // next read, while an async listener may read its chunk later on the
                            // handler thread.
                            receivedDataTemp = new byte[readSizeTemp];
                            System.arraycopy(bufferTemp, 0, receivedDataTemp, 0, readSizeTemp);
                            totalReceivedSizeTemp += readSizeTemp;

                            final byte[] receivedDataFinal = receivedDataTemp;
                            final long totalReceivedSizeFinal = totalReceivedSizeTemp;
                            // The body goes to memory only when no download file was set, so
                            // getBody stays empty for file downloads.
                            if (connectionOption.downloadStream == null) {
                                //save in memory
                                responseBodyStreamInMemory.write(receivedDataTemp);
                            } else {
                                //save to file
                                connectionOption.downloadStream.write(receivedDataTemp);
                            }

                            callBackListener(new Runnable() {
                                @Override
                                public void run() {
                                    if (dataReceivedListener != null) {
                                        dataReceivedListener.onDataReceived(
                                                HSHttpConnection.this,
                                                receivedDataFinal,
                                                totalReceivedSizeFinal, totalSize);
                                    }
                                }
                            });

                        }
                        // responseData is replaced only after the whole body has been read, so an
                        // IOException mid-read leaves the previous (initially empty) array in
                        // place.
                        if (connectionOption.downloadStream == null) {
                            responseData = responseBodyStreamInMemory.toByteArray();
                        }
                    } catch (IOException e) {
                        error = new HSError(HS_CONNECTION_ERROR_IO_EXCEPTION, "Get Response Data Bytes, Exception:" + e.getMessage());
                        callBackOnConnectionFailed(error);
                        return error;
                    } finally {
                        // Flushing before close makes sure buffered bytes reach the download file.
                        // Close errors are ignored.
                        try {
                            inputStream.close();
                            responseBodyStreamInMemory.close();
                            if (connectionOption.downloadStream != null) {
                                connectionOption.downloadStream.flush();
                                connectionOption.downloadStream.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                } catch (Exception e) {
                    error = new HSError(HS_CONNECTION_ERROR_UNKNOWN, "Exception:" + e.getMessage());
                    callBackOnConnectionFailed(error);
                    return error;
                }

                // download finished
                callBackListener(new Runnable() {
                    @Override
                    public void run() {
                        hsConnectionStatus = HSConnectionStatus.Finished;
                        if (connectFinishedListener != null) {
                            connectFinishedListener.onConnectionFinished(HSHttpConnection.this);
                        }
                    }
                });

            }

        } catch (Exception e) {
            // Catches failures from building the request, from code(), headers() and stream(), and
            // anything else not caught inside.
            error = new HSError(HS_CONNECTION_ERROR_UNKNOWN, "Exception:" + e.getMessage());
            callBackOnConnectionFailed(error);
            return error;
        }
        finally {
            // Runs on every return after the try starts, including the early error returns, so the
            // connection is always disconnected and the upload and download files closed; a second
            // close does nothing.
            if(httpRequest!=null) {
                httpRequest.disconnect();
            }
            try {
                if (connectionOption.uploadFile != null) {
                    connectionOption.uploadStream.close();
                }
                if (connectionOption.downloadStream != null) {
                    connectionOption.downloadStream.close();
                }
            } catch (IOException e) {
            }
        }

        // A null return means no error, but for an async run this value is discarded and success
        // must be read from isSucceeded.
        return null;
    }


    protected String tag;

    /**
     * Stays -1 until a response arrives, which makes isSucceeded false for runs that never reached
     * the server.
     */
    private int responseCode = -1;
    private String responseMessage = "";
    /**
     * Starts as an empty array, so getBody and getBodyString never see null.
     */
    private byte[] responseData = new byte[0];
    private Map<String, String> flatHeadersMap = new HashMap<String, String>();
    private HttpRequest httpRequest;

    /**
     * Cleared at the start of start() and set by each failure path. It holds only the last error.
     */
    protected HSError error = null;

    /**
     * Used only for async runs. Every non-sync callback is posted to it.
     */
    private Handler callBackHandler;

    /**
     * Written by start(), cancel(), the worker thread and the callback runnables, so readers on
     * other threads may see a value that is briefly out of date.
     */
    protected HSConnectionStatus hsConnectionStatus = HSConnectionStatus.Init;
    protected OnConnectionFinishedListener connectFinishedListener;
    protected OnHeaderReceivedListener headerReceivedListener;

    protected OnDataReceivedListener dataReceivedListener;

    protected OnDataSentListener dataSentListener;


    /**
     * Holds every request setting. It is filled by the setters before start and read only by
     * startConnect.
     */
    protected HttpConnectionOption connectionOption;
}
