/*
 * Collects everything needed for one HTTP request before it is sent: URL, method, timeouts, cache
 * and redirect flags, user agent, headers, one upload source (raw stream, file, form parameters or
 * multipart parts) and download targets. Callers create it with a URL, then chain setters, most of
 * which return the same instance. The upload helpers share state: adding a multipart part clears
 * form parameters and the raw stream, putting a form parameter clears multipart parts and the raw
 * stream, and each multipart helper switches the method to POST. Headers live in the inner header
 * class, one list of values per name.
 */
package com.tormerio.commons.connection;

import android.os.Build;
import android.text.TextUtils;

import com.tormerio.commons.connection.httplib.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HttpConnectionOption {

   /**
    * Both timeouts are in milliseconds, 60000 being 60 seconds; the setters below ignore
    * out-of-range values and keep these defaults.
    */
   public int connectionTimeout = 60000;
   public int readTimeout = 60000;
   public Boolean isUseCache = true;
   public Boolean isFollowRedirects = true;
   /**
    * Starts as GET; setMultiParts, addFilePart, addParamPart and addParamParts overwrite it with
    * POST, so a method chosen earlier with setMethod is lost once a part is added.
    */
   public HttpRequest.Method method = HttpRequest.Method.GET;
   public String userAgent;
   public HttpConnectionOptionHeader header;
   /**
    * Raw body slot written by setRequestBody and setUploadStream and reset to null by both clean
    * helpers, so adding a form parameter or a multipart part discards a body set before.
    */
   public InputStream uploadStream;
   public OutputStream downloadStream;
   public File uploadFile;
   public File downloadFile;
   public String url ;

   /**
    * Form parameters and multipart parts are alternatives: putRequestParam empties the part list,
    * and each add*Part call empties this map.
    */
   public Map<String, String> uploadParams;
   public List<HSHttpMultiPart> uploadMultiParts;
   public HttpRequest.HttpEngineType engine;

   /**
    * Buffer sizes in bytes, set to 8192 by the constructor; package-private and with no setter in
    * this class.
    */
   int downloadBufferSize;
   int uploadBufferSize;

    /**
     * Leaves every collection and the header holder non-null, so the put and add helpers can
     * append straight away, and fills the user agent from the device build.
     */
    public HttpConnectionOption(String url) {
        super();
        downloadBufferSize = 8192;
        uploadBufferSize = 8192;
        uploadParams = new HashMap<>();
        uploadMultiParts = new ArrayList<>();
        header = new HttpConnectionOptionHeader();
        userAgent = getDefaultUserAgent();
        this.url = url;
        this.engine = HttpRequest.HttpEngineType.AUTO;
    }

    public void setHttpEngine(HttpRequest.HttpEngineType engine){
        this.engine = engine;
    }
    /**
     * Builds a string of the form HSHttpURLConnection (manufacturer model; Android release/sdk),
     * where release is the OS version name and sdk the API level number, all read from Build.
     */
    private final String getDefaultUserAgent() {
        return "HSHttpURLConnection" + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " +
                Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + ")";
    }

    /**
     * A null argument keeps the current value, which is the build-based default unless changed
     * earlier.
     */
    public HttpConnectionOption setUserAgent(String userAgent) {
        if (userAgent == null) {
            return this;
        }
        this.userAgent = userAgent;
        return this;
    }

    /**
     * Empties the part list in place, so a list handed in through setMultiParts is itself cleared;
     * a null list is replaced by a new empty one.
     */
    private void cleanMultiPart(){
        uploadStream = null;
        if(uploadMultiParts != null){
            uploadMultiParts.clear();
        }else{
            uploadMultiParts = new ArrayList<>();
        }
    }
    /**
     * Same as cleanMultiPart for the form map: a map handed to setRequestParams is cleared in
     * place, and a null field becomes a new empty map.
     */
    private void cleanParams(){
        uploadStream = null;
        if(uploadParams != null){
            uploadParams.clear();
        }else{
            uploadParams = new HashMap<>();
        }
    }
    private void cleanUploadBody(){
    }
    /**
     * Keeps the caller's map itself, not a copy, so later putRequestParam calls write into it;
     * null is accepted and putRequestParam then replaces it with a new map.
     */
    public void setRequestParams(Map<String, String> params){
        cleanUploadBody();
        this.uploadParams = params;
    }
    /**
     * Clears multipart parts and the raw body first; a repeated key replaces its earlier value
     * because the map holds one value per key.
     */
    public void putRequestParam(String key, String value){
        cleanMultiPart();
        if(this.uploadParams == null){
            this.uploadParams = new HashMap<>();
        }
        this.uploadParams.put(key, value);
    }
    /**
     * A null array is ignored and leaves any earlier body in place; otherwise the bytes replace
     * the current raw stream.
     */
    public HttpConnectionOption setRequestBody(byte[] value) {
        if (value == null) {
            return this;
        }
        cleanUploadBody();
        uploadStream = new ByteArrayInputStream(value);
        return this;
    }
    /**
     * Stores the given list as the part list and forces POST; later addFilePart or addParamPart
     * calls append into that same list.
     */
    public HttpConnectionOption setMultiParts(List<HSHttpMultiPart> value) {
        cleanUploadBody();
        method = HttpRequest.Method.POST;
        uploadMultiParts = value;
        return this;
    }
    /**
     * Each call clears the form parameters and raw body, builds one part and appends it, so parts
     * accumulate across calls.
     */
    public HttpConnectionOption addFilePart(String key, String fileName, String contentType, File file){
        cleanParams();
        HSHttpMultiPart part = new HSHttpMultiPart(key, fileName, contentType, file);
        method = HttpRequest.Method.POST;
        uploadMultiParts.add(part);
        return this;
    }

    public HttpConnectionOption addParamPart(String key, String value){
        cleanParams();
        HSHttpMultiPart part = new HSHttpMultiPart(key, value);
        method = HttpRequest.Method.POST;
        uploadMultiParts.add(part);
        return this;
    }

    /**
     * Sets POST even when the map is null or empty; parts are appended in the map's iteration
     * order, which for a HashMap is not insertion order.
     */
    public HttpConnectionOption addParamParts(Map<String, String> value) {
        method = HttpRequest.Method.POST;
        if(value != null) {
            for (String key : value.keySet()) {
                String val = value.get(key);
                this.addParamPart(key, val);
            }
        }
        return this;
    }
    /**
     * Wraps the path without checking that the file exists; a null path makes the File constructor
     * throw NullPointerException.
     */
    public HttpConnectionOption setUploadFilePath(String value) {
        cleanUploadBody();
        uploadFile = new File(value);
        return this;
    }

    public HttpConnectionOption setUploadFile(File value) {
        cleanUploadBody();
        uploadFile = value;
        return this;
    }

    public HttpConnectionOption setUploadStream(InputStream value) {
        cleanUploadBody();
        uploadStream = value;
        return this;
    }

    public HttpConnectionOption setDownloadFile(File value) {
        downloadFile = value;
        return this;
    }


    /**
     * Zero and negatives are ignored: setConnectTimeout(0) keeps 60000, while
     * setConnectTimeout(5000) stores 5000.
     */
    public HttpConnectionOption setConnectTimeout(int value) {
        if (value <= 0) {
            return this;
        }
        connectionTimeout = value;
        return this;
    }

    /**
     * Only negatives are ignored here, so unlike the connect timeout a value of 0 is stored.
     */
    public HttpConnectionOption setReadTimeout(int value) {
        if (value < 0) {
            return this;
        }
        readTimeout = value;
        return this;
    }


    public HttpConnectionOption setUseCaches(boolean value) {
        isUseCache = value;
        return this;
    }

    public HttpConnectionOption setMethod(HttpRequest.Method value) {
        method = value;
        return this;
    }

    public HttpConnectionOption setInstanceFollowRedirects(boolean value) {
        isFollowRedirects = value;
        return this;
    }


    /**
     * Non-static inner class, so each instance belongs to one option object; it maps a header name
     * to a list of values so one name can carry several.
     */
    public class HttpConnectionOptionHeader {

        public static final String HOST = "Host";
        public static final String CONTENT_CHARSET = "Content-Charset";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String CONTENT_LENGTH = "Content-Length";
        public static final String COOKIE = "Cookie";
        public static final String CONNECTION = "Connection";
        public static final String ACCEPT = "Accept";
        public static final String ACCEPT_CHARSET = "Accept-Charset";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";
        public static final String USER_AGENT = "User-Agent";
        public static final String AUTHORIZATION = "Authorization";
        public static final String CACHE_CONTROL = "Cache-Control";
        public static final String EXPECT = "Expect";
        public static final String REFERRER = "Referer";
        public static final String LOCATION = "Location";
        public static final String DATE = "Date";


        /**
         * Keys are compared case-sensitively by the HashMap, so Accept and accept end up as two
         * separate entries.
         */
        private Map<String, ArrayList<String>> _header;

        HttpConnectionOptionHeader() {
            super();
            _header = new HashMap<>(0);
        }

        /**
         * Returns the live map, so changes made through it show up in this holder.
         */
        Map<String, ArrayList<String>> getHeaders() {
            return _header;
        }

        /**
         * Replaces all values for the key with the single value; empty keys, null values and
         * Content-Length in any letter case are dropped silently. For example, after add("Accept",
         * "a") and add("Accept", "b"), set("Accept", "c") leaves just [c].
         */
        void set(String key, String value) {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (value == null) {
                return;
            }
            if(key.equalsIgnoreCase(CONTENT_LENGTH)){
                return;
            }
            ArrayList<String> list = new ArrayList<>(1);
            list.add(value);
            _header.put(key, list);
        }

        /**
         * Applies set to each entry, so each key given here ends with exactly one value; a null or
         * empty map does nothing.
         */
        void set(Map<String, String> entrys) {
            if (isMapEmpty(entrys)) {
                return;
            }
            for (Map.Entry<String, String> entry : entrys.entrySet()) {
                this.set(entry.getKey(), entry.getValue());
            }
        }

        public boolean isMapEmpty(Map<?, ?> map) {
            if (map == null) {
                return true;
            }
            return map.isEmpty();
        }


        /**
         * Appends to the existing list for the key or starts a new one, with the same empty-key,
         * null-value and Content-Length checks as set.
         */
        void add(String key, String value) {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (value == null) {
                return;
            }
            if(key.equalsIgnoreCase(CONTENT_LENGTH)){
                return;
            }
            ArrayList<String> list = _header.get(key);
            if (list != null) {
                list.add(value);
            } else {
                list = new ArrayList<>(1);
                list.add(value);
            }
            _header.put(key, list);
        }

        /**
         * When the key is new, the values are copied into a fresh list rather than keeping the
         * caller's list; otherwise they are appended to the stored one.
         */
        void add(String key, ArrayList<String> list) {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (list == null) {
                return;
            }

            ArrayList<String> tmpList = _header.get(key);
            if (tmpList != null) {
                tmpList.addAll(list);
            } else {
                tmpList = new ArrayList<>(list.size());
                tmpList.addAll(list);
            }
            _header.put(key,tmpList);

        }
    }

}
