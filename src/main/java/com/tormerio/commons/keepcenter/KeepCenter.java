/*
 * Keeps one WebSocket session to a configured server, sends text frames over it, parses incoming
 * frames and fans them out to registered listeners, each on that listener's Handler. Callers must
 * call set() and then connect(), which builds the URL and opens the socket. Outgoing requests that
 * need a reply or an acknowledgement park a MessageCallbackWrapper in the callbacks map keyed by
 * request ID. That entry is finished by a matching incoming frame, or failed by the two-second
 * timeout sweep. Timers for reconnecting, pinging and ping timeouts share the isConnecting and
 * isDisconnectedByUser flags, and most transitions run under the instance lock.
 */
package com.tormerio.commons.keepcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.HSLog;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepCenter {

    private static final String TAG = "HSKeepCenter";
    /**
     * Appended to every outgoing frame after the body (or after the headers when the body is
     * empty) and acts as the frame terminator.
     */
    private static final String CTL_CHAR = "\n\0";
    /**
     * Base reconnect delay in seconds; setupInitialValues derives the working interval from it.
     */
    private static final int INITIAL_RECONNECT_INTERVAL = 300; // second
    /**
     * Upper bound in seconds for the doubled reconnect delay.
     */
    private static final int MAX_RECONNECT_INTERVAL = 2400;

    private int appID;
    private String mid;
    private String sessionID;
    private String wsURL;

    /**
     * Pending send callbacks keyed by request ID. Entries leave the map when a matching reply
     * arrives, when the message is cancelled, or when checkTimeout fires.
     */
    private ConcurrentHashMap<String, MessageCallbackWrapper> callbacks;
    // when using stop, user is not willing to use it any more and we should disable auto-reconnect.
    private boolean isDisconnectedByUser = true;
    /**
     * Seconds to wait before the next reconnect after a failed close; doubles on each failure and
     * is reset when a connection opens.
     */
    private long currentReconnectionInterval;
    /**
     * Failed closes since the last successful open, compared against
     * MaxRetryCountOnConnectionFailure.
     */
    private int webSocketFailureCount;
    /**
     * Ping timeouts tolerated so far, compared against MaxPingFailureCount.
     */
    private int pingFailureCount;
    private boolean isFirstNetworkChange = true; // first onReceived of broadcast will be called immediately for local cache
    /**
     * Set while a WebSocket handshake is in flight, so the network receiver and autoReconnect do
     * not start a second attempt; cleared in onOpen, onClose or on a connect exception.
     */
    private boolean isConnecting = false;
    private WebSocket webSocket;

    /**
     * Single-shot timer for a delayed reconnect; replaced by triggerConnectTimer and cancelled by
     * cancelConnectTimer.
     */
    private Timer connectTimer;
    /**
     * Single-shot timer that fires the next ping; each ping reschedules it.
     */
    private Timer pingTimer;
    /**
     * Single-shot timer that runs checkPingTimeout unless a pong cancels it first.
     */
    private Timer pingTimeoutTimer;
    /**
     * Runs checkTimeout every two seconds for the life of this object.
     */
    private Timer msgTimeoutTimer;

    /**
     * Reports CONNECTED only when a socket object exists and the library says it is connected; a
     * socket still handshaking counts as CLOSED.
     */
    public synchronized HSKeepCenter.HSKeepCenterStatus status() {
        if (null == webSocket) return HSKeepCenter.HSKeepCenterStatus.CLOSED;
        if (webSocket.isConnected()) return HSKeepCenter.HSKeepCenterStatus.CONNECTED;

        return HSKeepCenter.HSKeepCenterStatus.CLOSED;
    }

    /**
     * Maps each listener to the Handler its events are posted on, so callbacks never run on the
     * socket or timer threads.
     */
    private ConcurrentHashMap<HSKeepCenter.HSKeepCenterListener, Handler> listeners = new ConcurrentHashMap<HSKeepCenter.HSKeepCenterListener, Handler>();

    /**
     * A null handler falls back to the main looper; adding the same listener again replaces its
     * handler.
     */
    public synchronized void addListener(final HSKeepCenter.HSKeepCenterListener listener, Handler handler) {
        listeners.put(listener, null != handler ? handler : new Handler(Looper.getMainLooper()));
    }

    public synchronized void removeListener(final HSKeepCenter.HSKeepCenterListener listener) {
        listeners.remove(listener);
    }

    /**
     * Posts the message to every listener's handler, so the listener code runs later on that
     * handler's thread, not inside receiveFrame.
     */
    private synchronized void notifyNewMessage(final HSKeepCenterMessage message) {
        for (final HSKeepCenter.HSKeepCenterListener listener : listeners.keySet()) {
            Handler uiHandler = listeners.get(listener);

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onKeepCenterReceivedMessage(message);
                }
            });
        }
    }

    /**
     * Called with true from onOpen and false from onClose; each listener gets the matching
     * connected or disconnected callback on its own handler.
     */
    private synchronized void  notifyStatusChanged(final boolean isConnected) {
        HSLog.d("keepcenter_changed: " + isConnected);
        for (final HSKeepCenter.HSKeepCenterListener listener : listeners.keySet()) {
            Handler uiHandler = listeners.get(listener);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isConnected) {
                        listener.onKeepCenterConnected();
                    } else {
                        listener.onKeepCenterDisconnected();
                    }
                }
            });
        }
    }

    /**
     * Wiring is set up once here: a session-start observer that retries the connection, the
     * message-timeout sweep, and a connectivity receiver that schedules a reconnect when the
     * network comes back.
     */
    public KeepCenter() {
        callbacks = new ConcurrentHashMap<>();
        setupInitialValues();

        HSGlobalNotificationCenter.addObserver("hs.app.session.SESSION_START", new INotificationObserver() {
            @Override
            public void onReceive(String notificationName, HSBundle bundle) {
                autoReconnect();
            }
        });

        // First sweep after 2000 ms, then every 2000 ms, so a message can outlive MessageTimeout
        // by up to about two seconds.
        msgTimeoutTimer = new Timer();
        msgTimeoutTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkTimeout();
            }
        }, 2000, 2000);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context and never unregistered here, so it lives as long
        // as the process.
        HSApplication.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                // get the network available at the current moment
                boolean isConnected = (networkInfo != null) && networkInfo.isConnectedOrConnecting();

                // The first broadcast after registration reflects the current state rather than a
                // change, so it is ignored.
                if (isFirstNetworkChange) {
                    isFirstNetworkChange = false;
                    return;
                }


                HSLog.d(TAG, "network state changed to " + (isConnected ? "Connected" : "Disconnected"));

                synchronized (KeepCenter.this) {
                    // trying to connect immediately, assuming that dns resolus time is not longer than connection
                    // timeout interval
                    if (!isDisconnectedByUser && !isConnecting && isConnected
                            && ((webSocket == null) || (!webSocket.isConnected()))) {
                        // The value is in seconds, since triggerConnectTimer multiplies by 1000;
                        // the default of 100 waits 100 s after the network returns.
                        long interval = HSConfig.optInteger(100, "libSocialFoundation",
                                "KeepCenter",
                                "ConnectTimeIntervalWhenNetworkAvailable");
                        triggerConnectTimer(interval);
                        HSLog.d(TAG, "timer_connect on network status change");
                    } else {
                        // After disconnect(), when already connecting, already connected or
                        // offline, any pending reconnect timer is dropped.
                        cancelConnectTimer();
                    }
                }
            }
        }, intentFilter);
    }

    private synchronized void putCallback(String requestID, MessageCallbackWrapper callback) {
        callbacks.put(requestID, callback);
    }

    /**
     * Not synchronized; it must run before connect(), which returns quietly if mid or sessionID is
     * empty.
     */
    void set(int appID, String mid, String sessionID) {
        this.appID = appID;
        this.mid = mid;
        this.sessionID = sessionID;
    }

    /**
     * make sure set() has been invoked before connect
     */
    public synchronized void connect() {
        // Any empty piece (base URL, mid or sessionID) makes this a silent no-op, and
        // auto-reconnect stays disabled.
        String websocketURL = HSConfig.getString("libSocialFoundation", "KeepCenter", "WebSocketURL");
        if (TextUtils.isEmpty(websocketURL)) return;
        if (TextUtils.isEmpty(mid)) return;
        if (TextUtils.isEmpty(sessionID)) return;

        // With mid "abc", appID 7 and sessionID "s1", the configured base URL gets "/abc.7/s1"
        // appended.
        this.wsURL = websocketURL + "/" + mid + "." + appID + "/" + sessionID;

        connectWebSocket();
        HSLog.d(TAG, "connectWebSocket_ user connect");

        // Auto-reconnect is enabled only after the first attempt has been started, so the
        // session-start and network paths can retry from then on.
        isDisconnectedByUser = false;
    }
    
    
    /**
     * Disconnects the KeepCenter and disables auto-reconnect.
     */
    synchronized void disconnect() {
        // The flag is set first so that timer or broadcast callbacks queued behind this lock see
        // the user's intent and do not reconnect.
        isDisconnectedByUser = true;
        cancelConnectTimer();
        stopPingTimeoutCheck();
        if (null != pingTimer) {
            pingTimer.cancel();
        }
        isConnecting = false;
        // Nothing more to tear down when no socket was ever created.
        if (null == webSocket) return;
        webSocket.disconnect();
        webSocket = null;
    }

    /**
     * @param handler the {@link Handler} the callback is posted to. If it is null,
     *                {@link android.os.Looper#getMainLooper()} will be applied.
     */
    public synchronized void send(HSKeepCenterMessage message, final HSKeepCenter.IMessageSendingCallback callback, final Handler handler) {
        // Checks run in a fixed order, and the first failure is reported through the callback with
        // its own error code. Nothing is queued for a later connection.
        if (TextUtils.isEmpty(message.getRequestID())) {
            doCallback(callback, handler, false, message, null, new HSError(HSKeepCenter.ERROR_CODE_NO_REQUEST_ID,
                                                                                   TAG + "norequest ID", null));
            return;
        }
        if (TextUtils.isEmpty(mid)) {
            doCallback(callback, handler, false, message, null, new HSError(HSKeepCenter.ERROR_CODE_NO_MID,
                                                                                   TAG + "no mid", null));
            return;
        }

        if (TextUtils.isEmpty(sessionID)) {
            doCallback(callback, handler, false, message, null, new HSError(HSKeepCenter.ERROR_CODE_NO_SESSIONID,
                                                                                   TAG + "no session ID", null));
            return;
        }

        if (appID <= 0) {
            doCallback(callback, handler, false, message, null, new HSError(HSKeepCenter.ERROR_CODE_NO_APPID,
                                                                                   TAG + "no app ID", null));
            return;
        }

        // Sending needs an established socket; while a handshake is running, the send fails
        // immediately.
        if (status() != HSKeepCenter.HSKeepCenterStatus.CONNECTED) {
            doCallback(callback, handler, false, message, null, new HSError(HSKeepCenter.ERROR_CODE_NOT_CONNECTED,
                                                                                   TAG + "not connected", null));
            return;
        }

        // The timestamp is what checkTimeout measures against MessageTimeout.
        message.setTimestamp(new Date());
        // Messages that expect a reply or ACK are registered before sending, so a fast response
        // cannot arrive before its callback exists. Other messages are reported as successful
        // right after sendFrame is called.
        if (message.needResponse() || message.isAckRequired()) {
            putCallback(message.getRequestID(), new MessageCallbackWrapper(handler, message, callback));
            message.setTimestamp(new Date());

            send(message);
        } else {
            send(message);
            doCallback(callback, handler, true, message, null, null);
        }
    }

    /**
     * A null callback is skipped. A null handler means the main looper, so the callback always
     * runs asynchronously.
     */
    private void doCallback(final HSKeepCenter.IMessageSendingCallback callback, Handler aHandler,
            final boolean success, final HSKeepCenterMessage message, final HSKeepCenterMessage response,
            final HSError error) {
        if (null == callback) return;
        Handler handler = (null != aHandler) ? aHandler : new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                callback.onMessageSendingFinished(success, message, response, error);
            }
        };
        handler.post(runnable);
    }

    /**
     * Adds the identity string mid.appID (e.g. "abc.7") together with "uid" to the message headers
     * before framing.
     */
    private void send(HSKeepCenterMessage message) {
        message.setHeader(mid + "." + appID, "uid");
        sendFrame(message.getCommand(), message.getHeaders(), message.getBody());
    }

    /**
     * Builds "COMMAND\nkey:value\n...\n\nbody\n\0". For example, ACK with request-id r1 and no
     * body becomes "ACK\nrequest-id:r1\n\n\0". Header order follows the map's iteration order.
     */
    private void sendFrame(String command, Map<String, String> headers, String body) {
        HSLog.d(TAG, "headers: " + headers);
        StringBuffer buf = new StringBuffer(command);
        buf.append("\n");
        for (String key : headers.keySet()) {
            buf.append(key);
            buf.append(":");
            buf.append(headers.get(key));
            buf.append("\n");
        }
        if (!TextUtils.isEmpty(body)) {
            buf.append("\n");
            buf.append(body);
        }
        buf.append(CTL_CHAR);

        HSLog.d(TAG, "buffer: " + buf.toString());
        webSocket.sendTextMessage(buf.toString());
    }

    /**
     * Parses the same layout sendFrame produces: a command line, header lines, a blank separator,
     * then body lines. It then sends an ACK if one is asked for, completes any pending callback
     * and notifies listeners.
     */
    private void receiveFrame(String frame) {
        if (TextUtils.isEmpty(frame)) {
            return;
        }
        // A frame that contains only newlines yields no components, and the get(0) below assumes
        // at least one.
        String[] components = TextUtils.split(frame, "\n");
        ArrayList<String> contents = new ArrayList<String>();
        for (String c : components) {
            contents.add(c);
        }
        
        // skip leading empty line
        if (TextUtils.equals(contents.get(0), "")) {
            contents.remove(0);
        }
        
        String command = contents.get(0);
        contents.remove(0);

        HashMap<String, String> headers = new HashMap<String, String>();
        StringBuffer body = new StringBuffer();
        boolean hasAllHeadersRetrieved = false;
        // Lines before the first empty line are headers. Every line after it is appended to the
        // body without its newline, so "a\nb" becomes "ab".
        for (String line : contents) {
            if (hasAllHeadersRetrieved == true) {
                body.append(line);
                continue;
            }
            if (TextUtils.equals("", line)) {
                hasAllHeadersRetrieved = true;
                continue;
            }
            // Only the first colon splits, so "path:/a:b" gives key "path" and value "/a:b". The
            // value is not trimmed.
            int colonIndex = TextUtils.indexOf(line, ":");
            if (colonIndex < 0) {
                HSLog.d(TAG, "skip malformed header line: " + line);
                continue;
            }
            String key = line.substring(0, colonIndex);
            String value = line.substring(colonIndex + 1, line.length());
            headers.put(key, value);
            HSLog.d(TAG, "key:" + key + "value:" + value);
        }

        HSLog.d(TAG, "command:" + command);
        HSLog.d(TAG, "contents:" + contents);
        HSLog.d(TAG, "body:" + body);

        String host = headers.get("host");
        String path = headers.get("path");
        String requestID = headers.get("request-id");
        String contentType = headers.get("content-type");
        // The ACK requirement is the literal header value "yes"; any other value or a missing
        // header means no ACK.
        boolean isAckRequired = TextUtils.equals(headers.get("require-ack"), "yes");
        String actType = headers.get("act-type");
        String reason = headers.get("reason");

        HSKeepCenterMessage message = new HSKeepCenterMessage(command, host, path, requestID, contentType, (null == body) ? null : body.toString(), headers, isAckRequired,
                false, actType, reason);

        // The ACK is sent before the frame is matched or delivered, regardless of content type.
        if (message.isAckRequired()) {
            ack(message);
        }

        // Pending callbacks are matched only for non-empty JSON bodies. A body that fails to parse
        // is logged and skips matching, but listeners still receive the message.
        if ( (!TextUtils.isEmpty(body) ) && (TextUtils.equals(message.getContentType(), "application/json")) )
        {
            try {
                JSONObject object = new JSONObject(body.toString());
                message.setJsonbody(object);

                synchronized (this) {
                    // if it is a matching response, finish and drop the pending callback
                    String reqID = message.getRequestID();
                    MessageCallbackWrapper wrapper = callbacks.get(reqID);
                    if (null != wrapper) {
                        // Cancelled entries are dropped without a callback. Otherwise a non-ACK
                        // frame completes a message that needs a response, and an ACK frame
                        // completes a message that needs only an acknowledgement. Any other
                        // combination leaves the entry pending for a later frame or the timeout.
                        if (wrapper.getMessage().isCancelled()) {
                            callbacks.remove(reqID);
                        } else if ((!TextUtils.equals(command, "ACK")
                                        && wrapper.getMessage().needResponse())
                                || TextUtils.equals(command, "ACK") && !wrapper.getMessage().needResponse()) {
                            doCallback(wrapper.getCallback(), wrapper.getHandler(), true, wrapper.getMessage(), message, null);
                            callbacks.remove(reqID);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ACK frames are consumed here and never reach listeners.
        if (TextUtils.equals(command, "ACK")) {
            // receive ack, do nothing
        } else {
            notifyNewMessage(message);
        }
    }

    /**
     * Replies with a bodiless ACK frame carrying only the received request-id.
     */
    private synchronized void ack(HSKeepCenterMessage message) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("request-id", message.getRequestID());
        sendFrame("ACK", headers, null);
    }

    /**
     * Opens a fresh connection to wsURL. Reconnect timers, ping timeouts, autoReconnect and
     * connect all come through here.
     */
    private synchronized void connectWebSocket() {
        if (TextUtils.isEmpty(this.wsURL)) return;

        isConnecting = true;

        // Any previous socket is closed and dropped first, so only one connection is ever live.
        if (null != webSocket) {
            webSocket.disconnect();
            webSocket = null;
        }

        webSocket = new WebSocketConnection();
        try {
            HSLog.d(TAG, "start connecting with URL: " + this.wsURL);
            webSocket.connect(this.wsURL, new WebSocket.ConnectionHandler() {

                @Override
                public void onTextMessage(String payload) {
                    HSLog.d(TAG, "" + payload);
                    receiveFrame(payload);
                }

                @Override
                public void onRawTextMessage(byte[] payload) {
                    HSLog.d(TAG,"RawTextMessage");
                }

                @Override
                public void onOpen() {
                    HSLog.d(TAG,"Opened");
                    // A successful open resets the backoff and failure counters and starts the
                    // ping cycle before listeners hear about it.
                    setupInitialValues();
                    triggerSendPing();

                    notifyStatusChanged(true);
                    synchronized (KeepCenter.this) {
                        isConnecting = false;
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    HSLog.d(TAG,"Closed code: " + code + " reason: " + reason);
                    // any close code other than 1 is treated as a connection failure
                    if (code != 1) {
                        webSocketFailureCount++;
                        // With the default of 0, no reconnect is scheduled after a failed close
                        // unless the config raises the limit.
                        int maxRetryCount = HSConfig.optInteger(0, "libSocialFoundation", "KeepCenter", "MaxRetryCountOnConnectionFailure");
                        if (webSocketFailureCount < maxRetryCount) {
                            // The timer uses the current interval before it is doubled. Starting
                            // at 300 s, the retries wait 300, 600, 1200, 2400, 2400 s.
                            triggerConnectTimer(currentReconnectionInterval);
                            updateReconnectTimer();
                            HSLog.d(TAG, "timer_connect on close");
                        }

                    }

                    // Listeners are told of every close, whether or not a retry was scheduled.
                    notifyStatusChanged(false);
                    synchronized (KeepCenter.this) {
                        isConnecting = false;
                    }
                }

                @Override
                public void onBinaryMessage(byte[] payload) {
                    HSLog.d(TAG,"BinaryMessage");
                }

                @Override
                public void onPong() {
                    HSLog.d(TAG,"Pong received.");
                    stopPingTimeoutCheck();
                }
            });
        } catch (WebSocketException e) {
            HSLog.e(TAG, "" + e);
            e.printStackTrace();
            isConnecting = false;
        }
    }

    /**
     * Adds a fraction in [-0.98, 1.0] to 300 and truncates it, so the starting interval is 299,
     * 300 or 301 seconds. Both failure counters are reset.
     */
    private void setupInitialValues() {
        Random random = new Random();
        this.currentReconnectionInterval = (long) (INITIAL_RECONNECT_INTERVAL
                + (((random.nextInt() % 100) + 1) / 100.0));
        this.webSocketFailureCount = 0;
        this.pingFailureCount = 0;
    }

    /**
     * Each ping reschedules the next ping and arms a timeout check that a pong cancels, so pinging
     * continues for as long as the socket stays connected.
     */
    private void sendPing() {

        if (status() != HSKeepCenter.HSKeepCenterStatus.CONNECTED) {
            HSLog.d(TAG,"no need to ping, not connected");
            return;
        }

        HSLog.d(TAG, "send ping: " + new Date());
        if (null != this.webSocket) {
            this.webSocket.sendPing();
            this.triggerSendPing();
            this.startPingTimeoutCheck();
        }
    }

    /**
     * Doubles the delay and caps it at MAX_RECONNECT_INTERVAL, so 1200 becomes 2400 and 2400 stays
     * at 2400.
     */
    private void updateReconnectTimer() {
        currentReconnectionInterval = currentReconnectionInterval * 2;
        currentReconnectionInterval = ((currentReconnectionInterval > MAX_RECONNECT_INTERVAL) ? MAX_RECONNECT_INTERVAL
                : currentReconnectionInterval);
    }

    /**
     * Replaces any pending reconnect timer, so at most one delayed connect is outstanding; the
     * interval is in seconds.
     */
    private void triggerConnectTimer(long interval) {
        this.cancelConnectTimer();
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HSLog.d(TAG, "connectWebSocket_ connection timeout reconnect");
                connectWebSocket();
            }
        }, interval * 1000);
    }

    private void cancelConnectTimer() {
        if (null != connectTimer) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    /**
     * The next ping fires PingInterval seconds later (default 200) on a fresh single-shot timer
     * that replaces the previous one.
     */
    private void triggerSendPing() {

        if (null != pingTimer) {
            pingTimer.cancel();
        }
        pingTimer = new Timer();

        long interval = HSConfig.optInteger(200, "libSocialFoundation", "KeepCenter", "PingInterval");
        pingTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                sendPing();
            }
        }, interval * 1000);
    }

    /**
     * Arms a single check PingTimeout seconds out (default 1000), replacing any pending check.
     */
    private void startPingTimeoutCheck() {
        long timeout = HSConfig.optInteger(1000, "libSocialFoundation", "KeepCenter", "PingTimeout");

        stopPingTimeoutCheck();
        pingTimeoutTimer = new Timer();
        pingTimeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                checkPingTimeout();
            }
        }, timeout * 1000);

    }

    /**
     * Once the failure count reaches MaxPingFailureCount (default 0, so on the first timeout), the
     * socket is rebuilt and the count reset. Below the limit, the count grows and another ping is
     * sent.
     */
    private void checkPingTimeout() {
        int maxPingFailureCount = HSConfig.optInteger(0, "libSocialFoundation", "KeepCenter", "MaxPingFailureCount");
        if (pingFailureCount >= maxPingFailureCount) {
            HSLog.d(TAG, "connectWebSocket_ on ping timeout");
            this.connectWebSocket();
            pingFailureCount = 0;
        } else {
            pingFailureCount++;
            this.sendPing();
        }
    }

    /**
     * Called when a pong arrives, before a new check is armed, and on disconnect.
     */
    private void stopPingTimeoutCheck() {
        if (null != pingTimeoutTimer) {
            pingTimeoutTimer.cancel();
        }
        pingTimeoutTimer = null;
    }

    /**
     * Runs on session start. It reconnects only when the user has connected, no handshake is
     * running and the socket is not already up.
     */
    private synchronized void autoReconnect() {
        HSLog.d(TAG, "auto connect invoked");
        if (isDisconnectedByUser || isConnecting)
            return;

        if (null != webSocket && webSocket.isConnected()) {
            return;
        }

        HSLog.d(TAG, "connectWebSocket_ autoReconnect");
        connectWebSocket();
    }

    /**
     * Fails any callback older than MessageTimeout seconds with ERROR_CODE_TIMEOUT and removes it,
     * and removes cancelled entries silently.
     */
    private synchronized void checkTimeout() {
        long timeout = HSConfig.getInteger("libSocialFoundation", "KeepCenter", "MessageTimeout") * 1000;
        Date now = new Date();
        for (String requestID : callbacks.keySet()) {
            MessageCallbackWrapper wrapper = callbacks.get(requestID);
            if (null != wrapper && wrapper.getMessage().isCancelled()) {
                callbacks.remove(requestID);
                continue;
            }

            HSKeepCenterMessage message = wrapper.getMessage();
            // Entries without a callback are never timed out here; they stay until a matching
            // frame or a cancellation removes them.
            if (now.getTime() - message.getTimestamp().getTime() > timeout && (null != wrapper.getCallback())) {
                doCallback(wrapper.getCallback(), wrapper.getHandler(), false, message, null,
                                  new HSError(HSKeepCenter.ERROR_CODE_TIMEOUT, TAG, null));
                callbacks.remove(requestID);
            }
        }
    }
}
