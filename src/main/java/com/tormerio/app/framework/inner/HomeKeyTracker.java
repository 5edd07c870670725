/*
 * Records whether the home key was pressed between startTracker and stopTracker. It does this by
 * listening for the close-system-dialogs broadcast and checking its reason extra. Only
 * startTracker clears the flag, so isHomeKeyPressed still returns the last result after
 * stopTracker.
 */
package com.tormerio.app.framework.inner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * for HomeKey Receiver
 *
 */
public class HomeKeyTracker {
    private boolean isHomeKeyPressed;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Track the home key pressed behaviour
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String SYSTEM_DIALOG_REASON_KEY = "reason";
                String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A broadcast with no reason extra is ignored. Any reason other than the home-key
                // value leaves the flag unchanged.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        isHomeKeyPressed = true;
                    }
                }
            }
        }
    };
    private Context context;
    private IntentFilter filter;


    public HomeKeyTracker(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    /**
     * Resets the home key flag and starts listening for system dialog close events.
     */
    public void startTracker() {
        isHomeKeyPressed = false;
        // Registration is made on the application context, and stopTracker unregisters from that
        // same context, so the two calls pair up whichever context was passed in.
        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public void stopTracker() {
        // Call this only after startTracker, because Android throws if the receiver is not
        // registered.
        context.getApplicationContext().unregisterReceiver(receiver);
    }
    public boolean isHomeKeyPressed() {
        return isHomeKeyPressed;
    }
}
