/*
 * Callbacks that a location fetch uses to report a fix or a failure message.
 */
package com.tormerio.commons.location;

import android.location.Location;

public interface HSLocationFetcherListener {

	public void onLocationSuccess(Location location);
	public void onLocationFailed(String errorMessage);

}
