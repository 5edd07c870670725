/*
 * Turns a named config alert into an AlertDialog. The node is looked up in the AlertMgr singleton,
 * so AlertMgr.init must have run, and the texts come from the node's alertMapToShow. Both buttons
 * share one click listener: it first reports a positive click on the rate alert to that node, then
 * passes every click on to the caller's listener. With finishActivityOnDismiss, dismissing the
 * dialog also finishes the activity that holds it.
 */
package com.tormerio.app.alerts.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Map;

/**
 * Builds the dialog of a config alert from its node's "Alert" map: Title, Message, and the texts
 * of PositiveButton and NegativeButton (a button without text is left out).
 */
class AlertBuilder {
    private final Activity activity;
    private final boolean finishActivityOnDismiss;

    AlertBuilder(Activity activity, boolean finishActivityOnDismiss) {
        this.activity = activity;
        this.finishActivityOnDismiss = finishActivityOnDismiss;
    }

    /**
     * @param themeResId the dialog's theme, as AlertDialog.Builder takes it
     * @param listener   also told of the button clicks; may be null
     */
    AlertDialog createAlertDialog(String alertName, int themeResId, final DialogInterface.OnClickListener listener) {
        final AlertNode node = AlertMgr.getInstance().getAlertNode(alertName);
        // An unknown name gives no node and no map, so every text is null and the dialog has no
        // title, message or buttons.
        Map<String, ?> alertMap = node == null ? null : node.alertMapToShow;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button of the rate alert counts as a rate click; the negative
                // button only reaches the caller's listener.
                if (which == DialogInterface.BUTTON_POSITIVE && node instanceof RateAlertNode) {
                    ((RateAlertNode) node).onRateClicked();
                }
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeResId)
                .setTitle(getText(alertMap, "Title"))
                .setMessage(getText(alertMap, "Message"));
        String positiveButton = getText(alertMap, "PositiveButton");
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, onClickListener);
        }
        String negativeButton = getText(alertMap, "NegativeButton");
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, onClickListener);
        }
        AlertDialog dialog = builder.create();
        // Any dismissal, by button or by back key, finishes the activity; AlertActivity asks for
        // this so it does not stay open after its dialog is gone.
        if (finishActivityOnDismiss) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
        return dialog;
    }

    private static String getText(Map<String, ?> alertMap, String key) {
        // Values become text through toString, so a YAML number such as 5 gives "5"; a missing key
        // gives null.
        Object text = alertMap == null ? null : alertMap.get(key);
        return text == null ? null : text.toString();
    }
}
