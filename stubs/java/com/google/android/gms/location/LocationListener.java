// Stand-in for Google Play services' location LocationListener (not rebuilt; a plain
// device-service stand-in).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
