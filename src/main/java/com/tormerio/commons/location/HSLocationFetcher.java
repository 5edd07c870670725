package com.tormerio.commons.location;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Wraps the Play services location client and falls back to HSLocationOlderAPI when Play services
 * is unavailable. A timeout ends the session with a failure.
 */
public class HSLocationFetcher  implements
								LocationListener,
								GooglePlayServicesClient.ConnectionCallbacks,
								GooglePlayServicesClient.OnConnectionFailedListener {

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
    /**
     * Per instance; setSmallestDisplacement changes it and mLocationRequest.
     */
    private float smallestDisplacementMeters = 100.0f; // Minimum movement before we update


    private LocationRequest mLocationRequest;
    private volatile LocationClient mLocationClient;
    private HSLocationFetcherListener mIHSLocationListener;
    private HSLocationOlderAPI olderAPI;
    private Context mContext;
    private SimpleTimer locationTimeoutManager;
    /**
     * Default 30 s. A value of zero or less means startLocation arms no timeout.
     */
    private int locationTimeoutInMilliseconds = 30        * 1000;
    private Handler mHandler;
    private boolean googlePlayServicesAvailable;
    
    
    public HSLocationFetcher(Context mcontext) {
    	this.mContext = mcontext;
    	// A Handler with no arguments binds to the constructing thread's Looper. That thread later
    	// runs requestLocationUpdates, so it must have a Looper.
    	this.mHandler = new Handler();
    	
    	// When this is false, mLocationRequest and mLocationClient stay null, the request setters
    	// do nothing and startLocation takes the fallback path.
    	if (isGooglePlayServiceAvailable()){
    		this.mLocationRequest = LocationRequest.create();
    		this.mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
    		this.mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
    		this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    		this.mLocationRequest.setSmallestDisplacement(smallestDisplacementMeters);
    		this.mLocationClient = new LocationClient(mContext, this, this);	
    	}
    }
    
    
    /**
     * how often you want the app to receive location updates you can set the time in seconds.
     * 5 by Default
     * @param timeOutInSeconds - in seconds
     */
    public void setInterval(int timeOutInSeconds){
    	// Seconds become milliseconds, e.g. 5 gives 5000. The int product overflows above 2147483
    	// seconds.
    	if (mLocationRequest != null)
    	    mLocationRequest.setInterval(timeOutInSeconds * 1000);
    }
    /**
     * the fastest update interval you can set the time in seconds.
     * 1 by Default
     * @param timeOutInSeconds - in seconds
     */
    public void setFastestInterval(int timeOutInSeconds){
    	if (mLocationRequest != null)
    	    mLocationRequest.setFastestInterval(timeOutInSeconds * 1000);
    }
    
    
    public static final int PRIORITY_HIGH_ACCURACY = LocationRequest.PRIORITY_HIGH_ACCURACY;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    public static final int PRIORITY_NO_POWER = LocationRequest.PRIORITY_NO_POWER;
    /**
     * @param priority -This can be any one  PRIORITY_HIGH_ACCURACY,PRIORITY_BALANCED_POWER_ACCURACY,PRIORITY_NO_POWER
     */
    public void setPriority(int priority){
    	if (mLocationRequest != null)
    	    mLocationRequest.setPriority(priority);
    }
    
    /**
     * 
     * @param timeOutInSeconds - if the location are not updated form the follow intervels
     * you can get call of the error and we can stop.
     */
    public void setLocationTimeout(int timeOutInSeconds){
    	// For example 30 gives 30000 ms. Zero or a negative value disables the timeout on the next
    	// startLocation.
    	locationTimeoutInMilliseconds = timeOutInSeconds * 1000;
    }
    
    
    /**  Note: This value is not a precise limit. It is possible to get updates
    that are less than this value. 
     *This should be in meters
     *@param distanceMinInterval - if the location didn't change between this distance
     *we will not get update. 100 by Default
     */ 
     public void setSmallestDisplacement(float distanceMinInterval){
    	 // Takes effect on this instance's next startLocation, on either path.
    	 smallestDisplacementMeters = distanceMinInterval;
    	 if (mLocationRequest != null)
    	     mLocationRequest.setSmallestDisplacement(distanceMinInterval);
    }
     

    
    /**
     * is  GPS or Network Location Provider available
     *
     */
    public boolean isLocationEnabled(){
    	LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    	boolean bNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	boolean bGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    	
    	return bGpsEnable || bNetworkEnable;
    }

    public boolean isGooglePlayServiceAvailable(){
        try {
            int resultCode = GooglePlayServicesUtil.
                    isGooglePlayServicesAvailable(mContext);

            // startLocation reads this cached flag rather than checking again, so the
            // constructor's result picks the path.
            googlePlayServicesAvailable = (ConnectionResult.SUCCESS == resultCode);
        }catch(Exception e){
            // Any exception from the check counts as unavailable, so the fallback is used.
            googlePlayServicesAvailable = false;
        }

        return googlePlayServicesAvailable;
    }

    /**
     * Return the last known location
     * @return - null if no location is known.
     */
    public  Location getLastKnownLocation(){
    	Location currentLocation = null;
    	LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        // Preference order is network, then GPS, then passive. The first non-null wins.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(currentLocation == null)
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if(currentLocation == null)
            currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

       // A connected Play services client overrides the providers' result when it has a location.
       if (mLocationClient != null && mLocationClient.isConnected()) {
           Location clientLocation = mLocationClient.getLastLocation();
           if (clientLocation != null)
               currentLocation = clientLocation;
       }

       return currentLocation;
    }
    
    /**
     * Start the Location listener.
     * 
     * @param mLocationListener
     */
    public void startLocation(final HSLocationFetcherListener mLocationListener ){
        mIHSLocationListener = mLocationListener;

        if(googlePlayServicesAvailable){
            updateLocation();
        } else {
            // Drops listeners from an earlier start so two sets never report at once.
            if(olderAPI != null)
                olderAPI.removeLocationListener();

            olderAPI = new HSLocationOlderAPI();
            // The 1000 ms fastest interval is the provider's minimum time between updates, and the
            // displacement is read now. Fixes pass through onLocationChanged.
            olderAPI.updateLocation(mContext,FAST_INTERVAL_CEILING_IN_MILLISECONDS,
                                    smallestDisplacementMeters, new HSLocationFetcherListener() {
                public void onLocationSuccess(Location location) {
                    onLocationChanged(location);
                }

                public void onLocationFailed(String errorMessage) {
                    mLocationListener.onLocationFailed(errorMessage);
                }
            });
        }

        // Only one timeout runs per session. Restarting replaces the old one.
        if (locationTimeoutManager != null){
            locationTimeoutManager.cancel();
            locationTimeoutManager = null;
        }

       
        if (locationTimeoutInMilliseconds > 0){
            // Counted from start. The first fix cancels it, so it reports failure and stops only
            // when no location arrived in time.
            locationTimeoutManager = SimpleTimer.runAsync(new Runnable() {
                public void run() {
                    if (mIHSLocationListener != null)
                        mIHSLocationListener.onLocationFailed("Location Time out");

                    stopLocation();
                }
            }, locationTimeoutInMilliseconds);
        }

    }
    
    /**
     * Stop Location Listener
     */
    public void stopLocation(){
        if (mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
		}
    	
    	mIHSLocationListener = null;
    	// With the client null, the polling thread ends; a later start on the Play services path
    	// makes a new client.
    	mLocationClient = null;

        if(olderAPI != null){
            olderAPI.removeLocationListener();
            olderAPI = null;
        }

        if (locationTimeoutManager != null){
            locationTimeoutManager.cancel();
            locationTimeoutManager = null;
        }
    }

    private void updateLocation(){
        if (mLocationClient == null)
            mLocationClient = new LocationClient(mContext, this, this);

           if (!mLocationClient.isConnected()) {
                mLocationClient.connect();
           }


        // connect() is asynchronous, so a worker polls for the connection instead of blocking the
        // caller's thread.
        new Thread(new Runnable() { // Wait for the connection on a background thread instead of the main thread
            @Override
            public void run() {

                // Ends only when connected or when stopLocation nulls the client. Polls every 100
                // ms.
                LocationClient client = mLocationClient;
                while(client != null && !client.isConnected()){

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    client = mLocationClient;
                }

                // Posting returns to the Handler's thread for the update request.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because stopLocation may have run between the poll and
                        // this post.
                        if (mLocationClient != null && mLocationClient.isConnected())
                            mLocationClient.requestLocationUpdates(mLocationRequest, HSLocationFetcher.this);
                    }
                });
            }
        }).start();
    }
    
    /**
     * ***************************************************************
     * Google Play 
     * ***************************************************************
     */

	@Override
	public void onLocationChanged(Location location) {
		// A fix ends the wait for one, so the timeout no longer applies.
		if (locationTimeoutManager != null)
			locationTimeoutManager.cancel();
		// The listener is null after stopLocation, so late updates are dropped.
		if (mIHSLocationListener != null)
			mIHSLocationListener.onLocationSuccess(location);
	}
	
	public static final int MSG_SUCCESS = ConnectionResult.SUCCESS;
	
	public static final int MSG_SERVICE_MISSING = ConnectionResult.SERVICE_MISSING;
	
	public static final int MSG_SERVICE_VERSION_UPDATE_REQUIRED = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	
	public static final int MSG_SERVICE_DISABLED = ConnectionResult.SERVICE_DISABLED;
	
	public static final int MSG_SIGN_IN_REQUIRED = ConnectionResult.SIGN_IN_REQUIRED;
	
	public static final int MSG_INVALID_ACCOUNT = ConnectionResult.INVALID_ACCOUNT;
	
	public static final int MSG_RESOLUTION_REQUIRED = ConnectionResult.RESOLUTION_REQUIRED;
	
	public static final int MSG_NETWORK_ERROR = ConnectionResult.NETWORK_ERROR;
	
	public static final int MSG_INTERNAL_ERROR = ConnectionResult.INTERNAL_ERROR;
	
	public static final int MSG_SERVICE_INVALID = ConnectionResult.SERVICE_INVALID;
	
	public static final int MSG_DEVELOPER_ERROR = ConnectionResult.DEVELOPER_ERROR;
	
	public static final int MSG_LICENSE_CHECK_FAILED = ConnectionResult.LICENSE_CHECK_FAILED;
	
	/**
	 * Not matched by any case below, so -1 reaches the default text.
	 */
	public static final int MSG_UNKNOWN = -1;
	

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Turns the error code into a readable message for onLocationFailed.
		String  resultString = "";
		// Send a readable message for the error code
		switch(connectionResult.getErrorCode()){
		case MSG_SUCCESS:
			resultString = "Success";
			break;
		case MSG_SERVICE_MISSING:
			resultString = "Service missing";
			break;
		case MSG_SERVICE_VERSION_UPDATE_REQUIRED:
			resultString = "Service version update required";
			break;
		case MSG_SERVICE_DISABLED:
			resultString = "Service disabled";
			break;
		case MSG_SIGN_IN_REQUIRED:
			resultString = "Sign in required";
			break;
		case MSG_INVALID_ACCOUNT:
			resultString = "Invalid account";
			break;
		case MSG_RESOLUTION_REQUIRED:
			resultString = "Resolution required";
			break;
		case MSG_NETWORK_ERROR:
			resultString = "Network error";
			break;
		case MSG_INTERNAL_ERROR:
			resultString = "Internal error";
			break;
		case MSG_SERVICE_INVALID:
			resultString = "Service invalid";
			break;
		case MSG_DEVELOPER_ERROR:
			resultString = "Developer error";
			break;
		case MSG_LICENSE_CHECK_FAILED:
			resultString = "License check failed";
			break;
		default:
			resultString = "Unknown error";
			break;
		}
		if (mIHSLocationListener != null)
			mIHSLocationListener.onLocationFailed(resultString);
		// Ends the session, and with it the polling thread, as the timeout does.
		stopLocation();
	}
	
	
	/**
	 * Left empty because the polling thread in updateLocation requests the updates.
	 */
	@Override
	public void onConnected(Bundle arg0) {
	}
	
	@Override
	public void onDisconnected() {}
	
	
    /*
     * DialogFragment used to display a Google Play services error dialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        // Global field to contain the error dialog
        private Dialog mDialog = null;

        /**
         * Call before the fragment is shown, since onCreateDialog returns this field.
         */
        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        /*
         * This method must return a Dialog to the DialogFragment.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            return mDialog;
        }
    }

}
