/*
 * Holds the outcome of one HTTP request: status code, message, single-valued headers, body bytes
 * and an error value. Package code fills it through the package-private setters, where setResponse
 * and setError return this so calls can be chained; callers read it through public getters, some
 * of which decode the body as text or JSON. Until set, the code is -1, the message and body are
 * empty, and the error holds the no-error value.
 */
package com.tormerio.commons.connection;

import com.tormerio.commons.utils.HSError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HSHttpResponse {

    public static final int HS_CONNECTION_ERROR_UNKNOWN = -1;
    public static final int HS_CONNECTION_ERROR_ALREADY_RUN = -101;
    public static final int HS_CONNECTION_ERROR_FILE_NOT_FOUND = -102;
    public static final int HS_CONNECTION_ERROR_URL_INVALID = -103;
    public static final int HS_CONNECTION_ERROR_CANCELED = -104;
    private HSError error = new HSError(HSError.HS_ERROR_NO_ERROR, "No Error");
    private int responseCode = -1;
    private String responseMessage = "";
    private Map<String, String> flatHeadersMap = new HashMap<>();
    private byte[] responseData = new byte[0];

    public int getCode() {
        return responseCode;
    }

    /**
     * Returns 0 when Content-Length is absent or not a valid long, because parsing null or bad
     * text throws and the catch keeps 0.
     */
    public long getContentLength() {
        long length = 0;
        try {
            length = Long.parseLong(getHeaderField("Content-Length"));
        } catch (Exception e) {

        }
        return length;
    }

    public byte[] getData() {
        return responseData;
    }

    public String getStringData() {
        // Decodes with the platform default charset.
        return new String(responseData);
    }

    public JSONObject getJSONData() {
        try {
            // Returns null, after printing the stack trace, when the body is not a JSON object.
            return new JSONObject(new String(responseData));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getMessage() {
        return responseMessage;
    }

    public String getHeaderField(String name) {
        // Lookup is case-sensitive, so "content-length" misses a "Content-Length" key.
        return flatHeadersMap.get(name);
    }

    public Map<String, String> getFlatHeaderFields() {
        // Returns the stored map itself, so changes made by the caller show in later lookups.
        return flatHeadersMap;
    }

    public HSError getError() {
        return error;
    }

    // Setters for private fields
    HSHttpResponse setResponse(int code, String message, Map<String, String> flatHeaders) {
        setCode(code);
        setMessage(message);
        setFlatHeaders(flatHeaders);
        return this;
    }

    HSHttpResponse setError(HSError error) {
        this.error = error;
        return this;
    }

    void setData(byte[] data) {
        responseData = data;
    }

    void setCode(int code) {
        responseCode = code;
    }

    void setMessage(String message) {
        responseMessage = message;
    }

    void setFlatHeaders(Map<String, String> flatHeaders) {
        flatHeadersMap = flatHeaders;
    }
}
