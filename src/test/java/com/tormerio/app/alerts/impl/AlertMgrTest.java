/*
 * Robolectric tests of how HSAlertMgr decides which alert a session shows. startSession stores a
 * count of earlier sessions and then starts HolderActivity, whose resume begins a session. The
 * holder keeps the dialog passed to it, so a null dialog means no alert was shown. The cases cover
 * the first-launch alert, the rate alert by locale and session number, delaying it, its click
 * notification, a config fetched through a local server, and customized alerts placed before or
 * after it. The default Locale that tests change is put back after each one.
 */
package com.tormerio.app.alerts.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.tormerio.app.alerts.HSAlertMgr;
import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.activity.IDialogHolder;
import com.tormerio.app.framework.inner.SessionConstants;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.connection.HSHttpConnectionTest;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.commons.utils.HSPreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stubs.servers.RemoteConfigServer;

@RunWith(RobolectricTestRunner.class)
public class AlertMgrTest {

    /** An app screen that holds the alerts' dialogs. */
    public static class HolderActivity extends Activity implements IDialogHolder {
        /**
         * Null until showDialog runs, so the tests read null as no alert in this session.
         */
        AlertDialog dialog;

        @Override
        public boolean showDialog(AlertDialog dialog) {
            this.dialog = dialog;
            dialog.show();
            return true;
        }

        @Override
        public void dismissDialog() {
        }
    }

    /** A customized alert that counts its showings. */
    static class Alert implements HSAlertMgr.IAlertNode {
        boolean show = true;
        /**
         * Raised by onShowAlert, so it counts how many times the manager showed this node.
         */
        int shown;

        public boolean needDelay() {
            return false;
        }

        public boolean shouldShowAlert() {
            return show;
        }

        public void onShowAlert() {
            shown++;
        }
    }

