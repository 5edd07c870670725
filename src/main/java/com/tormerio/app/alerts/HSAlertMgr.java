/*
 * Static facade over the AlertMgr singleton: each method calls AlertMgr.getInstance() and passes
 * its arguments on unchanged, so callers never hold the manager and this class keeps no state of
 * its own. Observer calls go straight to the manager's localNotificationCenter field, while alert
 * calls reach the manager's own methods.
 */
package com.tormerio.app.alerts;

import com.tormerio.app.alerts.impl.AlertMgr;
import com.tormerio.commons.notificationcenter.INotificationObserver;

import java.util.List;

public class HSAlertMgr {

    public static final int BEFORE_RATE = 1;
    public static final int AFTER_RATE = 2;

    /**
     * Alert contract that callers implement and hand to showCustomizedAlert or return from a
     * provider.
     */
    public interface IAlertNode {
        public boolean needDelay();
        public boolean shouldShowAlert();
        public void onShowAlert();
    }

    public interface ICustomizedAlertProvider {
        // when alerts need showing(before or after rate alert) ,AlertMgr getting alerts to show from here.
        public List<IAlertNode> getAlerts(int before_after);
    }

    /**
     * the notification is send when user clickes 'rate button' in alert,
     */
    public static final String HS_NOTIFICATION_ALERT_RATE_CLICKED = "hs.app.alerts.RATE_CLICKED";
    public static final String HS_NOTIFICATION_ALERT_RATE_CLICKED_PARAM_ENGAGEMENTID_STRING = "ENGAGEMENTID_STRING";


    /**
     * Registers on the singleton's shared localNotificationCenter; pass the same type and observer
     * to removeObserver to undo it.
     */
    public static void addObserver(String notificationType, INotificationObserver observer) {
        AlertMgr.getInstance().localNotificationCenter.addObserver(notificationType,observer);
    }

    public static void removeObserver(String notificationType, INotificationObserver observer) {
        AlertMgr.getInstance().localNotificationCenter.removeObserver(notificationType,observer);
    }


    public static void setCustomizedAlertProvider(ICustomizedAlertProvider provider) {
        AlertMgr.getInstance().setCustomizedAlertProvider(provider);
    }

    public static  boolean isAlertShown(){
        return AlertMgr.getInstance().isAlertShown();
    }

    public static void delayRateAlert() {
        AlertMgr.getInstance().delayRateAlert();
    }

    public static void showRateAlert() {
        AlertMgr.getInstance().showRateAlert();
    }

    /**
     * The node is handed to the singleton as given, with no null check here.
     */
    public static void showCustomizedAlert(IAlertNode alert) {
        AlertMgr.getInstance().showCustomizedAlert(alert);
    }
}
