package com.tormerio.app.framework;

import android.app.Activity;

import com.tormerio.app.framework.inner.SessionMgr;

/**
 * Public front of the session tracking.
 */
public class HSSessionMgr {
    /**
     * The activity in front while a session runs, or null.
     */
    public static Activity getTopActivity() {
        return SessionMgr.getInstance().getTopActivity();
    }
}
