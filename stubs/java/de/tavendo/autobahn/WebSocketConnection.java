// Stand-in for the Autobahn Android client's WebSocketConnection (de.tavendo.autobahn), written
// from KeepCenter's calls and working over org.java-websocket:Java-WebSocket. Events arrive on the
// socket's own thread. Like a plain HTTP client it honours the JVM's proxy settings
// (http.proxyHost/http.proxyPort, https.* for wss): the handshake then goes to the proxy address,
// with the original Host header.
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

public class WebSocketConnection implements WebSocket {

    private static final int CLOSE_NORMAL = 1;

    private WebSocketClient client;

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

        client = new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                handler.onOpen();
            }

            @Override
            public void onMessage(String message) {
                handler.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                handler.onBinaryMessage(payload);
            }

            @Override
            public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
                handler.onPong();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                handler.onClose(code == CloseFrame.NORMAL ? CLOSE_NORMAL : code, reason);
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
