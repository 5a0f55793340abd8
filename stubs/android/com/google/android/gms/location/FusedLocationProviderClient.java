// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Fixes come from Android's LocationManager, from every enabled provider but the passive one. */
public class FusedLocationProviderClient {

	private final LocationManager locationManager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Location> getLastLocation() {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
		}
		return Tasks.forResult(best);
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
		listeners.put(callback, listener);
		for (String provider : locationManager.getProviders(true)) {
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
			// Updates use the request's minimum interval, not its interval, and ignore priority,
			// unlike Play services, which honours both when scheduling fixes.
			locationManager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper);
		}
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null) locationManager.removeUpdates(listener);
		return Tasks.forResult(null);
	}
}
