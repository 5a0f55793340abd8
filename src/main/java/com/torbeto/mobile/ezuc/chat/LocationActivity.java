/*
 * Lets the user pick a location on a map and returns it to the calling activity. initialView sets
 * up the title bar, the nearby-places list and an async map. onMapReady registers camera listeners
 * and runs the permission step with LocationStartAction, whose execute starts a timeout watcher
 * and location updates. The first fix, or the timeout, wins under a lock on the activity and flips
 * firstLocationState; a fix centers the map, geocodes the address and loads nearby places. Camera
 * moves made by gesture, or a list tap, replace the target. Send returns title, address and
 * coordinates with RESULT_OK, and back returns RESULT_CANCELED.
 */
package com.torbeto.mobile.ezuc.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class LocationActivity extends UCBaseActivity implements OnMapReadyCallback, View.OnClickListener,
                                                                GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
                                                                GoogleMap.OnMyLocationButtonClickListener {
	
	private static final String TAG          = "LocationActivity";
	private static final int    DEFAULT_ZOOM = 16;
	
	/**
	 * Center used for the last nearby-places query; it starts at 0.0, so the first query is
	 * measured against (0,0).
	 */
	private double listLatitude, listLongitude;
	private double targetLatitude, targetLongitude; // LatLon of selected place item
	
	/**
	 * Compared against Distance() in getPlacebyWebServiceAPI; the nearby list reloads only when
	 * the target has moved farther than this from the last list center.
	 */
	private static final int MIN_DIST_FOR_DATA_RELOAD = 100; // meters
	private FusedLocationProviderClient       mFusedLocationClient;
	private GoogleMap                         mMap;
	private ListView                          listView;
	private TextView                          addressText;
	private String                            address;
	private View                              mapView;
	private ProgressBar                       mProgressBar;
	/**
	 * Set after the first setAddressText so the my-location button layout is adjusted only once.
	 */
	private boolean                           firstTime = false;
	private TextView mBtnRight;
	
	/**
	 * Reason from the latest onCameraMoveStarted, or -1 before any move; onCameraIdle uses it to
	 * tell user-driven moves from the activity's own moveCamera calls.
	 */
	private int                          cameraMoveReason    = -1;
	
	// Timeout period in milliseconds
	public static final  int                          TIMEOUT_PERIOD = 10000;
	private              int                          firstLocationState  = 0;                  // 0: before first connection, 1: after connection
	/**
	 * Main-looper handler that runs timeOutTask; removeCallbacks on it in onDestroyCleanUp cancels
	 * a pending timeout.
	 */
	private final        Handler                      mHandler            = new Handler(Looper.getMainLooper());
	/**
	 * Posted TIMEOUT_PERIOD ms after location updates start. If no fix has set the state to 1 by
	 * then, it claims the state itself, stops updates and the spinner, and shows the
	 * no-location-found dialog; the shared lock means only one of timeout and first fix proceeds.
	 */
	private final        Runnable                     timeOutTask         = () -> {
		                                                                     synchronized (LocationActivity.this) {
			                                                                     if (firstLocationState == 1) return;
			                                                                     else
				                                                                     firstLocationState = 1;
			                                                                     LocationActivity.this.onDestroyCleanUp();
			                                                                     LocationActivity.this.buildAlertMessageNoLocationFound();
		                                                                     }
	                                                                     };
	private              CustomAdapter                adapter;
	/**
	 * Each geocode or nearby request replaces its runner, and the old one's onDestroy is called
	 * first, so at most one of each is held at a time.
	 */
	private              TaskRunner                   mGeocodeTaskRunner;
	private              TaskRunner                   mNearbyTaskRunner;
	private              String                       title;
	private              String                       tempAddress;
	
	@Override
	public int getViewLayoutId() {
		return R.layout.activity_location;
	}
	
	@Override
	public void initialView(Bundle bundle) {
		Log.d(TAG, "initialView");
		initialGlobalView();
		
		addressText = findViewById(R.id.addressView);
		listView = findViewById(R.id.nearbyTargetList);
		mProgressBar = findViewById(R.id.locationProgressbar);
		
		// places api
		Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
		PlacesClient mPlacesClient = Places.createClient(this);
		
		adapter = new CustomAdapter();
		listView.setAdapter(adapter);
		// A tap makes the item the target and keeps its name as title, with the formatted
		// coordinate stored as a fallback address. Items without a place id are reverse-geocoded;
		// others fetch their formatted address from Places.
		listView.setOnItemClickListener(((parent, view, i, id) -> {
			PlaceItem pitem = (PlaceItem)adapter.getItem(i);
			setTargetCoordinate(pitem.getCoordinate().latitude, pitem.getCoordinate().longitude);
			title = pitem.getPlace();
			tempAddress = LocationFormater.formatCoordinate(targetLatitude, targetLongitude);
			
			if (pitem.getPlaceId() == null) {
				fetchAddressFromCoordinate(targetLatitude, targetLongitude);
			}
			else {
				// The pending geocode runner is torn down before the Places lookup, since both
				// would write the address text.
				if (mGeocodeTaskRunner != null) mGeocodeTaskRunner.onDestroy();
				// places api
				List<Place.Field> placeFields = Collections.singletonList(Place.Field.FORMATTED_ADDRESS);
				FetchPlaceRequest request = FetchPlaceRequest.builder(pitem.getPlaceId(), placeFields).build();
				
				mPlacesClient.fetchPlace(request).addOnSuccessListener(((response) -> {
					Place place = response.getPlace();
					String fullAddress = place.getFormattedAddress();
					setAddressText(fullAddress);
				})).addOnFailureListener((exception) -> {
					// Only ApiException failures show the toast and fall back to the coordinate
					// text; any other failure leaves the address text as it was.
					if (exception instanceof ApiException) {
						ApiException apiException = (ApiException)exception;
						final int statusCode = apiException.getStatusCode();
						Log.e(TAG, "Place " + pitem.getPlaceId() + " [status: " + statusCode + "] not found: " + exception.getMessage());
						ToastUtil.show(LocationActivity.this, R.string.chat_msg_geo_no_service, Toast.LENGTH_SHORT);
						// fall back to the formatted coordinate
						LocationActivity.this.setAddressText(tempAddress);
					}
				});
			}
			
			LatLng msf = new LatLng(targetLatitude, targetLongitude);
			// moveCamera reports a developer-animation reason, so onCameraIdle ignores this move
			// and the list and chosen title are kept.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(msf, DEFAULT_ZOOM));
		}));
		
		
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);
		// Without the fragment, onMapReady is never called, and no location tracking or permission
		// step starts.
		if (mapFragment != null) {
			mapView = mapFragment.getView();
			mapFragment.getMapAsync(this);
		}
	}
	
	public void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.bringToFront();
	}
	
	public void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		Log.d(TAG, "onPause");
		
		// Once a fix or the timeout has set the state to 1, cleanup has already run, so it is only
		// repeated while still waiting.
		if (firstLocationState == 0) {
			onDestroyCleanUp();     // stop timeout watcher
		}
	}
	
	/**
	 * called from onPause() or after timeout or locationOk
	 */
	private void onDestroyCleanUp() {
		mHandler.removeCallbacks(timeOutTask);
		this.hideProgressBar();
		if (mFusedLocationClient != null) mFusedLocationClient.removeLocationUpdates(mLocationCallback);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy() {
		if (mGeocodeTaskRunner != null) mGeocodeTaskRunner.onDestroy();
		if (mNearbyTaskRunner != null) mNearbyTaskRunner.onDestroy();
		super.onDestroy();
	}
	
	private final LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(@NonNull LocationResult locationResult) {
			// Shares the activity lock with timeOutTask, so a fix after the timeout, or any later
			// update, returns at once.
			synchronized (LocationActivity.this) {
				if (firstLocationState == 1) return; // only the first location result is handled
				else
					firstLocationState = 1;
				onDestroyCleanUp();
				// getLastLocation() can be null in a result; the state stays 1 and the map is not
				// centered.
				if (locationResult.getLastLocation() != null) LocationActivity.this.handleCenterLocation(locationResult.getLastLocation());
			}
		}
		
		@Override
		public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
		}
	};
	
	/**
	 * Order matters: the target must be set before getPlacebyWebServiceAPI, which measures and
	 * queries from targetLatitude/targetLongitude.
	 */
	private void handleCenterLocation(Location mLastLocation) {
		setTargetCoordinate(mLastLocation.getLatitude(), mLastLocation.getLongitude());
		LatLng msf = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(msf, DEFAULT_ZOOM));
		fetchAddressFromCoordinate(mLastLocation.getLatitude(), mLastLocation.getLongitude());
		getPlacebyWebServiceAPI();
	}
	
	private void setAddressText(String text) {
		address = text;
		addressText.setText(text);
		addressText.setVisibility(View.VISIBLE);
		///////////////////////////////////////////////////////////////////////////////layout adjustment
		if (!firstTime) {
			// Runs on the first address display only; if the lookup finds no view, nothing moves
			// but firstTime is still set, so it is not retried.
			if (mapView != null && (mapView.findViewById(Integer.parseInt("1"))) != null) {
				// Get the my-location button view
				View locationButton = ((View)mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)locationButton.getLayoutParams();
				// position on top right
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				// setMargins takes pixels: 200 from the top and 30 from the right.
				layoutParams.setMargins(0, 200, 30, 0);
				locationButton.requestLayout();
			}
			firstTime = true;
		}
	}
	
	private void setTargetCoordinate(double latitude, double longitude) {
		targetLatitude = latitude;
		targetLongitude = longitude;
		// Either coordinate at exactly 0.0 counts as no selection and hides Send; doSend applies
		// the same test.
		if (latitude == 0.0 || longitude == 0.0) {
			mBtnRight.setVisibility(View.GONE);
		}
		else {
			mBtnRight.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Haversine great-circle distance scaled by 6378137, which gives meters to match
	 * MIN_DIST_FOR_DATA_RELOAD, rounded to four decimals. Longitude comes before latitude in each
	 * pair. For example, a move of 0.001 degrees of latitude gives about 111.3 m and triggers a
	 * reload, while 0.0005 degrees, about 55.7 m, does not.
	 */
	public double Distance(double targetLon, double targetLat, double Lon, double Lat) {
		
		double radLat1 = (Lat * Math.PI / 180.0);
		double radLon1 = (Lon * Math.PI / 180.0);
		double radLat2 = (targetLat * Math.PI / 180.0);
		double radLon2 = (targetLon * Math.PI / 180.0);
		
		double a = radLat1 - radLat2;
		double b = radLon1 - radLon2;
		
		double s = Math.round(2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))) * 6378137.0 * 10000) / 10000.0;
		
		return s;
	}
	
	
	@Override
	public void onCameraMoveStarted(int reason) {
		Log.d(TAG, "onCameraMoveStarted " + reason);
		cameraMoveReason = reason;
	}
	
	@Override
	public void onCameraIdle() {
		Log.d(TAG, "onCameraIdle");
		
		// reload address and nearby places only when the camera was moved by gesture or API animation
		if (cameraMoveReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE || cameraMoveReason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
			// The camera center becomes the new target.
			setTargetCoordinate(mMap.getCameraPosition().target.latitude, mMap.getCameraPosition().target.longitude);
			// The place name is cleared because the new target no longer matches any list item.
			title = null;
			// Re-attaching the adapter rebinds the list before the new nearby results arrive.
			listView.setAdapter(adapter);
			fetchAddressFromCoordinate(targetLatitude, targetLongitude);
			getPlacebyWebServiceAPI();
		}
	}
	
	@Override // OnMapReadyCallback
	public void onMapReady(GoogleMap googleMap) {
		Log.d(TAG, "onMapReady");
		mMap = googleMap;
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mMap.setOnCameraIdleListener(this);
		mMap.setOnCameraMoveStartedListener(this);
		mMap.setOnMyLocationButtonClickListener(this);
		// LocationStartAction is stored as the pending permission action, and
		// checkLocationPermission runs it; location work starts only after the map exists, since
		// execute uses mMap.
		permissionAction = new LocationStartAction();
		checkLocationPermission();
	}
	
	/**
	 * When no usable provider is enabled, providerCheck shows the settings dialog and the click is
	 * consumed, so the map does not try to recenter.
	 */
	@Override
	public boolean onMyLocationButtonClick() {
		// true = not go on execution of default behaviors
		return !providerCheck();
	}
	
	/**
	 * Counts any enabled provider other than the passive one as usable; with none enabled, it
	 * shows the no-service dialog and returns false.
	 */
	private boolean providerCheck() {
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		boolean checkAvailability = false;
		for (String provider : locationManager.getProviders(true)) {
			if (provider.equals(LocationManager.PASSIVE_PROVIDER)) continue;
			else checkAvailability = true;
		}
		
		if (!checkAvailability) {
			buildAlertMessageNoLocationService();
		}
		return checkAvailability;
	}
	
	protected void buildAlertMessageNoLocationService() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.chat_msg_no_location_service)).setCancelable(false).setTitle(R.string.chat_msg_no_location_title).setPositiveButton(R.string.common_btn_config, (dialog, id) -> {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			dialog.dismiss();
		}).setNegativeButton(R.string.common_btn_cancel, (dialog, id) -> dialog.cancel());
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Same dialog shape as the no-service one, with a different message; shown by the timeout when
	 * no fix arrived.
	 */
	protected void buildAlertMessageNoLocationFound() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.chat_msg_no_location_found)).setCancelable(false).setTitle(R.string.chat_msg_no_location_title).setPositiveButton(R.string.common_btn_config, (dialog, id) -> {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			dialog.dismiss();
		}).setNegativeButton(R.string.common_btn_cancel, (dialog, id) -> dialog.cancel());
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	class LocationStartAction implements PermissionAction {
		@Override
		public void execute() {
			// Returns silently unless at least one of fine or coarse location is granted.
			if (ActivityCompat.checkSelfPermission(LocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(LocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			if (!providerCheck()) return;
			
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(LocationActivity.this);
			// Launch the timeout watcher.
			mHandler.postDelayed(timeOutTask, TIMEOUT_PERIOD);
			showProgressBar();
			// Last-known location is a fast path; it centers only while the state is still 0 and
			// does not change the state, so the first update will also center the map.
			mFusedLocationClient.getLastLocation().addOnSuccessListener(LocationActivity.this, location -> {
				synchronized (LocationActivity.this) {
					if (location != null && firstLocationState == 0) LocationActivity.this.handleCenterLocation(location);
				}
			});
			
			// High-accuracy updates every 1000 ms; only the first result is used before
			// onDestroyCleanUp removes them.
			LocationRequest.Builder builder = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000);
			builder.setMinUpdateIntervalMillis(1000);
			
			// Looper.myLooper() must be non-null, so this must run on a thread with a looper;
			// requireNonNull throws otherwise.
			mFusedLocationClient.requestLocationUpdates(builder.build(), mLocationCallback, Objects.requireNonNull(Looper.myLooper()));
			mMap.setMyLocationEnabled(true);
			
		}
		
		@Override
		public void reject() {
			// Closes with RESULT_CANCELED.
			LocationActivity.this.back();
		}
	}
	
	private void fetchAddressFromCoordinate(double latitude, double longitude) {
		if (mGeocodeTaskRunner != null) mGeocodeTaskRunner.onDestroy();
		mGeocodeTaskRunner = MyApplication.newTaskRunner();
		mGeocodeTaskRunner.executeAsync(new GeocoderServiceAndroid(LocationActivity.this, latitude, longitude), (addr) -> {
			// A null geocoder result falls back to the formatted coordinate, so the address text
			// is always filled.
			if (addr == null) addr = LocationFormater.formatCoordinate(latitude, longitude);
			setAddressText(addr);
		});
	}
	
	private void getPlacebyWebServiceAPI() {
		// Skips the query when the target is within MIN_DIST_FOR_DATA_RELOAD meters of the last
		// list center; the center is updated before the request.
		if (Distance(listLongitude, listLatitude, targetLongitude, targetLatitude) <= MIN_DIST_FOR_DATA_RELOAD) return;
		
		listLatitude = targetLatitude;
		listLongitude = targetLongitude;
		if (mNearbyTaskRunner != null) mNearbyTaskRunner.onDestroy();
		mNearbyTaskRunner = MyApplication.newTaskRunner();
		mNearbyTaskRunner.executeAsync(new NearbyServiceGoogle(this, listLatitude, listLongitude), (placeItems) -> {
			adapter.setContent(placeItems);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
		});
	}
	
	@Override
	public void onClick(View v) {
	}
	
	
	/**
	 * Holds the nearby places shown under the map. setContent keeps the given list by reference,
	 * so a null list would make getCount throw.
	 */
	private static class CustomAdapter extends BaseAdapter {
		
		List<PlaceItem> itemList = new ArrayList<>();
		
		public CustomAdapter() {
		}
		
		public void setContent(List<PlaceItem> content) {
			this.itemList = content;
		}
		
		@Override
		public int getCount() {
			return itemList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}
		
		@Override
		public long getItemId(int id) {
			// Item ids are just the positions.
			return id;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses the recycled row when one is given and inflates a new one only otherwise.
			if (v == null) {
				v = View.inflate(parent.getContext(), R.layout.listviewlayout, null);
			}
			
			TextView text01 = v.findViewById(R.id.addressText);
			text01.setText(itemList.get(position).getPlace());
			return v;
		}
	}
	
	private void doSend() {
		// Double-check target location (targetLatitude, targetLongitude) and name (title).
		if (targetLatitude == 0.0 || targetLongitude == 0.0) {
			back();
			return;
		}

		// An empty or blank address is replaced with the formatted coordinates. The title may
		// still be null after a camera-selected target.
		if (address == null || address.trim().isEmpty()) address = LocationFormater.formatCoordinate(targetLatitude, targetLongitude);
		Bundle bundle = new Bundle();

		bundle.putString("TITLE", title);
		bundle.putString("ADDRESS", address);
		bundle.putDouble("LATITUDE", targetLatitude);
		bundle.putDouble("LONGITUDE", targetLongitude);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();

		// Set after finish() so the closing animation slides out to the right.
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	private void back() {
		setResult(Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	private void initialGlobalView() {
		TitleBarController titleBar = getTitleBarController();
		titleBar.reset();
		titleBar.enableNaviBackGroup(v -> back());
		titleBar.enableMainTitle(R.string.chat_msg_type_location);
		
		// Send stays hidden until setTargetCoordinate sees nonzero coordinates; initialView runs
		// this first so mBtnRight exists before any target is set.
		mBtnRight = titleBar.enableActionBtn(R.string.common_btn_send, v -> doSend());
		mBtnRight.setVisibility(View.GONE); // hidden until location selected
		
		getSearchBarController().showSearch(false);
	}

}