    /**
     * JUnit builds a new instance per test, so this holds the Locale from before the test, and
     * restoreLocale undoes that test's setDefault calls.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Starts a session with the given number of earlier sessions in this install. */
    private static ActivityController<HolderActivity> startSession(int earlierSessions) {
        // Writes the count before the activity starts, so its session sees it: 0 makes it the
        // first session, 4 the fifth.
        HSPreferenceHelper.getDefault(HSApplication.getContext()).putInt(SessionConstants.KEY_PREF_TOTAL_SESSION_COUNT, earlierSessions);
        // setup runs create, start and resume, and the session begun then may show its alert
        // through showDialog.
        return Robolectric.buildActivity(HolderActivity.class).setup();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void firstSessionShowsFirstLaunchAlertOnce() {
        // Cleared so the contains check below sees only calls made in this session.
        FacebookSdk.calls.clear();
        ActivityController<HolderActivity> first = startSession(0);
        AlertDialog dialog = first.get().dialog;
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", title(dialog));
        assertTrue(FacebookSdk.calls.contains(Arrays.<Object>asList("logEvent", "HSFirstLaunchAlert_Showed")));
        assertTrue(HSAlertMgr.isAlertShown());

        // Stopping ends the first session. The next activity starts the second, which shows no
        // alert.
        first.pause().stop();
        HolderActivity second = Robolectric.buildActivity(HolderActivity.class).setup().get();
        assertNull(second.dialog);
        assertFalse(HSAlertMgr.isAlertShown());
    }

    @Test
    public void withNoActivityInFrontTheAlertOpensAlertActivity() {
        // No activity is running in this test, so the rate alert starts AlertActivity with the
        // alert's name as an extra.
        HSAlertMgr.showRateAlert();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("RateAlert", intent.getStringExtra("AlertName"));

        // Its own session start shows no second alert.
        Robolectric.buildActivity(AlertActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Enjoying the app?", title(dialog));
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void rateAlertFollowsItsRegionalOrDefaultCondition() {
        // Default: from the fifth session on.
        Locale.setDefault(Locale.FRANCE);
        // Three earlier sessions make this the fourth, which is still below the Default condition.
        ActivityController<HolderActivity> session = startSession(3);
        assertNull(session.get().dialog);
        session.pause().stop();
        session = startSession(4);
        assertEquals("Enjoying the app?", title(session.get().dialog));
        session.pause().stop();

        // The regional entry listing US: from the third session on.
        Locale.setDefault(Locale.US);
        // Under US the second session shows nothing, and the third, below, shows the rate alert.
        session = startSession(1);
        assertNull(session.get().dialog);
        session.pause().stop();
        assertEquals("Enjoying the app?", title(startSession(2).get().dialog));
    }

    @Test
    public void delayedRateAlertShowsOnlyWhenAsked() {
        Locale.setDefault(Locale.US);
        // Delaying before a qualifying third session keeps its start from showing the alert.
        HSAlertMgr.delayRateAlert();
        HolderActivity activity = startSession(2).get();
        assertNull(activity.dialog);
        assertFalse(HSAlertMgr.isAlertShown());

        // An explicit show then uses the holder of the running session.
        HSAlertMgr.showRateAlert();
        assertTrue(activity.dialog.isShowing());
        assertTrue(HSAlertMgr.isAlertShown());
    }

    @Test
    public void rateButtonSendsEngagementId() {
        Locale.setDefault(Locale.US);
        final List<String> heard = new ArrayList<>();
        INotificationObserver observer = new INotificationObserver() {
            @Override
            public void onReceive(String notificationName, HSBundle bundle) {
                // getString yields null if the bundle holds no String under that key, which would
                // fail the assertion.
                heard.add(bundle.getString(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED_PARAM_ENGAGEMENTID_STRING));
            }
        };
        INotificationObserver removed = new INotificationObserver() {
            @Override
            public void onReceive(String notificationName, HSBundle bundle) {
                heard.add("removed observer");
            }
        };
        HSAlertMgr.addObserver(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED, observer);
        HSAlertMgr.addObserver(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED, removed);
        // Removed at once, so the expected list has only the remaining observer's entry.
        HSAlertMgr.removeObserver(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED, removed);

        AlertDialog dialog = startSession(2).get().dialog;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work that the click posted to the main looper, so the notification has arrived
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("rate-en"), heard);
    }

    @Test
    public void rateAlertFollowsTheFetchedConfig() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        RemoteConfigServer server = RemoteConfigServer.start();
        // These system properties make HttpURLConnection requests opened without an explicit proxy
        // go through the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        final List<String> heard = new ArrayList<>();
        HSAlertMgr.addObserver(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED, (name, bundle) ->
                heard.add(bundle.getString(HSAlertMgr.HS_NOTIFICATION_ALERT_RATE_CLICKED_PARAM_ENGAGEMENTID_STRING)));
        try {
            // A second session under FRANCE misses the Default condition, so no alert shows yet.
            // The activity serves as the holder later.
            HolderActivity activity = startSession(1).get();
            // The served YAML overrides the rate alert's title and the Default EngagementID.
            server.setYaml("libFramework:\n  Alerts:\n    RateAlert:\n      Alert:\n        Title: Rate the fetched way\n"
                    + "      Conditions:\n        Default:\n          EngagementID: rate-fetched\n");
            HSConfig.fetchRemote();
            // The test waits until the fetched Default condition is visible before showing the
            // alert.
            HSHttpConnectionTest.waitUntil(() -> HSConfig.getMap("libFramework", "Alerts", "RateAlert", "Conditions", "Default").containsValue("rate-fetched"));

            HSAlertMgr.showRateAlert();
            assertEquals("Rate the fetched way", title(activity.dialog));
            activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("rate-fetched"), heard);
        } finally {
            // Cleared in finally so later tests connect directly, and so the server stops even if
            // an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void customizedAlertsTakeTheirPlacesAroundTheRateAlert() {
        final Alert before = new Alert();
        final Alert after = new Alert();
        final List<Integer> asked = new ArrayList<>();
        HSAlertMgr.setCustomizedAlertProvider(new HSAlertMgr.ICustomizedAlertProvider() {
            @Override
            public List<HSAlertMgr.IAlertNode> getAlerts(int beforeAfter) {
                // Records each position the manager asks for. BEFORE_RATE gets before, and any
                // other value gets after.
                asked.add(beforeAfter);
                return Arrays.<HSAlertMgr.IAlertNode>asList(beforeAfter == HSAlertMgr.BEFORE_RATE ? before : after);
            }
        });
        Locale.setDefault(Locale.US);

        // Before the first-launch alert, and the only alert of the session.
        ActivityController<HolderActivity> session = startSession(0);
        // In the first session the before alert takes the session's one slot, so the first-launch
        // dialog never shows.
        assertNull(session.get().dialog);
        assertEquals(1, before.shown);
        assertEquals(0, after.shown);
        // Both positions are queried even though only one alert showed.
        assertTrue(asked.containsAll(Arrays.asList(HSAlertMgr.BEFORE_RATE, HSAlertMgr.AFTER_RATE)));
        session.pause().stop();

        // The rate alert goes before the one after it.
        before.show = false;
        // With before declined, the third US session shows the rate alert, and after still waits.
        session = startSession(2);
        assertEquals("Enjoying the app?", title(session.get().dialog));
        assertEquals(0, after.shown);
        session.pause().stop();

        HSAlertMgr.delayRateAlert();
        // The delayed rate alert leaves the fourth session to after.
        startSession(3);
        assertEquals(1, after.shown);

        HSAlertMgr.showCustomizedAlert(before);
        // showCustomizedAlert showed before even though its shouldShowAlert returns false at this
        // point.
        assertEquals(2, before.shown);
    }
}
