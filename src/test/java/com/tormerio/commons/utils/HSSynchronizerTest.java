/*
 * Robolectric tests of HSSynchronizer paging messages from a local SyncServer, once over plain
 * HTTP and once through HSKeepCenter. The callback turns finish and failure reports into strings
 * on a blocking queue and collects each page's items in order. The synchronizer is given a Handler
 * on a dedicated HandlerThread named "test". Each test compares the server's logged requests,
 * written as path, cursor, ack and initial flag, with the expected sequence.
 */
package com.tormerio.commons.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.tormerio.commons.keepcenter.HSKeepCenter;
import com.tormerio.commons.keepcenter.HSKeepCenter.HSKeepCenterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.EchoHttpServer;
import stubs.servers.KeepCenterServer;
import stubs.servers.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class HSSynchronizerTest {
    /**
     * Callbacks may arrive from other threads; next waits up to 10 s per result and returns null
     * on timeout, which fails the comparison.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final List<String> items = new ArrayList<String>();
    private final Context context = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private HandlerThread thread;
    private Handler handler;

    private final HSSynchronizer.ISyncResultCallBack callback = new HSSynchronizer.ISyncResultCallBack() {
        @Override public void onSyncFinished(HSSynchronizer synchronizer, int statusCode) {
            results.add("finished " + statusCode);
        }
        @Override public void onSyncFailed(HSSynchronizer synchronizer, int statusCode) {
            // Only code 1001 appends the calling thread's name, checking that this failure is
            // delivered on the handler thread.
            results.add("failed " + statusCode + (statusCode == 1001 ? " " + Thread.currentThread().getName() : ""));
        }
        @Override public boolean onNewMessageReceived(HSSynchronizer synchronizer, JSONArray page) {
            for (int i = 0; i < page.length(); i++) items.add(page.optString(i));
            return true;
        }
    };

    @Before public void setUp() throws Exception {
        // Three messages, and the expected log fits pages of two: a and b come from cursor null,
        // the next request acks m@2 and gets c, and the ack request then carries m@3.
        server = new SyncServer(2);
        server.add("a", "b", "c");
        thread = new HandlerThread("test");
        thread.start();
        // getLooper needs the thread to be running, so start comes first.
        handler = new Handler(thread.getLooper());
    }

    @After public void tearDown() {
        server.stop();
        thread.quit();
    }

    /**
     * Keep center is turned off so both sync and ack go over HTTP to the local server; mid and the
     * sync URL are the only arguments that vary.
     */
    private HSSynchronizer overHttp(String mid, String syncURL) {
        HSSynchronizer synchronizer = new HSSynchronizer(context, 7, mid, "s", "t", callback, syncURL,
                server.url("/ack"), handler);
        synchronizer.setKeepCenterEnabled(false);
        return synchronizer;
    }

    private String next() throws Exception {
        return results.poll(10, TimeUnit.SECONDS);
    }

    private void assertPagedAndAcked() throws Exception {
        assertEquals("finished 200", next());
        assertEquals(Arrays.asList("a", "b", "c"), items);
        assertEquals(Arrays.asList("/sync cursor=null ack=null initial=1", "/sync cursor=2 ack=m@2 initial=0",
                "/ack cursor=2 ack=m@3 initial=0"), new ArrayList<String>(server.requests));
    }

    /**
     * A new synchronizer with mid m resumes at cursor 2 and ack m@3, so the stored state is shared
     * between instances; only d arrives.
     */
    @Test public void pagesOverHttpAndResumesFromStoredCursor() throws Exception {
        overHttp("m", server.url("/sync")).sync();
        assertPagedAndAcked();

        server.requests.clear();
        items.clear();
        server.add("d");
        overHttp("m", server.url("/sync")).sync();
        assertEquals("finished 200", next());
        assertEquals(Arrays.asList("d"), items);
        assertEquals(Arrays.asList("/sync cursor=2 ack=m@3 initial=0", "/ack cursor=2 ack=m@4 initial=0"),
                new ArrayList<String>(server.requests));
    }

    @Test public void failuresReachOnSyncFailed() throws Exception {
        // Expected codes per input: a null mid gives 400, a host with a space gives 1002, an
        // unknown path gives 1001 on the test thread, an empty body from the echo server gives
        // 400, and an unreadable stored cursor gives 500.
        overHttp(null, server.url("/sync")).sync();
        assertEquals("failed 400", next());
        overHttp("m", "http://bad host/sync").sync();
        assertEquals("failed 1002", next());
        overHttp("m", server.url("/none")).sync();
        assertEquals("failed 1001 test", next());
        EchoHttpServer echo = EchoHttpServer.start();
        overHttp("m", echo.getURL() + "/bytes/0").sync();
        assertEquals("failed 400", next());
        echo.stop();
        // The cursor is stored in default preferences under a key built from mid m and t.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("HSSynchronizer_cursor:m:t", "not-a-cursor").commit();
        overHttp("m", server.url("/sync")).sync();
        assertEquals("failed 500", next());
    }

    @Test public void pagesOverKeepCenter() throws Exception {
        KeepCenterServer keepCenter = new KeepCenterServer().startAndWait();
        System.setProperty("http.proxyHost", keepCenter.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(keepCenter.getPort()));
        try {
            HSKeepCenter.getInstance().set(7, "m", "s");
            HSKeepCenter.getInstance().connect();
            // Polls up to 100 times at 50 ms, about 5 s, for CONNECTED; there is no assert here,
            // so a failed connection shows up as a failing paging check.
            for (int i = 0; i < 100 && HSKeepCenter.getInstance().status() != HSKeepCenterStatus.CONNECTED; i++) {
                Thread.sleep(50);
            }
            // Given a host and paths rather than URLs, this synchronizer must produce the same
            // request log as the HTTP path.
            new HSSynchronizer(context, 7, "m", "s", "t", callback, server.host(), "/sync", "/ack", handler).sync();
            assertPagedAndAcked();
        } finally {
            // The keep center is a process-wide singleton and the proxy properties are JVM-wide,
            // so both are reset even when the test fails.
            HSKeepCenter.getInstance().disconnect();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            keepCenter.stop();
        }
    }
}
