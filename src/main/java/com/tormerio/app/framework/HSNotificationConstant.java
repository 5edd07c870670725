package com.tormerio.app.framework;

/**
 * Notification names and parameter keys shared by senders and listeners.
 */
public class HSNotificationConstant {
    
    /**
     * Notification "hs.commons.config.CONFIG_CHANGED" is sent when HSConfig updated.
     */
    public static final String HS_CONFIG_CHANGED                = "hs.commons.config.CONFIG_CHANGED";
    
    /**
     * Notification "hs.app.session.SESSION_START" is sent when app session start.
     */
    public static final String HS_SESSION_START                 = "hs.app.session.SESSION_START";
    
    /**
     * Notification "hs.app.session.SESSION_END" is sent when app session end.
     */
    public static final String HS_SESSION_END                   = "hs.app.session.SESSION_END";
    
    /**
     * Notification "hs.app.push.MSG_RECEIVED" is sent when push is received.
     */
    public static final String HS_PUSH_MSG_RECEIVED             = "hs.app.push.MSG_RECEIVED";
    
    
    
    /**
     * Parameter key used with HS_PUSH_MSG_RECEIVED for the entry that carries the received message
     * intent.
     */
    public static final String HS_PUSH_MSG_RECEIVED_PARAM_MSG_INTENT  = "MSG_INTENT";
}
