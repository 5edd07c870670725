/*
 * Exercises HSConfig.fetchRemote against a local stub server that serves YAML set by each test and
 * records the requests it receives. The JVM HTTP proxy properties route the config request to the
 * stub. The fetch helper waits for the config-changed notification. The tests then check the
 * merged values, the segment token that was sent, and what a later HSConfig.init keeps.
 */
package com.tormerio.commons.config;

import static org.junit.Assert.*;

import android.content.Context;

import com.tormerio.commons.connection.HSHttpConnectionTest;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.notificationcenter.INotificationObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.RemoteConfigServer;

/** The shipped config names config.example.com; the JVM's HTTP proxy points it at the stub. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private RemoteConfigServer server;

    @Before public void setUp() throws Exception {
        server = RemoteConfigServer.start();
        // The proxy properties can only be set after the stub starts, because its port is known
        // only then.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After public void tearDown() {
        // Clearing the proxy properties keeps later tests from routing HTTP through the stopped
        // stub.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private void fetch() throws Exception {
        final List<String> received = new ArrayList<>();
        // The observer records notification names. fetch waits for exactly one, pumping the main
        // looper through waitUntil, and removes the observer in finally even when the wait fails.
        INotificationObserver observer = (name, bundle) -> received.add(name);
        HSGlobalNotificationCenter.addObserver(HSConfig.HS_NOTIFICATION_CONFIG_CHANGED, observer);
        try {
            HSConfig.fetchRemote();
            HSHttpConnectionTest.waitUntil(() -> received.size() == 1);
        } finally {
            HSGlobalNotificationCenter.removeObserver(HSConfig.HS_NOTIFICATION_CONFIG_CHANGED, observer);
        }
    }

    @Test public void fetchRemoteMergesCachesAndNotifies() throws Exception {
        assertFalse(HSConfig.isRestrictedUser());
        server.setYaml("libCommons:\n  Config:\n    RestrictedUser: true\n    RestrictedUserDescription: Not in your region\n");
        HSConfig.setSegmentToken(7);
        fetch();

        assertEquals("7", server.getLastSegmentToken());
        assertTrue(HSConfig.isRestrictedUser());
        assertEquals("Not in your region", HSConfig.getRestrictedUserDescription());
        // The merge keeps values the served YAML leaves out, such as SigKey, which still reads
        // "1".
        assertEquals("1", HSConfig.getString("libCommons", "Connection", "SigKey"));

        Context context = RuntimeEnvironment.getApplication();
        // Re-initialising with false leaves the fetched restriction in place. With true it is
        // gone, and the description reads as empty.
        HSConfig.init(context, "config-r.ya", false);
        assertTrue(HSConfig.isRestrictedUser());
        HSConfig.init(context, "config-r.ya", true);
        assertFalse(HSConfig.isRestrictedUser());
        assertEquals("", HSConfig.getRestrictedUserDescription());
    }

    @Test public void withoutSegmentTokenNoneIsSent() throws Exception {
        server.setYaml("libCommons:\n  Config:\n    RestrictedUser: false\n");
        fetch();
        // Exactly one request reaches the stub, and since no segment token was set in this test,
        // none is sent with it.
        assertEquals(1, server.getRequestCount());
        assertNull(server.getLastSegmentToken());
    }
}
