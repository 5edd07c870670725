/*
 * The config-driven rate alert. shouldShowAlert compares the current session id with
 * MinSessionCount. onRateClicked sends HS_NOTIFICATION_ALERT_RATE_CLICKED with the EngagementID
 * through AlertMgr's local notification center.
 */
package com.tormerio.app.alerts.impl;

import com.tormerio.app.alerts.HSAlertMgr;
import com.tormerio.app.framework.inner.SessionMgr;
import com.tormerio.commons.utils.HSBundle;

import java.util.Map;

/**
 * The rate alert. Its localized condition gives MinSessionCount, the session from which it shows,
 * and EngagementID, sent when its rate button is clicked.
 */
class RateAlertNode extends AlertNode {
    RateAlertNode() {
        super("RateAlert");
    }

    @Override
    public boolean shouldShowAlert() {
        Map<String, ?> condition = getLocalizedConditionForAlertData();
        Object minSessionCount = condition == null ? null : condition.get("MinSessionCount");
        // With MinSessionCount 3 the alert is eligible from the third session on; a missing or
        // non-numeric value, such as the quoted string "3", never passes.
        return minSessionCount instanceof Number
                && SessionMgr.getInstance().getCurrentSessionId() >= ((Number) minSessionCount).intValue();
    }

    void onRateClicked() {
        Map<String, ?> condition = getLocalizedConditionForAlertData();
        Object engagementId = condition == null ? null : condition.get("EngagementID");
        HSBundle bundle = new HSBundle();
        bundle.putString(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED_PARAM_ENGAGEMENTID_STRING,
                engagementId == null ? null : engagementId.toString());
        AlertMgr.getInstance().localNotificationCenter.sendNotification(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED, bundle);
    }
}
