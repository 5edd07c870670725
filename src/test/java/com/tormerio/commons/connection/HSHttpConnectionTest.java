/*
 * Tests HSHttpConnection against a local echo server on every HttpEngineType. It covers request
 * methods, params, headers, the order of async listener calls, file upload and download, multipart
 * bodies, cancellation and error codes. The /echo path answers with JSON describing the method,
 * query, headers and body it received. The /bytes paths return bodies of a requested size, and the
 * /status paths return a chosen status code. waitUntil is public static so other test classes can
 * also pump the Robolectric main looper while waiting.
 */
package com.tormerio.commons.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.connection.httplib.HttpRequest.HttpEngineType;
import com.tormerio.commons.connection.httplib.HttpRequest.Method;
import com.tormerio.commons.utils.HSError;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.EchoHttpServer;

@RunWith(RobolectricTestRunner.class)
public class HSHttpConnectionTest {
    /**
     * Most tests loop over values(), so their bodies run once per engine and a new engine type is
     * covered without changes.
     */
    private static final HttpEngineType[] ENGINES = HttpEngineType.values();
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private EchoHttpServer server;

    @Before public void setUp() throws Exception { server = EchoHttpServer.start(); }
    @After public void tearDown() { server.stop(); }

    private HSHttpConnection connection(String path, Method method, HttpEngineType engine) {
        // setHttpEngine returns the connection, which the chained builder-style calls in the tests
        // rely on.
        return new HSHttpConnection(server.getURL() + path, method).setHttpEngine(engine);
    }

    /**
     * Fails with the URL and error in the message before the body is parsed, so a failed request
     * shows its cause instead of a JSON parse error.
     */
    private JSONObject echo(HSHttpConnection connection) throws Exception {
        connection.startSync();
        assertTrue(connection.getURL() + " " + connection.getError(), connection.isSucceeded());
        return connection.getBodyJSON();
    }

