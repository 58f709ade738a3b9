// Stand-in for the old AMap location SDK's fix status (AMapLocation.getAMapException()), not the SDK: error code 0
// means a good fix.
package com.amap.api.location;

public class AMapLocException {
	private final int errorCode;

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
