// Stand-in for the Autobahn Android WebSocket client interface (de.tavendo.autobahn), written from
// KeepCenter's calls; WebSocketConnection implements it over org.java-websocket:Java-WebSocket.
package de.tavendo.autobahn;

public interface WebSocket {

    /**
     * Connection events. onClose gets code 1 for a normal close (disconnect(), or 1000 from either
     * side), any other code for a failed or lost connection.
     */
    interface ConnectionHandler {
        void onOpen();

        void onClose(int code, String reason);

        void onTextMessage(String payload);

        void onRawTextMessage(byte[] payload);

        void onBinaryMessage(byte[] payload);

        void onPong();
    }

    void connect(String wsUri, ConnectionHandler handler) throws WebSocketException;

    void disconnect();

    boolean isConnected();

    void sendTextMessage(String payload);

    void sendPing();
}