    /**
     * Polls up to 500 times with a 10 ms sleep, about five seconds. Each round idles the main
     * looper so callbacks posted to it run, and the final assert fails if the condition still does
     * not hold.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test public void methodsParamsAndHeadersOnBothEngines() throws Exception {
        for (HttpEngineType engine : ENGINES) {
            HSHttpConnection get = connection("/echo", Method.GET, engine)
                    .putRequestParam("q", "a b").addHeader("X-Test", "t1").setUserAgent("agent");
            JSONObject echo = echo(get);
            assertEquals("GET", echo.getString("method"));
            // The space in "a b" is sent percent-encoded as %20, not as a plus sign.
            assertEquals("q=a%20b", echo.getString("query"));
            // The echo reports header names with only the first letter capitalised, hence the
            // X-test and User-agent keys.
            assertEquals("t1", echo.getJSONObject("headers").getString("X-test"));
            assertEquals("agent", echo.getJSONObject("headers").getString("User-agent"));
            assertEquals("GET", get.getHeaderField("X-echo-method"));

            echo = echo(connection("/echo", Method.POST, engine).setRequestBody("posted"));
            assertEquals("POST posted", echo.getString("method") + " " + echo.getString("body"));
            echo = echo(connection("/echo", Method.PUT, engine).setRequestBody("put"));
            assertEquals("PUT put", echo.getString("method") + " " + echo.getString("body"));
            assertEquals("DELETE", echo(connection("/echo", Method.DELETE, engine)).getString("method"));

            HSHttpConnection head = connection("/echo", Method.HEAD, engine);
            head.startSync();
            assertTrue(engine + " " + head.getError(), head.isSucceeded());
            assertEquals("HEAD", head.getHeaderField("X-echo-method"));
            // A HEAD answer still carries the echo header but has an empty body.
            assertEquals(0, head.getBody().length);
        }
    }

    @Test public void asyncCallbacksArriveInOrderOnTheHandler() throws Exception {
        for (HttpEngineType engine : ENGINES) {
            final List<String> calls = new ArrayList<>();
            HSHttpConnection connection = connection("/bytes/100000", Method.GET, engine);
            connection.setHeaderReceivedListener(c -> calls.add("header"))
                    .setDataReceivedListener((c, data, size, total) -> {
                        // A 100000-byte body may arrive in several chunks, so only the first is
                        // recorded and the expected list stays at three entries.
                        if (!calls.contains("data")) calls.add("data");
                    })
                    .setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {
                        public void onConnectionFailed(HSHttpConnection c, HSError e) { calls.add("failed"); }
                        public void onConnectionFinished(HSHttpConnection c) {
                            // Finished runs on the main looper because startAsync was handed a
                            // Handler bound to it.
                            assertEquals(Looper.getMainLooper(), Looper.myLooper());
                            calls.add("finished");
                        }
                    });
            connection.startAsync(new Handler(Looper.getMainLooper()));
            waitUntil(() -> calls.size() == 3);
            // A failed connection would record "failed" instead of "finished", breaking this list.
            assertEquals(engine.name(), "[header, data, finished]", calls.toString());
            assertEquals(100000, connection.getBody().length);
            assertTrue(connection.isSucceeded());
        }
    }

    @Test public void uploadFromFileAndDownloadToFile() throws Exception {
        for (HttpEngineType engine : ENGINES) {
            File upload = folder.newFile();
            Files.write(upload.toPath(), "file content".getBytes());
            JSONObject echo = echo(connection("/echo", Method.PUT, engine).setUploadFile(upload));
            assertEquals("file content", echo.getString("body"));

            File download = new File(folder.getRoot(), "download");
            echo(connection("/bytes/20000", Method.GET, engine).setDownloadFile(download));
            byte[] data = Files.readAllBytes(download.toPath());
            assertEquals(20000, data.length);
            // The expected value follows the stub's byte pattern of index modulo 251, and checking
            // the last index shows the whole body reached the file.
            assertEquals((byte) (19999 % 251), data[19999]);
        }
    }

    @Test public void multipartSendsValueAndFileParts() throws Exception {
        for (HttpEngineType engine : ENGINES) {
            File file = folder.newFile();
            Files.write(file.toPath(), "file bytes".getBytes());
            final List<Long> sent = new ArrayList<>();
            // Adding parts turns the request into a multipart POST even though GET is passed, as
            // the method assertion below shows.
            HSHttpConnection connection = connection("/echo", Method.GET, engine)
                    .addParamPart("name", "value").addFilePart("file", "a.txt", "text/plain", file)
                    .setDataSentListener((c, size) -> sent.add(size));
            JSONObject echo = echo(connection);
            assertEquals("POST", echo.getString("method"));
            assertTrue(echo.getJSONObject("headers").getString("Content-type").startsWith("multipart/form-data; boundary="));
            String body = echo.getString("body");
            // (?s) lets .* match across the generated boundary text. The parts must appear in the
            // order added, each closed by CRLF, with the final boundary ending in "--".
            assertTrue(body, body.matches("(?s)--.*name=\"name\"\r\n\r\nvalue\r\n--.*name=\"file\"; filename=\"a.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nfile bytes\r\n--.*--\r\n"));
            // The sent listener fires once with 10, the length of "file bytes", rather than with
            // the size of the whole multipart body.
            assertEquals("[10]", sent.toString());
        }
    }

    @Test public void cancelStopsTheCallbacks() throws Exception {
        final List<String> calls = new ArrayList<>();
        // The 300 ms server delay keeps the request in flight, so cancel lands before any header
        // arrives.
        HSHttpConnection connection = connection("/echo?delay=300", Method.GET, ENGINES[0]);
        connection.setHeaderReceivedListener(c -> calls.add("header"));
        connection.startAsync(new Handler(Looper.getMainLooper()));
        connection.cancel();
        // Sleeping past the delay and then idling the main looper gives any late callback its
        // chance to run, so an empty list shows that none was delivered.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", calls.toString());
        assertEquals(HSHttpConnection.HSConnectionStatus.Canceled, connection.getStatus());
        assertFalse(connection.isSucceeded());
    }

    @Test public void errorsGiveTheirCodes() throws Exception {
        // An unparseable URL fails with URL_INVALID without any server involved.
        HSHttpConnection invalid = new HSHttpConnection("not a url");
        invalid.startSync();
        assertEquals(HSHttpConnection.HS_CONNECTION_ERROR_URL_INVALID, invalid.getError().getCode());
        assertFalse(invalid.isSucceeded());

        HSHttpConnection missing = connection("/echo", Method.POST, ENGINES[0])
                .setUploadFile(new File(folder.getRoot(), "missing"));
        missing.startSync();
        assertEquals(HSHttpConnection.HS_CONNECTION_ERROR_FILE_NOT_FOUND, missing.getError().getCode());

        // Starting and then stopping a second server yields a port with no listener, so each
        // engine's connection is refused and reported as ERROR_UNKNOWN.
        EchoHttpServer stopped = EchoHttpServer.start();
        String unreachable = stopped.getURL() + "/echo";
        stopped.stop();
        for (HttpEngineType engine : ENGINES) {
            HSHttpConnection refused = new HSHttpConnection(unreachable).setHttpEngine(engine);
            refused.startSync();
            assertNotNull(engine.name(), refused.getError());
            assertEquals(HSHttpConnection.HS_CONNECTION_ERROR_UNKNOWN, refused.getError().getCode());

            HSHttpConnection notFound = connection("/status/404", Method.GET, engine);
            notFound.startSync();
            assertEquals(404, notFound.getResponseCode());
            // A 404 still has its body read, yet the connection does not count as succeeded.
            assertEquals("status 404", notFound.getBodyString());
            assertFalse(notFound.isSucceeded());

            // A connection runs only once: a second startSync on it reports ALREADY_RUN.
            notFound.startSync();
            assertEquals(HSHttpConnection.HS_CONNECTION_ERROR_ALREADY_RUN, notFound.getError().getCode());
        }
    }
}
