/*
 * Lets the user pick a location on an AMap 2D map and returns it as the activity result. The map
 * uses this class as its LocationSource. activate starts a one-shot AMap location client and
 * forwards its successful fixes to the map, while the permission action centres the camera on the
 * best last-known system fix. Each finished camera move sets the target coordinate and
 * reverse-geocodes it into the address bar. When the target has moved more than 100 m since the
 * last query, the move also loads nearby places from the AMap web service into the list. Tapping a
 * place moves the map there without geocoding again, and the send button returns the title,
 * address and coordinates.
 */
package com.torbeto.mobile.ezuc.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class LocationCnActivity extends UCBaseActivity implements LocationSource, AMapLocationListener , AMap.OnCameraChangeListener, View.OnClickListener {

    private final String TAG = LocationCnActivity.class.getSimpleName();

    /**
     * Minimum distance in metres, as computed by Distance, that the target must move away from the
     * last nearby-places query before the list is loaded again.
     */
    private final static int MIN_DIST_FOR_DATA_RELOAD = 100;

    /**
     * Outline colour of the accuracy circle around the my-location icon; FILL_COLOR is its nearly
     * transparent fill, with alpha 10 of 255.
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);

    /**
     * Search radius in metres that getUrl sends to the nearby-places service.
     */
    private static final int PROXIMITY_RADIUS = 200;
    private static final int MIN_TIME = 1000;
    private static final int MIN_DISTANCE = 1;

    /**
     * Zoom level used for every explicit camera move in this class.
     */
    private static final int DEFAULT_ZOOM = 17;
    /**
     * Most accurate last-known fix found by LocationStartAction across the enabled providers other
     * than the passive one; the fix with the smaller getAccuracy wins.
     */
    private Location mBestLocation;
    private AMapLocationClient mLocationClient;

    /**
     * Callback supplied by the map; it is set in activate and cleared in deactivate, and
     * onLocationChanged drops fixes while it is null.
     */
    private LocationSource.OnLocationChangedListener mListener;
    private UiSettings mUiSettings;

    private TextView mBtnRight;
    private TextView addressText;
    private ListView listView;

    public MapView mapView;
    public AMap aMap;
    /**
     * Stays 0 until the camera has been centred once, then becomes 1. Both onCameraChangeFinish
     * and LocationStartAction read and set it under the activity's lock, so only the first of them
     * recentres the map.
     */
    private int firstLocationState = 0;

    /**
     * Cleared by a list tap so that the camera move it causes skips geocoding and the places
     * reload; onCameraChangeFinish sets it back to true after skipping once.
     */
    private boolean calculateAddress = true;
    /**
     * Address text last shown in the address bar; doSend falls back to formatted coordinates when
     * it is null or blank.
     */
    private String address;
    /**
     * Place name of the tapped list item. It is reset to null on each geocoded camera move, so a
     * sent result carries a title only when a place was picked from the list.
     */
    private String title;

    /**
     * Coordinate that doSend returns; 0.0 in either part counts as unset and hides the send
     * button.
     */
    private double targetLatitude;
    private double targetLongitude;

    /**
     * Centre of the last nearby-places query. It starts at 0,0, so the first target farther than
     * 100 m from 0,0 triggers a load.
     */
    private double listLatitude;
    private double listLongitude;

    private CustomAdapter adapter;

    /**
     * Runner for the current nearby-places request; it is replaced on each new request and
     * released in onDestroy.
     */
    private TaskRunner taskRunner = null;

    /**
     * One row of the nearby-places list, built by onResult from the parsed service response.
     */
    static class PlaceItem{
        private String address;
        private String place;
        private LatLng coordinate;

        public String getPlace() {
            return place;
        }

        public void setPlace(String place) {
            this.place = place;
        }

        public LatLng getCoordinate() {
            return coordinate;
        }

        public void setCoordinate(LatLng coordinate) {
            this.coordinate = coordinate;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * List adapter over PlaceItem rows that shows only the place name. setContent swaps the list
     * reference, so callers must call notifyDataSetChanged afterwards.
     */
    private static class CustomAdapter extends BaseAdapter {
        List<PlaceItem> itemList;

        public CustomAdapter() {
            this.itemList = new ArrayList<>();
        }

        public void setContent(List<PlaceItem> list) {
            itemList = list;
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Reuses the recycled row when the list passes one in; only the text is bound again.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.listviewlayout, null);
            }

            TextView tv = convertView.findViewById(R.id.addressText);
            tv.setText(itemList.get(position).getPlace());
            return convertView;
        }
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_location_cn;
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        Log.d(TAG, "initialView");

        // Must run before anything calls setTargetCoordinate, because that method uses the send
        // button created here.
        initialGlobalView();

        addressText = findViewById(R.id.addressView);
        listView = findViewById(R.id.nearbyTargetList);

        mapView = findViewById(R.id.amap);
        // MapView needs the activity lifecycle forwarded to it: onCreate here, then onResume,
        // onPause, onDestroy and onSaveInstanceState below.
        mapView.onCreate(savedInstanceState);

        aMap = mapView.getMap();
        mUiSettings=aMap.getUiSettings();
        // Registering this class as the location source makes the map call activate and deactivate
        // when my-location is switched on or off.
        aMap.setLocationSource(this);
        aMap.setOnCameraChangeListener(this);

        mUiSettings.setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_point));
        myLocationStyle.strokeColor(STROKE_COLOR);
        myLocationStyle.strokeWidth(5);
        myLocationStyle.radiusFillColor(FILL_COLOR);

        aMap.setMyLocationStyle(myLocationStyle);


        adapter = new CustomAdapter();
        listView.setAdapter(adapter);

        // A tap picks the place directly. Its coordinate and name become the target, its address
        // (or the formatted coordinates if the address is blank) fills the bar, and the camera
        // moves there.
        listView.setOnItemClickListener((parent, view, position, id) -> {
                PlaceItem object = (PlaceItem) adapter.getItem(position);
                setTargetCoordinate(object.getCoordinate().latitude, object.getCoordinate().longitude);
                title = object.getPlace();
                String coorString = LocationFormater.formatCoordinate(targetLatitude, targetLongitude);
                setAddressText(object.getAddress() != null && !object.getAddress().trim().isEmpty() ? object.getAddress() : coorString);
                // Set before moveCamera so that the onCameraChangeFinish raised by this move skips
                // geocoding and keeps the place's own address and title.
                calculateAddress  = false;
                LatLng cameraPos = new LatLng(targetLatitude, targetLongitude);
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPos, DEFAULT_ZOOM));
        });

        // The action's execute centres the map on a last-known fix, and its reject closes the
        // screen as cancelled.
        permissionAction = new LocationStartAction();
        checkLocationPermission();

    }

    /**
     * Offers to open the system location settings; it is shown when no LocationManager is
     * available.
     */
    protected void buildAlertMessageNoLocationService() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.chat_msg_no_location_service))
                .setCancelable(false).setTitle(R.string.chat_msg_no_location_title)
                .setPositiveButton(R.string.common_btn_config, (dialog, id) -> {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            dialog.dismiss();
                        }
                ).setNegativeButton(R.string.common_btn_cancel, (dialog, id) -> {
                            dialog.cancel();
                        }
                );
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Releases the nearby-places runner along with the map.
        if(taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        Log.i(TAG, "received location changed:" + aMapLocation);
        // Only successful fixes reach the map. Null results, failed results and fixes that arrive
        // after deactivate are logged and dropped.
        if (mListener != null && aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.ERROR_CODE_SUCCESS) {
            mListener.onLocationChanged(aMapLocation);
        }else{
            Log.w(TAG, "received location failed!");
        }
    }


    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        Log.i(TAG, "received activate event:");
        mListener = listener;
        // The client is created once per activation; deactivate destroys it and nulls the field,
        // so the next activate starts a fresh client.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(this);
            mLocationClient.setLocationListener(this);
            mLocationClient.setLocationOption(getDefaultOption());
            mLocationClient.startLocation();
        }
    }

    /**
     * Options for a single high-accuracy fix that includes a resolved address.
     */
    private AMapLocationClientOption getDefaultOption(){
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setMockEnable(false);
        option.setHttpTimeOut(30000);
        option.setInterval(2000);
        option.setNeedAddress(true);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        // setLocationProtocol is a static setter, so HTTPS applies to every AMap location client
        // in the process, not only to this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);
        option.setSensorEnable(false);
        option.setWifiScan(true);
        option.setLocationCacheEnable(true);
        return option;
    }

    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        Log.i(TAG, "received deactivate event");
        mListener = null;
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
    }


    /**
     * 地图开始移动
     */
    @Override
    public void onCameraChange(CameraPosition position){
        Log.i(TAG, "onCameraChangeStart:" + position );
        Log.i(TAG, String.format("[Camera Status -> MoveStarting , Coordinate -> %s,%s", position.target.latitude,position.target.longitude));
    }

    /**
     * 地图移动完毕
     */
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        Log.i(TAG, "onCameraChangeFinish" + position);
        // Every finished move, whether from a drag or from a list tap, updates the target
        // coordinate and the send button.
        setTargetCoordinate(position.target.latitude, position.target.longitude);
        // Uses the same lock as LocationStartAction. Whichever runs first zooms to DEFAULT_ZOOM
        // and marks the first centring as done.
        synchronized (this) {
            if(firstLocationState == 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, DEFAULT_ZOOM));
                firstLocationState = 1;
            }
        }


        if(calculateAddress) {
            title = null;
            // Setting the same adapter again makes the list start from its top while the new
            // results load.
            listView.setAdapter(adapter);
            fetchAddressFromCoordinate(targetLatitude, targetLongitude);
            // The address lookup runs on every move; the places request returns early unless the
            // target moved more than 100 m.
            getPlacebyWebServiceAPI();
        }
        else{
            this.calculateAddress = true;
        }
    }

    /**
     * 查询坐标转换成地址
     */
    private void fetchAddressFromCoordinate(double latitude, double longitude) {
        try {
            GeocodeSearch geocoderSearch=new GeocodeSearch(this);
            geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                    // Drops the answer if the target changed while the lookup ran, so a slow reply
                    // for an older position cannot overwrite a newer address. The exact double
                    // comparison holds because the same values were captured when the request was
                    // made.
                    if (latitude != targetLatitude || longitude != targetLongitude) {
                        return;
                    }
                    // Formatted coordinates are the fallback when the lookup fails or returns a
                    // blank address; a failure also shows a toast.
                    String address = LocationFormater.formatCoordinate(latitude, longitude);
                    if (i == AMapException.CODE_AMAP_SUCCESS) {
                        RegeocodeAddress addressResult = regeocodeResult.getRegeocodeAddress();
                        if(addressResult != null){
                            String formatAddress = addressResult.getFormatAddress();
                            if(formatAddress != null && !formatAddress.trim().isEmpty()){
                                address = formatAddress;
                            }
                        }
                    } else {
                        ToastUtil.show(LocationCnActivity.this, R.string.chat_msg_geo_no_service, Toast.LENGTH_SHORT);
                    }
                    setAddressText(address);
                }
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
                }
            });
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 100f,
                    GeocodeSearch.AMAP);
            geocoderSearch.getFromLocationAsyn(regeocodeQuery);
        } catch (Exception e) {
            Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    private void setAddressText(String text){
        address = text;

        addressText.setText(address);
        addressText.setVisibility(View.VISIBLE);
    }

    /**
     * The send button is shown only when neither part is exactly 0.0, which matches the unset
     * check in doSend.
     */
    private void setTargetCoordinate(double latitude, double longitude){
        targetLatitude = latitude;
        targetLongitude = longitude;

        if(targetLatitude != 0.00 && targetLongitude != 0.00){
            mBtnRight.setVisibility(View.VISIBLE);
        }else {
            mBtnRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Great-circle distance in metres by the haversine formula on a sphere of radius 6378137 m,
     * taking longitude before latitude in each pair. For example, two points 0.001° of latitude
     * apart give 6378137 × 0.0000174533 ≈ 111.3 m, which passes the 100 m reload threshold.
     */
    public double Distance(double long1, double lat1, double long2,
                              double lat2) {
        double a, b, R;
        R = 6378137; // 地球半径
        lat1 = lat1 * Math.PI / 180.0;
        lat2 = lat2 * Math.PI / 180.0;
        a = lat1 - lat2;
        b = (long1 - long2) * Math.PI / 180.0;
        double d;
        double sa2, sb2;
        sa2 = Math.sin(a / 2.0);
        sb2 = Math.sin(b / 2.0);
        d = 2 * R * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2) * sb2 * sb2));

        // round to four decimal places
        return Math.round(d * 10000D) * 1D / 10000D;
    }

    //Places
    private void getPlacebyWebServiceAPI() {
        // Measured from the centre of the last query, not from the last camera position, so
        // several small drags that add up to more than 100 m still trigger a reload.
        double distance = Distance(listLongitude,listLatitude,targetLongitude,targetLatitude);
        if(distance<=MIN_DIST_FOR_DATA_RELOAD) {
            return;
        }else {
            // Stored before the request goes out, so later moves measure from this new centre even
            // while the request is pending.
            listLatitude =  targetLatitude;
            listLongitude = targetLongitude;
            String url = getUrl(listLatitude, listLongitude);
            // Only one runner is held; the old one is destroyed before a new request starts.
            if(taskRunner != null) {
                taskRunner.onDestroy();
                taskRunner = null;
            }

            taskRunner = MyApplication.newTaskRunner();
            GetNearbyPlacesData getNearbyPlacesData = new GetNearbyPlacesData(url);
            // The callback parses the raw response and passes the list of place maps to onResult.
            taskRunner.executeAsync(getNearbyPlacesData, callback -> onResult(PlaceDataParserAMap.parse(callback)));
        }
    }

    /**
     * Builds list rows from maps read by the keys lat, lng, address and placeName. A null response
     * gives an empty list, and a missing lat or lng becomes 0.0, which hides the send button if
     * that row is tapped.
     */
    public void onResult(List<HashMap<String, String>> response) {
        List<PlaceItem> list = new ArrayList<>();
        for (int i = 0; response != null && i < response.size(); i++) {
            HashMap<String, String> place = response.get(i);
            double lat = place.get("lat") != null ? Double.parseDouble(Objects.requireNonNull(place.get("lat"))) : 0.0;
            double lng = place.get("lng") != null ? Double.parseDouble(Objects.requireNonNull(place.get("lng"))) : 0.0;
            String address = place.get("address");
            String placeName = place.get("placeName");
            PlaceItem item = new PlaceItem();
            item.setAddress(address);
            item.setPlace(placeName);
            item.setCoordinate(new LatLng(lat, lng));
            list.add(item);
        }
        adapter.setContent(list);
        adapter.notifyDataSetChanged();
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the nearby-places request URL, writing location as longitude then latitude and
     * filtering results by a fixed list of category codes.
     */
    private String getUrl(double latitude , double longitude) {
        StringBuilder placesBuilder = new StringBuilder();
        placesBuilder.append("https://restapi.amap.com/v3/place/around?");
        placesBuilder.append("location=" + longitude  +  "," + latitude);
        placesBuilder.append("&radius=" +PROXIMITY_RADIUS);
        placesBuilder.append("&output=json");
        placesBuilder.append("&types=010000|020000|030000|040000|050000|" +
                "060000|070000|080000|090000|100000|110000|120000|130000|" +
                "140000|150000|160000|170000|180000|190000|200000|210000|220000");
        placesBuilder.append("&key=" + "YOUR_AMAP_WEB_SERVICE_KEY");

        Log.d(TAG, placesBuilder.toString());

        return placesBuilder.toString();
    }

    /**
     * 重新返回上一页，发送坐标地图信息
     */
    private void doSend() {
        if(targetLatitude == 0.0 || targetLongitude == 0.0 ) {
            back();
            return;
        }

        // A null or blank address is replaced by formatted coordinates, for example (31.230416,
        // 121.473701).
        address = this.address != null && !this.address.trim().isEmpty() ? address : LocationFormater.formatCoordinate(targetLatitude, targetLongitude);

        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title );
        bundle.putString("ADDRESS", address );
        bundle.putDouble("LATITUDE",  targetLatitude);
        bundle.putDouble("LONGITUDE", targetLongitude);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
        // Called right after finish so that closing uses the slide-right animation; back does the
        // same.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private void back(){
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Permission action: execute centres the map on the best last-known system fix, and reject
     * closes the screen as cancelled.
     */
    class LocationStartAction implements PermissionAction {
        @Override
        public void execute() {
            // Either fine or coarse location permission is enough to continue.
            if (ActivityCompat.checkSelfPermission(LocationCnActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(LocationCnActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (manager == null) {
                buildAlertMessageNoLocationService();
                return;
            }

            // getProviders(true) lists only enabled providers. The passive one is skipped, and the
            // fix with the smallest accuracy radius wins.
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                if(provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if(location != null) {
                    if(mBestLocation == null || location.getAccuracy() < mBestLocation.getAccuracy()) {
                        mBestLocation = location;
                    }
                }
            }

            if(mBestLocation != null){
                synchronized (LocationCnActivity.this) {
                    if(firstLocationState == 0) {
                        // System fixes are GPS coordinates, so the point is converted into the
                        // map's coordinate system before the camera moves.
                        CoordinateConverter converter = new CoordinateConverter();
                        converter.from(CoordinateConverter.CoordType.GPS);
                        converter.coord(new LatLng(mBestLocation.getLatitude(), mBestLocation.getLongitude()));
                        LatLng desLatLng = converter.convert();

                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(desLatLng, DEFAULT_ZOOM));
                        firstLocationState = 1;
                    }
                }
            }
        }

        @Override
        public void reject() {
            back();
        }
    }

    private void initialGlobalView() {
        TitleBarController titlebar = getTitleBarController();
        titlebar.reset();

        titlebar.enableNaviBackGroup(view -> back());

        titlebar.enableMainTitle(R.string.chat_msg_type_location);

        // The send button starts hidden, and setTargetCoordinate shows it once a non-zero target
        // exists.
        mBtnRight = titlebar.enableActionBtn(R.string.common_btn_send, view -> doSend());
        mBtnRight.setVisibility(View.GONE);

        getSearchBarController().showSearch(false);
    }

    @Override
    public void onClick(View v) {
    }
}
