// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.location;

public class AMapLocationClientOption {

	long interval = 2000;
	boolean onceLocation;

	public enum AMapLocationMode {
		Hight_Accuracy
	}

	public enum AMapLocationProtocol {
		HTTPS
	}

	public static void setLocationProtocol(AMapLocationProtocol protocol) {
	}

	/**
	 * Empty setters store nothing, so the client ignores these options, unlike AMap, which applies
	 * them.
	 */
	public void setLocationMode(AMapLocationMode mode) {
	}

	public void setGpsFirst(boolean gpsFirst) {
	}

	public void setMockEnable(boolean mockEnable) {
	}

	public void setHttpTimeOut(long millis) {
	}

	public void setInterval(long millis) {
		interval = millis;
	}

	public void setNeedAddress(boolean needAddress) {
	}

	public void setOnceLocation(boolean once) {
		onceLocation = once;
	}

	public void setOnceLocationLatest(boolean onceLatest) {
	}

	public void setSensorEnable(boolean sensorEnable) {
	}

	public void setWifiScan(boolean wifiScan) {
	}

	public void setLocationCacheEnable(boolean cacheEnable) {
	}
}
