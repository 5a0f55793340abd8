// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

	private final Collection<Marker> owner;
	private LatLng position;

	public Marker(Collection<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void showInfoWindow() {
	}

	public void hideInfoWindow() {
	}

	public void remove() {
		owner.remove(this);
	}
}
