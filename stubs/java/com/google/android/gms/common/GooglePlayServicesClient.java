// Stand-in for Google Play services' GooglePlayServicesClient (not rebuilt; a plain
// device-service stand-in): the two callback interfaces HSLocationFetcher implements.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
