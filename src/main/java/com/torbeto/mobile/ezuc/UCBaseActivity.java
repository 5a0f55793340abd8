/*
 * Abstract base for the app's screens. It builds a shared frame of title bar, status bar, search
 * bar and content area, covers the screen during calls based on proximity-sensor readings, and
 * runs the permission prompts. onCreate inflates base_layout, fills the title bar and content from
 * layout ids that subclasses supply, and creates the bar controllers. It then calls the subclass's
 * initialView, registers with EventBus and updates the status bar. Phone state events, onResume
 * and onPause decide whether the proximity listener is registered; a reading of zero then shows a
 * full-screen mask and takes a proximity wake lock, and a positive reading removes both.
 * Permission checks settle a single pending PermissionAction set through setPermissionAction: they
 * call execute when access is present or granted and reject when it is declined, then clear it.
 */
package com.torbeto.mobile.ezuc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.action.PermissionCheck;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.badge.BadgeUtil;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.event.WebLoginFailedEvent;
import com.torbeto.mobile.ezuc.event.WebLogoutDoneEvent;
import com.torbeto.mobile.ezuc.manager.DialBlockedInfoReceiver;
import com.torbeto.mobile.ezuc.outboundfilter.OubboundBlockCheck;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.ezuc.util.StatusBarController;
import com.torbeto.mobile.ezuc.util.TitleBarChatRoomController;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ExEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply the content layout and an initialView step. The class is itself the
 * SensorEventListener registered for proximity, and it implements the PermissionCheck and
 * OubboundBlockCheck methods.
 */
public abstract class UCBaseActivity extends FragmentActivity implements SensorEventListener , PermissionCheck, OubboundBlockCheck {

    //基底layout的view
    private int mTitleBarLayoutId;
    /**
     * Looked up at each registration and kept, so unregisterSensor removes the listener from the
     * same sensor it was added to.
     */
    private Sensor mProximity;

    /**
     * Full-screen cover view from R.id.mainmask. turnOff shows it; turnOn or event tag 901 hides
     * it. Its touch listener consumes every touch, so nothing beneath it reacts while it is
     * visible.
     */
    private View mMask;
    /**
     * Proximity screen-off wake lock created in onCreate. turnOff acquires it with a timeout, and
     * turnOn or event 901 release it. Each step is guarded by isHeld, so it is never acquired
     * twice or released when not held.
     */
    private PowerManager.WakeLock wakeLock;	// 螢幕鎖
    private PowerManager powerManager; 		// 電源管理
    /**
     * Guards registerSensor and unregisterSensor so the listener is added at most once and removed
     * only when it was added. Both methods are synchronized and access the flag under the
     * activity's lock.
     */
    private boolean mSensorRegistered = false; // avoid registerListener twice
    /**
     * Pending callback for the next permission check. Every path that settles it calls execute or
     * reject once and then sets it to null, so it must be set again before another check. A check
     * that runs while it is null still grants or prompts, but notifies no one.
     */
    protected PermissionAction permissionAction = null;
    /**
     * When true, dispatchTouchEvent hides the soft keyboard on a touch outside the focused
     * EditText. Subclasses may set it to false to keep the keyboard up.
     */
    protected boolean enableAutoKeyboardOff = true;
    /**
     * Treated like an active call. While true, phone state events and onResume keep the proximity
     * listener registered even when the current call line is idle.
     */
    protected boolean isPlayAudioNow = false;
    /**
     * Created in onCreate from views of base_layout, paused and resumed with the activity,
     * released in onDestroy and reset by clearGlobalView.
     */
    private StatusBarController mStatusBarController;
    private SearchBarController mSearchBarController;
    /**
     * Title controllers depend on the inflated title layout: at most one of the two is non-null,
     * and both stay null for any other layout.
     */
    private TitleBarController mTitleBarController;
    private TitleBarChatRoomController mTitleBarChatRoomController;
    /**
     * Set by waitForBlockInfo and registered with EventBus; onDestroy unregisters it and clears
     * the field.
     */
    private DialBlockedInfoReceiver mDialBlockedInfoReceiver;
    private View mStatusBarLayout ;

    /**
     * Search input that receives the first speech-recognition result; speakSearchAction empties it
     * before each launch.
     */
    private ExEditText mInputSearch;
    /**
     * Containers from base_layout. The title bar receives the title layout and the content view
     * receives the subclass layout. Their original padding is captured in onCreate and re-applied
     * with insets added.
     */
    private ViewGroup mTitleBarView, mContentView;
    /**
     * Warning dialog for a permission that can no longer be requested. A non-null value blocks
     * creating another one until dismissPermissionDialog clears it.
     */
    private Dialog mNoPermissionDialog;
    /**
     * Last proximity reading. It starts at 100, a positive value, so any evaluation before the
     * first real reading takes the turnOn branch rather than covering the screen.
     */
    private float mSensorValue = 100 ;

    /**
     * Request code used by every permission request here except the partial media request.
     * onRequestPermissionsResult handles it with the all-granted rule.
     */
    public static final int MY_PERMISSIONS_REQUEST_DIALOUT = 1;
    /**
     * Request code for the API 34+ media request that includes READ_MEDIA_VISUAL_USER_SELECTED;
     * for it, onRequestPermissionsResult accepts either full or partial access.
     */
    public static final int PHOTO_VIDEO_PARTIAL_PERMISSIONS_REQUEST_DIALOUT = 2;

    /**
     * Registered in onCreate, because Activity Result launchers must be registered before the
     * activity is started. Its callback writes the first recognized phrase into the search field.
     */
    private ActivityResultLauncher<Intent> speakerLauncher;

    /**
     * Stores the callback for the next permission check; calling again replaces an action that has
     * not been settled yet.
     */
    @Override
    public void setPermissionAction(PermissionAction action) {
        permissionAction = action;
    }

    private AudioManager mAudioManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * True only when the hands-free headset profile is connected or connecting, the audio manager
     * reports SCO usable outside calls, and the adapter is enabled. The adapter is dereferenced
     * without a null check; on its shown path it is reached through isBluetoothAvailable, which
     * checks for null first.
     */
    private boolean isBluetoothCallEnabled() {
        Context context = getApplicationContext();

        // Electronic Profile Identifier 對HFP (Hands-Free Profile藍牙耳機)的宣稱
        // 我只需要知道HFP是否有連上訊號中心就可以了
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) && (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        // Both STATE_CONNECTED and STATE_CONNECTING count as connected in the test that follows.
        int count = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        // ----------------------------------------------------------------

        boolean conn = (count == BluetoothProfile.STATE_CONNECTED || count == BluetoothProfile.STATE_CONNECTING) ;
        boolean isOffCallScoSupport = mAudioManager.isBluetoothScoAvailableOffCall();// 查詢藍牙裝置是否支援 SCO
        boolean isEnabled = mBluetoothAdapter.isEnabled();// 藍牙是否已打開

        return conn && isOffCallScoSupport && isEnabled; // 判斷是否要開啟藍牙耳機
    }

