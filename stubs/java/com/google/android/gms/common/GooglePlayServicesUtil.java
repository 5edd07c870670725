// Stand-in for Google Play services' GooglePlayServicesUtil (not rebuilt; a plain device-service
// stand-in). The device has no Play services (SERVICE_MISSING) unless a test sets a status.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    private static volatile int status = ConnectionResult.SERVICE_MISSING;

    public static int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    /** Sets what the device reports, e.g. ConnectionResult.SUCCESS when Play services is installed. */
    public static void setStatus(int newStatus) {
        status = newStatus;
    }
}
