/*
 * Confirms a punch in (type 0) or out (type 1), taken from the "punchType" extra, on a map. A task
 * repeated every second computes the punch time as the device clock plus the stored offset
 * "PUNCH_SYSTEM_TIMES" and hands the formatted time to mainHandler for display; mCurrentTime holds
 * the value that is sent. When the map is ready and location permission is held, work stations
 * from the "PUNCH_WORK_STATIONS" JSON preference are drawn with their punch ranges, location
 * updates start, and a 6 second timeout shows a no-location dialog unless an update arrives first.
 * doPunchAction picks the nearest station in range, stops the clock and calls punchInOut;
 * event-bus tags 9052 and 9051 then close the screen or restart the clock.
 */
package com.torbeto.mobile.ezuc.punch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.FormatterMap;
import com.torbeto.mobile.view.ToastUtil;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PunchServiceConfirmActivity extends UCBaseActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveStartedListener {

    private static final String TAG = PunchServiceConfirmActivity.class.getSimpleName();

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private Location mLastLocation;
    private GoogleMap mMap;
    private ProgressBar mProgressBar;
    private Button mPunchBtn;
    private TextView mPunchTime;
    /**
     * Parallel lists of the drawn station markers and range circles; handleWorkStations removes
     * and rebuilds both, and centerAllPoints frames the markers.
     */
    private final ArrayList<Marker> workStationMarker = new ArrayList<>();
    private final ArrayList<Circle> workStationCircle = new ArrayList<>();

    /**
     * The user's own marker: created on the first location, then only moved.
     */
    private Marker mySelfMaker = null;
    /**
     * Marker whose info window was opened by a tap, so a second tap on it can close it.
     */
    private Marker lastOpened;
    /**
     * Counts location fixes that recentred the camera; only the first three do, so later fixes do
     * not undo the user's panning.
     */
    private int count = 0;

    public static final int TIMEOUT_PERIOD = 6000;//6 sec for waiting to get google service result.

    /**
     * Screen size in pixels; centerAllPoints uses half of each side as the bounds area.
     */
    private Point screenSize;

    /**
     * Written by the timer task on each tick and read by doPunchAction as the time to send.
     */
    private long mCurrentTime;
    private int mPunchType;
    /**
     * Stays 0 until the location callback delivers a fix and sets 1; timeOutTask shows its dialog
     * only while it is 0.
     */
    private int firstLocationState = 0;

    /**
     * Handle of the running clock task, null when none is scheduled.
     */
    private ScheduledFuture<?> mTimerFuture;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_punch_confirm;
    }

    @Override
    protected void initialView(Bundle aSavedInstanceState) {
        Log.d(TAG, "initialView");

        // Without extras mPunchType keeps its default 0, a punch in; values other than 0 and 1
        // leave the button and title unset.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPunchType = extras.getInt("punchType");
        }
        // Must follow reading punchType, because the title depends on it.
        this.initialGlobalView();

        mProgressBar = findViewById(R.id.progressBar);
        mPunchTime = findViewById(R.id.punchTime);
        mPunchBtn = findViewById(R.id.punchBtn);
        mPunchBtn.setOnClickListener(v -> {
            doPunchAction();
        });
        if (mPunchType == 0) {
            mPunchBtn.setText(R.string.punch_btn_title_punch_in_2);
            mPunchBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.background_punch_in_3));
        } else if (mPunchType == 1) {
            mPunchBtn.setText(R.string.punch_btn_title_punch_out_2);
            mPunchBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.background_punch_out_3));
        }

        startTimer();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // Throws if the layout has no map fragment; the map arrives later in onMapReady.
        Objects.requireNonNull(mapFragment).getMapAsync(this);

        // Screen size is captured here for centerAllPoints.
        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    private void startTimer() {
        // Cancels any earlier task first, so a restart after a refused punch (9051) never leaves
        // two clocks ticking.
        cancelTimerTask();
        mTimerFuture = getWebAgent().scheduleWithFixedDelay(() -> {
            // The offset is reread on every tick, so a new value saved after fetchPunchSystemTime
            // shows within a second; e.g. device 10:00:00 with offset -2000 gives 09:59:58.
            long systemTimes = PreferencesUtil.getLong(this, "PUNCH_SYSTEM_TIMES", 0L);
            mCurrentTime = System.currentTimeMillis() + systemTimes;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mCurrentTime);
            // Message what 0 carries the formatted time; mainHandler sets it on the time view on
            // the main looper.
            Message message = new Message();
            message.what = 0;
            message.obj = FormatterMap.format("HH:mm:ss", Locale.getDefault(), calendar.getTime());
            // First tick at once, then one every 1000 ms.
            mainHandler.sendMessage(message);
        }, 0L, 1000L);
    }

    private void stopTimer() {
        // Removing the timeout as well keeps the no-location dialog from appearing after a punch
        // is sent or the screen is destroyed.
        mainHandler.removeCallbacks(timeOutTask);
        cancelTimerTask();
    }

    private void cancelTimerTask() {
        if (mTimerFuture != null) {
            // Passing true interrupts the task if it is running at that moment.
            boolean isCanceled = mTimerFuture.cancel(true);
            Log.i(TAG, "mTimerFuture cancelled: " + isCanceled);
            mTimerFuture = null;
        }
    }

    private final Runnable timeOutTask = () -> {
        // Shares the activity lock with the getLastLocation listener in onMapReady.
        synchronized (PunchServiceConfirmActivity.this) {
            if (firstLocationState == 1) return;
            buildAlertMessageNoLocationFound();
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        // Check for location permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either permission mMap and mFusedLocationClient stay null, so the map shows
            // no stations, onResume requests no updates and event 2020 is ignored.
            return;
        }

        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.setOnCameraIdleListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setMyLocationEnabled(true); // set to false will remove MypositionMarker
        // Caps how close centerAllPoints can zoom when all points lie close together.
        mMap.setMaxZoomPreference(17.0f);

        // Returning true consumes the tap, so the map's own behaviour is skipped: tapping A opens
        // its window, tapping A again closes it and clears lastOpened, and tapping B while A is
        // open closes A and opens B.
        mMap.setOnMarkerClickListener(marker -> {
            //target marker is last marker
            if (lastOpened != null) {
                // close the info window
                lastOpened.hideInfoWindow();

                // is the marker the same marker that was already open
                if (lastOpened.equals(marker)) {
                    lastOpened = null;
                    return true;
                }
            }
            marker.showInfoWindow();
            lastOpened = marker;
            return true;
        });

        // Needs mMap set above, since it adds markers and circles to it.
        handleWorkStations();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Updates every 1000 ms, and never faster than once a second.
        com.google.android.gms.location.LocationRequest.Builder builder = new com.google.android.gms.location.LocationRequest.Builder(100, 1000L);
        builder.setMinUpdateIntervalMillis(1 * 1000L);
        mLocationRequest = builder.build();

        // The timeout is posted before updates are requested so it is in place when the first
        // callback could arrive.
        mainHandler.postDelayed(timeOutTask, TIMEOUT_PERIOD);
        // Request location updates
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                Objects.requireNonNull(Looper.myLooper()));

        // A cached fix is shown at once if one exists; it does not set firstLocationState, so the
        // timeout still applies until a live update arrives.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
            synchronized (PunchServiceConfirmActivity.this) {
                if (location != null) {
                    configLastLocation(location);
                }
            }
        });
    }

    private void handleWorkStations() {
        // Old overlays are removed before redrawing so repeated calls, e.g. from event 2020, do
        // not stack duplicates.
        for (Marker obj : workStationMarker) {
            obj.remove();
        }
        workStationMarker.clear();
        for (Circle obj : workStationCircle) {
            obj.remove();
        }
        workStationCircle.clear();
        String stations = PreferencesUtil.getString(this, "PUNCH_WORK_STATIONS", null);
        // A missing or blank preference draws no stations.
        if (StringUtils.isNotBlank(stations)) {
            try {
                JSONArray array = new JSONArray(stations);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String stationName = obj.getString("name");
                    double latitude = obj.getDouble("latitude");
                    double longitude = obj.getDouble("longitude");
                    // rangeToPunch is used in metres as the circle radius, the same figure
                    // doPunchAction compares distances with.
                    int range = obj.getInt("rangeToPunch");
                    LatLng position = new LatLng(latitude, longitude);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(position);
                    markerOptions.title(stationName);
                    Marker marker = mMap.addMarker(markerOptions);
                    Objects.requireNonNull(marker).showInfoWindow();
                    CircleOptions circleOptions = new CircleOptions();
                    circleOptions.center(position);
                    circleOptions.radius(range);
                    // ARGB colour: alpha 0x30 over red gives a translucent fill.
                    circleOptions.fillColor(0x30FF0000);
                    circleOptions.strokeWidth(2);
                    Circle circle = mMap.addCircle(circleOptions);
                    workStationMarker.add(marker);
                    workStationCircle.add(circle);
                }
            } catch (JSONException e) {
                Log.e(PunchServiceConfirmActivity.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        Log.d(TAG, "onCameraMoveStarted " + reason);
    }

    @Override
    public void onCameraIdle() {
        Log.d(TAG, "onCameraIdle");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Refreshes the server time offset the clock adds each time the screen returns.
        getWebAgent().fetchPunchSystemTime();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The client is null until onMapReady succeeds, so the first resume skips this and
            // onMapReady makes the first request.
            if (mFusedLocationClient != null) {
                // Request location updates
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        Objects.requireNonNull(Looper.myLooper()));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // stop location updates while paused
        if (mFusedLocationClient != null) {
            // Paired with onResume, which requests updates again.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Hides a spinner that may still show from a punch in progress.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    protected void buildAlertMessageNoLocationFound() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cannot be dismissed by back or outside taps; the positive button opens the system
        // location settings.
        builder.setMessage(this.getString(R.string.chat_msg_no_location_found))
                .setCancelable(false)
                .setTitle(R.string.chat_msg_no_location_title)
                .setPositiveButton(R.string.common_btn_config,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(R.string.common_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        }
                )
        ;
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage aMessageEntity) {
        int tag = aMessageEntity.getTag();
        switch (tag) {
            case 2020:
                // Before the map is ready there is nothing to redraw on; handleWorkStations would
                // otherwise add to a null map.
                if (mMap == null) {
                    break;
                }
                handleWorkStations();
                centerAllPoints();
                break;
            case 9052:
                // Any type other than 0 gets the punch-out message.
                mProgressBar.setVisibility(View.INVISIBLE);
                if (mPunchType == 0) {
                    ToastUtil.show(this, this.getString(R.string.punch_in_result_done), Toast.LENGTH_SHORT);
                } else {
                    ToastUtil.show(this, this.getString(R.string.punch_out_result_done), Toast.LENGTH_SHORT);
                }
                back();
                break;
            // Punch refused: the clock runs again, so a retry sends the current time.
            case 9051:
                startTimer();
                break;
            case 2016:
                // Tag 2016 rechecks the punch setting and leaves if it has been turned off.
                if (!PreferencesUtil.isPunchEnabled(this)) {
                    this.back();
                }
                break;
            default:
                break;
        }
    }

    final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            mainHandler.removeCallbacks(timeOutTask);
            firstLocationState = 1;
            configLastLocation(location);
        }

        @Override
        public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
        }
    };

    /**
     * The own marker is titled with the user's short contact name; the first three fixes, cached
     * ones included, recentre the camera, e.g. counts 0, 1 and 2 recentre and later fixes only
     * move the marker.
     */
    private void configLastLocation(Location location) {
        mLastLocation = location;
        LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        if (mySelfMaker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            String myId = PreferencesUtil.getUserJid(this);
            String myName = ContactManager.getContactShortName(this, ContactManager.getContact(this, myId));
            markerOptions.title(myName);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.punch_self_loc));
            mySelfMaker = mMap.addMarker(markerOptions);
            Objects.requireNonNull(mySelfMaker).showInfoWindow();
        } else {
            mySelfMaker.setPosition(latLng);
        }
        if (count < 3) {
            centerAllPoints();
            count++;
        }
    }

    private void centerAllPoints() {
        // With no own marker and no stations there are no bounds to build.
        if (mySelfMaker == null && workStationMarker.isEmpty()) {
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        //the include method will calculate the min and max bound.
        if (mySelfMaker != null) {
            builder.include(mySelfMaker.getPosition());
        }
        for (Marker marker : workStationMarker) {
            builder.include(marker.getPosition());
        }

        LatLngBounds bounds = builder.build();
        int padding = 30;
        // Fits all points into an area half the screen's width and height with 30 pixels of
        // padding.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (screenSize.x / 2), (screenSize.y / 2), padding); // half of the screen size
        mMap.moveCamera(cu);
        // The camera jumps to the bounds first, then the same update is animated.
        mMap.animateCamera(cu);
    }

    private void initialGlobalView() {
        TitleBarController titleBarController = this.getTitleBarController();
        titleBarController.reset();
        titleBarController.enableNaviBackGroup(view -> PunchServiceConfirmActivity.this.back());
        if (mPunchType == 0) {
            titleBarController.enableMainTitle(R.string.punch_btn_title_punch_in_2);
        } else if (mPunchType == 1) {
            titleBarController.enableMainTitle(R.string.punch_btn_title_punch_out_2);
        }
        this.getSearchBarController().showSearch(false);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 0 updates the shown time; what 1 closes the screen.
            if(msg.what == 0) {
                String obj = (String) msg.obj;
                mPunchTime.setText(obj);
            } else if(msg.what == 1) {
                PunchServiceConfirmActivity.this.back();
            }
        }
    };

    private void back() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    public void doPunchAction() {
        // Needs both a connection and a login; either failure gives the same toast and sends
        // nothing.
        if (WebAgent.getInstance(this).isConnected()) {
            if (!WebAgent.isLogin) {
                ToastUtil.show(this, R.string.chat_msg_send_failed_no_service, Toast.LENGTH_LONG);
                return;
            }
        } else {
            ToastUtil.show(this, R.string.chat_msg_send_failed_no_service, Toast.LENGTH_LONG);
            return;
        }
        // Without any fix there is nothing to measure distances from.
        if (mLastLocation == null) {
            ToastUtil.show(this, R.string.chat_msg_no_location_found, Toast.LENGTH_LONG);
            return;
        }
        boolean hasWorkStation = false;
        String ssid = null, bssid = null;
        long workStationId = -1;
        ArrayList<String> msg = new ArrayList<>();
        String stations = PreferencesUtil.getString(this, "PUNCH_WORK_STATIONS", null);
        if (StringUtils.isNotBlank(stations)) {
            try {
                JSONArray array = new JSONArray(stations);
                // Set from the array size before parsing entries, so a later JSON error still
                // counts stations as present.
                hasWorkStation = array.length() > 0;
                double distance = 0;
                long id;
                String stationName;
                double latitude;
                double longitude;
                int range;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    id = obj.getLong("id");
                    stationName = obj.getString("name");
                    latitude = obj.getDouble("latitude");
                    longitude = obj.getDouble("longitude");
                    range = obj.getInt("rangeToPunch");
                    double new_distance = calculateDist(latitude, longitude, mLastLocation.getLatitude(), mLastLocation.getLongitude());
                    // Out of range adds a message with the name, rounded distance and range; in
                    // range keeps the nearest. E.g. A at 250 m with range 100 is reported, B at
                    // 150 m with range 200 is chosen, then C at 120 m with range 300 replaces B.
                    if (new_distance > range) {
                        String s = this.getString(R.string.punch_result_too_far_to_punch_in, stationName, String.valueOf(Math.round(new_distance)), String.valueOf(range));
                        msg.add(s);
                    } else if (workStationId == -1 || new_distance < distance) {
                        distance = new_distance;
                        workStationId = id;
                    }
                }
            } catch (JSONException e) {
                Log.e(PunchServiceConfirmActivity.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
            }
        }
        // No configured stations: the user is told and the screen closes.
        if (!hasWorkStation) {
            ToastUtil.show(this, this.getString(R.string.punch_result_no_work_station), Toast.LENGTH_LONG);
            back();
            return;
        }
        if (workStationId == -1) {
            // Joins the out-of-range messages with spaces, numbering them only when there are
            // several, e.g. "(1)msgA (2)msgB".
            StringBuilder retMsg = new StringBuilder();
            int i = 1;
            for (String obj : msg) {
                if (retMsg.length() > 0) retMsg.append(" ");
                if (msg.size() > 1) retMsg.append("(").append(i).append(")");
                retMsg.append(obj);
                i++;
            }
            ToastUtil.show(this, retMsg.toString(), Toast.LENGTH_LONG);
            return;
        }

        if (NetworkService.getInstance(this).isWifiConnected()) {
            NetworkService worker = NetworkService.getInstance(this);
            String wifiSSID = worker.getWifiSSID();
            // "NA" is treated as no known SSID and sent as null.
            if ("NA".equalsIgnoreCase(wifiSSID)) {
                ssid = null;
            } else {
                ssid = wifiSSID;
            }
            bssid = worker.getConnectedWifiMacAddress();
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // Stops the clock, so the time sent is the last value it computed; a refusal starts it again.
        stopTimer();
        // Sends the time of the last tick, the station chosen above and the Wi-Fi details, which
        // are null when Wi-Fi is not connected.
        WebAgent.getInstance(this).punchInOut(mPunchType, mLastLocation, workStationId, mCurrentTime, ssid, bssid);
    }

    /**
     * Haversine distance in metres using 6378137 m as the earth radius; e.g. two points 0.001
     * degrees of latitude apart on one meridian give about 0.0000174533 rad, about 111.32 m.
     */
    private double calculateDist(double latA, double longA, double latB, double longB) {
        double dist = 0;
        int earthRadius = 6378137;
        double decimals = 10000d;
        double radLatA = latA * Math.PI / 180.0;
        double radLatB = latB * Math.PI / 180.0;
        double a = radLatA - radLatB;
        double b = (longA * Math.PI / 180.0 - longB * Math.PI / 180.0);

        dist = 2.0 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2.0), 2.0) + Math.cos(radLatA)
                * Math.cos(radLatB) * Math.pow(Math.sin(b / 2.0), 2.0)));
        dist = dist * earthRadius;
        // Rounds the distance to 1/10000 of a metre.
        dist = Math.round(dist * decimals) / decimals;
        return dist;
    }
}
