// Stand-in for the old AMap location SDK's listener (com.amap.api.location.AMapLocationListener), not the SDK: an
// Android LocationListener that LocationManagerProxy calls with each fix as an AMapLocation.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
