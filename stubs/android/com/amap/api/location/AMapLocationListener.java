// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.location;

public interface AMapLocationListener {

	void onLocationChanged(AMapLocation location);
}
