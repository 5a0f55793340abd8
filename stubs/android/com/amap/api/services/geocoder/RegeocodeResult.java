// Stand-in for running the app here: the AMap library is not served.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeAddress regeocodeAddress;

	RegeocodeResult(RegeocodeAddress regeocodeAddress) {
		this.regeocodeAddress = regeocodeAddress;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return regeocodeAddress;
	}
}
