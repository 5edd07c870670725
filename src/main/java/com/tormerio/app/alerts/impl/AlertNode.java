/*
 * Base for named alert entries: setData stores a config map and its "Alert" sub-map, which isEmpty
 * and the condition lookup read. onShowAlert either starts AlertActivity as a new task carrying
 * only the alert name, or builds a dialog on the current top activity.
 * getLocalizedConditionForAlertData picks the condition map that matches the device country.
 */
package com.tormerio.app.alerts.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.tormerio.app.alerts.HSAlertMgr;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.HSSessionMgr;
import com.tormerio.app.framework.activity.IDialogHolder;
import com.tormerio.commons.utils.HSMapUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract class AlertNode implements HSAlertMgr.IAlertNode {

    protected Map<String, ?> dataMap;
    /**
     * Recomputed from the "Alert" key each time setData runs, so it always follows the latest data
     * map.
     */
    protected Map<String, ?> alertMapToShow;
    String alertName;

    /**
     * @hide
     * 这个值标志了在弹出的时候是弹出dialog还是跳转到AlertActivity.
     */
    boolean showOnExit = false;
    /**
     * Set only through setDelay; subclasses may override needDelay and ignore this field.
     */
    private boolean needDelay;

    AlertNode(String alertName) {
        this.alertName = alertName;
    }

    /**
     * True before setData has been called or when the map has no entries.
     */
    boolean isEmpty() {
        return dataMap == null || dataMap.isEmpty();
    }

    void setData(Map<String, ?> nodeMap) {
        dataMap = nodeMap;
        alertMapToShow = HSMapUtils.getMap(dataMap, "Alert");
    }

    void setDelay(boolean delay) {
        this.needDelay = delay;
    }

    public boolean needDelay() {
        return needDelay;
    }

    @Override
    public void onShowAlert() {
        Activity curActivity = HSSessionMgr.getTopActivity();

        // The dialog needs a live foreground activity; with none, or when showOnExit is set, the
        // alert goes through an activity started from the application context instead.
        if (showOnExit || curActivity == null) {

            Intent intent = new Intent(HSApplication.getContext(), AlertActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("AlertName", alertName);
            HSApplication.getContext().startActivity(intent);
        } else {

            AlertBuilder alertBuilder = new AlertBuilder(curActivity, false);

            // The cast below requires the top activity to implement IDialogHolder.
            AlertDialog alertDialog = alertBuilder.createAlertDialog(alertName,
                    AlertDialog.THEME_TRADITIONAL, null);
            ((IDialogHolder) curActivity).showDialog(alertDialog);
        }


    }


    /**
     * Return the alert condition for the current region from the "Conditions" map:
     * the first "Regional" entry whose "Regions" list contains the current country,
     * otherwise the "Default" entry.
     *
     * @return 对应地区的弹窗参数
     */
    Map<String, ?> getLocalizedConditionForAlertData() {
        // Country code of the default locale, such as "DE" for German in Germany.
        String currentLocaleIdentifier  = Locale.getDefault().getCountry();

        Map<String, Object> parametersMap = (Map<String, Object>) HSMapUtils.getMap(dataMap, "Conditions");
        if (null == parametersMap) {
            return null;
        }

        // Check regional setting first
        List<Object> regionalList = (List<Object>) HSMapUtils.getList(parametersMap, "Regional");
        if (null != regionalList) {
            for (Object regionalMapObject : regionalList) {
                // Non-map entries are skipped rather than failing the lookup.
                if (!(regionalMapObject instanceof Map)) {
                    continue;
                }

                Map<String, ?> regionalMap = (Map<String, ?>) regionalMapObject;
                List<Object> regionArray = (List<Object>) HSMapUtils.getList(regionalMap, "Regions");

                // First match wins: with Regional [{Regions:[US,CA]},{Regions:[CA]}], country CA
                // returns the first map, while FR falls through to Default.
                if (null != regionArray && regionArray.contains(currentLocaleIdentifier)) {
                    return regionalMap;
                }
            }
        }

        // Fall back to default alert parameter
        Map<String, ?> defaultAlertParameter = HSMapUtils.getMap(parametersMap, "Default");
        // Null when the "Conditions" map has no "Default" entry.
        return defaultAlertParameter;
    }


}
