/*
 * Robolectric tests of what the framework does as the app starts and runs. They cover launch
 * records across repeated Application.onCreate calls, moving old records out of the default
 * preferences, version-name values, and config look-ups by path. They also cover session
 * notifications as an activity enters and leaves the foreground, push broadcasts,
 * signature-dependent logging, the home-key tracker and the UI status observable. One observer
 * records each notification's name and bundle into parallel lists, and the After method
 * unregisters it from the static global center. Stored state is seeded and read through the same
 * preferences file that HSPreferenceHelper uses.
 */
package com.tormerio.app.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.tormerio.app.alerts.impl.AlertMgrTest.HolderActivity;
import com.tormerio.app.framework.inner.HomeKeyTracker;
import com.tormerio.app.framework.inner.SessionMgr;
import com.tormerio.app.framework.inner.UIStatusObservable;
import com.tormerio.app.push.impl.PushMgr;
import com.tormerio.app.utils.HSVersionControlUtils;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;
import com.tormerio.commons.utils.HSLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Base64 certificate that signWith installs as the package signature for the case where HSLog
     * prints.
     */
    private static final String DEBUG_CERT = "MIIBhzCCAS2gAwIBAgIIXLfRL4aijsQwCgYIKoZIzj0EAwIwNzELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0FuZHJvaWQxFjAUBgNVBAMTDUFuZHJvaWQgRGVidWcwIBcNMjYxMjE2MTk0MzExWhgPMjEyNjExMjIxOTQzMTFaMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE7bun7f7J/h65g2hx+UDn2GUCqjZ+AasKQb4f9jS56poPQXcO8Sa0VOibwvEmIahDvKWKyHVohcR9T8w72uSGq6MhMB8wHQYDVR0OBBYEFHxm9HgqADB8BHD+P2PUasw1foyqMAoGCCqGSM49BAMCA0gAMEUCIG13y87XVKJklfbLZDzObKitcjNExCDh2Y4p9pBJKkUOAiEA9vGsc8LXz7pUkY+/ZvhA75hPZOBLXNnAHZE3C6T+xCs=";
    /**
     * Its counterpart for the case where HSLog stays silent; it is also restored at the end of
     * that test.
     */
    private static final String RELEASE_CERT = "MIIBYTCCAQegAwIBAgIIVfyAlKFCc64wCgYIKoZIzj0EAwIwJDEQMA4GA1UEChMHRXhhbXBsZTEQMA4GA1UEAxMHUmVsZWFzZTAgFw0yNjEyMTYxOTQzMTNaGA8yMTI2MTEyMjE5NDMxM1owJDEQMA4GA1UEChMHRXhhbXBsZTEQMA4GA1UEAxMHUmVsZWFzZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHCQnoZf66aCZKoAWP8WT0g+lOobIs5WD5OvURxnYJqTQOtbD8f3RCwPNHzx3r/R4C4skffmBf0pBQElUkR3z/ijITAfMB0GA1UdDgQWBBQL3aebz6jE+l6qprZWk/sOngryMzAKBggqhkjOPQQDAgNIADBFAiAVTlRGXWIV64Cv9ocEn8W4FN4tbj1QLEuxcWx4XkWVeAIhAIgCjYC6EknCWcN98z1emR5uH5YlWQg4z1UTO3VHxil9";

    /**
     * Each extra onCreate call on this application counts as one more launch in the tests below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /**
     * Parallel to received: index i of both lists belongs to the same notification.
     */
    private final List<HSBundle> bundles = new ArrayList<>();
    private final INotificationObserver observer = new INotificationObserver() {
        @Override
        public void onReceive(String name, HSBundle bundle) {
            received.add(name);
            bundles.add(bundle);
        }
    };

    @After
    public void removeObservers() {
        // The global center outlives each test, so an observer left registered would keep
        // recording. Removing one that was never added does nothing.
        HSGlobalNotificationCenter.removeObserver(HSNotificationConstant.HS_SESSION_START, observer);
        HSGlobalNotificationCenter.removeObserver(HSNotificationConstant.HS_SESSION_END, observer);
        HSGlobalNotificationCenter.removeObserver(HSNotificationConstant.HS_PUSH_MSG_RECEIVED, observer);
    }

    private PackageInfo packageInfo() {
        // The package info that the package manager serves, so setting versionCode or signatures
        // here changes what the next onCreate or HSLog initialization sees.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    @Test
    public void launchRecordsCountUpAndSurviveRestarts() {
        HSApplication.HSLaunchInfo first = HSApplication.getFirstLaunchInfo();
        assertEquals(1, first.launchId);
        assertEquals(1, first.appVersionCode);
        assertEquals("1.0.0", first.appVersionName);
        // The first launch is also the last and the current launch, held as one object.
        assertSame(first, HSApplication.getLastLaunchInfo());
        assertSame(first, HSApplication.getCurrentLaunchInfo());
        assertTrue(HSVersionControlUtils.isFirstLaunchSinceInstallation());
        String uuid = HSApplication.getInstallationUUID();
        // 36 characters is the textual UUID form: hex groups of 8, 4, 4, 4 and 12 joined by
        // hyphens.
        assertEquals(36, uuid.length());

        // In the second launch, current becomes 2 while first and last (the previous launch) stay
        // at 1, and the UUID is kept.
        app.onCreate();
        assertEquals(2, HSApplication.getCurrentLaunchInfo().launchId);
        assertEquals(1, HSApplication.getFirstLaunchInfo().launchId);
        assertEquals(1, HSApplication.getLastLaunchInfo().launchId);
        assertEquals(uuid, HSApplication.getInstallationUUID());
        assertFalse(HSVersionControlUtils.isFirstLaunchSinceInstallation());
        assertFalse(HSVersionControlUtils.isFirstLaunchSinceUpgrade());

        // A higher versionCode makes the third launch the first since an upgrade.
        packageInfo().versionCode = 2;
        app.onCreate();
        assertEquals(3, HSApplication.getCurrentLaunchInfo().launchId);
        assertTrue(HSVersionControlUtils.isFirstLaunchSinceUpgrade());
    }

    @Test
    public void recordWithoutVersionCodeParsesAndMalformedOneIsDropped() {
        SharedPreferences pref = app.getSharedPreferences("hs.app.framework", 0);
        // An unparsable first record and a last record without appVersionCode, stored as they
        // would be before this launch.
        pref.edit().putString("hs.app.application.first_launch_info", "{not json")
                .putString("hs.app.application.last_launch_info",
                        "{\"launchId\":4,\"appVersion\":\"0.9.0\",\"osVersion\":\"14\"}").commit();
        app.onCreate();
        // The missing version code reads as -1. With the first record dropped, the last record is
        // returned as the first too, as the same object.
        assertEquals(-1, HSApplication.getLastLaunchInfo().appVersionCode);
        assertSame(HSApplication.getLastLaunchInfo(), HSApplication.getFirstLaunchInfo());
        // The current launch ID is the last one plus one: 4 + 1 = 5.
        assertEquals(5, HSApplication.getCurrentLaunchInfo().launchId);
        // With no stored version code the version names are compared.
        assertTrue(HSVersionControlUtils.isFirstLaunchSinceUpgrade());
        // The OS went from release "14" to "15".
        assertTrue(HSVersionControlUtils.isFirstLaunchSinceOSUpgrade());
    }

    @Test
    public void versionNamesCompareByTheirFirstThreeNumbers() {
        // A missing third number counts as 0, so 1.2 equals 1.2.0, and null gives 0.
        assertEquals(HSVersionControlUtils.valueOf("1.2.0"), HSVersionControlUtils.valueOf("1.2"));
        assertEquals(0, HSVersionControlUtils.valueOf(null));
        // 1.2.123 and 1.2.1234 give the same value, and 3.0.0 beats 2.999.999, so a higher first
        // number outweighs the rest.
        assertEquals(HSVersionControlUtils.valueOf("1.2.123"), HSVersionControlUtils.valueOf("1.2.1234"));
        assertTrue(HSVersionControlUtils.valueOf("3.0.0") > HSVersionControlUtils.valueOf("2.999.999"));
    }

    @Test
    public void version0RecordsMoveOnceOnUpgrade() {
        // Emptied so the only records are those in the default SharedPreferences, which the next
        // onCreate moves.
        app.getSharedPreferences("hs.app.framework", 0).edit().clear().commit();
        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(app);
        old.edit().putString("hs.app.application.installation_uuid", "old-uuid")
                .putString("hs.app.application.first_launch_info",
                        "{\"launchId\":1,\"appVersionCode\":0,\"appVersion\":\"0.9.0\",\"osVersion\":\"14\"}")
                .putString("hs.app.application.last_launch_info",
                        "{\"launchId\":7,\"appVersionCode\":0,\"appVersion\":\"0.9.0\",\"osVersion\":\"14\"}")
                .putInt("hs.app.session.total_session_count", 9).commit();
        // After the move the old UUID stays, the launch ID is 7 + 1 = 8, and the next session
        // takes 9 + 1 = 10.
        app.onCreate();
        assertEquals("old-uuid", HSApplication.getInstallationUUID());
        assertEquals(8, HSApplication.getCurrentLaunchInfo().launchId);
        Robolectric.buildActivity(HolderActivity.class).setup();
        assertEquals(10, SessionMgr.getInstance().getCurrentSessionId());

        // The 99 written to the old file after the move is not read again: the upgrade launch
        // counts on from 8 to 9, and the framework file keeps 10.
        old.edit().putInt("hs.app.session.total_session_count", 99).commit();
        packageInfo().versionCode = 2;
        app.onCreate();
        assertEquals(9, HSApplication.getCurrentLaunchInfo().launchId);
        assertEquals(10, app.getSharedPreferences("hs.app.framework", 0)
                .getInt("hs.app.session.total_session_count", 0));

        // Records of the same version name: the upgrade is not marked done, yet later starts count on.
        app.getSharedPreferences("hs.app.framework", 0).edit().clear().commit();
        old.edit().putString("hs.app.application.installation_uuid", "old-uuid")
                .putString("hs.app.application.first_launch_info", "{\"launchId\":1,\"appVersion\":\"1.0.0\",\"osVersion\":\"14\"}")
                .putString("hs.app.application.last_launch_info", "{\"launchId\":12,\"appVersion\":\"1.0.0\",\"osVersion\":\"14\"}").commit();
        // Each pass is one more launch: first stays 1, last is the previous launch, and current
        // counts 13, 14, 15.
        for (int launchId = 13; launchId <= 15; launchId++) {
            app.onCreate();
            assertEquals(1, HSApplication.getFirstLaunchInfo().launchId);
            assertEquals(launchId - 1, HSApplication.getLastLaunchInfo().launchId);
            assertEquals(launchId, HSApplication.getCurrentLaunchInfo().launchId);
        }
        // The UUID read from the old file survives all three launches.
        assertEquals("old-uuid", HSApplication.getInstallationUUID());
    }

    @Test
    public void configValuesReadByPath() {
        assertTrue(HSConfig.exists("libSocialFoundation", "KeepCenter", "Enabled"));
        assertTrue(HSConfig.getBoolean("libSocialFoundation", "KeepCenter", "Enabled"));
        assertEquals("ws://keepcenter.example.com/keepcenter",
                HSConfig.getString("libSocialFoundation", "KeepCenter", "WebSocketURL"));
        assertNotNull(HSConfig.getMap("libSocialFoundation", "KeepCenter"));
        // getMap returns the same object as the raw config entry, not a copy.
        assertSame(HSConfig.getConfigMap().get("libCommons"), HSConfig.getMap("libCommons"));
        assertFalse(HSConfig.exists("libCommons", "Missing"));
        // Missing paths give null, 0, 0f or false depending on type, while each opt method returns
        // the default it was given.
        assertNull(HSConfig.getString("libCommons", "Missing"));
        assertNull(HSConfig.getList("libCommons", "Config"));
        assertNull(HSConfig.getDate("libCommons", "Missing"));
        assertEquals(0, HSConfig.getInteger("libCommons", "Missing"));
        assertEquals(0f, HSConfig.getFloat("libCommons", "Missing"), 0f);
        // A path running past a missing key still yields false rather than an error.
        assertFalse(HSConfig.getBoolean("libCommons", "Config", "Missing", "Deeper"));
        assertEquals(7, HSConfig.optInteger(7, "libCommons", "Missing"));
        assertEquals(1.5f, HSConfig.optFloat(1.5f, "libCommons", "Missing"), 0f);
        assertTrue(HSConfig.optBoolean(true, "libCommons", "Missing"));
        assertEquals("d", HSConfig.optString("d", "libCommons", "Missing"));
        assertNull(HSConfig.optDate(null, "libCommons", "Missing"));
    }

    @Test
    public void sessionsFollowTheForeground() {
        HSGlobalNotificationCenter.addObserver(HSNotificationConstant.HS_SESSION_START, observer);
        HSGlobalNotificationCenter.addObserver(HSNotificationConstant.HS_SESSION_END, observer);
        // setup brings the activity to the foreground and starts session 1, which is the first of
        // this launch and the first since installation.
        ActivityController<HolderActivity> controller = Robolectric.buildActivity(HolderActivity.class).setup();
        assertEquals(1, SessionMgr.getInstance().getCurrentSessionId());
        assertTrue(SessionMgr.getInstance().isFirstSessionInCurrentLaunch());
        assertTrue(HSVersionControlUtils.isFirstSessionSinceInstallation());
        assertSame(controller.get(), HSSessionMgr.getTopActivity());

        // Leaving the foreground ends the session and clears the top activity.
        controller.pause().stop();
        assertNull(HSSessionMgr.getTopActivity());
        // Returning starts session 2 in the same launch, so the first-session flags turn false.
        controller.restart().resume();
        assertEquals(2, SessionMgr.getInstance().getCurrentSessionId());
        assertFalse(SessionMgr.getInstance().isFirstSessionInCurrentLaunch());
        assertFalse(HSVersionControlUtils.isFirstSessionSinceInstallation());
        assertEquals(3, received.size());
        assertEquals(HSNotificationConstant.HS_SESSION_START, received.get(0));
        assertEquals(HSNotificationConstant.HS_SESSION_END, received.get(1));
        assertEquals(HSNotificationConstant.HS_SESSION_START, received.get(2));
    }

    @Test
    public void pushMessageIsSentWithItsIntent() {
        HSGlobalNotificationCenter.addObserver(HSNotificationConstant.HS_PUSH_MSG_RECEIVED, observer);
        Intent push = new Intent(PushMgr.ACTION_PUSH_RECEIVE).putExtra("message", "hello");
        // idle runs the main looper, so the broadcast's receiver has run before the checks.
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        Intent delivered = (Intent) bundles.get(0)
                .getObject(HSNotificationConstant.HS_PUSH_MSG_RECEIVED_PARAM_MSG_INTENT);
        assertEquals("hello", delivered.getStringExtra("message"));
    }

    private void signWith(String cert) throws Exception {
        packageInfo().signatures = new Signature[] {new Signature(Base64.decode(cert, Base64.DEFAULT))};
        // HSLog's private static flag is reset by reflection, so its next call initializes again
        // and sees the new signature.
        Field hasInit = HSLog.class.getDeclaredField("hasInit");
        hasInit.setAccessible(true);
        hasInit.set(null, false);
    }

    @Test
    public void logPrintsOnlyInDebugSignedBuild() throws Exception {
        try {
            signWith(RELEASE_CERT);
            // Cleared so logs from earlier in the run do not count.
            ShadowLog.clear();
            HSLog.d("hidden");
            // The release signature leaves the caller's tag without entries.
            assertTrue(ShadowLog.getLogsForTag("AppStartTest").isEmpty());

            signWith(DEBUG_CERT);
            HSLog.d("shown");
            HSLog.w("Net", "tagged");
            // When debug-signed, HSLog.d logs under the calling class's name with the message at
            // the end. A tagged call prefixes its tag, giving Net-AppStartTest.
            assertTrue(ShadowLog.getLogsForTag("AppStartTest").get(0).msg.endsWith(": shown"));
            assertEquals(1, ShadowLog.getLogsForTag("Net-AppStartTest").size());
        } finally {
            // Restores release signing even when an assertion fails, so later tests log nothing.
            signWith(RELEASE_CERT);
        }
    }

    @Test
    public void homeKeyTrackerReportsOnlyTheHomeKey() {
        HomeKeyTracker tracker = new HomeKeyTracker(app);
        tracker.startTracker();
        // A close-system-dialogs broadcast with another reason, here recentapps, leaves the flag
        // false.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // Each idle lets the tracker's receiver run before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tracker.isHomeKeyPressed());
        // Only the homekey reason sets it.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracker.isHomeKeyPressed());
        tracker.stopTracker();
    }

    @Test
    public void uiStatusObservableDeliversTheEvent() {
        final List<Object> events = new ArrayList<>();
        Observer uiObserver = new Observer() {
            @Override
            public void update(Observable observable, Object event) {
                events.add(event);
            }
        };
        UIStatusObservable.getInstance().addObserver(uiObserver);
        UIStatusObservable.getInstance().notifyUIStatusChange(
                new UIStatusObservable.UIStatusEvent(UIStatusObservable.UIStatusEvent.EVENT_UI_DISAPPEAR_BY_HOME));
        UIStatusObservable.getInstance().deleteObserver(uiObserver);
        assertEquals(UIStatusObservable.UIStatusEvent.EVENT_UI_DISAPPEAR_BY_HOME,
                ((UIStatusObservable.UIStatusEvent) events.get(0)).getReason());
    }
}
