/*
 * Alert named "FirstLaunchAlert" that qualifies only in the first session since installation; when
 * shown it logs an analytics event, then uses the base display path.
 */
package com.tormerio.app.alerts.impl;

import com.tormerio.app.analytics.HSAnalytics;
import com.tormerio.app.utils.HSVersionControlUtils;

class FirstLaunchAlertNode extends AlertNode {
    FirstLaunchAlertNode() {
        super("FirstLaunchAlert");
    }

    @Override
    public boolean shouldShowAlert() {
        return HSVersionControlUtils.isFirstSessionSinceInstallation();
    }

    @Override
    public void onShowAlert() {
        HSAnalytics.logEvent("HSFirstLaunchAlert_Showed");
        super.onShowAlert();
    }
}
