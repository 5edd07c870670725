package com.tormerio.app.alerts.impl;

import com.tormerio.app.alerts.HSAlertMgr;
import com.tormerio.commons.notificationcenter.HSNotificationCenter;

/**
 * Placeholder until the alerts land (issue 4).
 */
public class AlertMgr {
    private static AlertMgr instance;

    public HSNotificationCenter localNotificationCenter = new HSNotificationCenter();

    public static void init() {
        instance = new AlertMgr();
    }

    public static AlertMgr getInstance() {
        return instance;
    }

    public void setCustomizedAlertProvider(HSAlertMgr.ICustomizedAlertProvider provider) {
    }

    public boolean isAlertShown() {
        return false;
    }

    public void delayRateAlert() {
    }

    public void showRateAlert() {
    }

    public void showCustomizedAlert(HSAlertMgr.IAlertNode alert) {
    }
}
