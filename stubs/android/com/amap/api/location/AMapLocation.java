// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public static final int ERROR_CODE_SUCCESS = 0;

	AMapLocation(Location location) {
		super(location);
	}

	public int getErrorCode() {
		return ERROR_CODE_SUCCESS;
	}
}
