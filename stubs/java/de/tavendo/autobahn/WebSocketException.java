// Stand-in for the Autobahn Android client's WebSocketException (de.tavendo.autobahn), written
// from KeepCenter's calls.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