    /**
     * Reports whether the A2DP media profile is connected or connecting. Like the headset check,
     * it returns false without querying when BLUETOOTH_CONNECT is missing on Android 12 and later.
     */
    private boolean isBluetoothMediaAudioEnabled() {
        Context context = getApplicationContext();

        // Electronic Profile Identifier 對A2DP (Advanced Audio Distribution Profile 藍牙語音廣播)的宣稱
        // 我只需要知道A2DP是否有連上訊號中心就可以了
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) && (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }

        int count = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        return count == BluetoothProfile.STATE_CONNECTED || count == BluetoothProfile.STATE_CONNECTING ;
    }

    /* 這個方法回傳true代表藍牙已開啟, 且有藍牙耳機 (HFP) 或藍牙音訊 (A2DP) 裝置連接中 */
    public boolean isBluetoothAvailable() {

        // A missing or disabled adapter returns false before any profile query, so the two helpers
        // never see a null adapter on this path. Used by checkMaskKeepOn.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            return isBluetoothDeviceConnected(); // 有藍芽
        }

        return false ;
    }

    /**
     * Adds this activity as the proximity listener, but only when CustomActivityManager reports it
     * as the top activity, so an activity behind another one does not listen. Repeat calls do
     * nothing while the listener is registered.
     */
    protected synchronized void registerSensor(){

        if( CustomActivityManager.getInstance().getTopActivity() != this )
            return ;

        if (!mSensorRegistered) {

            Activity act = this ;

            Log.i(act.getClass().getSimpleName(), "registerSensor 2 now ....");
            SensorManager sensorMgr = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
            mProximity = sensorMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY); // 傳感器
            // Stays registered until unregisterSensor runs, which onPause, onDestroy and an idle
            // phone state with no audio all call.
            sensorMgr.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorRegistered = true;
        }
    }

    /**
     * Removes the listener if it is registered, then always calls turnOn. The mask is therefore
     * hidden, fullscreen cleared and the wake lock released even when no listener was registered.
     */
    protected synchronized void unregisterSensor(){

        if (mSensorRegistered) {

            Activity act = this ;
            Log.i( act.getClass().getSimpleName() ,"unregisterSensor 2");
            SensorManager sensorMgr = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
            sensorMgr.unregisterListener(this, mProximity);
            mSensorRegistered = false;
        }

        turnOn(); // 要記得把mask 給關閉
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {}

    /**
     * Ignores non-proximity events. For proximity, values[0] is the distance; it is stored before
     * evaluation so event tags 901 and 902 can later re-evaluate the last reading without a new
     * event.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_PROXIMITY) // 由此判斷為接近傳感器事件
            return;

        mSensorValue = event.values[0];
        this.evaluateSensorValue();
    }

    /**
     * Keep-on conditions win over the reading. Otherwise exactly 0 covers the screen and any
     * positive value uncovers it; a negative value matches neither branch and leaves the current
     * state. Example: reading 0 with no headset and speaker off calls turnOff; the same reading
     * with speaker mode on calls turnOn.
     */
    private void evaluateSensorValue(){

        if ( this.checkMaskKeepOn()) { // 螢幕是否都必須保持亮起
            this.turnOn();
        } else if ( mSensorValue == 0f ) {
            this.turnOff();
        } else if ( mSensorValue > 0f) {
            this.turnOn();
        }
    }

    /**
     * Returns true when the screen must stay uncovered whatever the sensor says. Checks run in
     * order: proximity use disabled in preferences, a wired headset, a Bluetooth device when
     * off-call SCO is available, video ready on the current line, then speaker mode. The first
     * true check returns; false lets the reading decide.
     */
    private boolean checkMaskKeepOn(){

        if( !PreferencesUtil.isEnablePsensor( this) )
            return true ;

        if( AppUtils.isWiredHeadsetOn(mAudioManager) ) {
            return true ;
        }

        if(mAudioManager.isBluetoothScoAvailableOffCall()){
            if(isBluetoothAvailable()){
                return true ;
            }
        }

        // A null line info counts as no video; the current call line itself is dereferenced
        // without a check.
        PhoneLineInfo phoneLineInfo = this.getPhoneAgent().getCurrentCallLine().getLineInfo();
        if( phoneLineInfo != null && phoneLineInfo.isVideoReady() ){
            return true;
        }

        if (this.getPhoneAgent().getSpeakerMode() ) { // 保持亮起
            return true ;
        }

        return false ;
    }


    /**
     * Covers the screen. It swaps FLAG_FORCE_NOT_FULLSCREEN for FLAG_FULLSCREEN, shows the mask,
     * and takes the proximity wake lock so the panel can switch off while something is close to
     * the sensor.
     */
    private synchronized void turnOff(){
        Window window = this.getWindow() ;

        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mMask.setVisibility(View.VISIBLE);

        // Acquired only when not already held. The timeout of 60 * 60 * 4 * 1000 = 14,400,000 ms
        // releases the lock after four hours even if turnOn never runs.
        if( wakeLock != null && (!wakeLock.isHeld()) ){
            wakeLock.acquire(60 * 60 * 4 * 1000L /*4 hrs*/);
        }
    }

    /**
     * Reverse of turnOff: it clears fullscreen, forces non-fullscreen, hides the mask and releases
     * the wake lock if it is held.
     */
    private synchronized void turnOn(){
        Window window = this.getWindow() ;

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        mMask.setVisibility(View.GONE);

        if( wakeLock != null && wakeLock.isHeld() ){
            wakeLock.release();
        }
    }

    /**
     * Builds the shared frame in a fixed order: first insets, bars, title and content layouts, the
     * speech launcher and the wake lock; then the subclass's initialView, EventBus registration
     * and a first status bar update.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the system bars, so the insets listener below must add bar
        // and keyboard heights as padding itself.
        WindowCompat.setDecorFitsSystemWindows( getWindow(), false);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // getDefaultAdapter returns null on devices without Bluetooth; isBluetoothAvailable checks
        // for that before any use.
        if( mBluetoothAdapter == null ){
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        setContentView(R.layout.base_layout);

        View rootContentLayout = this.findViewById(R.id.baseRoot);

        mContentView = findViewById(R.id.content);

        mTitleBarView = this.findViewById(R.id.titleBar);

        // Original paddings are captured once, outside the listener. Each insets pass then
        // computes from these base values instead of adding onto padding set by a previous pass.
        int titlePadLeft = this.mTitleBarView.getPaddingLeft() ;
        int titlePadTop = this.mTitleBarView.getPaddingTop() ;
        int titlePadRight = this.mTitleBarView.getPaddingRight() ;
        int titlePadBottom = this.mTitleBarView.getPaddingBottom() ;

        int contentPadLeft = mContentView.getPaddingLeft() ;
        int contentPadTop = mContentView.getPaddingTop() ;
        int contentPadRight = mContentView.getPaddingRight() ;
        int contentPadBottom = mContentView.getPaddingBottom() ;

        // Runs on every insets dispatch. The title bar gains the top system-bar inset, the root
        // gains the left and right insets, and the content gains the larger bottom inset. The
        // insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener( rootContentLayout, (baseRootView, windowInsets)->{

            Insets inset = windowInsets.getInsets( WindowInsetsCompat.Type.systemBars()  ) ; // 取得系統bar的inset
            Insets imeInset = windowInsets.getInsets( WindowInsetsCompat.Type.ime()  ) ; // 取得輸入法(IME)的inset

            mTitleBarView.setPadding( titlePadLeft, titlePadTop + inset.top,  titlePadRight, titlePadBottom );

            // Apply padding to left and right sides
            baseRootView.setPadding(inset.left, baseRootView.getPaddingTop(), inset.right, baseRootView.getPaddingBottom());

            // Example: with a 48 px navigation bar and the keyboard hidden, max(48, 0) = 48. With
            // a 300 px keyboard open, max(48, 300) = 300, so content bottom padding becomes its
            // base value plus 300, not 348.
            int correctBottomInset = Math.max( inset.bottom, imeInset.bottom  );

            mContentView.setPadding( contentPadLeft, contentPadTop, contentPadRight, contentPadBottom + correctBottomInset );
            return windowInsets ;
        });

        // Requests a dispatch now, so padding is applied even if the window's first insets pass
        // happened before the listener was set.
        ViewCompat.requestApplyInsets( rootContentLayout ); // 強制再做一次

        // A subclass may override getTitleBarLayoutId; 0 or a negative id leaves the title bar
        // empty.
        mTitleBarLayoutId = getTitleBarLayoutId();

        if (mTitleBarLayoutId > 0) {
            getLayoutInflater().inflate(mTitleBarLayoutId, mTitleBarView);
        }

        // The inflated layout decides the controller: view_titlebar gets TitleBarController,
        // view_titlebar_chatroom gets TitleBarChatRoomController, and any other id gets neither,
        // so both getters return null.
        if (mTitleBarLayoutId == R.layout.view_titlebar) {
            mTitleBarController = new TitleBarController(this);
        } else if (mTitleBarLayoutId == R.layout.view_titlebar_chatroom) {
            mTitleBarChatRoomController = new TitleBarChatRoomController(this);
        }


        mStatusBarLayout = this.findViewById(R.id.statusBarLayout);


        View moreStateBar = findViewById(R.id.moreStateBar) ;
        TextView  txtMoreStateBar = findViewById(R.id.txtMoreStateBar) ;

        View phoneStateBar = findViewById(R.id.phoneStateBar);
        View phoneExtend = findViewById(R.id.phoneextend) ;

        View importStateBar = findViewById(R.id.importStateBar) ;
        TextView txtImportStateBar = findViewById(R.id.txtImportStateBar) ;

        // Receives all state-bar views found in base_layout. It is driven later by
        // updateStatusBar, event tags and the pause, resume and destroy callbacks.
        mStatusBarController = new StatusBarController(
                this,
                mStatusBarLayout,
                moreStateBar,
                txtMoreStateBar,
                importStateBar,
                txtImportStateBar,
                phoneStateBar,
                phoneExtend
        );

        // Init Search Bar Controller
        View   searchBarView = findViewById(R.id.searchbar) ;
        View imgDelView = findViewById(R.id.deleteSearch) ;
        View imgBtnSpeak = findViewById(R.id.btnSpeak) ;
        mInputSearch = findViewById(R.id.inputSearch) ;

        // Speech availability is checked once here, and the search bar controller is told whether
        // to enable the speak button.
        boolean enableSpeech = this.isSpeechRecognitionActivityPresented();
        mSearchBarController = new SearchBarController( mInputSearch, imgDelView, imgBtnSpeak, searchBarView, enableSpeech) ;

        // Init Content Layout
        int layoutId = this.getViewLayoutId();
        // The subclass's layout is inflated into the content container; 0 or a negative id
        // inflates nothing.
        if (layoutId > 0) {
            getLayoutInflater().inflate(layoutId, mContentView);
        }

        // Only a RESULT_OK result with a non-empty EXTRA_RESULTS list changes the search text, and
        // only its first entry is used. Cancellation or an empty list leaves the field as
        // speakSearchAction left it: empty.
        speakerLauncher = registerForActivityResult( new ActivityResultContracts.StartActivityForResult(), result -> {
            if( result.getResultCode() == Activity.RESULT_OK ){
                Intent data = result.getData();
                if (data != null) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (results != null && !results.isEmpty()) {
                        String spokenText = results.get(0);
                        mInputSearch.setText(spokenText);
                    }
                }
            }
        });


        powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Created here but not acquired; turnOff and turnOn control it. The local class name is
        // used as the lock's tag.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.getLocalClassName());

        mMask = this.findViewById(R.id.mainmask);

        // Returning true consumes every touch on the mask, so controls beneath it cannot be
        // pressed while the screen is covered. performClick on ACTION_UP lets a click listener set
        // on the mask still fire.
        mMask.setOnTouchListener( (view, motionEvent) -> {
            if ( motionEvent.getAction() == MotionEvent.ACTION_UP ) {
                view.performClick() ;
            }
            return true ;
        });

        // Subclass setup runs before EventBus registration, so no subscriber method of this object
        // receives events until initialView has finished. Any Throwable from these three steps is
        // logged and the activity finishes instead of propagating it.
        try {
            this.initialView(savedInstanceState);

            EventBus.getDefault().register(this);

            this.updateStatusBar(); // 等所有元件都初始後再更新
        } catch( Throwable err ){
            Log.i(this.getClass().getSimpleName(), "ERROR:" + err.getLocalizedMessage() , err );
            this.finish();
        }
    }

    /**
     * Creates a DialBlockedInfoReceiver bound to this activity and registers it with EventBus;
     * onDestroy unregisters the instance held in mDialBlockedInfoReceiver.
     */
    @Override
    public void waitForBlockInfo(){
        mDialBlockedInfoReceiver = new DialBlockedInfoReceiver(this);
        EventBus.getDefault().register( mDialBlockedInfoReceiver );
    }

    /**
     * Runs on the main thread for each phone state change. An idle current line with no audio
     * playing removes the proximity listener, which also uncovers the screen. Any other state
     * registers it, subject to the top-activity check in registerSensor.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageBase(PhoneStateChangedEvent event) {
        PhoneAgent agent = getPhoneAgent() ;
        if( agent.getCurrentCallLine().getState() == CallState.IDLE && (!this.isPlayAudioNow) ){
            unregisterSensor();
        } else {
            registerSensor();
        }
    }

    /**
     * Logout completion resets the launcher badge count and finishes this activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageBase(WebLogoutDoneEvent event) {
        BadgeUtil.resetBadgeCount( this ) ;
        this.finish();
    }

    /**
     * Same handling as logout: the badge count is reset and the activity finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageBase(WebLoginFailedEvent event) {
        BadgeUtil.resetBadgeCount( this ) ;
        this.finish();
    }

    /*----- MessageEvent Handlers -----*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageBase(EventBusMessage event) {

        // Dispatches on event.tag; tags not listed are ignored. 3001 re-checks the status bar,
        // 4020 to 4022 refresh its view, and 903 reports a speaker change to the status bar
        // controller. Each step tolerates a missing controller.
        switch (event.tag) {
            case 3001: {
                updateStatusBar() ;
                break ;
            }

            case 4020:
            case 4021:
            case 4022: {
                if (mStatusBarController != null) {
                    mStatusBarController.updateView();
                }
                break;
            }

            // Re-evaluates the last proximity reading if the listener is registered, then calls
            // the adjustRoute hook. When the event's int data is positive, it also uncovers a
            // visible mask directly, even if the re-evaluation left it covered.
            case 901: {
                if (mSensorRegistered) {
                    evaluateSensorValue();
                }
                adjustRoute();
                // This path clears FLAG_FULLSCREEN, hides the mask and releases the wake lock, but
                // unlike turnOn it does not set FLAG_FORCE_NOT_FULLSCREEN.
                if (event.getIntData() > 0) {
                    if (mMask.getVisibility() == View.VISIBLE) {
                        Window window = this.getWindow();
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        mMask.setVisibility(View.GONE);
                        if (wakeLock != null && wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                }
                break;
            }

            // Same re-evaluation and route hook as 901, without touching the mask directly.
            case 902:
                if (mSensorRegistered) {
                    evaluateSensorValue();
                }
                adjustRoute();
                break;
            case 903:
                if (mStatusBarController != null) {
                    mStatusBarController.speakerPhoneStateChanged();
                }
                break;
        }

    }
    /*----- End of MessageEvent Handlers -----*/

    public TitleBarController getTitleBarController(){ return mTitleBarController; }

    /**
     * Null unless view_titlebar_chatroom was the inflated title layout.
     */
    public TitleBarChatRoomController getTitleBarChatRoomController() { return mTitleBarChatRoomController; }

    public StatusBarController getStatusBarController() { return mStatusBarController; }

    public SearchBarController getSearchBarController(){ return mSearchBarController ; }

    /**
     * Pausing always drops the proximity listener and uncovers the screen; onResume registers it
     * again if a call or audio is still active.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mStatusBarController != null) {
            mStatusBarController.onPause();
        }

        unregisterSensor();
    }

    /**
     * Each resume calls ServiceHelper.checkServiceStatus with this class's simple name and resumes
     * the status bar controller. It restores the proximity listener if the current line is not
     * idle or audio is playing, then refreshes the status bar.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ServiceHelper.checkServiceStatus( this.getApplicationContext(), this.getClass().getSimpleName() );

        if (mStatusBarController != null) {
            mStatusBarController.onResume();
        }

        if ( getPhoneAgent().getCurrentCallLine().getState() != CallState.IDLE || (this.isPlayAudioNow)) {
            registerSensor();
        }

        this.updateStatusBar(); // 狀態列更新機制 由acitivity 自己控制
    }

    /**
     * Tears down what onCreate and waitForBlockInfo set up: EventBus subscriptions, the block-info
     * receiver, the sensor listener, the status bar controller, then a reset of every created
     * controller.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        if( mDialBlockedInfoReceiver != null ){
            EventBus.getDefault().unregister(mDialBlockedInfoReceiver);
            mDialBlockedInfoReceiver = null ;
        }

        unregisterSensor();

        if( mStatusBarController != null ){
            mStatusBarController.release();
        }

        this.clearGlobalView() ;
    }

    /**
     * Does nothing until the status bar controller exists. onCreate first calls it after
     * initialView, so subclass views are ready by then.
     */
    public void updateStatusBar(){
        if( mStatusBarController != null ){
            mStatusBarController.checkStatus();
        }
    }

    /**
     * Default title layout; overriding with 0 or a negative id gives a screen with no title
     * content and no title controller.
     */
    protected int getTitleBarLayoutId() {
        return R.layout.view_titlebar;
    }

    // 當activity 結束後會收置所有的控制項目
    public void clearGlobalView(){

        // Resets each controller that was created. The fields are not nulled, so getters still
        // return the reset controllers afterwards.
        if( mTitleBarController != null ){
            mTitleBarController.reset();
        }

        if( mTitleBarChatRoomController != null ){
            mTitleBarChatRoomController.reset();
        }

        if( mSearchBarController != null ){
            mSearchBarController.reset();
        }

        if( mStatusBarController != null ){
            mStatusBarController.reset();
        }
    }
    
    /**
     * Hides the soft keyboard when a touch moves or lifts outside the focused EditText, then
     * always passes the event on, so touches still reach their targets.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if( this.enableAutoKeyboardOff ){

            View v = this.getCurrentFocus();

            if(  v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE ) ){

                // Editors whose class name starts with android.webkit. are excluded, so only other
                // EditText fields trigger hiding.
                if(v instanceof EditText && (!v.getClass().getName().startsWith("android.webkit.")) ){
                    int [] scrcoords = new int[2];
                    v.getLocationOnScreen(scrcoords);
                    // Converts the raw screen point into the parent coordinates used by getLeft
                    // and getTop. Example: a field drawn at screen x 100 with getLeft 20, touched
                    // at raw x 90, gives x = 90 + 20 - 100 = 10. That is below 20, so the touch is
                    // outside and the keyboard is hidden.
                    float x = ev.getRawX() + v.getLeft() - scrcoords[0];
                    float y = ev.getRawY() + v.getTop() - scrcoords[1];
                    if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                        this.hideSoftKeypad();
                }
            }

        }

        return super.dispatchTouchEvent(ev);
    }

    //请寫在Activity中
    public void hideSoftKeypad() {
        // Uses the decor view's window token, so the keyboard is hidden for the whole window
        // whichever view has focus. Does nothing when the window or decor view is missing.
        if(getWindow()!=null&&getWindow().getDecorView()!=null){
            View view = getWindow().getDecorView();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Checks the start-up set: notifications on Android 13+, contacts, microphone, camera,
     * Bluetooth connect on 12+, and phone state on non-tablets. If any is missing, a dialog offers
     * the full set on OK or only the basic set on Cancel. If none is missing, the basic check runs
     * directly so the pending action is still executed.
     */
    public void checkInitialPermission() {
        boolean needRequest = false;

        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
            needRequest |= ( this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED );
        }

        needRequest |= ( this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED );
        needRequest |= ( this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED );
        needRequest |= ( this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED );

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            needRequest |= ( this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED );
        }

        if( !AppUtils.isTablet( this) ){
            needRequest |= ( this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED );
        }

        if (needRequest) {
            final String wording ;

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            String defaultIntro = this.getString(R.string.permission_initial , this.getString(R.string.app_name));

            // Later checks overwrite the earlier text: Android 13+ gets the notification wording,
            // 12 the Bluetooth wording, and older versions the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                defaultIntro = this.getString(R.string.permission_initial_with_bluetooth, this.getString(R.string.app_name));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                defaultIntro = this.getString(R.string.permission_initial_with_notify, this.getString(R.string.app_name));
            }

            wording = defaultIntro ;

            builder.setMessage( wording )
                    .setCancelable(false)
                    .setTitle( R.string.permission_init_title  )
                    .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                        dialog.dismiss();
                        applyBasicPermissionWithContactPhoneAndBluetooth();
                    })
                    .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                        dialog.dismiss();
                        applyBasicPermission() ;
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();

            // Looked up after show so the dialog's message view exists; its text size is then set
            // to 16 sp.
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setTextSize( 16 );
        }
        else {
            applyBasicPermission() ;
        }
    }

    /**
     * Requests every start-up permission that is still missing, plus storage write below Android
     * 10, in one request with code 1 handled by onRequestPermissionsResult. If nothing is missing,
     * it executes and clears the pending action at once.
     */
    private void applyBasicPermissionWithContactPhoneAndBluetooth() {
        List<String> permissions = new ArrayList<String>();

        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ) {
            if ( this.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS );
            }
        }

        if (this.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CONTACTS);
        }

        if ( this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if ( this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if (!AppUtils.isTablet(this) && this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if ( this.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if ( this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if( permissions.isEmpty() == false ) {
            this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
        } else {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
        }
    }

    /**
     * Reduced set used after declining the start-up dialog: storage write below Android 10,
     * microphone and camera. Contacts, phone state, Bluetooth and notifications are not requested
     * here.
     */
    public void applyBasicPermission() {
        List<String> permissions = new ArrayList<String>();

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if ( this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        if ( this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if ( this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        if( permissions.isEmpty() == false ) {
            this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
        } else {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
        }
    }

    /**
     * Executes the pending action at once when both fine and coarse location are granted.
     * Otherwise it explains first and, on OK, requests only the missing ones; Cancel rejects the
     * pending action.
     */
    public void checkLocationPermission() {
        if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED &&
            this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)  == PackageManager.PERMISSION_GRANTED ) {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
            return ;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setMessage( this.getString(R.string.permission_use_location, this.getString(R.string.app_name)))
                .setCancelable(false)
                .setTitle( R.string.permission_location_title  )
                .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                    dialog.dismiss();
                    List<String> permissions = new ArrayList<String>();

                    if ( this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }

                    if ( this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }

                    if( permissions.isEmpty() == false ) {
                        this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                    } else {
                        if( permissionAction != null ){
                            permissionAction.execute() ;
                            permissionAction = null ;
                        }
                    }
                })
                .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                    dialog.dismiss();
                    if( permissionAction != null ){
                        permissionAction.reject() ;
                        permissionAction = null ;
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

        TextView messageView = (TextView) alert.findViewById(android.R.id.message);
        messageView.setTextSize( 16 );
    }

    /**
     * Contacts only. When READ_CONTACTS is granted, the action executes. Otherwise OK requests it
     * and leaves the action for onRequestPermissionsResult, and Cancel rejects it.
     */
    @Override
    public void checkContactsPermission() {
        if ( ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage( this.getString(R.string.permission_read_contact, this.getString(R.string.app_name)))
                    .setCancelable(false)
                    .setTitle( R.string.permission_contact_title  )
                    .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                        // User clicked OK button
                        this.requestPermissions(new String[] {android.Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_DIALOUT);
                        dialog.dismiss();
                    })
                    .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                        // User cancelled the dialog
                        dialog.dismiss();
                        if( permissionAction != null ){
                            permissionAction.reject() ;
                            permissionAction = null ;
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();

            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setTextSize( 16 );
        } else {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
        }
    }

    @Override
    public void checkCameraPermission() {

        // Camera is always required; storage write counts only below Android 10, so on 10+ camera
        // alone skips the dialog.
        if (   this.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
               (   Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                   this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED )
            )
        {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
            return ;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage( this.getString(R.string.permission_use_camera, this.getString(R.string.app_name)))
                .setCancelable(false)
                .setTitle( R.string.permission_camera_photo_thumbnail_title  )
                .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                    dialog.dismiss();
                    List<String> permissions = new ArrayList<String>();

                    if ( this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if ( this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }

                    if( permissions.isEmpty() == false ) {
                        this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                    } else {
                        if( permissionAction != null ){
                            permissionAction.execute() ;
                            permissionAction = null ;
                        }
                    }
                })
                .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                    dialog.dismiss();
                    if( permissionAction != null ){
                        permissionAction.reject() ;
                        permissionAction = null ;
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

        TextView messageView = (TextView) alert.findViewById(android.R.id.message);
        messageView.setTextSize( 16 );
    }

    /**
     * No explanation dialog. Below Android 10, a missing storage write permission is requested
     * directly and the result handler settles the action; on 10+ or when it is granted, the action
     * executes at once.
     */
    @Override
    public void checkStoragePermission() {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
            if ( this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_DIALOUT);
                return ;
            }
        }

        if( permissionAction != null ){
            permissionAction.execute() ;
            permissionAction = null ;
        }
    }


    /**
     * Same pattern as the camera check with RECORD_AUDIO added. All three conditions must hold to
     * skip the dialog, and OK requests only what is still missing.
     */
    public void checkCameraRecordAndStoragePermission() {
        if ( this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||  this.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
            return ;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage( this.getString(R.string.permission_use_camera_mic, this.getString(R.string.app_name)) )
                .setCancelable(false)
                .setTitle( R.string.permission_camera_video_title  )
                .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                    dialog.dismiss();
                    List<String> permissions = new ArrayList<String>();

                    // ---
                    if ( this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if ( this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }

                    if ( this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                    }

                    if( permissions.isEmpty() == false ) {
                        this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                    } else {
                        if( permissionAction != null ){
                            permissionAction.execute() ;
                            permissionAction = null ;
                        }
                    }
                    // ---
                })
                .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                    dialog.dismiss();
                    if( permissionAction != null ){
                        permissionAction.reject() ;
                        permissionAction = null ;
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

        TextView messageView = (TextView) alert.findViewById(android.R.id.message);
        messageView.setTextSize( 16 );
    }

    /**
     * Camera plus storage write below Android 10. It differs from checkCameraPermission only in
     * the dialog title.
     */
    @Override
    public void checkCameraAndStoragePermission() {

        if ( this.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||  this.checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        ) {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
            return ;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setMessage( this.getString(R.string.permission_use_camera, this.getString(R.string.app_name)) )
                .setCancelable(false)
                .setTitle( R.string.permission_camera_photo_title  )
                .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                    dialog.dismiss();
                    List<String> permissions = new ArrayList<String>();

                    if ( this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        if ( this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }

                    if( permissions.isEmpty() == false ) {
                        this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                    } else {
                        if( permissionAction != null ){
                            permissionAction.execute() ;
                            permissionAction = null ;
                        }
                    }
                })
                .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                    dialog.dismiss();
                    if( permissionAction != null ){
                        permissionAction.reject() ;
                        permissionAction = null ;
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

        TextView messageView = (TextView) alert.findViewById(android.R.id.message);
        messageView.setTextSize( 16 );
    }

    /**
     * Microphone for calls. OK requests RECORD_AUDIO without re-checking, since the dialog only
     * appears when it is missing.
     */
    @Override
    public void checkMicPermission() {
        if ( this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage( this.getString(R.string.permission_use_mic, this.getString(R.string.app_name)) )
                    .setCancelable(false)
                    .setTitle( R.string.permission_phone_voice_call_title  )
                    .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                        // User clicked OK button
                        List<String> permissions = new ArrayList<String>();

                        permissions.add(Manifest.permission.RECORD_AUDIO);

                        this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);

                        dialog.dismiss();
                    })
                    .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                        // User cancelled the dialog
                        dialog.dismiss();
                        if( permissionAction != null ){
                            permissionAction.reject() ;
                            permissionAction = null ;
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();

            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setTextSize( 16 );
        } else {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
        }
    }

    /**
     * Same flow as checkMicPermission, with the voice-message dialog title.
     */
    public void checkVoiceRecordPermission() {
        if ( this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage( this.getString(R.string.permission_use_mic, this.getString(R.string.app_name)) )
                    .setCancelable(false)
                    .setTitle( R.string.permission_phone_voice_msg_title  )
                    .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                        // User clicked OK button
                        List<String> permissions = new ArrayList<String>();

                        permissions.add(Manifest.permission.RECORD_AUDIO);

                        this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);

                        dialog.dismiss();
                    })
                    .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                        // User cancelled the dialog
                        dialog.dismiss();
                        if( permissionAction != null ){
                            permissionAction.reject() ;
                            permissionAction = null ;
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();

            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setTextSize( 16 );
        } else {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
        }

    }

    /**
     * Both microphone and camera must be granted to skip the dialog; OK requests only the missing
     * ones.
     */
    @Override
    public void checkMicAndCameraPermission() {
        if ( this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                this.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if( permissionAction != null ){
                permissionAction.execute() ;
                permissionAction = null ;
            }
            return;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage( this.getString(R.string.permission_use_camera_mic, this.getString(R.string.app_name) ) )
                .setCancelable(false)
                .setTitle( R.string.permission_phone_video_call_title  )
                .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                    // User clicked OK button
                    dialog.dismiss();
                    List<String> permissions = new ArrayList<String>();

                    if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CAMERA);
                    }
                    if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                    }

                    if( permissions.isEmpty() == false ) {
                        this.requestPermissions(permissions.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                    } else {
                        if( permissionAction != null ){
                            permissionAction.execute() ;
                            permissionAction = null ;
                        }
                    }

                })
                .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                    // User cancelled the dialog
                    dialog.dismiss();
                    if( permissionAction != null ){
                        permissionAction.reject() ;
                        permissionAction = null ;
                    }
                });
        android.app.AlertDialog alert = builder.create();
        alert.show();

        TextView messageView = (TextView) alert.findViewById(android.R.id.message);
        messageView.setTextSize( 16 );
    }

    /**
     * Picks media permissions by API level. On 34+, full images-and-video access or partial
     * user-selected access is enough; 33 needs both READ_MEDIA permissions; older versions need
     * READ_EXTERNAL_STORAGE. A missing case shows a dialog and returns; otherwise control falls
     * through to execute the pending action.
     */
    public void checkImageVideoPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // ver >= 34
            boolean permissionAllowed = false ;

            if( this.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    this.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED ) {
                permissionAllowed = true ;
            }

            if ( this.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED ) {
                permissionAllowed = true ;
            }

            if( permissionAllowed == false ){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage( this.getString(R.string.permission_read_media_images_videos, this.getString(R.string.app_name)) )
                        .setCancelable(false)
                        .setTitle( R.string.permission_media_images_videos_title  )
                        .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                            // User clicked OK button
                            dialog.dismiss();
                            // All three are requested together under code 2, so the result handler
                            // can treat a partial selection as success.
                            this.requestPermissions(new String[] {
                                    Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_VIDEO,
                                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED},
                                    PHOTO_VIDEO_PARTIAL_PERMISSIONS_REQUEST_DIALOUT);
                        })
                        .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                            // User cancelled the dialog
                            dialog.dismiss();
                            if( permissionAction != null ){
                                permissionAction.reject() ;
                                permissionAction = null ;
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();

                TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                messageView.setTextSize( 16 );

                return ;
            }

        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) { // ver = 33

            if (this.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    this.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage( this.getString(R.string.permission_read_media_images_videos, this.getString(R.string.app_name)) )
                        .setCancelable(false)
                        .setTitle( R.string.permission_media_images_videos_title  )
                        .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                            // User clicked OK button
                            dialog.dismiss();
                            this.requestPermissions(new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, MY_PERMISSIONS_REQUEST_DIALOUT);
                        })
                        .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                            // User cancelled the dialog
                            dialog.dismiss();
                            if( permissionAction != null ){
                                permissionAction.reject() ;
                                permissionAction = null ;
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();

                TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                messageView.setTextSize( 16 );

                return ;
            }

        } else {
            if (this.checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                builder.setMessage( this.getString(R.string.permission_read_media, this.getString(R.string.app_name)) )
                        .setCancelable(false)
                        .setTitle( R.string.permission_media_title  )
                        .setPositiveButton( R.string.common_btn_ok, (dialog, id) -> {
                            // User clicked OK button
                            dialog.dismiss();
                            this.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_DIALOUT);
                        })
                        .setNegativeButton( R.string.common_btn_cancel, (dialog, id) -> {
                            // User cancelled the dialog
                            dialog.dismiss();
                            if( permissionAction != null ){
                                permissionAction.reject() ;
                                permissionAction = null ;
                            }
                        });
                android.app.AlertDialog alert = builder.create();
                alert.show();

                TextView messageView = (TextView) alert.findViewById(android.R.id.message);
                messageView.setTextSize( 16 );

                return ;
            }
        }

        if( permissionAction != null ){
            permissionAction.execute() ;
            permissionAction = null ;
        }

    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Partial media requests on 34+ follow their own rule; every other result uses the
        // all-granted rule in the else branch.
        if( requestCode == PHOTO_VIDEO_PARTIAL_PERMISSIONS_REQUEST_DIALOUT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ){

            // -1 marks a permission absent from the results; it equals PERMISSION_DENIED, so an
            // absent entry counts as denied.
            int readMediaImages = -1 ;
            int readMediaVideo = -1 ;
            int readMediaVisulalUserSelected = -1 ;

            for( int i = 0 ; i < permissions.length ; ++i){

                String permissionItem = permissions[i] ;
                int grantedResult = grantResults[i] ;

                if( Manifest.permission.READ_MEDIA_IMAGES.equals(permissionItem) ) {
                    readMediaImages = grantedResult ;
                } else if( Manifest.permission.READ_MEDIA_VIDEO.equals(permissionItem) ){
                    readMediaVideo = grantedResult ;
                } else if (Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED.equals(permissionItem)) {
                    readMediaVisulalUserSelected = grantedResult ;
                }
            }

            boolean imageVideoAllowed = true ;
            imageVideoAllowed &= (readMediaImages == PackageManager.PERMISSION_GRANTED) ;
            imageVideoAllowed &= (readMediaVideo == PackageManager.PERMISSION_GRANTED) ;

            // Example: the user allows only selected photos, so images and video come back denied
            // and user-selected comes back granted. imageVideoAllowed is false,
            // partialImageVideoAllowed is true, and the action executes.
            boolean partialImageVideoAllowed  = (readMediaVisulalUserSelected == PackageManager.PERMISSION_GRANTED) ;

            if( imageVideoAllowed == true || partialImageVideoAllowed == true ){ // 完整影像檔存取 or 部分影像授權通過
                runOnUiThread( ()->{
                    if( permissionAction != null ){
                        permissionAction.execute() ;
                        permissionAction = null ;
                    }
                });
            } else { // 沒有影像存取權限
                runOnUiThread( ()->{
                    if( permissionAction != null ){
                        permissionAction.reject() ;
                        permissionAction = null ;
                    }
                });

                // If the system would still show a rationale for any of the three, the user can be
                // asked again and no warning is shown. Only when all three return false is the
                // warning dialog created.
                boolean showReadVisulalUserSelected = this.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
                boolean showReadMediaImages = this.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES);
                boolean showReadMediaVideo = this.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO);

                if( showReadVisulalUserSelected || showReadMediaImages || showReadMediaVideo ) return ;

                String msg = this.getString(R.string.permission_msg_no_read_media_videos , this.getString(R.string.app_name) );
                String title = this.getString( R.string.permission_title_no_read_media_videos );

                this.showPermissionWarningDialog( title , msg);
                return ;
            }

        } else {

            // The first denied result rejects the pending action and stops the scan; if all are
            // granted, the action executes and the method returns. Empty arrays, as from an
            // interrupted request, skip both and leave the pending action set.
            if( permissions.length > 0 && grantResults.length > 0 ){
                boolean allowed = true ;
                for( int grantResult : grantResults ){
                    if( grantResult != PackageManager.PERMISSION_GRANTED ){
                        allowed = false ;
                        runOnUiThread( ()->{
                            if( permissionAction != null ){
                                permissionAction.reject() ;
                                permissionAction = null ;
                            }
                        });

                        break;
                    }
                }

                if( allowed == true ){
                    runOnUiThread( ()->{
                        if( permissionAction != null ){
                            permissionAction.execute() ;
                            permissionAction = null ;
                        }
                    });
                    return ;
                }
            }

            // Runs only after a denial. It goes through each denied permission to pick a warning,
            // but showPermissionWarningDialog keeps at most one open, so the first match is the
            // one shown.
            for (int i = 0; i < grantResults.length; i++) {

                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                    // 判斷使用者是否勾選「不再詢問」的時機：
                    // 1. 此時permission 已經拒絕
                    // 2. shouldShowRequestPermissionRationale == false

                    if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && permissions[i].equalsIgnoreCase("android.permission.POST_NOTIFICATIONS") ) {

                        // Notifications are matched only on Android 13+. On older versions such an
                        // entry falls through to the name checks below and matches none of them.
                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == false) {
                            String msg = getString(R.string.permission_msg_no_notifications, this.getString(R.string.app_name) );
                            String title = getString(R.string.permission_title_no_notifications) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.BLUETOOTH_CONNECT")) {

                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) == false) {

                            String msg = getString(R.string.permission_msg_no_bluetooth_connect, this.getString(R.string.app_name) );
                            String title = getString(R.string.permission_title_no_bluetooth_connect) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.READ_EXTERNAL_STORAGE")) { //READ_EXTERNAL_STORAGE

                        // READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE share the same storage
                        // warning text.
                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) == false) {

                            String msg = getString(R.string.permission_msg_no_storeage, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_storeage);
                            this.showPermissionWarningDialog(title, msg);
                        }


                    } else if (permissions[i].equalsIgnoreCase("android.permission.READ_MEDIA_IMAGES")) { //READ_MEDIA_IMAGES

                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES) == false) {

                            String msg = getString(R.string.permission_msg_no_read_media_images, this.getString(R.string.app_name) );
                            String title = getString(R.string.permission_title_no_read_media_images) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.READ_MEDIA_VIDEO")) { //READ_MEDIA_VIDEO

                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO) == false) {

                            String msg = getString(R.string.permission_msg_no_read_media_videos, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_read_media_videos);
                            this.showPermissionWarningDialog(title, msg);
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.RECORD_AUDIO")) {

                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) == false) {

                            String msg = getString(R.string.permission_msg_no_microphone, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_microphone) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.CAMERA")) {

                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) == false) {

                            String msg = getString(R.string.permission_msg_no_camera, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_camera) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE")) {

                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {

                            String msg = getString(R.string.permission_msg_no_storeage, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_storeage);
                            this.showPermissionWarningDialog(title, msg);
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.READ_PHONE_STATE") ||
                            permissions[i].equalsIgnoreCase("android.permission.READ_CALL_LOG") ||
                            permissions[i].equalsIgnoreCase("android.permission.WRITE_CALL_LOG")
                    ) {

                        // For grouped permissions, the warning appears if any group member reports
                        // no rationale, even when the denied one itself still has one.
                        if (this.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) == false ||
                                this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALL_LOG) == false ||
                                this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG) == false
                        ) {

                            String msg = getString(R.string.permission_msg_no_phone, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_phone) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.WRITE_CONTACTS") ||
                            permissions[i].equalsIgnoreCase("android.permission.GET_ACCOUNTS") ||
                            permissions[i].equalsIgnoreCase("android.permission.READ_CONTACTS")
                    ) {

                        if( this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS) == false ||
                                this.shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS) == false ||
                                this.shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) == false ) {

                            String msg = getString(R.string.permission_msg_no_contacts, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_contacts) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }

                    } else if (permissions[i].equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION") ||
                            permissions[i].equalsIgnoreCase("android.permission.ACCESS_COARSE_LOCATION")
                    ) {

                        if( this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) == false ||
                                this.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) == false) {

                            String msg = getString(R.string.permission_msg_no_location, this.getString(R.string.app_name));
                            String title = getString(R.string.permission_title_no_location) ;
                            this.showPermissionWarningDialog(title, msg) ;
                        }
                    }
                }
            }
        }
    }

    /**
     * Dismisses the held warning dialog, if any, and clears the field so a later warning can be
     * created; calling it with no dialog held does nothing.
     */
    private void dismissPermissionDialog(){
        if( mNoPermissionDialog != null ){
            mNoPermissionDialog.dismiss();
            mNoPermissionDialog = null ;
        }
    }

    /**
     * Builds the warning through DialogUtil, with its OK button and its dismiss listener both
     * wired to dismissPermissionDialog. While a dialog is held, further calls return at once
     * without replacing it.
     */
    private void showPermissionWarningDialog(String title, String msg){
        if( mNoPermissionDialog != null ) return ;

        mNoPermissionDialog = DialogUtil.createSimpleMessageDialog( this, title, msg );
        DialogUtil.setButton(DialogTag.PERMISSION_DENY, mNoPermissionDialog, null , null, this.getString(R.string.common_btn_ok), (v)->{
            this.dismissPermissionDialog();
        });
        mNoPermissionDialog.setOnDismissListener((dialog)->{
            this.dismissPermissionDialog();
        });
    }

    /**
     * Either the hands-free headset profile or the A2DP media profile counts as a connected
     * device.
     */
    private boolean isBluetoothDeviceConnected(){
        return this.isBluetoothCallEnabled() || this.isBluetoothMediaAudioEnabled() ;
    }

    /**
     * True when at least one activity handles ACTION_RECOGNIZE_SPEECH; any exception during the
     * query yields false.
     */
    private boolean isSpeechRecognitionActivityPresented(){
        boolean result = false ;
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            List<ResolveInfo> activities = getPackageManager() .queryIntentActivities(intent, 0);
            result = ! activities.isEmpty() ;
        } catch (Exception e) {

        }
        return result ;
    }



    /**
     * Launches free-form recognition for en-US through speakerLauncher. The field is cleared
     * first, so a cancelled recognition leaves it empty. If no activity can handle the intent, a
     * short toast is shown instead.
     */
    public void speakSearchAction() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

        try {
            //Calling the speech recognition intent
            mInputSearch.setText("");

            speakerLauncher.launch(intent);
        } catch (ActivityNotFoundException a) {
            Toast t = Toast.makeText(getApplicationContext(),"Opps! Your device doesn't support Speech to Text",
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }

    /**
     * Both agents are obtained through getInstance on each call rather than kept in a field.
     */
    protected WebAgent getWebAgent() {
        return WebAgent.getInstance(this);
    }

    protected PhoneAgent getPhoneAgent() {
        return PhoneAgent.getInstance(this);
    }

    /**
     * Layout inflated into the content container during onCreate; return 0 or a negative id for
     * none.
     */
    protected abstract int getViewLayoutId();

    /**
     * Called in onCreate after all base views and controllers exist and before EventBus
     * registration; throwing here finishes the activity.
     */
    protected abstract void initialView(Bundle savedInstanceState);

    /**
     * Hook run on event tags 901 and 902 after the proximity re-evaluation; it does nothing by
     * default.
     */
    protected void adjustRoute(){}

    /**
     * Holds the tag string passed to DialogUtil.setButton for the permission warning's OK button.
     */
    private static class DialogTag {
        private static final String PERMISSION_DENY = "permissionDeny";
    }
}
