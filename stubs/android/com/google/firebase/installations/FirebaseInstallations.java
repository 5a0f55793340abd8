// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Hands out one random local token per process, without network; the app stores it in its preferences. */
public class FirebaseInstallations {

	private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstallations getInstance() {
		return INSTANCE;
	}

	public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
		return Tasks.forResult(new InstallationTokenResult(token));
	}
}
