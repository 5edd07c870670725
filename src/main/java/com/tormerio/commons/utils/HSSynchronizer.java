/*
 * Pulls items from a server in batches and remembers, per mid and tag, where the last batch ended.
 * sync checks the account and endpoint fields, and buildParams adds the stored cursor, ack info
 * and first-run flag. sendSyncPost runs each request on a private HandlerThread, either through
 * HSKeepCenter (host plus path) or as an HTTP POST to a full URL, depending on
 * isKeepCenterEnabled. handleResponse parses the reply and posts results to the callback on
 * callbackHandler. While the callback accepts each batch, a reply with a cursor or ack info starts
 * the next request, and one with neither ends with onSyncFinished.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormerio.commons.connection.HSServerAPIConnection;
import com.tormerio.commons.connection.httplib.HttpRequest;
import com.tormerio.commons.keepcenter.HSKeepCenter;
import com.tormerio.commons.keepcenter.HSKeepCenterMessage;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSSynchronizer {
    // Constant
    private static final String KEY_APP_ID = "app_id";
    /**
     * These are the JSON field names of the request body. KEY_CURSOR, KEY_ACK and KEY_INIT also
     * name stored preferences, and KEY_CURSOR and KEY_ACK are also read from the reply's data
     * object.
     */
    private static final String KEY_SESSION_ID = "sesn_id";
    private static final String KEY_MID = "mid";
    private static final String KEY_CURSOR = "cursor";
    private static final String KEY_ACK = "ack_info";
    private static final String KEY_INIT = "initial";
    private static final String PREFIX = "HSSynchronizer_";
    /**
     * These are the defaults SharedPreferences returns when nothing is stored. buildParams leaves
     * out the cursor or ack field while the stored value equals its default, so a stored value
     * that happens to equal one is left out too.
     */
    private static final String CURSOR_DEFAULT_VALUE = "cursor_default";
    private static final String ACK_INFO_DEFAULT_VALUE = "ack_info_default";
    private static final int STATUS_CODE_OK = 200;
    private static final int STATUS_CODE_BAD_REQUEST = 400;
    private static final int STATUS_CODE_SERVER_EXCEPTION = 500;
    /**
     * These local codes lie outside the server's own set. 1001 reports a failed transport and 1002
     * a URL that java.net.URI rejects.
     */
    private static final int STATUS_CODE_NETWORK_ERROR = 1001;
    private static final int STATUS_CODE_BAD_URL = 1002;

    private Context context;

    /**
     * Only the first constructor sets these full URLs. They are used when KeepCenter is disabled.
     */
    private String urlSync;
    private String urlAck;

    /**
     * Only the second constructor sets the host and paths, and they are used when KeepCenter is
     * enabled. The other constructor leaves them null, so sync returns early when the active mode
     * does not match the constructor used.
     */
    private String host;
    private String syncPath;
    private String ackPath;
    /**
     * Taken from HSKeepCenter.isEnabled() at construction and changeable through
     * setKeepCenterEnabled. The worker thread reads it again for each request.
     */
    private boolean isKeepCenterEnabled;

    private int appID;
    private String mid;
    private String sessionID;
    private String tag;

    private ISyncResultCallBack callback;
    /**
     * callbackHandler delivers the callbacks posted by handleResponse and by the transport-failure
     * paths. workHandler runs the network requests one after another on the worker thread.
     */
    private Handler callbackHandler;
    private Handler workHandler;
    private HandlerThread worker;

    private enum SyncRequestType {
        SYNC_REQUEST_GET, SYNC_REQUEST_ACK;
    }

    // A interface to handle sync result
    public interface ISyncResultCallBack {
        // Called when sync successfully finished, the statusCode indicates the
        // server returned status code
        void onSyncFinished(HSSynchronizer synchronizer, int statusCode);

        // Called when sync failed. Again, statusCode is the server feedback.
        // Please note that it is 1001 or 1002 in case of network error. It is
        // not an error code defined in the server document
        void onSyncFailed(HSSynchronizer synchronizer, int statusCode);

        // Gets called every time when new items are received, the items are
        // passed by collection parameter. Whether sync would continue is
        // dependent on the return value.
        // NOTE think twice when you are going to return false here, since false
        // will terminate the sync progress and make it sync from the last stored
        // cursor next time if there are many items to sync
        boolean onNewMessageReceived(HSSynchronizer synchronizer, JSONArray items);
    }

    public HSSynchronizer(Context _context, int _appID, String _mid, String _sessionID, String _tag,
            ISyncResultCallBack _callback, String _urlSync, String _urlAck, Handler _callbackHandler) {
        context = _context;
        appID = _appID;
        mid = _mid;
        sessionID = _sessionID;
        tag = _tag;
        callback = _callback;
        urlAck = _urlAck;
        urlSync = _urlSync;
        callbackHandler = _callbackHandler;
        isKeepCenterEnabled = HSKeepCenter.isEnabled();

        // Each instance starts its own worker thread named "Synchronizer", so queued requests from
        // one instance never run at the same time.
        worker = new HandlerThread("Synchronizer");
        worker.start();
        workHandler = new Handler(worker.getLooper());
    }

    public HSSynchronizer(Context _context, int _appID, String _mid, String _sessionID, String _tag,
            ISyncResultCallBack _callback, String _host, String _syncPath, String _ackPath,
            Handler _callbackHandler) {
        context = _context;
        appID = _appID;
        mid = _mid;
        sessionID = _sessionID;
        tag = _tag;
        callback = _callback;
        host = _host;
        syncPath = _syncPath;
        ackPath = _ackPath;
        callbackHandler = _callbackHandler;
        isKeepCenterEnabled = HSKeepCenter.isEnabled();

        worker = new HandlerThread("Synchronizer");
        worker.start();
        workHandler = new Handler(worker.getLooper());
    }

    public String getMid() {
        return mid;
    }

    public String getSessionID() {
        return sessionID;
    }
    
    public void setKeepCenterEnabled(boolean isEnabled){
        isKeepCenterEnabled = isEnabled;
    } 

    public void sync() {
        // If appID is 0, or mid or sessionID is null, the sync fails at once with 400. This
        // callback runs on the caller's thread, not through callbackHandler.
        if (appID == 0 || mid == null || sessionID == null) {
            HSLog.d("account info is empty, do nothing");
            callback.onSyncFailed(this, STATUS_CODE_BAD_REQUEST);
            return;
        }

        // When the active mode lacks its endpoints, the call ends with only a debug log: no
        // request is sent and no callback runs.
        if (!isKeepCenterEnabled && (TextUtils.isEmpty(urlSync) || TextUtils.isEmpty(urlAck))) {
            HSLog.d("URL is empty, do nothing");
            return;
        }

        if (isKeepCenterEnabled
                && (TextUtils.isEmpty(host) || TextUtils.isEmpty(syncPath) || TextUtils
                        .isEmpty(ackPath))) {
            HSLog.d("host or path is empty");
            return;
        }

        // The parameters are built on the calling thread, so they hold the cursor, ack info and
        // flag stored at this moment.
        sendSyncPost(buildParams(), SyncRequestType.SYNC_REQUEST_GET);
    }

    // =================================================================================================
    // For params of the POST
    // =================================================================================================

    private JSONObject buildParams() {
        JSONObject params = new JSONObject();

        try {
            // basic parameters
            params.put(KEY_APP_ID, appID);
            params.put(KEY_MID, mid);
            params.put(KEY_SESSION_ID, sessionID);

            // Get stored cursor value
            String cursor = getCursor();
            if (!cursor.equals(CURSOR_DEFAULT_VALUE)) {
                params.put(KEY_CURSOR, cursor);
            }

            // Get stored ack info
            String ackInfo = getAckInfo();
            if (!ackInfo.equals(ACK_INFO_DEFAULT_VALUE)) {
                params.put(KEY_ACK, ackInfo);
            }

            // initial is sent as 1 until a batch has been accepted once for this mid and tag, and
            // as 0 after that.
            params.put(KEY_INIT, this.isInitialized() ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    // =================================================================================================
    // Util for cursor/ACK/initializedFlag
    // =================================================================================================

    private String getCursor() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The key joins prefix, field, mid and tag; e.g. mid m1 and tag chat give
        // HSSynchronizer_cursor:m1:chat. Each account and tag thus keeps its own progress in the
        // default SharedPreferences.
        String cursor_key = PREFIX + KEY_CURSOR + ":" + mid + ":" + tag;
        return sp.getString(cursor_key, CURSOR_DEFAULT_VALUE);
    }

    private void setCursor(String cursor) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String cursor_key = PREFIX + KEY_CURSOR + ":" + mid + ":" + tag;
        // commit writes synchronously, so a buildParams call right after this sees the new value.
        sp.edit().putString(cursor_key, cursor).commit();
    }

    private boolean isInitialized() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String init_key = PREFIX + KEY_INIT + ":" + mid + ":" + tag;
        return sp.getBoolean(init_key, false);
    }

    private void setInitialized(boolean initialized) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String init_key = PREFIX + KEY_INIT + ":" + mid + ":" + tag;
        sp.edit().putBoolean(init_key, initialized).commit();
    }

    private String getAckInfo() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String ack_key = PREFIX + KEY_ACK + ":" + mid + ":" + tag;
        return sp.getString(ack_key, ACK_INFO_DEFAULT_VALUE);
    }

    private void setAckInfo(String ackInfo) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String ack_key = PREFIX + KEY_ACK + ":" + mid + ":" + tag;
        sp.edit().putString(ack_key, ackInfo).commit();
    }

    // =================================================================================================
    // Post
    // =================================================================================================

    // NOTE pass in work thread
    private void sendSyncPost(final JSONObject params, final SyncRequestType type) {
        // The whole request and the parsing of its reply run on the worker thread. Several sync
        // calls therefore queue behind each other.
        workHandler.post(new Runnable() {
            public void run() {
                try {
                    if (isKeepCenterEnabled) {
                        // Sends the params to host plus syncPath or ackPath, chosen by the request
                        // type. workHandler is passed for the completion callback.
                        HSKeepCenter.getInstance().send(
                                new HSKeepCenterMessage(
                                        "CALL",
                                        host,
                                        (type == SyncRequestType.SYNC_REQUEST_GET) ? syncPath
                                                : ackPath, params, null, false, true),
                                new HSKeepCenter.IMessageSendingCallback() {
                                    @Override
                                    public void onMessageSendingFinished(boolean success,
                                            HSKeepCenterMessage msg, HSKeepCenterMessage resp,
                                            HSError err) {
                                        if (success) {
                                            // A successful reply's JSON body goes through the same
                                            // parsing as on the HTTP path.
                                            handleResponse(resp.getJsonbody());
                                        } else {
                                            // Any KeepCenter failure is reported as 1001, whatever
                                            // err contains.
                                            callbackHandler.post(new Runnable() {
                                                public void run() {
                                                    callback.onSyncFailed(HSSynchronizer.this,
                                                            STATUS_CODE_NETWORK_ERROR);
                                                }
                                            });
                                        }
                                    }
                                }, workHandler);
                    } else {
                        String url = "";
                        // A sync request uses urlSync and an ack request uses urlAck.
                        switch (type) {
                            case SYNC_REQUEST_GET: {
                                url = urlSync;
                                break;
                            }
                            case SYNC_REQUEST_ACK: {
                                url = urlAck;
                                break;
                            }
                            default:
                                break;
                        }
                        HSLog.d("url for fetching friends relation: " + url);

                        URI uri = new URI(url);

                        HSServerAPIConnection postConnection = new HSServerAPIConnection(
                                uri.toString(), HttpRequest.Method.POST, params);

                        // The success flag and the body are read right after this call, on the
                        // same worker thread.
                        postConnection.startSync();
                        if (postConnection.isSucceeded()) {
                            handleResponse(postConnection.getBodyJSON());
                        } else {
                            // The connection's error is logged, but the callback only receives
                            // 1001.
                            HSLog.i(tag, "Post Failed" + postConnection.getError());
                            callbackHandler.post(new Runnable() {
                                public void run() {
                                    callback.onSyncFailed(HSSynchronizer.this, STATUS_CODE_NETWORK_ERROR);
                                }
                            });
                        }

                        HSLog.i("sendgetFriendsPost() end.");
                    }

                } catch (URISyntaxException e) {
                    HSLog.d("URL is not valid, will not send post");
                    // A URI syntax error is reported with 1002 straight from the worker thread,
                    // not through callbackHandler.
                    callback.onSyncFailed(HSSynchronizer.this, STATUS_CODE_BAD_URL);
                }
            }
        });
    }

    // =================================================================================================
    // parse response
    // =================================================================================================

    void handleResponse(final JSONObject jsonResponse) {
        // jsonData is final so that the posted Runnable can read the cursor and ack fields from it
        // later, on the callback thread.
        final JSONObject jsonData;
        try {
            // A missing JSON body, data, meta, data.items or meta.code throws here and is reported
            // as 400. data.items is read before the code is checked, so an error reply without
            // data.items also reports 400 rather than its own code.
            if (null == jsonResponse) {
                throw new JSONException("no JSON body");
            }
            jsonData = jsonResponse.getJSONObject("data");
            JSONObject jsonResult = jsonResponse.getJSONObject("meta");

            final JSONArray items = jsonData.getJSONArray("items");
            final int statusCode = jsonResult.getInt("code");

            // Only 200, 400 and 500 lead to a callback. Any other meta.code stops the sync with no
            // notification at all.
            switch (statusCode) {
                case STATUS_CODE_OK: {
                    callbackHandler.post(new Runnable() {
                        public void run() {
                            // Progress is stored and the sync continues only when the callback
                            // returns true. On false nothing is stored, no request follows and
                            // neither finish nor failure is reported, so the next sync starts
                            // again from the cursor stored before.
                            if (callback.onNewMessageReceived(HSSynchronizer.this, items)) {
                                // The first accepted batch sets the flag, so later requests send
                                // initial=0.
                                if (!isInitialized()) {
                                    setInitialized(true);
                                }

                                // A cursor means more items remain. The cursor, and the ack info
                                // if present, are stored before buildParams so the follow-up
                                // request carries them; e.g. data {items:[...], cursor:"c2"}
                                // stores c2 and at once requests the next batch.
                                if (jsonData.has(KEY_CURSOR)) {
                                    try {
                                        setCursor(jsonData.getString(KEY_CURSOR));
                                        if (jsonData.has(KEY_ACK)) {
                                            setAckInfo(jsonData.getString(KEY_ACK));
                                        }
                                    } catch (JSONException e) {
                                        // A bad cursor or ack value is only printed. The next sync
                                        // request is still sent with whatever is stored.
                                        e.printStackTrace();
                                    }

                                    // This request is built on the callbackHandler thread and then
                                    // queued to the worker thread. Each batch therefore passes
                                    // between the two threads.
                                    sendSyncPost(buildParams(), SyncRequestType.SYNC_REQUEST_GET);
                                } else if (jsonData.has(KEY_ACK)) {
                                    // With ack info but no cursor, the ack info is stored and sent
                                    // to the ack endpoint, and that reply is parsed the same way.
                                    try {
                                        setAckInfo(jsonData.getString(KEY_ACK));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    sendSyncPost(buildParams(), SyncRequestType.SYNC_REQUEST_ACK);
                                } else {
                                    // With neither cursor nor ack info, the server has nothing
                                    // more to send, so the sync ends here.
                                    callback.onSyncFinished(HSSynchronizer.this, statusCode);
                                }
                            }
                        }
                    });

                    break;
                }
                case STATUS_CODE_BAD_REQUEST:
                // A 400 or 500 meta.code is passed to the callback unchanged.
                case STATUS_CODE_SERVER_EXCEPTION: {
                    callbackHandler.post(new Runnable() {
                        public void run() {
                            callback.onSyncFailed(HSSynchronizer.this, statusCode);
                        }
                    });

                    break;
                }
                default: {
                    break;
                }
            }
        } catch (JSONException e) {
            callbackHandler.post(new Runnable() {
                public void run() {
                    callback.onSyncFailed(HSSynchronizer.this, STATUS_CODE_BAD_REQUEST);
                }
            });

            e.printStackTrace();
        }
    }
    
}
