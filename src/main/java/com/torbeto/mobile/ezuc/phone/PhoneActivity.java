/*
 * Runs the in-call screen for the current call line held by the phone agent. It redraws titles,
 * photo, buttons and video views whenever EventBus messages report a change in state, hold, mute,
 * recording or video, and it passes button taps (mute, speaker, hold, record, keypad tones,
 * hangup) back to the agent. Transfer and invite work as a chain: an option dialog picks a source,
 * a contact picker or keypad returns through one of three result launchers, and the pick becomes a
 * list of numbers. That list either dials at once or opens a second choice dialog, and the chosen
 * dial action is stored in permissionAction before the mic or mic-and-camera permission check.
 * During a call a proximity sensor masks the screen unless speaker, headset, Bluetooth, video or a
 * preference keeps it on, and scheduled tasks close the screen after a new-call or hangup timeout.
 */
package com.torbeto.mobile.ezuc.phone;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.DialEmpLine2;
import com.torbeto.mobile.ezuc.action.DialEmpLine2ExtendSys;
import com.torbeto.mobile.ezuc.action.DialEmpOutboundNumberLine2;
import com.torbeto.mobile.ezuc.action.DialLocationLine2;
import com.torbeto.mobile.ezuc.action.DialMobileNumberLine2;
import com.torbeto.mobile.ezuc.action.DialMyContactNumberLine2;
import com.torbeto.mobile.ezuc.action.DialPad;
import com.torbeto.mobile.ezuc.action.DialPadLine2;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.DialType;
import com.torbeto.mobile.ezuc.bean.ExtenNode;
import com.torbeto.mobile.ezuc.bean.ExtendedSysNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PhoneHoldEvent;
import com.torbeto.mobile.ezuc.event.PhoneMuteEvent;
import com.torbeto.mobile.ezuc.event.PhoneRecordingEvent;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DialBlockedInfoReceiver;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.outboundfilter.OubboundBlockCheck;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeypadController;
import com.torbeto.mobile.ezuc.util.LiteContactHelper;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PreferenceConsts;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.VideoSize;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity serves as the click listener for the title action button and caller photo, as the
 * item listener for every list dialog it builds, and as the keypad switch listener, the proximity
 * listener, the block-check host and the incoming-video surface callback. One instance therefore
 * receives all of these callbacks, and they share the fields below.
 */
public class PhoneActivity extends BasePhoneActivity implements View.OnClickListener, AdapterView.OnItemClickListener, KeypadController.ISwitchListener, SensorEventListener, OubboundBlockCheck, SurfaceHolder.Callback {
    private static final String TAG = "PhoneActivity";

    private TitleBarController mTitleBarController;
    private LinearLayout mTitleAreaLayout;
    private TextView mPhoneTitleStatus;
    private TextView mRightBtn;
    private TextView phoneTitle1;
    private TextView phoneTitle2;
    private TextView phoneTitle3;
    private TextView phoneTitleForVideo;
    private TextView phoneClickText;
    private TextView phoneMute;
    private TextView phoneSpeaker;
    private TextView phoneHold;
    private TextView phoneTransfer;
    private TextView phoneInvite;
    private TextView phoneRecording;
    private Button phoneHangup;
    private View mMask;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private View mPhoneShowKeypad;
    private View mMenuPanel;
    private KeypadController mKeypadController;
    private Dialog mMenuDialog;
    /**
     * Every handler for mute, speaker, hold, record, transfer and invite checks this flag first.
     * It is false while the video overlay hides or fades the menu panel. It becomes true again
     * when the panel is shown.
     */
    private boolean mMenuEnableBtn;
    private LinearLayout phoneLineInviteActionLayout;
    private LinearLayout phoneLineTransferActionLayout;
    private RelativeLayout mVideoArea;
    private SurfaceView mSurfaceInVideo;
    private SurfaceView mSurfacePreview;
    /**
     * A non-null value marks an active video session. enableVideoService does nothing while it is
     * set, and disableVideoService removes it from the preview surface and clears it.
     */
    private VideoPreviewHandler mPreviewHandler;
    private ImageButton mSwitchCameraBtn; //切換鏡頭
    private ImageButton mDiableVideoBtn; //切回語音
    private Sensor mProximity;
    /**
     * Guards registerSensor and unregisterSensor so that the proximity listener is registered at
     * most once. Both methods are synchronized on the activity, so a pause and a resume that
     * overlap cannot both register the listener.
     */
    private boolean mRegistered = false;
    private AudioManager mAudioManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Kept here so that onDestroy can unregister the same receiver instance from the default
     * EventBus.
     */
    private DialBlockedInfoReceiver mDialBlockedInfoReceiver;
    /**
     * Non-null while a hangup clean-up is scheduled. onClickHangup ignores further taps while it
     * is set, and only cancelHanupCheckTask clears it.
     */
    private ScheduledFuture<?> mHangupCheckFuture;
    /**
     * The watchdog that closes the screen when a new call never leaves idle. It is armed by
     * doAction and cancelled once the call connects, by certain EventBus tags, or in onDestroy.
     */
    private ScheduledFuture<?> mNewCallCheckFuture;
    /**
     * Keys typed during a call wait here until dtmfTimer sends them one at a time in FIFO order.
     * Because the queue is concurrent, the click handler can add while the timer polls without
     * extra locking. The queue is created in initialView and set to null in onDestroy.
     */
    private ConcurrentLinkedQueue<Character> dtmfQueue;
    /**
     * These three flags are set only when the user's own tap toggles hold, mute or recording. The
     * matching event then shows a notice text and clears its flag, so a change that the agent
     * starts by itself updates the button silently.
     */
    private boolean showHoldMsg = false;
    private boolean showMuteMsg = false;
    private boolean showRecordingMsg = false;

    private int phoneBtnClickPurpose = 0;// 0: none, 1: transfer, 2: transfer to own device, 3: invite

    /**
     * Receives the result of the plain keypad opened by launchKeypad.
     */
    private ActivityResultLauncher<Intent> keyBoardLauncher;
    /**
     * Receives the contact picker result for both transfer and invite.
     */
    private ActivityResultLauncher<Intent> inviteTransferPickerLauncher;
    /**
     * Receives the keypad opened from row 4 of the transfer or invite menu; the returned number
     * dials a second line.
     */
    private ActivityResultLauncher<Intent> inviteKeyboardDialLine2Launcher;
    private OnBackPressedCallback backCallback;

    /**
     * The receiver is kept in a field so that onDestroy can unregister it from the same bus.
     */
    @Override
    public void waitForBlockInfo() {
        mDialBlockedInfoReceiver = new DialBlockedInfoReceiver(this);
        EventBus.getDefault().register(mDialBlockedInfoReceiver);
    }

