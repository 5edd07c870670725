// Stub of the KeepCenter websocket server the library's KeepCenter talks to. Frames are text:
// a command line, "key:value" header lines, a blank line and the body. It ACKs a frame that asks
// for it (with a JSON body), answers a CALL by POSTing its body to http://host+path and returning
// the JSON as RESULT (ERROR when that fails), records the client's ACKs, and can push a message.
package stubs.servers;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class KeepCenterServer extends WebSocketServer {

    /** request-ids of the ACKs the clients sent. */
    public final BlockingQueue<String> acks = new LinkedBlockingQueue<String>();
    /** Resource paths the clients connected to ("/keepcenter/mid.appID/session"). */
    public final BlockingQueue<String> connections = new LinkedBlockingQueue<String>();

    private final CountDownLatch started = new CountDownLatch(1);

    public KeepCenterServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    /** Starts on loopback and returns once it listens. */
    public KeepCenterServer startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return this;
    }

    /** Sends a frame to every connected client. */
    public void push(String command, Map<String, String> headers, String body) {
        broadcast(frame(command, headers, body));
    }

    /** Closes every connection with the given close code (1000 is a normal close). */
    public void closeAll(int code) {
        for (WebSocket conn : getConnections()) {
            conn.close(code, "closed by server");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        connections.add(handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(final WebSocket conn, String message) {
        // Frames end with "\n\0".
        String text = message.endsWith("\0") ? message.substring(0, message.length() - 1) : message;
        int split = text.indexOf("\n\n");
        String head = split < 0 ? text.trim() : text.substring(0, split);
        final String body = split < 0 ? "" : text.substring(split + 2).replaceAll("\n$", "");
        String[] lines = head.split("\n");
        String command = lines[0];
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        final String requestID = headers.get("request-id");

        if ("ACK".equals(command)) {
            acks.add(String.valueOf(requestID));
            return;
        }
        if ("yes".equals(headers.get("require-ack"))) {
            Map<String, String> ack = new LinkedHashMap<String, String>();
            ack.put("request-id", requestID);
            ack.put("content-type", "application/json");
            conn.send(frame("ACK", ack, "{\"request-id\":\"" + requestID + "\"}"));
        }
        if ("CALL".equals(command)) {
            // The HTTP call runs off the socket thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> reply = new LinkedHashMap<String, String>();
                    reply.put("request-id", requestID);
                    try {
                        String json = post("http://" + headers.get("host") + headers.get("path"),
                                headers.get("content-type"), body);
                        reply.put("content-type", "application/json");
                        conn.send(frame("RESULT", reply, json));
                    } catch (Exception e) {
                        reply.put("reason", String.valueOf(e.getMessage()).replace('\n', ' '));
                        conn.send(frame("ERROR", reply, null));
                    }
                }
            }).start();
        }
    }

    private static String post(String url, String contentType, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (contentType != null) {
            http.setRequestProperty("Content-Type", contentType);
        }
        OutputStream out = http.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        if (http.getResponseCode() != 200) {
            throw new Exception("HTTP " + http.getResponseCode());
        }
        InputStream in = http.getInputStream();
        String reply = new String(EchoHttpServer.readAll(in), "UTF-8");
        in.close();
        return reply;
    }

    private static String frame(String command, Map<String, String> headers, String body) {
        StringBuilder buf = new StringBuilder(command).append('\n');
        for (Map.Entry<String, String> header : headers.entrySet()) {
            buf.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        if (body != null && body.length() > 0) {
            buf.append('\n').append(body);
        }
        return buf.toString();
    }
}
