// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

	private final Collection<Circle> owner;

	public Circle(Collection<Circle> owner, CircleOptions options) {
		this.owner = owner;
	}

	public void remove() {
		owner.remove(this);
	}
}
