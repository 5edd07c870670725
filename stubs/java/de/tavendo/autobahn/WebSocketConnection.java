// Stand-in for the Autobahn Android client's WebSocketConnection (de.tavendo.autobahn), written
// from KeepCenter's calls and working over org.java-websocket:Java-WebSocket. Events reach the
// handler in order on the connection's own event thread, outside the socket's locks. Like a plain
// HTTP client it honours the JVM's proxy settings (http.proxyHost/http.proxyPort, https.* for
// wss): the handshake then goes to the proxy address, with the original Host header.
package de.tavendo.autobahn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class WebSocketConnection implements WebSocket {

    private static final int CLOSE_NORMAL = 1;

    private WebSocketClient client;
    private volatile boolean disconnected;

    @Override
    public void connect(String wsUri, final ConnectionHandler handler) throws WebSocketException {
        URI uri;
        Map<String, String> headers = new HashMap<String, String>();
        try {
            uri = new URI(wsUri);
            if (uri.getHost() == null) {
                throw new WebSocketException("invalid URI: " + wsUri);
            }
            boolean secure = "wss".equals(uri.getScheme());
            List<Proxy> proxies = ProxySelector.getDefault().select(new URI(secure ? "https" : "http",
                    null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null));
            if (!proxies.isEmpty() && proxies.get(0).type() == Proxy.Type.HTTP) {
                InetSocketAddress proxy = (InetSocketAddress) proxies.get(0).address();
                headers.put("Host", uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
                uri = new URI(uri.getScheme(), null, proxy.getHostString(), proxy.getPort(),
                        uri.getPath(), uri.getQuery(), null);
            }
        } catch (URISyntaxException e) {
            throw new WebSocketException("invalid URI: " + wsUri);
        }

        final ExecutorService events = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "WebSocketConnection events");
                thread.setDaemon(true);
                return thread;
            }
        });
        client = new WebSocketClient(uri, headers) {
            private void dispatch(Runnable event) {
                if (!events.isShutdown()) {
                    events.execute(event);
                }
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                dispatch(new Runnable() {
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                dispatch(new Runnable() {
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                final byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                dispatch(new Runnable() {
                    public void run() {
                        handler.onBinaryMessage(payload);
                    }
                });
            }

            @Override
            public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
                dispatch(new Runnable() {
                    public void run() {
                        handler.onPong();
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                dispatch(new Runnable() {
                    public void run() {
                        // A close the caller asked for is normal, even before the socket opened.
                        handler.onClose(disconnected || code == CloseFrame.NORMAL ? CLOSE_NORMAL : code, reason);
                    }
                });
                events.shutdown();
            }

            @Override
            public void onError(Exception ex) {
                // onClose follows with the failure code.
            }
        };
        // Pings are the caller's (sendPing); no automatic ones.
        client.setConnectionLostTimeout(0);
        client.connect();
    }

    @Override
    public void disconnect() {
        disconnected = true;
        if (client != null) {
            client.close();
        }
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    @Override
    public void sendTextMessage(String payload) {
        if (isConnected()) {
            client.send(payload);
        }
    }

    @Override
    public void sendPing() {
        if (isConnected()) {
            client.sendPing();
        }
    }
}
