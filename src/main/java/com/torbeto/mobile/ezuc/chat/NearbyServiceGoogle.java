/*
 * Looks up places within 200 metres of one coordinate through the Google Maps Places nearby-search
 * web service and turns each hit into a PlaceItem holding its id, name and position. As a Callable
 * it is meant to run off the UI thread: call blocks on await until the request ends, and it
 * returns an empty list rather than throwing when the request fails.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.google.maps.GeoApiContext;
import com.google.maps.PlacesApi;
import com.google.maps.errors.ApiException;
import com.google.maps.model.LatLng;
import com.google.maps.model.PlacesSearchResponse;
import com.google.maps.model.PlacesSearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class NearbyServiceGoogle implements Callable<List<PlaceItem>> {

	private static final int PROXIMITY_RADIUS = 200;

	private final double mLatitude;

	private final double mLongitude;

	private final Context mCtx;

	public NearbyServiceGoogle(Context ctx, double latitude, double longitude) {
		// Only the application context is kept, so the task holds no reference to the context
		// object passed in.
		this.mCtx = ctx.getApplicationContext();
		this.mLatitude = latitude;
		this.mLongitude = longitude;

	}

	/**
	 * Get list of nearby places around the given coordinates, within a fixed radius
	 * 
	 * @return list of nearby places
	 */
	public List<PlaceItem> call() {
		double lat;
		double lng;
		// Starts as an empty response: if the request fails, its results stay null, the loop below
		// is skipped and an empty list is returned.
		PlacesSearchResponse resp = new PlacesSearchResponse();
		GeoApiContext context = new GeoApiContext.Builder().apiKey("YOUR_API_KEY").build();
		LatLng latlngL = new LatLng(mLatitude, mLongitude);
		try {
			resp = PlacesApi.nearbySearchQuery(context, latlngL).radius(PROXIMITY_RADIUS).language(CommonUtil.getLocaleStrForApi(mCtx)).await();
		} catch (ApiException | IOException | InterruptedException e) {
			Log.e("NearbyServiceGoogle", "ERROR:" + e.getMessage(), e);
		} finally {
			// The API context is shut down on success and on failure alike, releasing the
			// resources it started.
			context.shutdown();
		}

		List<PlaceItem> lstLocations = new ArrayList<>();
		if (resp.results != null) {
			for (PlacesSearchResult item : resp.results) {
				lat = item.geometry.location.lat;
				lng = item.geometry.location.lng;
				PlaceItem loc = new PlaceItem();
				loc.setPlaceId(item.placeId);
				loc.setPlace(item.name);
				// Converted to the Android Maps LatLng type, which differs from the web-service
				// LatLng used to build the query.
				loc.setCoordinate(new com.google.android.gms.maps.model.LatLng(lat, lng));
				lstLocations.add(loc);
			}
		}
		return lstLocations;
	}
}
