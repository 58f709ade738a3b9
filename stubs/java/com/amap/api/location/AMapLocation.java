// Stand-in for the old AMap location SDK's fix (com.amap.api.location.AMapLocation), not the SDK: an Android
// Location copied from the fix that LocationManagerProxy received, with error code 0 (a good fix).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapLocException exception = new AMapLocException(0);

	public AMapLocation(Location location) {
		super(location);
	}

	public AMapLocException getAMapException() {
		return exception;
	}
}
