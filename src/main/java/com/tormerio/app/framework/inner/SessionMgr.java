/*
 * Counts started activities to find session boundaries. When the count goes from 0 to 1, a session
 * starts: the stored total session count goes up by one and HS_SESSION_START is sent. When the
 * count falls back to 0, HS_SESSION_END is sent. It also remembers the activity in front. Its
 * callbacks only run once init has registered the instance with the Application, which then routes
 * each activity's lifecycle into them.
 */
package com.tormerio.app.framework.inner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.HSNotificationConstant;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.utils.HSLog;
import com.tormerio.commons.utils.HSPreferenceHelper;

/**
 * Tracks sessions: a session starts when the first activity of the app is started and ends when
 * the last one is stopped. The session id is the stored total session count, so the first session
 * ever has id 1.
 */
public class SessionMgr implements Application.ActivityLifecycleCallbacks {
    /**
     * Created eagerly so getInstance is never null, even before init; that instance reports
     * session id 0.
     */
    private static SessionMgr instance = new SessionMgr();

    private int startedActivityCount = 0;
    private int currentSessionId = 0;
    private int sessionCountInCurrentLaunch = 0;
    private Activity topActivity;

    public static SessionMgr getInstance() {
        return instance;
    }

    /**
     * Starts session tracking for a launch of the application.
     */
    public static void init(Application application) {
        // The old instance is unregistered first, so a repeated init leaves one set of callbacks
        // and sessions are not counted twice.
        application.unregisterActivityLifecycleCallbacks(instance);
        instance = new SessionMgr();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public int getCurrentSessionId() {
        return currentSessionId;
    }

    public boolean isFirstSessionInCurrentLaunch() {
        // True only during the first session since init, because the count of sessions in this
        // launch only grows.
        return sessionCountInCurrentLaunch == 1;
    }

    public Activity getTopActivity() {
        return topActivity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        topActivity = activity;
        startedActivityCount++;
        if (startedActivityCount == 1) {
            HSPreferenceHelper pref = HSPreferenceHelper.getDefault(HSApplication.getContext());
            // The first session ever finds no stored count and gets 0 + 1 = 1; with a stored count
            // of 4 the new session is 5, and 5 is written back.
            currentSessionId = pref.getInt(SessionConstants.KEY_PREF_TOTAL_SESSION_COUNT, 0) + 1;
            pref.putInt(SessionConstants.KEY_PREF_TOTAL_SESSION_COUNT, currentSessionId);
            sessionCountInCurrentLaunch++;
            HSLog.d("session start: " + currentSessionId);
            // Sent after the id is stored, so observers that call getCurrentSessionId see the new
            // id.
            HSGlobalNotificationCenter.sendNotification(HSNotificationConstant.HS_SESSION_START);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Cleared only when the stopping activity is the one in front. When one activity opens
        // another, the new one is resumed before the old one stops, so clearing unconditionally
        // would lose the new top activity.
        if (topActivity == activity) {
            topActivity = null;
        }
        startedActivityCount--;
        // The session ends only at zero, so moving between two activities of the app stays within
        // one session.
        if (startedActivityCount == 0) {
            HSLog.d("session end: " + currentSessionId);
            HSGlobalNotificationCenter.sendNotification(HSNotificationConstant.HS_SESSION_END);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
