// Stand-in for running the app here: the library needs the Google Play services app, which this host lacks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps its markers, circles and camera; draws nothing and takes no touches. Camera moves report a developer move. */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private static final float MAX_ZOOM = 21f;

	private final List<Marker> markers = new ArrayList<>();
	private final List<Circle> circles = new ArrayList<>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private float maxZoom = MAX_ZOOM;
	private OnCameraIdleListener cameraIdleListener;
	private OnCameraMoveStartedListener cameraMoveStartedListener;

	GoogleMap() {
	}

	public interface OnCameraIdleListener {
		void onCameraIdle();
	}

	public interface OnCameraMoveStartedListener {
		int REASON_GESTURE = 1;
		int REASON_API_ANIMATION = 2;
		int REASON_DEVELOPER_ANIMATION = 3;

		void onCameraMoveStarted(int reason);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public void setMapType(int type) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMaxZoomPreference(float zoom) {
		maxZoom = zoom;
	}

	public void setOnCameraIdleListener(OnCameraIdleListener listener) {
		cameraIdleListener = listener;
	}

	public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
		cameraMoveStartedListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(circles, options);
		circles.add(circle);
		return circle;
	}

	public void moveCamera(CameraUpdate update) {
		float zoom = update.bounds == null ? update.zoom : fitZoom(update);
		cameraPosition = new CameraPosition(update.target, Math.min(zoom, maxZoom));
		// Both listeners run synchronously inside this call, unlike Google Maps, which reports
		// idle only after the move ends on a later frame.
		if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
		if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once, unlike Google Maps, which animates the camera over time.
		moveCamera(update);
	}

	/** The zoom at which the bounds fill the given area (256 px world tile, spans in degrees). */
	private static float fitZoom(CameraUpdate update) {
		double lngSpan = Math.max(update.bounds.northeast.longitude - update.bounds.southwest.longitude, 1e-9);
		double latSpan = Math.max(update.bounds.northeast.latitude - update.bounds.southwest.latitude, 1e-9);
		// Latitude span is scaled linearly, not through the Mercator projection Google Maps uses,
		// so fitted zooms differ away from the equator.
		double zoomX = Math.log((update.width - 2.0 * update.padding) * 360 / (256 * lngSpan)) / Math.log(2);
		double zoomY = Math.log((update.height - 2.0 * update.padding) * 180 / (256 * latSpan)) / Math.log(2);
		return (float) Math.min(zoomX, zoomY);
	}
}
