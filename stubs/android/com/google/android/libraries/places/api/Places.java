// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.libraries.places.api;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.List;

/** Places are looked up by name with Android's Geocoder; the API key is not used. */
public final class Places {

	private Places() {
	}

	public static void initialize(Context context, String apiKey) {
	}

	public static PlacesClient createClient(Context context) {
		Geocoder geocoder = new Geocoder(context.getApplicationContext());
		return request -> {
			TaskCompletionSource<FetchPlaceResponse> source = new TaskCompletionSource<>();
			geocoder.getFromLocationName(request.getPlaceId(), 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> found) {
					if (found.isEmpty()) source.setException(new ApiException(new Status(CommonStatusCodes.ERROR, "place not found")));
					else source.setResult(new FetchPlaceResponse(new Place(found.get(0).getAddressLine(0))));
				}

				@Override
				public void onError(String message) {
					source.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, message)));
				}
			});
			return source.getTask();
		};
	}
}
