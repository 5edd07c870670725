// Stand-in for Google Play services' LocationClient (not rebuilt; a plain device-service
// stand-in). Its fused location comes from the device's own LocationManager "fused" provider, so
// the host (or a test, through Robolectric) reports locations there.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
    private static final String FUSED_PROVIDER = "fused";

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private volatile boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
    }

    /**
     * This stub calls onConnected or onConnectionFailed at once on the caller's thread, whereas
     * Play services' client returns first and reports the result later.
     */
    public void connect() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            failedListener.onConnectionFailed(new ConnectionResult(status));
            return;
        }
        connected = true;
        connectionCallbacks.onConnected(new Bundle());
    }

    public void disconnect() {
        for (LocationListener listener : listeners.keySet().toArray(new LocationListener[0]))
            removeLocationUpdates(listener);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        return locationManager().getLastKnownLocation(FUSED_PROVIDER);
    }

    /**
     * This stub passes only fastestInterval and smallestDisplacement to the device's "fused"
     * provider and ignores the request's priority and regular interval, which Play services uses.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener deviceListener = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        removeLocationUpdates(listener);
        listeners.put(listener, deviceListener);
        locationManager().requestLocationUpdates(FUSED_PROVIDER, request.fastestInterval,
                request.smallestDisplacement, deviceListener);
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener deviceListener = listeners.remove(listener);
        if (deviceListener != null)
            locationManager().removeUpdates(deviceListener);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
