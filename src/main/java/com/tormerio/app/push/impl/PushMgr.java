/*
 * Registers a broadcast receiver on the application context for the push receive action and
 * forwards each received intent as an HS_PUSH_MSG_RECEIVED notification on the global center. Each
 * call to init registers another receiver, and none is ever unregistered.
 */
package com.tormerio.app.push.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.HSNotificationConstant;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.commons.utils.HSLog;

/**
 * Receives push messages and hands each on as HS_PUSH_MSG_RECEIVED.
 */
public class PushMgr {
    /**
     * The action of the intents that the push service delivers to the app.
     */
    public static final String ACTION_PUSH_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public static void init() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                HSLog.d("push message received");
                HSBundle bundle = new HSBundle();
                // The whole intent is passed, so observers read the message's extras themselves.
                bundle.putObject(HSNotificationConstant.HS_PUSH_MSG_RECEIVED_PARAM_MSG_INTENT, intent);
                HSGlobalNotificationCenter.sendNotification(HSNotificationConstant.HS_PUSH_MSG_RECEIVED, bundle);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PUSH_RECEIVE);
        // The overload that takes an export flag exists from API 33; the receiver is exported
        // because the push broadcast comes from outside the app.
        if (Build.VERSION.SDK_INT >= 33) {
            HSApplication.getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            HSApplication.getContext().registerReceiver(receiver, filter);
        }
    }
}
