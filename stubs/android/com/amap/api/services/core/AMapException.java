// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.services.core;

public class AMapException extends Exception {

	public static final int CODE_AMAP_SUCCESS = 1000;
	public static final int CODE_AMAP_SERVICE_UNAVAILABLE = 1002;
}
