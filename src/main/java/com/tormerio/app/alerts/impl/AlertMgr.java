package com.tormerio.app.alerts.impl;

import com.tormerio.app.alerts.HSAlertMgr;
import com.tormerio.app.framework.HSNotificationConstant;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.HSNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows at most one alert a session. At each session start the first eligible alert is shown, in
 * this order: the customized alerts before the rate alert, the first-launch alert, the rate alert,
 * the customized alerts after it. The alerts are read from libFramework/Alerts in the config, and
 * read again when the config changes.
 */
public class AlertMgr {
    private static AlertMgr instance;

    public HSNotificationCenter localNotificationCenter = new HSNotificationCenter();

    private final FirstLaunchAlertNode firstLaunchAlertNode = new FirstLaunchAlertNode();
    private final RateAlertNode rateAlertNode = new RateAlertNode();
    private HSAlertMgr.ICustomizedAlertProvider customizedAlertProvider;
    private boolean alertShown;

    private final INotificationObserver sessionObserver = new INotificationObserver() {
        @Override
        public void onReceive(String notificationName, HSBundle bundle) {
            if (HSNotificationConstant.HS_SESSION_START.equals(notificationName)) {
                onSessionStart();
            } else if (HSNotificationConstant.HS_CONFIG_CHANGED.equals(notificationName)) {
                loadAlertData();
            } else {
                alertShown = false;
            }
        }
    };

    /**
     * Runs at each launch: the manager of an earlier launch stops observing the sessions.
     */
    public static synchronized void init() {
        if (instance != null) {
            HSGlobalNotificationCenter.removeObserver(HSNotificationConstant.HS_SESSION_START, instance.sessionObserver);
            HSGlobalNotificationCenter.removeObserver(HSNotificationConstant.HS_SESSION_END, instance.sessionObserver);
            HSGlobalNotificationCenter.removeObserver(HSNotificationConstant.HS_CONFIG_CHANGED, instance.sessionObserver);
        }
        instance = new AlertMgr();
        instance.loadAlertData();
        HSGlobalNotificationCenter.addObserver(HSNotificationConstant.HS_SESSION_START, instance.sessionObserver);
        HSGlobalNotificationCenter.addObserver(HSNotificationConstant.HS_SESSION_END, instance.sessionObserver);
        HSGlobalNotificationCenter.addObserver(HSNotificationConstant.HS_CONFIG_CHANGED, instance.sessionObserver);
    }

    public static AlertMgr getInstance() {
        return instance;
    }

    private void loadAlertData() {
        firstLaunchAlertNode.setData(HSConfig.getMap("libFramework", "Alerts", firstLaunchAlertNode.alertName));
        rateAlertNode.setData(HSConfig.getMap("libFramework", "Alerts", rateAlertNode.alertName));
    }

    /**
     * The node of a config alert by its name, or null.
     */
    AlertNode getAlertNode(String alertName) {
        if (firstLaunchAlertNode.alertName.equals(alertName)) {
            return firstLaunchAlertNode;
        }
        return rateAlertNode.alertName.equals(alertName) ? rateAlertNode : null;
    }

    private void onSessionStart() {
        // An alert shown since the last session ended (through AlertActivity) counts for this one.
        if (alertShown) {
            return;
        }
        loadAlertData();
        List<AlertNode> nodes = new ArrayList<>();
        addCustomizedAlerts(nodes, HSAlertMgr.BEFORE_RATE);
        nodes.add(firstLaunchAlertNode);
        nodes.add(rateAlertNode);
        addCustomizedAlerts(nodes, HSAlertMgr.AFTER_RATE);
        for (AlertNode node : nodes) {
            if (!node.isEmpty() && !node.needDelay() && node.shouldShowAlert()) {
                showAlert(node);
                return;
            }
        }
    }

    private void addCustomizedAlerts(List<AlertNode> nodes, int beforeAfter) {
        List<HSAlertMgr.IAlertNode> alerts = customizedAlertProvider == null ? null : customizedAlertProvider.getAlerts(beforeAfter);
        if (alerts != null) {
            for (HSAlertMgr.IAlertNode alert : alerts) {
                nodes.add(new CustomAlertNode(alert));
            }
        }
    }

    private void showAlert(HSAlertMgr.IAlertNode node) {
        alertShown = true;
        node.onShowAlert();
    }

    public void setCustomizedAlertProvider(HSAlertMgr.ICustomizedAlertProvider provider) {
        customizedAlertProvider = provider;
    }

    /**
     * Whether an alert has been shown since the last session ended.
     */
    public boolean isAlertShown() {
        return alertShown;
    }

    /**
     * Keeps the rate alert from showing at session start for the rest of this launch.
     */
    public void delayRateAlert() {
        rateAlertNode.setDelay(true);
    }

    public void showRateAlert() {
        if (!rateAlertNode.isEmpty()) {
            showAlert(rateAlertNode);
        }
    }

    public void showCustomizedAlert(HSAlertMgr.IAlertNode alert) {
        showAlert(alert);
    }
}
