package com.tormerio.commons.keepcenter;

import android.os.Handler;

import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.HSError;

/**
 * This class manages the connection to KeepCenter.
 */
public class HSKeepCenter {
    /**
     * Created lazily by getInstance(); the private constructor keeps this the only instance.
     */
    private static HSKeepCenter instance = null;

    public static final String DOMAIN = "HSKeepCenter";

    /**
     * Error codes reported under DOMAIN; 1000 to 1005 cover missing request id, mid, session id or
     * app id, no connection, and timeout.
     */
    public static final int ERROR_CODE_NO_REQUEST_ID    = 1000;
    public static final int ERROR_CODE_NO_MID           = 1001;
    public static final int ERROR_CODE_NO_SESSIONID     = 1002;
    public static final int ERROR_CODE_NO_APPID         = 1003;
    public static final int ERROR_CODE_NOT_CONNECTED    = 1004;
    public static final int ERROR_CODE_TIMEOUT          = 1005;

    /**
     * This enum denotes the status of the connection to KeepCenter.
     */
    public static enum HSKeepCenterStatus {
        CONNECTING,
        CONNECTED,
        CLOSING,
        CLOSED,
    }

    public static interface HSKeepCenterListener {
        /**
         * This method is called when KeepCenter connection is succesfully established.
         */
        public void onKeepCenterConnected();

        /**
         * This method is called when KeepCenter connection is disconnected.
         */
        public void onKeepCenterDisconnected();

        /**
         * This method is called when a new message is received from KeepCenter.
         * @param message the received message.
         */
        public void onKeepCenterReceivedMessage(HSKeepCenterMessage message);
    }

    public static interface IMessageSendingCallback {
        /**
         * Will be called when a sending process is finished.
         */
        public void onMessageSendingFinished(boolean success, HSKeepCenterMessage message, HSKeepCenterMessage messageResponse, HSError error);
    }

    ////////////////////////////////////////////////////////////////////////////

    private KeepCenter keepCenter = new KeepCenter();

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns an instance of {@link HSKeepCenter}.
     */
    public synchronized static HSKeepCenter getInstance() {
        if (instance == null) {
            instance = new HSKeepCenter();
        }
        return instance;
    }

    /**
     * Constructor. This method is private. Caller can not instantiate HSKeepCenter objects.
     */
    private HSKeepCenter() {
    }

    /**
     * Set the app id, user's mid, and session id used to connect to KeepCenter.
     * @param appID the app id.
     * @param mid the user's mid.
     * @param sessionID the session id.
     */
    public void set(int appID, String mid, String sessionID) {
        // Every operation below passes straight to the single KeepCenter object held by this
        // instance.
        keepCenter.set(appID, mid, sessionID);
    }

    /**
     * Connect the app with KeepCenter.
     */
    public void connect() {
        keepCenter.connect();
    }

    /**
     * Disconnect the app from KeepCenter.
     */
    public void disconnect() {
        keepCenter.disconnect();
    }

    /**
     * Send a new message to KeepCenter.
     *
     * @param message The message object to be sent to KeepCenter.
     * @param listener The callback which will be called when the sending process is finished.
     * @param handler The handler used to run callback.
     */
    public void send(HSKeepCenterMessage message, IMessageSendingCallback listener, Handler handler) {
        keepCenter.send(message, listener, handler);
    }

    public HSKeepCenterStatus status() {
        return keepCenter.status();
    }

    public static boolean isEnabled() {
        // Reads the libSocialFoundation, KeepCenter, Enabled config entry and returns false when
        // that entry is absent.
        return HSConfig.optBoolean(false, "libSocialFoundation", "KeepCenter", "Enabled");
    }

    /**
     * The handler is passed along with the listener to the KeepCenter object.
     */
    public void addListener(HSKeepCenterListener listener, Handler handler) {
        keepCenter.addListener(listener, handler);
    }

    public void removeListener(HSKeepCenterListener listener) {
        keepCenter.removeListener(listener);
    }
}
