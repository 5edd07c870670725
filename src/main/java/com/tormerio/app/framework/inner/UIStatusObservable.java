/*
 * Delivers UI disappearance events to java.util.Observer instances through one shared process-wide
 * instance. Each event carries a reason code meaning back or home.
 */
package com.tormerio.app.framework.inner;

import java.util.Observable;

/**
 * UI Status event
 */
public class UIStatusObservable extends Observable {
    public static class UIStatusEvent {
        public static final int EVENT_UI_DISAPPEAR_BY_BACK   = 1;
        public static final int EVENT_UI_DISAPPEAR_BY_HOME   = 2;

        private int reason;

        public UIStatusEvent ( int reason ) {
            this.reason = reason;
        }

        public int getReason() {
            return reason;
        }
    }

    private static UIStatusObservable    instance = new UIStatusObservable();

    public static UIStatusObservable getInstance() {
        return instance;
    }

    /**
     * Notify observers about an event
     * @param event notified observer event, instance of UIStatusEvent
     */
    public void notifyUIStatusChange(UIStatusEvent event) {
        // Observable notifies observers only when it is marked changed, so without this call
        // notifyObservers would do nothing. notifyObservers then clears the flag.
        setChanged();
        notifyObservers(event);
    }
}
