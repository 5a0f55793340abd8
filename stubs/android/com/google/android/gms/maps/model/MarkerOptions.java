// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
