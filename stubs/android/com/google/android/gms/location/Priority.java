// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.location;

public final class Priority {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private Priority() {
	}
}
