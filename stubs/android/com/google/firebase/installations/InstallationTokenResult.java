// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.firebase.installations;

public final class InstallationTokenResult {

	private final String token;

	InstallationTokenResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
