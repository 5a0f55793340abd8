// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {

	Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);
}
