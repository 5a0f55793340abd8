// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;

import java.io.IOException;
import java.util.List;

/** Reverse geocoding with Android's Geocoder; the listener hears on the main thread. */
public class GeocodeSearch {

	public static final String AMAP = "autonavi";

	private final Geocoder geocoder;
	private OnGeocodeSearchListener listener;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int code);

		void onGeocodeSearched(GeocodeResult result, int code);
	}

	public GeocodeSearch(Context context) {
		geocoder = new Geocoder(context.getApplicationContext());
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		Handler main = new Handler(Looper.getMainLooper());
		try {
			// The lookup blocks the calling thread here and only the reply is posted, unlike AMap,
			// which runs the search in the background.
			List<Address> found = geocoder.getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1);
			String line = found == null || found.isEmpty() ? null : found.get(0).getAddressLine(0);
			RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(line));
			main.post(() -> listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS));
		} catch (IOException e) {
			main.post(() -> listener.onRegeocodeSearched(null, AMapException.CODE_AMAP_SERVICE_UNAVAILABLE));
		}
	}
}
