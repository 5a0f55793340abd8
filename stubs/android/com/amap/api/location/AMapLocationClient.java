// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/** Fixes come from Android's LocationManager, from every enabled provider but the passive one, on the main thread. */
public class AMapLocationClient {

	private final LocationManager locationManager;
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private final LocationListener updates = location -> {
		if (option.onceLocation) stopLocation();
		if (listener != null) listener.onLocationChanged(new AMapLocation(location));
	};

	public AMapLocationClient(Context context) {
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
			locationManager.requestLocationUpdates(provider, option.interval, 0f, updates, Looper.getMainLooper());
		}
	}

	public void stopLocation() {
		locationManager.removeUpdates(updates);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
