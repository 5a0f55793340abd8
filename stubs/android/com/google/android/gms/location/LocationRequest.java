// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.location;

public final class LocationRequest {

	final long minUpdateIntervalMillis;

	private LocationRequest(long minUpdateIntervalMillis) {
		this.minUpdateIntervalMillis = minUpdateIntervalMillis;
	}

	public static final class Builder {

		private long minUpdateIntervalMillis;

		public Builder(int priority, long intervalMillis) {
			minUpdateIntervalMillis = intervalMillis;
		}

		public Builder setMinUpdateIntervalMillis(long millis) {
			minUpdateIntervalMillis = millis;
			return this;
		}

		public LocationRequest build() {
			return new LocationRequest(minUpdateIntervalMillis);
		}
	}
}
