/*
 * Boots the app under Robolectric, prints the launch records and one config value, then serves a
 * remote config from a stub server and prints the value it served. The JVM's HTTP proxy properties
 * point at the stub, so the remote config request reaches it. They are set before
 * HSConfig.fetchRemote, so they are in place before the request opens its connection. The test
 * then waits for the config-changed notification while running the main looper. Last, it brings
 * MainActivity up and prints the session id; MainActivity keeps the dialog it last showed so that
 * dismissDialog can close it.
 */
package com.tormerio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.app.framework.activity.IDialogHolder;
import com.tormerio.app.framework.inner.SessionMgr;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;
import com.tormerio.commons.utils.HSBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.RemoteConfigServer;

/**
 * Starts the app as a host would: Robolectric boots HSApplication from the manifest, then an
 * activity comes to the foreground. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** The host app's screen: it shows the dialogs the framework hands it. */
    public static class MainActivity extends Activity implements IDialogHolder {
        private AlertDialog dialog;

        @Override
        public boolean showDialog(AlertDialog dialog) {
            this.dialog = dialog;
            dialog.show();
            // shadowOf gives Robolectric's view of the dialog, which exposes the title that was
            // set on it.
            System.out.println("alert shown: " + shadowOf(dialog).getTitle());
            return true;
        }

        @Override
        public void dismissDialog() {
            // Before any dialog was shown there is nothing to dismiss.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("first launch:   " + HSApplication.getFirstLaunchInfo());
        System.out.println("last launch:    " + HSApplication.getLastLaunchInfo());
        System.out.println("current launch: " + HSApplication.getCurrentLaunchInfo());
        System.out.println("config WebSocketURL: "
                + HSConfig.getString("libSocialFoundation", "KeepCenter", "WebSocketURL"));

        // The remote config comes from the stub server; config.example.com reaches it as a proxy.
        RemoteConfigServer server = RemoteConfigServer.start();
        server.setYaml("libCommons:\n  Config:\n    RestrictedUserDescription: served by the stub\n");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals but still has to set the flag.
        final boolean[] changed = {false};
        HSGlobalNotificationCenter.addObserver(HSConfig.HS_NOTIFICATION_CONFIG_CHANGED, new INotificationObserver() {
            @Override
            public void onReceive(String notificationName, HSBundle bundle) {
                changed[0] = true;
            }
        });
        HSConfig.fetchRemote();
        // Polls at most 500 times with a 10 ms sleep, so roughly five seconds plus looper work.
        // Each idle lets tasks posted to the main looper run, so a notification delivered there
        // can arrive. The loop stops early once the observer sets the flag; on timeout the test
        // goes on and prints whatever the config holds.
        for (int i = 0; i < 500 && !changed[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the fetch finished, the served value is already merged in memory, so the server is no
        // longer needed for the read below.
        server.stop();
        System.out.println("remote config RestrictedUserDescription: " + HSConfig.getRestrictedUserDescription());

        // setup drives the activity through create, start and resume; the idle that follows runs
        // the tasks those steps posted to the main looper.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("session id: " + SessionMgr.getInstance().getCurrentSessionId());
    }
}
