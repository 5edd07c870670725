package com.tormerio.commons.keepcenter;

import android.text.TextUtils;

import com.tormerio.commons.connection.HSServerAPIConnection;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * This class represents a message object used when communicating with
 * the KeepCenter server.
 */
public class HSKeepCenterMessage {
    /**
     * Values for the content-type header; the JSONObject constructor always uses the form-encoded
     * one.
     */
    public static final String kHSKeepCenterMessageType_ApplicationJSON                 = "application/json";
    public static final String kHSKeepCenterMessageType_ApplicationFormUrlEncoded       = "application/x-www-form-urlencoded; charset=utf-8";

    public static final String HEADER_UID = "uid";
    public static final String HEADER_REQUST_ID = "request-id";
    public static final String HEADER_REQUIRE_ACK = "require-ack";
    public static final String HEADER_HOST = "host";
    public static final String HEADER_PATH = "path";
    public static final String HEADER_CONTENT_TYPE = "content-type";
    public static final String HEADER_REASON = "reason";
    public static final String HEADER_ACT_TYPE = "act-type";

    /**
     * Values for the command field.
     */
    public static final String COMMNAND_INSTACT = "INSTACT";
    public static final String COMMNAND_NOTIFY = "NOTIFY";
    public static final String COMMNAND_ACK = "ACK";
    public static final String COMMNAND_CALL = "CALL";
    public static final String COMMNAND_RESULT = "RESULT";
    public static final String COMMNAND_ERROR = "ERROR";

    private String command;
    private String host;
    private String path;
    private String requestID;
    private String contentType;

    private String body;
    private JSONObject jsonbody;
    private Date timestamp;

    private Map<String, String> headers;
    private boolean isAckRequired;
    private boolean needResponse;

    private String actType;
    private String reason;

    private String tag;
    private String raw;

    private boolean isCancelled;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Construct a new HSKeepCenterMessage object.
     *
     * @param command the command.
     * @param host the host.
     * @param path the path.
     * @param requestID the request id.
     * @param contentType the content type.
     * @param body the content body.
     * @param headers the custom headers of this message.
     * @param isAckRequired whether requiring an ACK from the server when the message arrives.
     * @param needResponse whether requiring a RESULT or an ERROR from the server after processing the message.
     */
    public HSKeepCenterMessage(String command, String host, String path, String requestID, String contentType, String body, Map<String,String> headers, boolean isAckRequired, boolean needResponse,String actType,String reason) {
        this.command = command;
        this.host = host;
        this.path = path;
        this.requestID = requestID;
        this.contentType = contentType;
        this.body = body;

        // The caller's map is kept by reference, so setHeader() later writes into that same map.
        this.headers = headers;

        this.isAckRequired = isAckRequired;
        this.needResponse = needResponse;
        this.actType=actType;
        this.reason=reason;
        this.isCancelled = false;
    }

    /**
     * Construct a HSKeepCenterMessage object.
     *
     * @param command the command.
     * @param host the host.
     * @param path the path.
     * @param contentBody the content body.
     * @param headers the custom headers of this message.
     * @param isAckRequired whether requiring an ACK from the server when the message arrives.
     * @param needResponse whether requiring a RESULT or an ERROR from the server after processing the message.
     */
    public HSKeepCenterMessage(String command, String host, String path, JSONObject contentBody, Map<String, String> headers, boolean isAckRequired, boolean needResponse) {
        this.command = command;
        this.host = host;
        this.path = path;
        // A fresh random UUID is generated, so each message built this way gets its own request id
        // unless setRequestID() replaces it.
        this.requestID = UUID.randomUUID().toString();
        // The content type is fixed to form-encoded to match the body built on the next line.
        this.contentType = kHSKeepCenterMessageType_ApplicationFormUrlEncoded;
        // The JSON content is signed first, then form-URL-encoded into the string body; jsonbody
        // is left unset.
        this.body = HSServerAPIConnection.getFormURLEncodedString(
                HSServerAPIConnection.getSignedParameters(contentBody));

        this.headers = headers;

        this.isAckRequired = isAckRequired;
        // actType and reason stay null here, so getHeaders() leaves out act-type and reason.
        this.needResponse = needResponse;
    }

    @Override
    public String toString(){
        return "hoho";
    }

    /**
     * Returns the custom headers merged with the standard message headers.
     */
    public Map<String, String> getHeaders() {
        // Builds a fresh map on each call, so adding the standard headers never alters the stored
        // custom headers. A null custom map yields only the standard headers.
        Map<String, String> tmp = headers != null ? new HashMap<>(headers) : new HashMap<String, String>();

        // Standard headers are put after the custom ones, so they replace any custom entry with
        // the same key.
        tmp.put(HEADER_REQUST_ID, requestID);
        // The flag is sent as the string "yes" or "no".
        tmp.put(HEADER_REQUIRE_ACK, isAckRequired? "yes" : "no");
        tmp.put(HEADER_HOST, host);
        tmp.put(HEADER_PATH, path);
        tmp.put(HEADER_CONTENT_TYPE, contentType);
        // act-type and reason are added only when non-empty; a null or "" value leaves the header
        // out.
        if ( !TextUtils.isEmpty(actType))
        {
            tmp.put(HEADER_ACT_TYPE, actType);
        }
        if ( !TextUtils.isEmpty(reason))
        {
            tmp.put(HEADER_REASON, reason);
        }


        return tmp;
    }

    public void setHeader(String value , String name)
    {
        // The map is created on first use when the constructor received null.
        if (headers==null)
            headers = new HashMap<>();
        headers.put(name, value);
    }
    /**
     * Cancel the message.
     */
    public void cancel() {
        // Only sets the flag returned by isCancelled(); nothing in this class reads it.
        isCancelled = true;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }


    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean needResponse() {
        return needResponse;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public boolean isAckRequired() {
        return  isAckRequired;
    }

    public void setAckRequired(boolean isAckRequired) {
        this.isAckRequired = isAckRequired;
    }

    public JSONObject getJsonbody() {
        return jsonbody;
    }

    public void setJsonbody(JSONObject jsonbody) {
        this.jsonbody = jsonbody;
    }
    public String getActType() {
        return actType;
    }

    public void setActType(String actType) {
        this.actType = actType;
    }

}
