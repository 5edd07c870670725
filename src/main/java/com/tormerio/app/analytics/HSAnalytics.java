package com.tormerio.app.analytics;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.commons.analytics.logger.FacebookLogger;

/**
 * Logs the framework's events through one FacebookLogger, started at the first event.
 */
public class HSAnalytics {
    private static FacebookLogger facebookLogger;

    public static synchronized void logEvent(String eventName) {
        if (facebookLogger == null) {
            facebookLogger = new FacebookLogger();
            facebookLogger.start(HSApplication.getContext());
        }
        facebookLogger.log(eventName);
    }
}
