// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.services.geocoder;

public class GeocodeResult {

	private GeocodeResult() {
	}
}
