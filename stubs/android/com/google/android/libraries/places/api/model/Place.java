// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.libraries.places.api.model;

public final class Place {

	private final String formattedAddress;

	public Place(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public enum Field {
		FORMATTED_ADDRESS
	}
}