    /**
     * Only the three activity-result launchers are registered here, because
     * registerForActivityResult must be called before the activity reaches STARTED. View setup
     * happens separately in initialView.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handles the type 2 keypad. On cancel it resumes the held main line. On OK it turns the
        // returned number into a DialPadLine2 that carries the current phoneBtnClickPurpose.
        inviteKeyboardDialLine2Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            int resultCode = result.getResultCode();
            if (resultCode == RESULT_CANCELED) {// 攔截返回鍵/手勢
                CallState state = getPhoneAgent().getCurrentCallLine().getState(); //這些狀況,也要接回去原本的通話狀態
                if (state == CallState.HOLD) {
                    getPhoneAgent().toggleHold(0); //回來原本的主線電話
                }
            } else  if (resultCode == RESULT_OK) {
                // 取得 PickerActivity 回傳的資料
                Intent resultData = result.getData();
                if (resultData != null) {
                    Bundle resultPathData = resultData.getExtras();
                    String number = resultPathData.getString("number");
                    boolean isVideoAction = resultPathData.getBoolean("video");

                    // The dial action waits in permissionAction. The video flag decides whether
                    // only the mic permission is checked or both mic and camera.
                    permissionAction = new DialPadLine2(PhoneActivity.this, phoneBtnClickPurpose, number, isVideoAction);
                    if (isVideoAction) {
                        checkMicVideoPermission();
                    } else {
                        checkMicPermission();
                    }
                }
            }
        });

        // Result codes 1 and 2 both close this screen. A missing intent, an absent extra (read as
        // -1) or any other value leaves the call screen open.
        keyBoardLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            int resultCode = result.getResultCode();
            if (resultCode == RESULT_CANCELED) {// 攔截返回鍵/手勢
                CallState state = getPhoneAgent().getCurrentCallLine().getState(); //這些狀況,也要接回去原本的通話狀態
                if (state == CallState.HOLD) {
                    getPhoneAgent().toggleHold(0); //回來原本的主線電話
                }
            } else {
                if (resultCode == RESULT_OK) {
                    // 取得 PickerActivity 回傳的資料
                    Intent resultData = result.getData();
                    if (resultData != null) {
                        int responseResult = resultData.getIntExtra("result", -1);
                        if (responseResult == 1) {
                            finish();
                        } else if (responseResult == 2) {
                            finish();
                        }
                    }
                }
            }

        });

        // Result 1 closes the screen and result 2 opens the keypad with an empty number. Any other
        // result reads the picker mode and the picked jid, and passes them to the handler that
        // expands the contact into dialable numbers.
        inviteTransferPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            int resultCode = result.getResultCode();

            if (resultCode == RESULT_CANCELED) {// 攔截返回鍵/手勢
                CallState state = getPhoneAgent().getCurrentCallLine().getState(); //這些狀況,也要接回去原本的通話狀態
                if (state == CallState.HOLD) {
                    getPhoneAgent().toggleHold(0); //回來原本的主線電話
                }
            } else {
                if (resultCode == RESULT_OK) {
                    // 取得 PickerActivity 回傳的資料
                    Intent resultData = result.getData();
                    if (resultData != null) {
                        int responseResult = resultData.getIntExtra("result", -1);
                        if (responseResult == 1) {
                            finish();
                        } else if (responseResult == 2) {
                            launchKeypad("");
                        } else {
                            Bundle resultPathData = resultData.getExtras();
                            // The type extra must hold a PickerMode constant name. valueOf throws
                            // IllegalArgumentException for any other name and NullPointerException
                            // for a null name.
                            SelectContactsActivity.PickerMode pickerMode = SelectContactsActivity.PickerMode.valueOf(resultPathData.getString("type"));
                            final boolean isVideoAction = resultPathData.getBoolean("video");
                            ArrayList<String> resultPath = resultPathData.getStringArrayList("jidList");
                            if ((resultPath != null) && (!resultPath.isEmpty())) {
                                // Only the first picked jid is used, so a transfer or invite
                                // always targets a single party.
                                String pickContactsJID = resultPath.get(0);
                                if (SelectContactsActivity.PickerMode.Favoirte.equals(pickerMode)) {
                                    // A favorite can be an external contact, recognised by the
                                    // @externalcontact suffix, or an employee or location contact.
                                    // The suffix decides which expansion runs.
                                    if (pickContactsJID.endsWith("@externalcontact")) {
                                        Log.i(TAG, "mode MyContact jid:" + pickContactsJID);
                                        handleMyContactPickResult(pickContactsJID, isVideoAction);
                                    } else {
                                        handleEmpLocContactPickResult(pickContactsJID, isVideoAction);
                                    }
                                } else if (SelectContactsActivity.PickerMode.Empolyee.equals(pickerMode)) {
                                    handleEmpLocContactPickResult(pickContactsJID, isVideoAction);
                                } else if (SelectContactsActivity.PickerMode.MyContact.equals(pickerMode)) {
                                    Log.i(TAG, "mode MyContact id:" + pickContactsJID);
                                    handleMyContactPickResult(pickContactsJID, isVideoAction);
                                } else if (SelectContactsActivity.PickerMode.PhoneAddressBook.equals(pickerMode)) {
                                    Log.i(TAG, "mode PhoneAddressBook id:" + pickContactsJID);
                                    handleMobileContactPickResult(pickContactsJID, isVideoAction);
                                } else if (SelectContactsActivity.PickerMode.MyDevicePhoneList.equals(pickerMode)) {
                                    // A pick of one of the user's own devices transfers the call
                                    // directly and does not dial a second line.
                                    handleMyDevicePhoneList(pickContactsJID);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the call screen in order: lock-screen and keep-screen-on flags, inset padding, back
     * handling, view lookups, video controls, title bar, keypad controller, the proximity wake
     * lock and mask, and finally video mode or the title area, depending on the current line.
     */
    @Override
    protected void initialView(Bundle savedInstanceState) {
        Log.i(TAG, "PhoneActivity initialView");
        // From API 27 the activity attributes replace the deprecated window flags for waking the
        // device and showing over the keyguard. The older branch also adds FLAG_DISMISS_KEYGUARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        } else {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        final Window window = getWindow();
        // Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_phone);

        // Apply system bar and IME insets as padding
        View systemBar = findViewById(R.id.entire_phone_view);
        // The layout's own padding is captured once, so each inset pass adds system-bar and
        // keyboard insets to the original values and never to the previous result.
        int paddingLeft = systemBar.getPaddingLeft();
        int paddingTop = systemBar.getPaddingTop();
        int paddingRight = systemBar.getPaddingRight();
        int paddingBottom = systemBar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(systemBar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // The bottom padding follows whichever is taller, the navigation bar or the keyboard.
            // For example, a 48 px bar with a 700 px keyboard pads by 700, and by 48 once the
            // keyboard closes.
            int keyboardHeight = Math.max(systemBars.bottom, ime.bottom);
            v.setPadding(
                    paddingLeft + systemBars.left,
                    paddingTop + systemBars.top,
                    paddingRight + systemBars.right,
                    paddingBottom + keyboardHeight
            );

            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Back during an active or held call opens the chat with the remote party. Back is
        // swallowed while an outgoing call is dialing, and closes the screen when the line is
        // idle. Any other state, such as an incoming call, does nothing.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                CallLine line = getPhoneAgent().getCurrentCallLine();
                if (line.getState() == CallState.INCALL || line.getState() == CallState.HOLD) {
                    gotoChatRoom();
                } else if (line.getState() == CallState.OUTGOING_CALL) {
                } else if (line.getState() == CallState.IDLE) {
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Site names are added to extension choices in showSelectTelephones only when more than
        // one site is stored.
        mShowSite = (UCDBSite.getAllSites(this).size() > 1);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        /*BlueTooth*/
        if (mBluetoothAdapter == null) {
            // getDefaultAdapter returns null on hardware without Bluetooth. isBluetoothAvailable
            // checks for null before calling the helpers that use the adapter.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // The proximity listener starts here and is registered again on resume while the line is
        // not idle.
        registerSensor();
        mMask = findViewById(R.id.mask);

        phoneTitle1 = (TextView) findViewById(R.id.phoneTitle1);
        phoneTitle2 = (TextView) findViewById(R.id.phoneTitle2);
        phoneTitle3 = (TextView) findViewById(R.id.phoneTitle3);
        phoneTitleForVideo = (TextView) findViewById(R.id.phoneTitleForVideo);
        phoneClickText = (TextView) findViewById(R.id.phoneClickText);
        phoneMute = (TextView) findViewById(R.id.phoneMute);
        phoneSpeaker = (TextView) findViewById(R.id.phoneSpeaker);
        phoneHold = (TextView) findViewById(R.id.phoneHold);
        phoneTransfer = (TextView) findViewById(R.id.phoneTransfer);
        phoneInvite = (TextView) findViewById(R.id.phoneInvite);
        phoneRecording = (TextView) findViewById(R.id.phoneRecording);
        phoneHangup = (Button) findViewById(R.id.phoneHangup);
        // Tapping the caller photo opens the same contact or chat details as the title action
        // button, through onClick.
        mCallerPhoto = (ImageView) findViewById(R.id.phoneOtherPhoto);
        mCallerPhoto.setOnClickListener(this);

        /** init Video */
        mVideoArea = findViewById(R.id.videoArea);
        mSurfaceInVideo = findViewById(R.id.surfaceIncomingVideo);
        mSurfacePreview = findViewById(R.id.surfacePreviewCapture);//比較小
        // Tapping the small self-preview swaps cameras, the same as the switch button.
        mSurfacePreview.setOnClickListener(v -> {
            PhoneAgent.getInstance(PhoneActivity.this).switchVideoCaptureDevice();
        });
        // This keeps the small preview surface composited above the full-size incoming video
        // surface, which lies beneath it in the same area.
        mSurfacePreview.setZOrderOnTop(true); //boolean onTop: Provides a hint to the view about how to composite this view.
        mSwitchCameraBtn = (ImageButton) findViewById(R.id.button_call_switch_camera);
        mSwitchCameraBtn.setOnClickListener(v -> {
            PhoneAgent.getInstance(PhoneActivity.this).switchVideoCaptureDevice();

        });

        mDiableVideoBtn = (ImageButton) findViewById(R.id.button_call_disable_video);
        mDiableVideoBtn.setOnClickListener(v -> {
            PhoneAgent.getInstance(PhoneActivity.this).disableCurrentVideo();
            // On devices where ApiVersion.isApi25Later holds, the web agent is also told, one
            // second later, that this user's video is off.
            if (ApiVersion.isApi25Later(PhoneActivity.this)){
                getWebAgent().schedule(() -> {
                    WebAgent.getInstance(PhoneActivity.this).disableMyVideCall();
                }, 1000);
            }
        });

        phoneLineInviteActionLayout = (LinearLayout) findViewById(R.id.phoneLineInviteActionLayout);
        phoneLineTransferActionLayout = (LinearLayout) findViewById(R.id.phoneLineTransferActionLayout);

        mTitleAreaLayout = (LinearLayout) findViewById(R.id.phoneTitleArea);
        mTitleBarController = new TitleBarController(this);
        mTitleBarController.reset();

        mPhoneTitleStatus = mTitleBarController.enableMainTitle();
        mTitleBarController.enableNaviBackGroup(v -> gotoChatRoom());
        mRightBtn = mTitleBarController.enableActionBtn(R.string.abook_popup_btn_data, this);
        mTitleBarController.enableBackActionBtn(R.string.abook_popup_btn_chat, v -> gotoChatRoom());
        mRightBtn.setVisibility(View.GONE);

        phoneClickText.setText("");
        mPhoneShowKeypad = findViewById(R.id.phoneShowKeypad);
        mMenuPanel = findViewById(R.id.menupanel);
        // Buttons start enabled. enableVideoService later disables them while the menu panel fades
        // out.
        mMenuEnableBtn = true;
        mKeypadController = new KeypadController(this, mPhoneShowKeypad, R.drawable.phone_open_keypad_down, R.drawable.phone_open_keypad_up, null, null, this, false, false);

        phoneClickText.setText("");
        // DTMF state is reset for this screen. The queue is recreated here because onDestroy sets
        // it to null.
        dtmfRunning = false;
        dtmfQueue = new ConcurrentLinkedQueue<Character>();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A PROXIMITY_SCREEN_OFF wake lock blanks the display while it is held. turnOff acquires
        // it and turnOn releases it, and the tag is the activity's local class name.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, getLocalClassName());

        // The mask covers the screen while the phone is at the ear. It returns true for every
        // touch, so cheek presses never reach the buttons beneath it, and it still calls
        // performClick on release for accessibility.
        mMask.setOnTouchListener((v, event) -> {
            // Swallow touches while the mask is shown
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        // The first voice-call volume check runs 1.5 seconds after the screen opens.
        initCheckVolumeTextTimer();

        mTitleAreaLayout.setVisibility(View.GONE);

        // All video views start hidden. The current line then chooses video mode, or shows the
        // title area if video is not ready yet.
        configAllVideoView(View.GONE);
        PhoneLineInfo info = getPhoneAgent().getCurrentCallLine().getLineInfo();
        if (info != null) {
            if (info.isVideoReady()) {
                enableVideoService(info);
            } else {
                mTitleAreaLayout.setVisibility(View.VISIBLE);
            }
        }

        VideoSize previewSize = PreferenceConsts.getEncodingSize(this);
        // The encoding height goes in as w and the width as h. For a width of 640 and a height of
        // 480 on a screen 2400 px tall, the preview is 2400/7 = 342 px tall and 342 / 640 * 480 =
        // 256 px wide.
        setPreviewSize(previewSize.getHeight(), previewSize.getWidth());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getPhoneAgent().getCurrentCallLine().getState() != CallState.IDLE) {
            registerSensor();
        }
    }

    /**
     * Applies one visibility value to the video area, its overlay title, both surfaces and both
     * video buttons, so the video views never end up partly shown.
     */
    private void configAllVideoView(int gone) {
        mVideoArea.setVisibility(gone);
        phoneTitleForVideo.setVisibility(gone);
        mSurfaceInVideo.setVisibility(gone);
        mSurfacePreview.setVisibility(gone);
        mSwitchCameraBtn.setVisibility(gone);
        mDiableVideoBtn.setVisibility(gone);
    }

    /**
     * Is there any connected bluetooth device?
     *
     * @return True if any Bluetooth assessory is connected.
     */
    private boolean isBluetoothCallEnabled() {
        // From Android 12, reading the headset profile needs BLUETOOTH_CONNECT; without it a
        // headset is reported absent. A headset counts when it is connected or connecting, SCO
        // audio is available off call and the adapter is enabled.
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            int state = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
            return ((state == BluetoothHeadset.STATE_CONNECTED || state == BluetoothHeadset.STATE_CONNECTING) && mAudioManager.isBluetoothScoAvailableOffCall() && mBluetoothAdapter.isEnabled());
        } else {
            return false;
        }
    }

    private boolean isBluetoothMediaAudioEnabled() {
        // Follows the same permission rule as isBluetoothCallEnabled. An A2DP profile that is
        // connected or connecting counts as a device.
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            int state = mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.A2DP);
            return (state == BluetoothHeadset.STATE_CONNECTED || state == BluetoothHeadset.STATE_CONNECTING);
        } else {
            return false;
        }
    }

    private boolean isBluetoothDeviceConnected() {
        return (isBluetoothCallEnabled() || isBluetoothMediaAudioEnabled());
    }

    /**
     * Return whether the bluetooth device is available to be used.
     *
     * @return If the bluetooth device is available to be used.
     */
    public boolean isBluetoothAvailable() {
        // The adapter null check runs first, so the helpers that follow never touch a missing
        // adapter. checkMaskKeepOn uses the result to keep the screen on while audio goes to
        // Bluetooth.
        return ((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled() && isBluetoothDeviceConnected());
    }

    private void setScreenBrightnessUp() {
        // Saves the current brightness mode and level through UserDatabaseManager, falling back to
        // automatic mode and 200 if a setting is absent. It then forces manual mode at 255, the
        // top of the 0 to 255 range, for video calls. Callers check write-settings access first.
        UserDatabaseManager.setOrgScreenBrightnessMode(this, Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC));
        UserDatabaseManager.setOrgScreenBrightness(this, Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200));
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    private void setScreenBrightnessBack() {
        // Writes back the mode and level that setScreenBrightnessUp saved. It is called when video
        // mode ends and in onDestroy after video was used.
        int orgMode = UserDatabaseManager.getOrgScreenBrightnessMode(this);
        int orgBrightness = UserDatabaseManager.getOrgScreenBrightness(this);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, orgMode);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, orgBrightness);
    }

    private boolean checkSystemWritePermission() {
        // Settings.System.canWrite reports whether the user has granted this app write-settings
        // access. Without it the brightness changes are skipped.
        return Settings.System.canWrite(this);
    }

    private void disableVideoService(PhoneLineInfo info) {
        // Leaves video mode. It drops the preview callback, hides the video views, fades the menu
        // panel and title back in over 500 ms, removes the tap-to-toggle handler from the root
        // view and restores brightness when auto light-up is on.
        mHasVideo = false;
        if (mPreviewHandler != null) {
            mSurfacePreview.getHolder().removeCallback(mPreviewHandler);
        }
        mPreviewHandler = null;

        mTitleAreaLayout.setVisibility(View.VISIBLE);
        configAllVideoView(View.GONE);

        mMenuPanel.setVisibility(View.VISIBLE);
        mMenuPanel.setAlpha(0.0f);
        // Menu buttons are enabled again only when the fade-in ends, so taps during the 500 ms
        // animation are ignored.
        mMenuPanel.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "mMenuPanel onAnimationEnd.");
                mMenuEnableBtn = true;
            }
        });

        mTitleAreaLayout.setVisibility(View.VISIBLE);
        mTitleAreaLayout.setAlpha(0.0f);
        mTitleAreaLayout.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d(TAG, "mTitleAreaLayout onAnimationEnd.");
            }
        });
        ((RelativeLayout) findViewById(R.id.entire_phone_view)).setOnClickListener(null);

        if (UserDatabaseManager.isAutoLightUpOn(this)) {
            if (checkSystemWritePermission()) {
                setScreenBrightnessBack();
            }
        }
    }

    /**
     * True once video mode has been entered, and cleared by disableVideoService. onDestroy
     * restores the brightness only when this is still set.
     */
    private boolean mHasVideo = false;

    private void enableVideoService(PhoneLineInfo info) {
        // A session starts only while no preview handler exists, so repeated video-ready events
        // are ignored until disableVideoService clears it.
        if (mPreviewHandler == null) {
            // turnOn lifts any proximity mask first, because checkMaskKeepOn keeps the screen on
            // during video.
            turnOn();
            mHasVideo = true;
            mPreviewHandler = new VideoPreviewHandler(PhoneActivity.this);
            mSurfacePreview.getHolder().addCallback(mPreviewHandler);
            // The activity becomes the incoming surface's callback, so surfaceCreated can attach
            // the remote stream.
            mSurfaceInVideo.getHolder().addCallback(this);
            // Calling this directly pushes the current display rotation to the agent at once,
            // without waiting for the device to rotate.
            onConfigurationChanged(getResources().getConfiguration());
            ((RelativeLayout) findViewById(R.id.entire_phone_view)).setOnClickListener(v -> hideFunction());
            // Buttons are disabled before the 3-second fade starts, so the fading panel ignores
            // taps; hideFunction turns them back on when the user shows the panel.
            mMenuEnableBtn = false;

            mMenuPanel.animate().alpha(0.0f).setDuration(3000).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    mMenuPanel.setVisibility(View.GONE);
                }
            });

            mTitleAreaLayout.animate().alpha(0.0f).setDuration(3000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mTitleAreaLayout.setVisibility(View.GONE);
                }
            });
            // The incoming surface is scaled to the screen width using the stream size the line
            // reports; setVideoSize shows the arithmetic.
            setVideoSize(info.getVideoWidth(), info.getVideoHeight());

            configAllVideoView(View.VISIBLE);

            if (UserDatabaseManager.isAutoLightUpOn(this)) {
                if (checkSystemWritePermission()) {
                    setScreenBrightnessUp();
                }
            }
        }
    }

    private void hideFunction() {
        // Toggles the menu panel between fully shown and hidden, and keeps mMenuEnableBtn in step
        // so that a hidden panel ignores clicks. A panel that is in some other visibility state is
        // left alone.
        if (mMenuPanel.getVisibility() == View.VISIBLE) {
            mMenuPanel.setVisibility(View.GONE);
            mMenuPanel.setAlpha(0.0f);
            mMenuEnableBtn = false;
        } else if (mMenuPanel.getVisibility() == View.GONE) {
            mMenuEnableBtn = true;
            mMenuPanel.setVisibility(View.VISIBLE);
            mMenuPanel.setAlpha(1.0f);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Remote video is attached only when the current line reports video ready.
        PhoneLineInfo info = getPhoneAgent().getCurrentCallLine().getLineInfo();
        if (info != null && info.isVideoReady()) {
            getPhoneAgent().connectRemoteVideo(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the remote stream whenever the incoming surface is destroyed.
        getPhoneAgent().closeRemoteVideo();
    }


    private void setVideoSize(long w, long h) {
        // Fits the incoming surface to the screen width while keeping the stream's aspect ratio:
        // height = screenWidth / w * h. A 640x480 stream on a 1080 px wide screen gives 1080 / 640
        // * 480 = 810 px.
        Log.i(TAG, "WinSize:" + w + "," + h);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels; // 目前螢幕寬的像素
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurfaceInVideo.getLayoutParams();
        lp.width = width;
        lp.height = (int) ((double) width / (w * 1.0) * (h * 1.0));
        mSurfaceInVideo.setLayoutParams(lp);
    }

    private void setPreviewSize(long w, long h) {
        // The preview is one seventh of the screen height, and its width is height / h * w. The
        // call in initialView passes height as w, so the aspect ratio matches the encoding size.
        Log.i(TAG, "CameraSize:" + w + "," + h);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels / 7;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSurfacePreview.getLayoutParams();
        lp.height = height;
        lp.width = (int) ((double) height / (h * 1.0) * (w * 1.0));
        mSurfacePreview.setLayoutParams(lp);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rotationCheck();
    }

    private void rotationCheck() {
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int camerarotation = display.getRotation();
        // The value is a Surface.ROTATION_* constant from 0 to 3, passed on unchanged.
        PhoneAgent.getInstance(this).setVideoOrient(camerarotation);
    }

    private void inviteLaunchKeypad() {
        // Opens the keypad in type 2 with no number. The result comes back to
        // inviteKeyboardDialLine2Launcher, which dials the second line with the current
        // phoneBtnClickPurpose.
        Intent intent =  new Intent(this, KeypadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2); //for line2 default in invite
        bundle.putString("number", "");
        intent.putExtras(bundle);
        inviteKeyboardDialLine2Launcher.launch(intent);
    }

    private void launchKeypad(String number) {
        // Opens the type 1 keypad prefilled with number. Its result only decides whether this
        // screen closes.
        Intent intent =  new Intent(this, KeypadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putString("number", number);
        intent.putExtras(bundle);
        keyBoardLauncher.launch(intent);
    }

    /**
     * The numbers shown in the open selection dialog. onItemClick indexes this list by row
     * position, and the dismiss listener clears it.
     */
    private List<Node> mTelephones;
    /**
     * Set in initialView from the site count. When true, extension rows also carry the site name.
     */
    private boolean mShowSite;
    /**
     * The video flag of the pick that opened the selection dialog, reused when a row is clicked.
     */
    private boolean mVideoEnabled;
    /**
     * The currently open number-selection dialog. Only one exists at a time, and onDestroy
     * dismisses it so its window does not leak.
     */
    private Dialog mTransferDialog;

    private void showSelectTelephones(List<Node> phoneList, String pickAction, boolean isVideoAction) {

        // An older selection dialog is dismissed first, so mTelephones always matches the visible
        // list.
        if (mTransferDialog != null) {
            mTransferDialog.dismiss();
            mTransferDialog = null;
        }

        mTelephones = phoneList;
        mVideoEnabled = isVideoAction;

        // Builds one row per node in list order, so row position equals list index. Each row reads
        // "[main text] sub text"; extensions add " siteName" inside the brackets when several
        // sites exist and the site is found, for example "[Ext SiteA] 201".
        ArrayList<String> selectArr = new ArrayList<>();
        if (mTelephones != null) {
            for(Node node: mTelephones) {
                if(node instanceof ExtenNode) {
                    ExtenNode ext = (ExtenNode)node;
                    if(mShowSite) {
                        LiteSite site = SiteManager.getSite(this,  ext.getSiteId());
                        selectArr.add("[" + node.getMainText() + (site != null ?  " " + site.getName() : "") + "] " + node.getSubText()) ;
                    } else {
                        selectArr.add("[" + node.getMainText() + "] " + node.getSubText());
                    }
                } else if(node instanceof ExtendedSysNode) {
                    selectArr.add("[" + node.getMainText() + "] " + node.getSubText());
                } else {
                    selectArr.add("[" + node.getMainText() + "] " + node.getSubText());
                }
            }
        }

        // The title depends on whether the pick was for video. pickAction is passed along with
        // this activity as the item listener, and onItemClick branches on the list's tag using the
        // same DialogTag values.
        mTransferDialog = DialogUtil.createSimpleListViewDialog(this, getString(isVideoAction ? R.string.call_title_select_number_to_call_video : R.string.call_title_select_number_to_call_phone), selectArr, this, pickAction);
        // The dismiss listener clears both fields, so no stale number list remains after the
        // dialog closes.
        mTransferDialog.setOnDismissListener(dialog -> {
            mTelephones = null;
            mTransferDialog = null;
        });
    }

    private void handleEmpLocContactPickResult(String empJid, boolean isVideoAction) {
        // Expands an employee or location contact into dialable numbers in a fixed order.
        // Extensions come first, then up to four extended-system numbers that are enabled in the
        // config and not blank, then the telephones derived from the mobile and home phones. An
        // empty list shows a toast, several numbers open the selection dialog and exactly one is
        // dialed at once.
        LiteContact contact = ContactManager.getContact(this, empJid);

        // A jid with no stored contact falls through, and nothing is shown or dialed.
        if (contact != null) {
            ArrayList<Node> phoneList = new ArrayList<>();
            LiteContactHelper.addExtNoByContact(this, phoneList, false, contact);
            EmpExtendedSysPhoneConfig empExtendedSysPhoneConfig = PreferencesUtil.getEmpExtendedSysPhoneConfig(this);
            if (empExtendedSysPhoneConfig.isEmpExtendedSystemPhoneFlag1() &&
                    StringUtils.isNotBlank(contact.getExtendedPhoneNumber1())) {
                Locale preferLocale = CommonUtil.getPreferredLocale(this);
                // The label comes from the extended-system config in the user's preferred locale,
                // so the same slot can read differently per language.
                String nameForDisplay = empExtendedSysPhoneConfig.getEmpExtendedSysPhoneName1(preferLocale);
                phoneList.add(new ExtendedSysNode(contact.getJid(), nameForDisplay, contact.getExtendedPhoneNumber1(), false));
            }
            if (empExtendedSysPhoneConfig.isEmpExtendedSystemPhoneFlag2() &&
                    StringUtils.isNotBlank(contact.getExtendedPhoneNumber2())) {
                Locale preferLocale = CommonUtil.getPreferredLocale(this);
                String nameForDisplay = empExtendedSysPhoneConfig.getEmpExtendedSysPhoneName2(preferLocale);
                phoneList.add(new ExtendedSysNode(contact.getJid(), nameForDisplay, contact.getExtendedPhoneNumber2(), false));
            }
            if (empExtendedSysPhoneConfig.isEmpExtendedSystemPhoneFlag3() &&
                    StringUtils.isNotBlank(contact.getExtendedPhoneNumber3())) {
                Locale preferLocale = CommonUtil.getPreferredLocale(this);
                String nameForDisplay = empExtendedSysPhoneConfig.getEmpExtendedSysPhoneName3(preferLocale);
                phoneList.add(new ExtendedSysNode(contact.getJid(), nameForDisplay, contact.getExtendedPhoneNumber3(), false));
            }
            if (empExtendedSysPhoneConfig.isEmpExtendedSystemPhoneFlag4() &&
                    StringUtils.isNotBlank(contact.getExtendedPhoneNumber4())) {
                Locale preferLocale = CommonUtil.getPreferredLocale(this);
                String nameForDisplay = empExtendedSysPhoneConfig.getEmpExtendedSysPhoneName4(preferLocale);
                phoneList.add(new ExtendedSysNode(contact.getJid(), nameForDisplay, contact.getExtendedPhoneNumber4(), false));
            }
            LiteContactHelper.addTelephonesByContact(this, phoneList, false,
                    contact.getMobilePhone(),
                    contact.getHomePhone(),
                    contact.getJid());



            if (phoneList.isEmpty()) {
                ToastUtil.show(PhoneActivity.this, getString(R.string.call_no_phone_num_to_dial), Toast.LENGTH_SHORT);
            } else if (phoneList.size() != 1) {
                showSelectTelephones(phoneList, DialogTag.SELECT_NUMBER, isVideoAction);
            } else {
                // A single number is dispatched by node type. A node whose jid fails the employee
                // or location check sets no action, and nothing is dialed.
                Node node = phoneList.get(0);
                if(node instanceof ActionNode) {
                    ActionNode aNode = (ActionNode)node;
                    if (JidUtil.isEmployeeJid(node.getJid())) { // employee's outbound number
                        permissionAction = new DialEmpOutboundNumberLine2(PhoneActivity.this, phoneBtnClickPurpose, aNode, isVideoAction);
                        if (isVideoAction) {
                            checkMicVideoPermission();
                        } else {
                            checkMicPermission();
                        }
                    }
                } else if(node instanceof ExtenNode) {
                    ExtenNode eNode = (ExtenNode)node;
                    String jid = node.getJid();
                    if (JidUtil.isEmployeeJid(jid)){//內部人
                        permissionAction = new DialEmpLine2(PhoneActivity.this, phoneBtnClickPurpose, eNode, isVideoAction);
                        if (isVideoAction) {
                            checkMicVideoPermission();
                        } else {
                            checkMicPermission();
                        }
                    } else if (JidUtil.isLocationJid(jid)) {
                        permissionAction = new DialLocationLine2(PhoneActivity.this, phoneBtnClickPurpose, eNode, isVideoAction);
                        if (isVideoAction) {
                            checkMicVideoPermission();
                        } else {
                            checkMicPermission();
                        }
                    }
                } else if (node instanceof ExtendedSysNode){
                    ExtendedSysNode sNode = (ExtendedSysNode)node;
                    if (JidUtil.isEmployeeJid(node.getJid()))  { //內部人
                        // Extended-system numbers are always dialed as voice with only the mic
                        // permission check, whatever video flag came with the pick.
                        permissionAction = new DialEmpLine2ExtendSys(this, phoneBtnClickPurpose, sNode, false);
                        checkMicPermission();
                    }
                }
            }
        }
    }

    private void handleMyDevicePhoneList(String deviceId) {
        // Transfers the live call to one of the user's own devices by sending the transfer target
        // BCDEVICEID__<deviceId>__<ext>; device d7 with extension 200 becomes BCDEVICEID__d7__200.
        // It acts only while the line is INCALL, and purpose 2 makes the later transfer-accepted
        // toast use the device wording.
        if (StringUtils.isBlank(deviceId)) return;
        CallState state  = getPhoneAgent().getCurrentCallLine().getState();
        if (state == CallState.INCALL) {
            String myExt = getMyExt();
            // deviceId was already checked above, so in practice the failure toast appears only
            // when no own extension exists on the SIP site.
            if (StringUtils.isNotBlank(deviceId) &&
                    StringUtils.isNotBlank(myExt)) {
                String dialExt = "BCDEVICEID__" + deviceId + "__" + myExt;
                phoneBtnClickPurpose = 2;
                getPhoneAgent().transfer(dialExt);
            } else {
                ToastUtil.show(PhoneActivity.this, super.getString(R.string.call_transfer_hardphone_failed), Toast.LENGTH_LONG);
            }
        }
    }

    private String getMyExt() {
        // Finds the user's extension on the site chosen for SIP by removing the site prefix and
        // its underscore. With prefix A and the list [B_101, A_200] it returns 200. It returns
        // null when no entry starts with the prefix.
        ArrayList<String> myExtList = PreferencesUtil.getUserInfo(this).getExtList();
        long selectedSiteId = PreferencesUtil.getSipUsePbxSite(this);
        String sitePrefix = SiteManager.getSitePrefixById(this, selectedSiteId);

        for (String fullExt : myExtList) {
            if (fullExt.indexOf(sitePrefix + "_") == 0) {
                return fullExt.substring(sitePrefix.length()+1);
            }
        }
        return null;
    }


    private void handleMobileContactPickResult(String lookupKey, boolean isVideoAction) {
        // A phone address-book pick carries the numeric contact id; a key with non-digit
        // characters is ignored. An empty number list is reported as a deleted contact, one number
        // dials at once and several open the selection dialog tagged for the address book.
        if (!TextUtils.isDigitsOnly(lookupKey)) {
            return;
        }
        long contactId = Long.parseLong(lookupKey);
        String contactName = MobileAddressBookUtil.getName(PhoneActivity.this, contactId);
        List<Node> phoneList = MobileAddressBookUtil.getPhoneNumberList(PhoneActivity.this, contactId);

        if (phoneList.isEmpty()) {
            ToastUtil.show(PhoneActivity.this, getString(R.string.call_notice_contact_deleted), Toast.LENGTH_LONG);
        } else if (phoneList.size() == 1) {
            Node node = phoneList.get(0);
            permissionAction = new DialMobileNumberLine2(PhoneActivity.this, phoneBtnClickPurpose, node, contactName, isVideoAction);
            if (isVideoAction) {
                checkMicVideoPermission();
            } else {
                checkMicPermission();
            }
        } else {
            showSelectTelephones(phoneList, DialogTag.SELECT_PHONE_ADDRESSBOOK, isVideoAction);
        }
    }

    private void handleMyContactPickResult(String contactIdWithSuffix, boolean isVideoAction) {
        // Favorite picks deliver the id with the external contact suffix
        long contactId = Long.parseLong(StringUtils.removeEnd(contactIdWithSuffix, "@externalcontact"));
        // The suffix is put back for the nodes' jid, so an id that arrived with or without it ends
        // up in the same form.
        String contactIdWithSuffixForDispaly = contactId + "@externalcontact";

        LiteMyContact contact = ContactManager.getExternalContact(PhoneActivity.this, contactId);
        // Company tel is listed first under the office label, followed by the office, mobile and
        // home numbers that the helper adds. A missing contact is reported as deleted.
        if (contact == null) {
            ToastUtil.show(PhoneActivity.this, getString(R.string.call_notice_contact_deleted), Toast.LENGTH_LONG);
        }
        else {
            List<Node> phoneNumberList = new ArrayList<>();
            String officeTelNumber = contact.getCompanyTel();
            if (StringUtils.isNotBlank(officeTelNumber)) {
                phoneNumberList.add(new Node(contactIdWithSuffixForDispaly, getString(R.string.abook_office), officeTelNumber, false));
            }
            LiteContactHelper.addTelephonesByMyContact(this, phoneNumberList, false,
                    contact.getOfficePhone(),
                    contact.getMobilePhone(),
                    contact.getHomePhone(),
                    contactIdWithSuffixForDispaly);
            if (phoneNumberList.isEmpty()) {
                ToastUtil.show(PhoneActivity.this, getString(R.string.call_no_phone_num_to_dial), Toast.LENGTH_SHORT);
            } else if (phoneNumberList.size() == 1) {
                Node node = phoneNumberList.get(0);
                permissionAction = new DialMyContactNumberLine2(PhoneActivity.this, phoneBtnClickPurpose, node, isVideoAction);
                if (isVideoAction) {
                    checkMicVideoPermission();
                } else {
                    checkMicPermission();
                }
            } else {
                showSelectTelephones(phoneNumberList, DialogTag.SELECT_MY_CONTACT, isVideoAction);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent");
        super.onNewIntent(intent);
        doAction(intent);
    }

    private void updateCurrentLineInfo(PhoneLineInfo lineInfo) {
        // Sets the titles, then picks the caller picture by line type. Types 2 and 8 and any
        // unlisted type hide the contact-data button and return early; all other listed types show
        // it. Type 1 uses the stored contact, 6 the external contact, 7 the phone address book, 4
        // the room participants and 5 the conference picture.
        if (lineInfo == null) {
            Log.e(TAG, "line info is null, please check .... ");
            return;
        }

        configureTitle(lineInfo);

        if (lineInfo.getType() == 1) {
            LiteContact contact = ContactManager.getContact(PhoneActivity.this, lineInfo.getJid());
            fetchPhoto(contact);
        } else if (lineInfo.getType() == 6) {
            fetchPhoto(UCDBExternalContact.getExternalContactById(PhoneActivity.this, JidUtil.trimExternalContactId(lineInfo.getJid())));
        } else if (lineInfo.getType() == 7) {
            ViewUtils.setPhoneAddressBookIcon(this, JidUtil.trimMobileContactId(lineInfo.getJid()), mCallerPhoto);
        } else if (lineInfo.getType() == 2) {
            ViewUtils.setPublicPhoneIcon(this, ContactManager.getContact(this, lineInfo.getJid()), mCallerPhoto);
            mRightBtn.setVisibility(View.GONE);
            return;
        } else if (lineInfo.getType() == 8) {
            ViewUtils.setDefaultIcon(PhoneActivity.this, mCallerPhoto);
            mRightBtn.setVisibility(View.GONE);
            return;
        } else if (lineInfo.getType() == 4) {
            List participants = UCDBChatRoom.findChatRoomParticipants(PhoneActivity.this, lineInfo.getJid());
            // A room with no stored participants falls back to the plain conference picture.
            if (participants.isEmpty()) {
                ViewUtils.setConferencePhoto(PhoneActivity.this, mCallerPhoto);
            } else {
                ViewUtils.setMixedPhotoContent(PhoneActivity.this, participants, mCallerPhoto, null);
            }
        } else if (lineInfo.getType() == 5) {
            ViewUtils.setConferencePhoto(PhoneActivity.this, mCallerPhoto);
        } else {
            ViewUtils.setDefaultIcon(PhoneActivity.this, mCallerPhoto);
            mRightBtn.setVisibility(View.GONE);
            return;
        }
        mRightBtn.setVisibility(View.VISIBLE);
    }

    private void configureTitle(PhoneLineInfo lineInfo) {
        // getDispName must return at least three entries. Each blank entry hides its title line so
        // that empty rows take no space. The video overlay title uses the main display name
        // instead.
        String[] dispName = lineInfo.getDispName(this);
        if (StringUtils.isNotBlank(dispName[0])) {
            phoneTitle1.setText(dispName[0]);
            phoneTitle1.setVisibility(View.VISIBLE);
        } else {
            phoneTitle1.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(dispName[1])) {
            phoneTitle2.setText(dispName[1]);
            phoneTitle2.setVisibility(View.VISIBLE);
        } else {
            phoneTitle2.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(dispName[2])) {
            phoneTitle3.setText(dispName[2]);
            phoneTitle3.setVisibility(View.VISIBLE);
        } else {
            phoneTitle3.setVisibility(View.GONE);
        }
        phoneTitleForVideo.setText(lineInfo.getMainDispName(this));

    }

    private void loadLineInfo() {
        // Refreshes titles and photo only. Buttons and hangup layout stay as they are.
        PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
        if (lineInfo == null) {
            Log.e(TAG, "line info is null, please check .... ");
            return;
        }
        updateCurrentLineInfo(lineInfo);
    }

    @Override
    protected void doAction(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String path = data.getSchemeSpecificPart();
            if (path != null) {
                String number = path.trim().replace("-", "");
                permissionAction = new DialPad(this, number, null, false);
                checkMicPermission();
                finish();
            }
        } else {
            String action = intent.getStringExtra("phoneAction");
            String number = intent.getStringExtra("phoneNumber");
            String linkedId = intent.getStringExtra("linkId");
            boolean isVideoAction = intent.getBooleanExtra("video", false);
            if ("sipDial".equals(action)) {
                if (number != null) {
                    permissionAction = new DialPad(this, number, linkedId, isVideoAction);
                    if (isVideoAction) {
                        checkMicVideoPermission();
                    } else {
                        checkMicPermission();
                    }
                    finish();
                }
            } else {
                CallLine currentLine = getPhoneAgent().getCurrentCallLine();
                PhoneLineInfo lineInfo = currentLine.getLineInfo();
                if (lineInfo == null) {
                    Log.e(TAG, "line info is null, please check .... ");
                    finish();
                    return;
                }
                updateCurrentLineInfo(lineInfo);
                CallState state = currentLine.getState();
                enableAction(lineInfo, state, currentLine.isMute(), currentLine.isRecordingFlag());
                handleTitle(state);
                handleHangupLayout(state, lineInfo);

                // An idle or dialing line gets a 16-second watchdog, and a line still idle when it
                // fires times out. A connected line hides the keypad and drops the watchdog
                // instead.
                if (state == CallState.IDLE || state == CallState.OUTGOING_CALL) {
                    // The old task is cancelled first, so a repeated intent never leaves two
                    // watchdogs scheduled.
                    cancelNewCallCheckTask();
                    mNewCallCheckFuture = getWebAgent().schedule(new NewCallCheckTask(), 16000);
                } else if (state == CallState.INCALL) {
                    if (mKeypadController != null) {
                        mKeypadController.hideKeypadWithoutAnimation();
                    }
                    cancelNewCallCheckTask();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHasVideo && UserDatabaseManager.isAutoLightUpOn(this)) {
            if (checkSystemWritePermission()) {
                setScreenBrightnessBack();
            }
        }

        // turnOff shows the mask and acquires the wake lock. unregisterSensor below ends with
        // turnOn, which lifts the mask and releases the lock again.
        turnOff();

        phoneTitle1.setText("");
        phoneTitle2.setText("");
        phoneTitle3.setText("");
        mRightBtn.setVisibility(View.GONE);
        showHoldMsg = false;
        showMuteMsg = false;
        showRecordingMsg = false;
        unregisterSensor();
        // Avoid leaking the dialog window
        if (mTransferDialog != null) {
            mTransferDialog.dismiss();
        }

        if (mDialBlockedInfoReceiver != null) {
            EventBus.getDefault().unregister(mDialBlockedInfoReceiver);
            mDialBlockedInfoReceiver = null;
        }
        // The purpose is reset, so the next screen starts with no transfer or invite in progress.
        phoneBtnClickPurpose = 0;
        mHandler.removeCallbacks(callTimeTimer);
        mHandler.removeCallbacks(clickTextTimer);
        cancelHanupCheckTask();
        cancelNewCallCheckTask();
        dtmfRunning = false;
        dtmfQueue = null;
        // Pending DTMF sends are removed after the running flag is cleared.
        mDtmfHandler.removeCallbacks(dtmfTimer);

        mKeypadController.hideKeypad("onDestroy");
        mKeypadController.release();
        mKeypadController = null;
    }

    private void showPickerDialog(String fromWhere) {
        // Shows the transfer or invite option menu; any other tag gets an empty list. For
        // transfer, the park variant is used when isApi28Later holds, and row 6 of that list parks
        // the call in onItemClick. The title follows phoneBtnClickPurpose: 1 shows the transfer
        // title and every other value the invite title.
        if (mMenuDialog != null) {
            mMenuDialog.dismiss();
            mMenuDialog = null;
        }
        String[] dialogOptionsStringArray = new String[0];

        if (fromWhere.equals(DialogTag.INVITE)) {
            dialogOptionsStringArray = getResources().getStringArray(R.array.picker_options_invite);
        } else if (fromWhere.equals(DialogTag.TRANSFER)) {
            if (!ApiVersion.isApi28Later(this)) {
                dialogOptionsStringArray = getResources().getStringArray(R.array.picker_options_transfer);
            } else {
                dialogOptionsStringArray = getResources().getStringArray(R.array.picker_options_transfer_park);
            }
        }

        PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 0);
        ArrayList<String> pickerDialogStrings = new ArrayList<>(Arrays.asList(dialogOptionsStringArray));
        adapter.setContent(pickerDialogStrings);

        if (phoneBtnClickPurpose == 1) {
            mMenuDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.abook_title_phone_transfer_picker), this, adapter, fromWhere);
        } else {
            mMenuDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.abook_title_phone_invite_picker), this, adapter, fromWhere);
        }
    }

    public void onClickHangup(View view) {
        // Taps are ignored while a clean-up task is pending. When the agent accepts the hangup,
        // HangupCleanUpTask is scheduled 6 seconds later to force clean-up and close the screen if
        // no idle event did so first. Any exception is only logged.
        try {
            if (mHangupCheckFuture == null) {
                if (getPhoneAgent().hangupCall()) {
                    cancelHanupCheckTask();
                    mHangupCheckFuture = getWebAgent().schedule(new HangupCleanUpTask(), 6000);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    private void cancelHanupCheckTask() {
        // Reads the field once into a local, cancels with interruption and logs whether the cancel
        // took effect; false means the task had already run or was already cancelled.
        ScheduledFuture<?> task = mHangupCheckFuture;
        if (task != null) {
            Log.i(TAG, "mHangupCheckFuture cancelled: " + task.cancel(true));
            mHangupCheckFuture = null;
        }
    }

    private void cancelNewCallCheckTask() {
        // The same pattern as cancelHanupCheckTask, applied to the new-call watchdog.
        ScheduledFuture<?> task = mNewCallCheckFuture;
        if (task != null) {
            Log.i(TAG, "mNewCallCheckFuture cancelled: " + task.cancel(true));
            mNewCallCheckFuture = null;
        }
    }

    public void onClickDoLine2Action(View view) {
        PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
        if (lineInfo == null) {
            Log.e(TAG, "line info is null, please check .... ");
            finish();
            return;
        }

        if (lineInfo.getDailType() == DialType.CONSULT_INVITE) {
            PhoneLineInfo mainLineInfo = getPhoneAgent().getCallLine(0).getLineInfo();

            if (mainLineInfo == null) {
                ToastUtil.show(this, getString(R.string.call_invite_failed_line0_hangup), Toast.LENGTH_SHORT);
                return;
            }

            if(mainLineInfo.isMeetme() ) { // 如果主線是 meetme 則動態進會議室
                getWebAgent().makeInviteConference(mainLineInfo.getJid());
            } else {
                // A set drops duplicate jids, for example when both lines reach the same party.
                // Blank jids are skipped and the user's own jid is always added, so a room can be
                // looked up for exactly these participants.
                HashSet<String> participantJids = new HashSet<>();
                if (StringUtils.isNotBlank(mainLineInfo.getJid()))
                    participantJids.add(mainLineInfo.getJid());
                if (StringUtils.isNotBlank(lineInfo.getJid()))
                    participantJids.add(lineInfo.getJid());
                participantJids.add(PreferencesUtil.getUserJid(PhoneActivity.this));

                String roomId = UCDBChatRoom.findThreeWayCallingChatRoom(PhoneActivity.this, participantJids);
                getWebAgent().makeThreeWayCalling(roomId, participantJids);
            }

        } else if (lineInfo.getDailType() == DialType.CONSULT_TRANSFER) {
            if (getPhoneAgent().getCallLine(0).getLineInfo() == null) {
                ToastUtil.show(this, getString(R.string.call_transfer_failed_line0_hangup), Toast.LENGTH_SHORT);
                return;
            }

            getWebAgent().makeTwoStepTransfer();
        }
    }

    public void onClickShowKeypad(View view) {
        mKeypadController.switchKeypad();
    }

    public void onClickKeypadBackspace(View view) {
        mKeypadController.handleBackspaceKey(view);
    }

    /**
     * True while dtmfTimer is posted or running. It is set before posting, so a second key press
     * only queues its digit and never starts a second chain. It is volatile so the click handler
     * sees the timer's reset.
     */
    private volatile boolean dtmfRunning = false;
    /**
     * Each pass sends one queued key as a 250 ms tone and sleeps out the rest of those 250 ms on
     * the handler's thread. While keys remain it posts itself again 50 ms later; if a send takes
     * 40 ms the pass sleeps 210 ms, so keys go out about 300 ms apart.
     */
    private final Runnable dtmfTimer = new Runnable() {
        // Start time of the current send, used to measure how long sendDTMF took.
        long time;

        @Override
        public void run() {
            try {
                dtmfRunning = true;
                if (!dtmfQueue.isEmpty()) {
                    Character key = dtmfQueue.poll();
                    if (key != null) {
                        time = SystemClock.elapsedRealtime();
                        getPhoneAgent().sendDTMF(key, 250);
                        Log.d(TAG, "dtmf send:" + key);
                        long wait = (250 - (SystemClock.elapsedRealtime() - time));
                        if (wait > 0) {
                            try {
                                Thread.sleep(wait);
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }

                // The chain ends only when the queue is empty. The next key press then starts a
                // new chain.
                if (!dtmfQueue.isEmpty()) {
                    mDtmfHandler.postDelayed(dtmfTimer, 50);
                } else {
                    dtmfRunning = false;
                }
            } catch (Throwable t) {
                Log.e(TAG, "ERROR:" + t.getLocalizedMessage(), t);
            }
        }
    };

    public void onClickKeypadNumberButton(View view) {
        try {
            // Keys are handled only while the current line is INCALL; in any other state the press
            // is neither shown nor sent.
            if (getPhoneAgent().getCurrentCallLine().getState() == CallState.INCALL) {
                char key = mKeypadController.handleNumberKey(view);
                dtmfQueue.add(key);
                if (!dtmfRunning) {
                    dtmfRunning = true;
                    mDtmfHandler.postDelayed(dtmfTimer, 1);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "ERROR:" + t.getLocalizedMessage(), t);
        }
    }

    public void onClickMuteButton(View view) {
        // A successful toggle sets showMuteMsg so that the PhoneMuteEvent which follows shows the
        // muted notice. The button's selected state changes only when that event arrives.
        if (mMenuEnableBtn) {
            try {
                Log.i(TAG, "PhoneActivity onClickMuteButton");
                if(getPhoneAgent().toggleMute()) {
                    showMuteMsg = true;
                }
            } catch (Throwable e) {
                Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    }

    public void onClickSpeakerButton(View view) {
        // Only the agent is asked here. The button is redrawn later through onSpeakerChanged and
        // the speaker-mode refresh in the EventBus handler.
        if(!mMenuEnableBtn) return;
        try {
            getPhoneAgent().toggleSpeaker();
        } catch (Throwable e) {
            Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    private void onSpeakerChanged() {
        // Reads the real speakerphone state from AudioManager. Turning the speaker on shows a
        // notice and restarts the 1.5-second volume check, which then replaces or clears that
        // notice.
        if (!mAudioManager.isSpeakerphoneOn()) {
            phoneSpeaker.setSelected(false);
            phoneClickText.setText("");
        } else {
            phoneSpeaker.setSelected(true);
            phoneClickText.setText(R.string.call_notice_speaker_on);
            initCheckVolumeTextTimer();
        }
    }

    public void onClickRecording(View view) {
        // Recording requires a license. Starting a recording on a held line is refused, while
        // stopping a recording that is already running on a held line is allowed.
        if (mMenuEnableBtn) {
            if (!PreferencesUtil.hasRecordingLicense(this)) {
                ToastUtil.show(this, getString(R.string.permission_no_rec_license), Toast.LENGTH_SHORT);
                return;
            }
            try {
                CallLine callLine = getPhoneAgent().getCurrentCallLine();
                if ((callLine.getState() == CallState.HOLD) && !callLine.isRecordingFlag()) {
                    ToastUtil.show(this, R.string.call_record_not_allow_while_hold, Toast.LENGTH_LONG);
                    return;
                }
                if(getPhoneAgent().toggleRecording()) {
                    showRecordingMsg = true;
                }
            } catch (Throwable e) {
                Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    }

    public void onClickHoldButton(View view) {
        // A successful toggle sets showHoldMsg so that the following PhoneHoldEvent shows the hold
        // notice for 2 seconds.
        if (mMenuEnableBtn) {
            try {
                if(getPhoneAgent().toggleHold()) {
                    showHoldMsg = true;
                }
            } catch (Throwable e) {
                Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    }

    public void onClickTransferButton(View view) {
        // Purpose 1 marks a transfer. The dial actions, the menu title and the transfer-accepted
        // toast all read it later.
        if(!mMenuEnableBtn) return;

        phoneBtnClickPurpose = 1;
        showPickerDialog(DialogTag.TRANSFER);
    }

    public void onClickInviteButton(View view) {
        // Purpose 3 marks an invite. The dial actions built from the picker results receive this
        // value.
        if(!mMenuEnableBtn) return;

        phoneBtnClickPurpose = 3;
        showPickerDialog(DialogTag.INVITE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent message) {
        PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
        if (lineInfo != null) {
            if (lineInfo.getType() == 1) {
                if (lineInfo.getJid().equalsIgnoreCase(message.getJid())) {
                    LiteContact contact = ContactManager.getContact(PhoneActivity.this, lineInfo.getJid());
                    fetchPhoto(contact);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneHoldEvent event) {
        int callLineId = event.getLine();
        CallLine currentLine = getPhoneAgent().getCurrentCallLine();

        if (currentLine.getLineId() != callLineId) return;

        phoneHold.setSelected(true);
        if(showHoldMsg) {
            phoneClickText.setText(R.string.call_notice_call_hold_on);
            mHandler.postDelayed(clickTextTimer, 2000);
        }
        showHoldMsg = false;

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneStateChangedEvent event) {
        CallLine currentLine = getPhoneAgent().getCurrentCallLine();

        if (currentLine.getState() == CallState.IDLE) {

            String phoneStatusChangedReason = event.getReason();
            if (StringUtils.isNotBlank(phoneStatusChangedReason)) {
                if ("onCallTransferAccepted".equals(phoneStatusChangedReason)) {
                    if (phoneBtnClickPurpose == 2) {
                        ToastUtil.show(this, R.string.call_transfer_hardphone_success, Toast.LENGTH_SHORT);
                    } else if(phoneBtnClickPurpose == 1) {
                        ToastUtil.show(this, R.string.call_transfer_success, Toast.LENGTH_SHORT);
                    } else {
                        ToastUtil.show(this, R.string.call_transfer_success, Toast.LENGTH_SHORT);
                    }
                }
            }

            finish();
            return;
        }

        PhoneLineInfo lineInfo = currentLine.getLineInfo();
        if (lineInfo == null) {
            Log.e(TAG, "line info is null, please check .... ");
            finish();
            return;
        }

        if (currentLine.getState() == CallState.INCALL) {
            if (mKeypadController != null) {
                mKeypadController.hideKeypadWithoutAnimation();
            }
            cancelNewCallCheckTask();
        }

        updateCurrentLineInfo(lineInfo);

        enableAction(lineInfo, currentLine.getState(), currentLine.isMute(), currentLine.isRecordingFlag());
        handleHangupLayout(currentLine.getState(), lineInfo);
        handleTitle(currentLine.getState());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneMuteEvent event) {
        CallLine currentLine = getPhoneAgent().getCurrentCallLine();
        int callLineId = event.getLine();

        if (currentLine.getLineId() != callLineId){
            return;
        }

        if (event.isMute()) {
            phoneMute.setSelected(true);
            if(showMuteMsg) {
                phoneClickText.setText(R.string.call_notice_call_muted);
                PhoneLineInfo lineInfo = currentLine.getLineInfo();
                if (lineInfo != null) {
                    if (JidUtil.isConfJid(lineInfo.getJid())) {
                        if (PreferencesUtil.isConfMuteFirstTime(this)) {
                            PreferencesUtil.setConfMuteFirstTime(this, false);
                            mHandler.postDelayed(confFirstTimeTimer, 2000);
                        } else {
                            mHandler.postDelayed(clickTextTimer, 2000);
                        }
                    } else {
                        mHandler.postDelayed(clickTextTimer, 2000);
                    }
                } else {
                    mHandler.postDelayed(clickTextTimer, 2000);
                }
            }
        } else {
            phoneMute.setSelected(false);
        }
        showMuteMsg = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneRecordingEvent event) {
        CallLine callLine = getPhoneAgent().getCurrentCallLine();
        int cid = event.getLine();

        if (callLine.getLineId() != cid) return;

        if(event.isRecording()) {
            phoneRecording.setSelected(true);
            if(showRecordingMsg) {
                phoneClickText.setText(R.string.call_notice_call_recording_on);
                mHandler.postDelayed(clickTextTimer, 2000);
            }
        } else {
            phoneRecording.setSelected(false);
        }
        showRecordingMsg = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        int tag = message.getTag();
        switch(tag) {
        // With a positive int value, a visible mask is lifted much as turnOn does, but
        // FLAG_FORCE_NOT_FULLSCREEN is not set. The speaker button then resyncs and the volume
        // check restarts.
        case 901: {
            int value = message.getIntData();
            if (value > 0) {
                if(mMask.getVisibility() == View.VISIBLE) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mMask.setVisibility(View.GONE);
                    if( wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
            phoneSpeaker.setSelected(getPhoneAgent().getSpeakerMode());
            initCheckVolumeTextTimer();
            break;
        }
        case 903:
            if (phoneSpeaker != null) {
                phoneSpeaker.setSelected(getPhoneAgent().getSpeakerMode());
            }
            break;
        // Both tags close the screen.
        case 1008:
        case 1500:
            Log.i(TAG, "finish ....5");
            finish();
            break;
        case 4031:
            onSpeakerChanged();
            break;
        case 8202:
            // Refreshes the screen only when the message's jid names the current line's party.
            if (!message.noStringData()) {
                String jid = message.getStringData();
                CallLine currentLine = getPhoneAgent().getCurrentCallLine();
                PhoneLineInfo lineInfo = currentLine.getLineInfo();
                if(jid != null && lineInfo != null && jid.equals(lineInfo.getJid())) {
                    updateCurrentLineInfo(lineInfo);
                    enableAction(lineInfo, currentLine.getState(), currentLine.isMute(), currentLine.isRecordingFlag());
                }
            }
            break;
        // Only drops the new-call watchdog, leaving the screen open.
        case 4100:
            cancelNewCallCheckTask();
            break;
        // Drops the watchdog first so that it cannot fire on a screen that is closing.
        case 4101: {
            cancelNewCallCheckTask();
            finish();

            break;
        }
        case 4019:
            doLine2Fail();
            break;
        // These tags redraw photo, titles and buttons. If the line has no info,
        // updateCurrentLineInfo logs and returns, and enableAction disables the actions.
        case 4020:
        case 4021:
        case 4022: {
            CallLine currentLine = getPhoneAgent().getCurrentCallLine();
            PhoneLineInfo lineInfo = currentLine.getLineInfo();
            updateCurrentLineInfo(lineInfo);
            enableAction(lineInfo, currentLine.getState(), currentLine.isMute(), currentLine.isRecordingFlag());
            break;
        }
        case 4023: {
            loadLineInfo();
            break;
        }
        case 4025: {//video up
            // enableVideoService ignores repeats, so several video-up messages start only one
            // session.
            PhoneLineInfo info = getPhoneAgent().getCurrentCallLine().getLineInfo();
            if (info != null && info.isVideoReady()  ) {
                enableVideoService(info);
            }
            break;
        }
        case 4026: {//size ready
            // Resizes the incoming surface to the reported stream size and shows the video views,
            // without repeating the session setup that enableVideoService performs.
            PhoneLineInfo info1 = getPhoneAgent().getCurrentCallLine().getLineInfo();
            if (info1 != null && info1.isVideoReady()) {
                setVideoSize(info1.getVideoWidth(), info1.getVideoHeight());
                mTitleAreaLayout.setVisibility(View.GONE);
                configAllVideoView(View.VISIBLE);
            }
            break;
        }
        case 4027: {
            // Leaves video mode based on the line id carried in the int data, which need not be
            // the current line.
            PhoneLineInfo info1 = getPhoneAgent().getCallLine(message.getIntData()).getLineInfo();
            if (info1 != null) {
                disableVideoService(info1);
            }
            break;
        }

        default:
        }
    }

    private void initCheckVolumeTextTimer() {
        // Removing the check before posting keeps at most one pending check and restarts the
        // 1.5-second delay.
        mHandler.removeCallbacks(checkVolumeTextTimer);
        mHandler.postDelayed(checkVolumeTextTimer, 1500);
    }

    private void handleTitle(CallState state) {

        if (state == CallState.OUTGOING_CALL) {
            mPhoneTitleStatus.setText(R.string.call_label_dialing);
        } else {
            mPhoneTitleStatus.setText("");
        }
    }

    private void handleHangupLayout(CallState state, PhoneLineInfo lineInfo) {
        // A normal call shows only the hangup button. A connected consult call swaps the hangup
        // button for its complete-transfer or complete-invite bar, and before connecting the
        // button reads abandon transfer or abandon invite. Any other dial type leaves the layout
        // unchanged.
        if (lineInfo.getDailType() == DialType.NORMAL) {
            phoneHangup.setText(R.string.call_btn_hangup);

            phoneHangup.setVisibility(View.VISIBLE);
            phoneLineInviteActionLayout.setVisibility(View.GONE);
            phoneLineTransferActionLayout.setVisibility(View.GONE);
        } else if (lineInfo.getDailType() == DialType.CONSULT_TRANSFER) {
            if (state == CallState.INCALL) {
                phoneHangup.setText(R.string.call_btn_hangup);

                phoneHangup.setVisibility(View.GONE);
                phoneLineInviteActionLayout.setVisibility(View.GONE);
                phoneLineTransferActionLayout.setVisibility(View.VISIBLE);
            } else {
                phoneHangup.setText(R.string.call_btn_abandon_transfer);

                phoneHangup.setVisibility(View.VISIBLE);
                phoneLineInviteActionLayout.setVisibility(View.GONE);
                phoneLineTransferActionLayout.setVisibility(View.GONE);
            }
        } else if (lineInfo.getDailType() == DialType.CONSULT_INVITE) {
            if (state == CallState.INCALL) {
                phoneHangup.setText(R.string.call_btn_hangup);

                phoneHangup.setVisibility(View.GONE);
                phoneLineInviteActionLayout.setVisibility(View.VISIBLE);
            } else {
                phoneHangup.setText(R.string.call_btn_abandon_invite);

                phoneHangup.setVisibility(View.VISIBLE);
                phoneLineInviteActionLayout.setVisibility(View.GONE);
            }
            phoneLineTransferActionLayout.setVisibility(View.GONE);
        }
    }

    private void enableAction(PhoneLineInfo lineInfo, CallState state, boolean isMute, boolean isRecordingFlag) {
        // With no info, or an idle or incoming line, transfer, hold, record and invite are
        // disabled and deselected. A dialing line only disables them. Connected or held lines
        // enable them by dial type: meetme lines cannot transfer, and consult lines allow only
        // hold and record. The selected state of speaker, hold, mute and record then always
        // mirrors the given state.
        if (lineInfo == null
                || state == CallState.IDLE
                || state == CallState.INCOMING_CALL) {
            phoneTransfer.setEnabled(false);
            phoneTransfer.setSelected(false);
            phoneHold.setEnabled(false);
            phoneHold.setSelected(false);
            phoneRecording.setEnabled(false);
            phoneRecording.setSelected(false);
            phoneInvite.setEnabled(false);
            phoneInvite.setSelected(false);
            phoneSpeaker.setSelected(false);
            phoneMute.setSelected(false);
        } else if (state == CallState.OUTGOING_CALL) {
            phoneTransfer.setEnabled(false);
            phoneInvite.setEnabled(false);
            phoneHold.setEnabled(false);
            phoneRecording.setEnabled(false);
        } else if ((state == CallState.INCALL) || (state == CallState.HOLD)) {
            if (lineInfo.getDailType() == DialType.NORMAL) {
                phoneTransfer.setEnabled(!lineInfo.isMeetme());
                phoneInvite.setEnabled(true);
                phoneHold.setEnabled(true);
                phoneRecording.setEnabled(true);
            } else if (lineInfo.getDailType() == DialType.CONSULT_TRANSFER
                    || lineInfo.getDailType() == DialType.CONSULT_INVITE) {
                phoneTransfer.setEnabled(false);
                phoneInvite.setEnabled(false);
                phoneHold.setEnabled(true);
                phoneRecording.setEnabled(true);
            }

            // An active call stops any keypad tone still playing from dialing.
            if (mKeypadController != null) {
                mKeypadController.stopTone();
            }

            // The timer is removed before posting, so however often this runs only one timer chain
            // updates the status.
            mHandler.removeCallbacks(callTimeTimer);
            mHandler.postDelayed(callTimeTimer, 100);
        }

        phoneSpeaker.setSelected(getPhoneAgent().getSpeakerMode());
        phoneHold.setSelected(state == CallState.HOLD);
        phoneMute.setSelected(isMute);
        phoneRecording.setSelected(isRecordingFlag);
    }

    private void doLine2Fail() {
        getPhoneAgent().hangupCall(1);// hang up line 1 only
    }

    private final Runnable callTimeTimer = new Runnable() {
        // Writes the call duration into the status title and posts itself again every 1000 ms. The
        // chain stops when the line has no info, and onDestroy removes it.
        public void run() {
            PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
            if (lineInfo != null) {
                String callTime = lineInfo.getCallDuration();
                mPhoneTitleStatus.setText(callTime);
                mHandler.postDelayed(this, 1000); //Timer in Seconds
            }
        }
    };

    private final Runnable confFirstTimeTimer = new Runnable() {
        // Shows the one-off conference mute tip and clears it after 5 seconds.
        public void run() {
            phoneClickText.setText(R.string.setting_notice_conf_mute_first_time);
            mHandler.postDelayed(clickTextTimer, 5000);
        }
    };

    private final Runnable clickTextTimer = new Runnable() {
        // Clears the notice text. It is posted after each temporary notice.
        public void run() {
            phoneClickText.setText("");
        }
    };

    private final Runnable checkVolumeTextTimer = new Runnable() {
        // Warns when the voice-call stream is at 2 or below, formatting the level as a percentage
        // of the maximum: level 2 of 7 gives about 28.6. The warning clears after 4 seconds. At a
        // higher level the notice text is cleared at once, which also removes the speaker notice.
        public void run() {
            AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (current <= 2) {
                phoneClickText.setText(getString(R.string.call_play_volume_too_low, (double)current * 1.0d/((double)max * 1.0d) * 100.0d));
                mHandler.postDelayed(clickTextTimer, 4000);
            } else {
                phoneClickText.setText("");
            }

        }
    };

    private void gotoChatRoom() {
        // Opens the chat with the current party and closes the call screen; the call itself is
        // left running. Without line info it does nothing.
        PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
        if (lineInfo == null) {
            Log.i(TAG, "line info is null, skip!");
            return;
        }

        AppUtils.startChat(this, lineInfo.getJid(), null);
        finish();
    }

    /**
     * String tags attached to the list dialogs. onItemClick compares the list's tag with the
     * literal values "1", "2", "5" and "6", so changing a value here also means changing it there.
     */
    public static class DialogTag {
        static final String TRANSFER = "1";
        static final String INVITE = "2";
        static final String SELECT_NUMBER = "3";
        static final String TRANSFER_ACTION = "4";
        static final String SELECT_MY_CONTACT = "5";
        static final String SELECT_PHONE_ADDRESSBOOK = "6";
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.actionBtn || id == R.id.phoneOtherPhoto) {
            PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
            if (lineInfo == null) {
                finish();
                return;
            }

            if (lineInfo.getType() == 6) {
                LiteMyContact contact = ContactManager.getExternalContact(PhoneActivity.this, lineInfo.getJid());
                if (contact != null) {
                    AppUtils.startViewContact(this, contact.getId());
                }
            } else if (lineInfo.getType() == 7) {
                AppUtils.startPhoneAddressBook(this, lineInfo.getJid());
            } else if (lineInfo.getType() == 1
                    || lineInfo.getType() == 2) {
                LiteContact contact = ContactManager.getContact(PhoneActivity.this, lineInfo.getJid());
                if (contact != null) {
                    AppUtils.startContactInfo(this, lineInfo.getJid());
                }
            } else if (lineInfo.getType() == 5
                    || lineInfo.getType() == 4) {
                AppUtils.startChatInfo(this, lineInfo.getJid());
            }
        }
    }

    private void showPicker(String fromWhere) {

        PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
        if (lineInfo == null) {
            return;
        }
        AppUtils.showContactsPicker(this, lineInfo.getJid(), fromWhere, true, 0, inviteTransferPickerLauncher);//for both transfer and invite
    }

    //ListView
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Routes a row click from any list dialog by the list's tag. Row 6 of the transfer menu
        // parks the call. Tags 6 and 5 dial the chosen address-book or my-contact number. Other
        // non-menu tags dial an employee or location number by node type. Transfer and invite
        // menus open the matching picker or keypad.
        final Object tag = parent.getTag();
        if ("1".equals(tag)) {
            // Row 6 exists only in the park variant of the transfer menu. The menu is dismissed
            // even when no line was found.
            if (position == 6) {// park call
                CallLine line = getPhoneAgent().getCurrentCallLine();
                if (line != null)
                    getWebAgent().parkCall(line.getSipCallId());  //停泊
                if (mMenuDialog != null) {
                    mMenuDialog.dismiss();
                    mMenuDialog = null;
                }
                return;
            }
        }

        if (!("2".equals(tag) || "1".equals(tag))) {
            if ("6".equals(tag)) {
                // Only the nodes are kept, so the contact name is looked up again from the node's
                // jid.
                Node phoneNumber = mTelephones.get(position);
                String contactName = MobileAddressBookUtil.getName(PhoneActivity.this, JidUtil.trimMobileContactId(phoneNumber.getJid()));
                permissionAction = new DialMobileNumberLine2(PhoneActivity.this, phoneBtnClickPurpose, phoneNumber , contactName,  mVideoEnabled);
                if (mVideoEnabled) {
                    checkMicVideoPermission();
                } else {
                    checkMicPermission();
                }
                if (mTransferDialog != null) {
                    mTransferDialog.dismiss();
                    mTransferDialog = null;
                }
                return;
            } else if ("5".equals(tag)) {
                Node phoneNumber = mTelephones.get(position);
                permissionAction = new DialMyContactNumberLine2(PhoneActivity.this, phoneBtnClickPurpose, phoneNumber, mVideoEnabled);
                if (mVideoEnabled) {
                    checkMicVideoPermission();
                } else {
                    checkMicPermission();
                }
                if (mTransferDialog != null) {
                    mTransferDialog.dismiss();
                    mTransferDialog = null;
                }
                return;
            }
            Node phoneNumber = mTelephones.get(position);
            if(phoneNumber instanceof ActionNode) {
                ActionNode node = (ActionNode)phoneNumber;
                if (JidUtil.isEmployeeJid(phoneNumber.getJid())) { // employee's outbound number
                    permissionAction = new DialEmpOutboundNumberLine2(PhoneActivity.this, phoneBtnClickPurpose, node, mVideoEnabled);
                    if (mVideoEnabled) {
                        checkMicVideoPermission();
                    } else {
                        checkMicPermission();
                    }
                }
            } else if(phoneNumber instanceof ExtenNode) {
                ExtenNode node = (ExtenNode)phoneNumber;
                String jid = phoneNumber.getJid();
                if (JidUtil.isEmployeeJid(jid)){//內部人
                    permissionAction = new DialEmpLine2(PhoneActivity.this, phoneBtnClickPurpose, node, mVideoEnabled);
                    if (mVideoEnabled) {
                        checkMicVideoPermission();
                    } else {
                        checkMicPermission();
                    }
                } else if (JidUtil.isLocationJid(jid)) {//據點總機
                    permissionAction = new DialLocationLine2(PhoneActivity.this, phoneBtnClickPurpose, node, mVideoEnabled);
                    if (mVideoEnabled) {
                        checkMicVideoPermission();
                    } else {
                        checkMicPermission();
                    }
                }
            } else if (phoneNumber instanceof ExtendedSysNode) {
                ExtendedSysNode sysNode = (ExtendedSysNode)phoneNumber;
                if (JidUtil.isEmployeeJid(phoneNumber.getJid()))  { //內部人
                    permissionAction = new DialEmpLine2ExtendSys(this, phoneBtnClickPurpose, sysNode, false);
                    checkMicPermission();
                }
            }
            if (mTransferDialog != null) {
                mTransferDialog.dismiss();
                mTransferDialog = null;
            }
        } else {
            // Row 5 transfers to an own device, which handleMyDevicePhoneList allows only on a
            // connected line, so the main line is put on hold for every other row.
            if( position != 5 ) {
                CallState mainLineState = getPhoneAgent().getCurrentCallLine().getState();
                if (mainLineState == CallState.INCALL) {
                    // If the user cancels the picker or keypad, the launchers toggle this hold
                    // back.
                    getPhoneAgent().toggleHold(0);
                }
            }

            switch (position) {
                case 0:
                    // always show own favorite contacts instead of opened chat room contacts
                    showPicker(SelectContactsActivity.PickerMode.Favoirte.name());
                    break;
                case 1:
                    showPicker(SelectContactsActivity.PickerMode.Empolyee.name());
                    break;
                case 2:
                    showPicker(SelectContactsActivity.PickerMode.PhoneAddressBook.name());
                    break;
                case 3:
                    showPicker(SelectContactsActivity.PickerMode.MyContact.name());
                    break;
                case 4:
                    inviteLaunchKeypad();
                    break;
                case 5:
                    showPicker(SelectContactsActivity.PickerMode.MyDevicePhoneList.name());
                    break;
            }

            if (mMenuDialog != null) {
                mMenuDialog.dismiss();
                mMenuDialog = null;
            }
        }
    }


    protected synchronized void registerSensor() {
        // Registers the proximity sensor at the normal rate. The mRegistered flag stops a second
        // registration from resume.
        if (!mRegistered) {
            Log.i(getClass().getSimpleName(), "registerSensor 3 now ....");
            SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            mRegistered = true;
        }
    }

    protected synchronized void unregisterSensor() {
        // Unregisters only when registered. The turnOn after it runs either way.
        if (mRegistered) {
            Log.i(getClass().getSimpleName(), "unregisterSensor 3");
            SensorManager mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.unregisterListener(this, mProximity);
            mRegistered = false;
        }
        // Make sure the screen is not left masked
        turnOn();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private synchronized void turnOff() {
        // Masks the screen: it goes fullscreen, shows the touch-swallowing mask and acquires the
        // proximity wake lock with a 4-hour timeout of 14,400,000 ms, so the lock cannot stay held
        // indefinitely.
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mMask.setVisibility(View.VISIBLE);
        if(wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(4 * 60 * 60 * 1000L); //4 hours
        }
    }

    private synchronized void turnOn() {
        // The exact reverse of turnOff. It leaves fullscreen, hides the mask and releases the wake
        // lock only if it is held, so calling it twice is harmless.
        final Window window = getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        mMask.setVisibility(View.GONE);
        if( wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // When checkMaskKeepOn returns true the screen stays unmasked whatever the distance.
        // Otherwise a reading of exactly 0 masks the screen and any positive distance unmasks it.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if(checkMaskKeepOn()) {
                turnOn();
            } else {
                float distance = event.values[0];
                Log.d(TAG, "onSensorChanged m:" + getPhoneAgent().getSpeakerMode() + " values:" + distance);
                if (distance == 0) {
                    turnOff();
                } else if (distance > 0) {
                    turnOn();
                }
            }
        }
    }

    private boolean checkMaskKeepOn() {
        // Returns true, which keeps the screen on, when proximity masking is off in preferences, a
        // wired headset is plugged in, a Bluetooth device is usable, the line has video ready, or
        // the speaker is on, checked in that order.
        if (!PreferencesUtil.isEnablePsensor(this)){
            return true;
        }else if (AppUtils.isWiredHeadsetOn(mAudioManager)) {
            return true;
        } else if (mAudioManager.isBluetoothScoAvailableOffCall() && isBluetoothAvailable()) {
            return true;
        } else {
            PhoneLineInfo info = getPhoneAgent().getCurrentCallLine().getLineInfo();
            if (info != null && info.isVideoReady()) {
                return true;
            } else {
                return getPhoneAgent().getSpeakerMode();
            }
        }
    }

    @Override
    public void switchView(boolean isShow) {
    }

    /**
     * Runs 16 seconds after an idle or dialing screen appears. If the line is still idle, it shows
     * the timeout toast on the UI thread, lets the agent clean up and closes with the slide-out
     * animation. A line that is dialing or connected at that moment is left alone.
     */
    public class NewCallCheckTask implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "Start NewCallCheckTask");
            try {
                if (getPhoneAgent().getCurrentCallLine().getState() == CallState.IDLE) {
                    runOnUiThread(() -> {
                        ToastUtil.show(PhoneActivity.this, R.string.call_send_timeout, Toast.LENGTH_LONG);
                        getPhoneAgent().timeoutCleanUp();
                        finish();
                        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                        });
                }
            } catch (Throwable e) {
                Log.e(TAG, "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Runs 6 seconds after an accepted hangup unless onDestroy cancelled it first. It forces the
     * agent's clean-up and closes the screen with the same slide-out animation as the timeout
     * task.
     */
    public class HangupCleanUpTask implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "Start HangupCleanUpTask");
            getPhoneAgent().timeoutCleanUp();
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        }
    }
}
