// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

	private final Collection<Circle> owner;
	private final LatLng center;
	private final double radius;

	public Circle(Collection<Circle> owner, CircleOptions options) {
		this.owner = owner;
		this.center = options.center;
		this.radius = options.radius;
	}

	public LatLng getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public void remove() {
		owner.remove(this);
	}
}
