/*
 * Wraps a caller-supplied IAlertNode under the fixed name "CustomAlert" and forwards the show
 * check, display and delay flag to it.
 */
package com.tormerio.app.alerts.impl;

import com.tormerio.app.alerts.HSAlertMgr;

/**
 * @hide
 */
public class CustomAlertNode extends AlertNode {
    final HSAlertMgr.IAlertNode alert;

    CustomAlertNode(HSAlertMgr.IAlertNode alert) {
        super("CustomAlert");
        this.alert = alert;
    }

    @Override
    boolean isEmpty() {
        return false;
    }

    @Override
    public boolean shouldShowAlert() {
        return alert.shouldShowAlert();
    }

    @Override
    public void onShowAlert() {
        alert.onShowAlert();
    }

    @Override
    public boolean needDelay() {
        return alert.needDelay();
    }
}
