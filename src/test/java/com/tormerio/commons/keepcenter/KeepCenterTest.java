/*
 * Tests the HSKeepCenter returned by getInstance, and the KeepCenter class behind it, against a
 * local websocket stub. It covers connecting, sending messages and getting results or ACKs, server
 * pushes, error codes for bad settings or a missing connection, and reconnect behaviour. Listener
 * and send-callback events become strings on one blocking queue, and await drains that queue until
 * a string with the expected prefix appears. Set-up starts the stub, points the JVM proxy
 * properties at it and starts a handler thread for callbacks. Tear-down removes the listener and
 * disconnects the center before stopping the stub.
 */
package com.tormerio.commons.keepcenter;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.tormerio.app.framework.HSNotificationConstant;
import com.tormerio.commons.keepcenter.HSKeepCenter.HSKeepCenterStatus;
import com.tormerio.commons.notificationcenter.HSGlobalNotificationCenter;
import com.tormerio.commons.utils.HSError;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.servers.KeepCenterServer;
import stubs.servers.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class KeepCenterTest {
    /**
     * The listener and the callback add events from the handler thread while the test thread
     * polls, so a thread-safe queue connects the two.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private KeepCenterServer server;
    private HandlerThread thread;
    private Handler handler;
    private HSKeepCenter center;

    private final HSKeepCenter.HSKeepCenterListener listener = new HSKeepCenter.HSKeepCenterListener() {
        @Override public void onKeepCenterConnected() { events.add("connected"); }
        @Override public void onKeepCenterDisconnected() { events.add("disconnected"); }
        @Override public void onKeepCenterReceivedMessage(HSKeepCenterMessage message) {
            // A pushed message becomes "command requestID body", for example "NOTIFY p1 {"n":1}".
            events.add(message.getCommand() + " " + message.getRequestID() + " " + message.getBody());
        }
    };

    private final HSKeepCenter.IMessageSendingCallback callback = new HSKeepCenter.IMessageSendingCallback() {
        @Override public void onMessageSendingFinished(boolean success, HSKeepCenterMessage message,
                HSKeepCenterMessage response, HSError error) {
            // A send result becomes "success command jsonbody code", with null for a missing
            // response or error, for example "false null 1000".
            events.add(success + " " + (response == null ? null : response.getCommand() + " " + response.getJsonbody())
                    + " " + (error == null ? null : error.getCode()));
        }
    };

    /** Points the placeholder websocket host at the stub through the JVM's proxy setting. */
    static KeepCenterServer startServer() throws Exception {
        KeepCenterServer server = new KeepCenterServer().startAndWait();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    static void stopServer(KeepCenterServer server) throws Exception {
        // The center is disconnected before the proxy settings are cleared and the stub stops.
        HSKeepCenter.getInstance().disconnect();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Discards every event not starting with expected and recomputes the remaining time on each
     * poll. When the deadline passes, poll returns null, which ends the loop and raises the
     * AssertionError. Skipped events are consumed, so a later await cannot see them.
     */
    static String await(BlockingQueue<String> queue, String expected, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        for (String event; (event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (event.startsWith(expected)) return event;
        }
        throw new AssertionError("no event " + expected);
    }

    @Before public void setUp() throws Exception {
        server = startServer();
        thread = new HandlerThread("test");
        thread.start();
        handler = new Handler(thread.getLooper());
        center = HSKeepCenter.getInstance();
        // Listener events are delivered on the handler thread, not the test thread.
        center.addListener(listener, handler);
    }

    @After public void tearDown() throws Exception {
        center.removeListener(listener);
        stopServer(server);
        thread.quit();
    }

    private void connect() throws Exception {
        // These values reappear in the connection path the stub records, "/keepcenter/m.7/s".
        center.set(7, "m", "s");
        center.connect();
        await(events, "connected", 10);
        assertEquals(HSKeepCenterStatus.CONNECTED, center.status());
    }

    /**
     * Builds a NOTIFY message in which only the request ID and the ack and response flags vary.
     */
    private HSKeepCenterMessage message(String requestID, boolean ack, boolean response) {
        return new HSKeepCenterMessage("NOTIFY", "h", "/p", requestID, "application/json", "{}", null, ack,
                response, null, null);
    }

    /**
     * Uses reflection to reach HSKeepCenter's private keepCenter field and sets that KeepCenter's
     * currentReconnectionInterval to 0, so the next reconnect does not wait. The tests call it
     * again before each reconnect they wait for.
     */
    private void reconnectIntervalZero() throws Exception {
        Field field = HSKeepCenter.class.getDeclaredField("keepCenter");
        field.setAccessible(true);
        Field interval = KeepCenter.class.getDeclaredField("currentReconnectionInterval");
        interval.setAccessible(true);
        interval.setLong(field.get(center), 0);
    }

    @Test public void sendsGetsResultAckAndPushes() throws Exception {
        SyncServer sync = new SyncServer(5);
        sync.add("a");
        connect();
        assertEquals("/keepcenter/m.7/s", server.connections.poll());

        JSONObject content = new JSONObject().put("app_id", 7).put("mid", "m").put("sesn_id", "s");
        // The CALL goes to the sync stub's host, and the RESULT below returns the stub's "a" item
        // with a null error.
        center.send(new HSKeepCenterMessage("CALL", sync.host(), "/sync", content, null, false, true), callback, handler);
        assertEquals("true RESULT {\"meta\":{\"code\":200},\"data\":{\"items\":[\"a\"],\"ack_info\":\"m@1\"}} null",
                await(events, "true", 10));
        sync.stop();

        center.send(message("r2", true, false), callback, handler);
        // With ack requested and no response requested, the center reports an ACK echoing the
        // request-id.
        assertEquals("true ACK {\"request-id\":\"r2\"} null", await(events, "true", 10));
        center.send(message("r3", false, false), callback, handler);
        // With neither flag set, the send succeeds with no response object.
        assertEquals("true null null", await(events, "true", 10));

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("request-id", "p1");
        headers.put("require-ack", "yes");
        // The require-ack header makes the center acknowledge p1, which the stub records on its
        // acks queue.
        server.push("NOTIFY", headers, "{\"n\":1}");
        assertEquals("NOTIFY p1 {\"n\":1}", await(events, "NOTIFY", 10));
        assertEquals("p1", server.acks.poll(10, TimeUnit.SECONDS));
    }

    @Test public void errorsAndTimeout() throws Exception {
        center.set(7, "m", "s");
        center.send(message(null, false, true), callback, handler);
        // Each setting below fails before any connection exists: a null request ID gives 1000, an
        // empty mid 1001, an empty session 1002, and app id 0 gives 1003. Valid settings without
        // connect give 1004.
        assertEquals("false null 1000", await(events, "false", 5));
        center.set(7, "", "s");
        center.send(message("r", false, true), callback, handler);
        assertEquals("false null 1001", await(events, "false", 5));
        center.set(7, "m", "");
        center.send(message("r", false, true), callback, handler);
        assertEquals("false null 1002", await(events, "false", 5));
        center.set(0, "m", "s");
        center.send(message("r", false, true), callback, handler);
        assertEquals("false null 1003", await(events, "false", 5));
        center.set(7, "m", "s");
        center.send(message("r", false, true), callback, handler);
        assertEquals("false null 1004", await(events, "false", 5));

        connect();
        // The server answers a NOTIFY only with an ACK, and only when asked.
        center.send(message("r5", false, true), callback, handler);
        // A response is requested here but the stub never sends one, so the send fails with 1005
        // within the eight-second wait.
        assertEquals("false null 1005", await(events, "false", 8));
    }

    @Test public void disconnectStaysClosedAbnormalCloseReconnects() throws Exception {
        connect();
        center.disconnect();
        assertEquals(HSKeepCenterStatus.CLOSED, center.status());
        await(events, "disconnected", 5);
        // After an explicit disconnect, a session-start notification brings no reconnect within a
        // second.
        HSGlobalNotificationCenter.sendNotification(HSNotificationConstant.HS_SESSION_START);
        assertNull(events.poll(1, TimeUnit.SECONDS));
        server.connections.clear();

        connect();
        reconnectIntervalZero();
        // Closing from the server side with 1001, unlike a client disconnect, triggers a
        // reconnect, leaving two recorded connections after the clear above.
        server.closeAll(1001);
        await(events, "disconnected", 5);
        await(events, "connected", 10);
        assertEquals(2, server.connections.size());

        // The server is gone: the first failure retries once, the second (refused) stops.
        reconnectIntervalZero();
        server.stop();
        await(events, "disconnected", 5);
        await(events, "disconnected", 10);
        // After the two disconnects, no further events arrive within two seconds and the status
        // stays CLOSED.
        assertNull(events.poll(2, TimeUnit.SECONDS));
        assertEquals(HSKeepCenterStatus.CLOSED, center.status());
    }

    @Test public void networkChangeAfterDisconnectStaysClosed() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(change);
        // A fresh KeepCenter is used here, so this test does not depend on the state of the center
        // returned by getInstance.
        KeepCenter keep = new KeepCenter();
        keep.addListener(listener, handler);
        keep.set(7, "m", "s");
        keep.connect();
        await(events, "connected", 10);
        keep.disconnect();
        await(events, "disconnected", 5);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        // Idling the main looper lets connectivity receivers handle the broadcast. An explicitly
        // disconnected center must not reconnect in response to it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(events.poll(3, TimeUnit.SECONDS));
        assertEquals(HSKeepCenterStatus.CLOSED, keep.status());
    }
}
