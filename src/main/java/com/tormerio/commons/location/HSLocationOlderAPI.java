/*
 * Registers LocationManager listeners on whichever of the network and GPS providers are enabled,
 * and forwards the first fix from either one to the listener. That first fix then removes both
 * registrations and clears the listener, so each updateLocation call yields at most one success.
 * When neither provider is enabled, it reports the failure "LBSOff" and registers nothing.
 * updateLocation must run before removeLocationListener, because removal reads the context that
 * updateLocation stores.
 */
package com.tormerio.commons.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.tormerio.commons.utils.HSLog;

/**
 * Fetches the location through LocationManager, used when
 * Google Play services isn't available.
 *
 */
class HSLocationOlderAPI {

    private HSLocationFetcherListener mListener;
    private Context mContext;
    /**
     * Minimum time in milliseconds between updates, passed as minTime to requestLocationUpdates.
     */
    private long fastInterval;
    /**
     * Minimum movement in meters between updates, passed as minDistance.
     */
    private float distanceMinInterval;

    private LocationListener networkListener;
    private LocationListener gpsListener;

    void updateLocation(Context mcontext, long fastInterval, float distanceminInterval, HSLocationFetcherListener listener){

        this.mContext = mcontext;
        this.fastInterval = fastInterval;
        this.distanceMinInterval = distanceminInterval;
        mListener = listener;
        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean bNetworkEnable = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        boolean bGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // With both providers off, the context and listener are still stored, so a later
        // removeLocationListener finds no registrations and only clears the listener.
        if(!(bNetworkEnable || bGpsEnable)){
            listener.onLocationFailed("LBSOff");
            return;
        }

        if(bNetworkEnable)
            networkListener = createLocationListener(LocationManager.NETWORK_PROVIDER);

        if(bGpsEnable)
            gpsListener = createLocationListener(LocationManager.GPS_PROVIDER);

    }

    private LocationListener createLocationListener(final String provider){
        LocationListener locationListener = new LocationListener(){
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
            public void onLocationChanged(Location location) {

                HSLog.d(provider + " " + location.toString());
                if(mListener != null)
                    mListener.onLocationSuccess(location);

                removeLocationListener();
            }
        };


        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // The calling thread needs a Looper, and fixes are delivered on it.
        locationManager.requestLocationUpdates(provider,
                fastInterval, distanceMinInterval, locationListener);

        return locationListener;
    }

    void removeLocationListener() {

        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if(networkListener != null){
            locationManager.removeUpdates(networkListener);
            networkListener = null;
        }

        if(gpsListener != null){
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }

        // Clearing the listener stops any callback that is already queued from forwarding a fix.
        mListener = null;
    }
}
