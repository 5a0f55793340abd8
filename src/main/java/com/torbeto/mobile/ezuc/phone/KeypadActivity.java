/*
 * Shows a dial keypad during a call and acts on the entered digits according to a mode read from
 * the "type" extra or from saved state. The normal mode hangs up, transfer mode transfers the
 * current call, invite mode returns the entered number to the caller, and DTMF mode hides both
 * action buttons. In every mode except transfer and invite, each pressed digit is queued on the
 * main thread. DtmfRunnable then sends it as a 250 ms tone on a dedicated HandlerThread, one digit
 * per run. initialView builds the keypad, the buttons and that thread before anything else uses
 * them, and onDestroy tears them down. Event bus subscribers close the screen when the current
 * line goes idle or on two message tags, and they refresh the caller photo.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.event.ContactPhotoChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.KeypadController;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KeypadActivity extends BasePhoneActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "KeypadActivity";

    /**
     * Keypad mode, one of the Type values. getParameter sets it once, and the click handlers and
     * number keys check it.
     */
    private int mType;

    private Button mActionBtn;
    private Button mVideoBtn;
    private KeypadController mKeyPadController;
    private TitleBarController mTitleBarController;
    /**
     * Hidden in the default mode and shown in transfer, invite and DTMF modes.
     */
    private View mCloudBaby;
    /**
     * Number to prefill, kept only when the supplied value is not blank; otherwise it stays null.
     */
    private String mNumber;


    /**
     * Values of the "type" extra. getParameter treats any unlisted value like NORMAL, and
     * handleActionClick does nothing for it.
     */
    public static class Type {
        public static final int NORMAL     = 0;
        public static final int TRANSFER   = 1;
        public static final int INVITED    = 2;
        public static final int DTMF       = 3;
    }

    /**
     * Reloads the photo only when the current line's info has type 1 and its jid matches the
     * event's jid ignoring case, so photo changes for other contacts are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ContactPhotoChangedEvent event) {
        CallLine phoneLine    = getPhoneAgent().getCurrentCallLine();
        PhoneLineInfo lineInfo = phoneLine.getLineInfo();

        if (lineInfo != null) {
            if (lineInfo.getType() == 1 && lineInfo.getJid().equalsIgnoreCase(event.getJid())) {
                fetchPhoto(ContactManager.getContact(this, lineInfo.getJid()));
            }
        }
    }


    /**
     * Closes the keypad only when the changed line is the current one and is now idle, and only if
     * PhoneActivity started it for a result. getCallingActivity is null otherwise, so the screen
     * stays open. CALLEND in "result" tells the caller the call ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneStateChangedEvent event) {
        CallLine phoneLine    = getPhoneAgent().getCurrentCallLine();
        if (phoneLine.getLineId() == event.getLine()) {

            if (phoneLine.getState() == CallState.IDLE) {
                ComponentName expected = new ComponentName(this, PhoneActivity.class);
                ComponentName source   = getCallingActivity();
                if (source != null && source.compareTo(expected) == 0) {
                    Intent result = new Intent();
                    result.putExtra("result", PhoneActivityReturnType.CALLEND);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        }
    }

    /**
     * Tags 1008 and 1500 both finish the activity; other tags are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        int type = event.getTag();

        switch (type) {
            case 1008:      //no break
            case 1500: {
                finish();
                break;
            }
        }
    }


    @Override
    protected void doAction(Intent intent) {

    }

    @Override
    protected void initialView(Bundle savedInstanceState) {

        setContentView(R.layout.activity_keyborad);

        // The original padding is captured once, so every insets pass adds to it instead of
        // stacking on the previous result.
        View root = findViewById(R.id.keyboardRoot);
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom uses the larger of the bar and keyboard insets, not their sum: with a 48
            // px navigation bar and a 300 px keyboard, the bottom padding grows by 300.
            int b = Math.max(statusBarsInsets.bottom, systemInsets.bottom);

            v.setPadding(left + statusBarsInsets.left, top + statusBarsInsets.top, right + statusBarsInsets.right, bottom + b);
            return insets;
        });

        mCloudBaby = findViewById(R.id.cloudbaby);
        mActionBtn = findViewById(R.id.actionButton);
        mActionBtn.setOnClickListener(this);
        mVideoBtn = findViewById(R.id.videoActionBtn);
        mVideoBtn.setOnClickListener(this);

        // Must follow the findViewById calls, because getParameter sets the visibility of those
        // views.
        getParameter(savedInstanceState);

        // The two controllers differ only in the eighth argument, which is false for DTMF mode and
        // true otherwise.
        if (mType == Type.DTMF ) {
            mKeyPadController = new KeypadController(this, null, 0, 0, null, null, null, false, false);
        } else {
            mKeyPadController = new KeypadController(this, null, 0, 0, null, null, null, true, false);
        }
        mKeyPadController.showKeypad();
        // Prefills the passed number after the keypad is shown.
        if (StringUtils.isNotBlank(mNumber)) {
            mKeyPadController.showKeypad(mNumber, null);
        }

        mTitleBarController = new TitleBarController(this);
        mTitleBarController.enableNaviBackGroup(v -> onBackClicked());
        mTitleBarController.enableMainTitle(R.string.tab_dial);
        mDtmfRunning = false;
        // Tones go out on their own looper because DtmfRunnable sleeps up to 250 ms per digit. On
        // the main thread that sleep would stall the UI.
        dtmfThread = new HandlerThread("torbeto_keypad");
        dtmfThread.start();
        mDtmfHandler = new Handler(dtmfThread.getLooper());
        // The queue is concurrent because the main thread adds digits while the DTMF thread polls
        // them.
        mDtmfQueue = new ConcurrentLinkedQueue<>();
        mDtmfTimer = new DtmfRunnable();
    }

    private void onBackClicked() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void getParameter(Bundle savedInstanceState) {
        String number;

        // Saved state takes precedence over the launch intent, so a recreated activity keeps its
        // mode and number.
        if (savedInstanceState != null) {
            mType   = savedInstanceState.getInt("type");
            number = savedInstanceState.getString("number");
        }
        else {
            Bundle parameters = getIntent().getExtras();
            mType = parameters.getInt("type");
            number = parameters.getString("number");
        }

        if (StringUtils.isNotBlank(number)) {
           mNumber = number;
        }

        // The default branch covers NORMAL and any unlisted type.
        switch (mType){
            default:
                mCloudBaby.setVisibility(View.GONE);
                showActionButton();
                break;

            case Type.TRANSFER:
                mCloudBaby.setVisibility(View.VISIBLE);
                showTransferButton();
                break;

            case Type.INVITED:
                mCloudBaby.setVisibility(View.VISIBLE);
                showLine2DialButton();
                break;

            case Type.DTMF:
                mCloudBaby.setVisibility(View.VISIBLE);
                showDtmfButton();
                break;
        }
    }

    private void showLine2DialButton() {
        mActionBtn.setVisibility(View.VISIBLE);
        mActionBtn.setBackgroundResource(R.drawable.btn_green);
        mActionBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.answer, 0, 0, 0);
        mActionBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0, getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0);
        mActionBtn.setText(R.string.call_btn_dial_line2);

        if (PreferencesUtil.hasVideoCallLicense(this)) {
            mVideoBtn.setVisibility(View.VISIBLE);
            mVideoBtn.setBackgroundResource(R.drawable.btn_green);
            mVideoBtn.setText(R.string.call_btn_dial_line2_video);
            mVideoBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.answer_video, 0, 0, 0);
            mVideoBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0, getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0);
        }
    }

    private void showTransferButton() {

        mActionBtn.setVisibility(View.VISIBLE);
        mActionBtn.setBackgroundResource(R.drawable.btn_green);
        mActionBtn.setText(R.string.call_btn_dial_line2);
        mActionBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transfer, 0, 0, 0);
        mActionBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0, getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0);

        mVideoBtn.setVisibility(View.GONE);
    }

    private void showActionButton() {
        mActionBtn.setVisibility(View.VISIBLE);
        mActionBtn.setBackgroundResource(R.drawable.btn_red);
        mActionBtn.setText(R.string.call_btn_hangup);
        mActionBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.answer, 0, 0, 0);
        mActionBtn.setPadding(getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0, getResources().getDimensionPixelSize(R.dimen.button_drawable_padding), 0);

        mVideoBtn.setVisibility(View.GONE);
    }

    private void showDtmfButton() {
        mActionBtn.setVisibility(View.GONE);
        mVideoBtn.setVisibility(View.GONE);
    }

    public void onClickKeypadBackspace(View v) {
        mKeyPadController.handleBackspaceKey(v);
    }

    public void onClickKeypadNumberButton(View v) {
        char key = mKeyPadController.handleNumberKey(v);
        // Transfer and invite only collect a number; other modes also send each digit as a tone.
        // The runnable is posted only when no run is active, because an active run reposts itself
        // while digits remain.
        if (mType != Type.TRANSFER && mType != Type.INVITED) {
            mDtmfQueue.add(key);
            if (mDtmfRunning == false) {
                mDtmfHandler.postDelayed(mDtmfTimer, 1);
            }
        }
    }

    /**
     * Clearing the flag and nulling the queue make any later run return at once. Removing
     * callbacks drops pending runs, and only then is the thread's looper quit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDtmfRunning = false;
        mDtmfQueue = null;
        mDtmfHandler.removeCallbacks(mDtmfTimer);
        mKeyPadController.release();
        mKeyPadController = null;
        if ( dtmfThread != null ) {
            dtmfThread.quit();
            dtmfThread = null;
        }

    }

    /**
     * Volatile because the DTMF thread writes it and the main thread reads it in
     * onClickKeypadNumberButton.
     */
    private volatile boolean mDtmfRunning = false;
    private ConcurrentLinkedQueue<Character> mDtmfQueue;

    private Handler mDtmfHandler;
    private HandlerThread dtmfThread = null;
    private DtmfRunnable mDtmfTimer;

    private class DtmfRunnable implements Runnable {
        /**
         * Start time of the current tone, then reused as the remaining wait in ms.
         */
        private long time;

        @Override
        public void run() {
            // Marked running first, so key presses during this run don't post a second copy.
            mDtmfRunning = true;
            // Local copy, so onDestroy nulling the field mid-run does not affect this run.
            ConcurrentLinkedQueue<Character> queue = mDtmfQueue;
            if (queue == null) {
                return;
            }

            if (!queue.isEmpty()) {
                Character dtmf = queue.poll();
                if (dtmf != null) {
                    time = SystemClock.elapsedRealtime();
                    getPhoneAgent().sendDTMF(dtmf, 250);
                    Log.d(TAG, "dtmf send:" + dtmf);

                    // wait out the rest of the 250 ms tone before the next one
                    time = 250L - (SystemClock.elapsedRealtime() - time);
                    // For example, if sendDTMF returns after 40 ms, the thread sleeps 210 ms, so
                    // each digit holds the thread for at least 250 ms.
                    if (time > 0L) {
                        try {
                            Thread.sleep(time);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }


            // Digits go out one per run, with a 50 ms gap after each tone, so three quick presses
            // play about 300 ms apart.
            if (!queue.isEmpty()) {
                mDtmfHandler.postDelayed(mDtmfTimer, 50);
            } else {
                // Checked again after clearing the flag. A digit added between the first check and
                // this point saw the flag still set and did not post, so it is picked up here.
                mDtmfRunning = false;
                if (!queue.isEmpty()) {
                    mDtmfHandler.postDelayed(mDtmfTimer, 50);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Reads all entered digits once, for either button.
        String number     = mKeyPadController.getInputAll();

        if (v.getId() == R.id.actionButton) {
            handleActionClick(number, false);
        } else if (v.getId() == R.id.videoActionBtn) {
            handleActionClick(number, true);
        }
    }

    private void handleActionClick(String number, boolean isVideo) {

        // NORMAL shows the hang-up button and hangs up the current call. DTMF hides both buttons,
        // so it has no case here.
        switch (mType) {
            case Type.NORMAL:
                getPhoneAgent().hangupCall();
                break;
            case Type.TRANSFER:
                // Transfers only when the current line has no info or is not a meetme and the
                // number is not blank; otherwise nothing happens and the keypad stays open.
                PhoneLineInfo lineInfo = getPhoneAgent().getCurrentCallLine().getLineInfo();
                if (lineInfo == null || !lineInfo.isMeetme()) {
                    if (StringUtils.isNotBlank(number)) {
                        getPhoneAgent().transfer(number);
                    }
                }
                break;
            case Type.INVITED:
                // A blank number shows a toast and keeps the screen open.
                if (StringUtils.isBlank(number)) {
                    ToastUtil.show(this, super.getString(R.string.abook_placeholder_plz_enter_phone_num), 1);
                    return;
                }
                // Returns the number and whether the video button was pressed, then closes.
                Intent result = new Intent();
                result.putExtra("number", number);
                result.putExtra("video", isVideo);
                setResult(RESULT_OK, result);
                finish();
                break;
        }
    }

    /**
     * Position 0 picks Empolyee mode and position 1 picks MyChatRoom; any other position returns a
     * null name. The result carries SWITCHMODE and the current type.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        String option = null;
        switch (position) {
            case 0: {
                option = SelectContactsActivity.PickerMode.Empolyee.toString();
                break;
            }
            case 1: {
                option = SelectContactsActivity.PickerMode.MyChatRoom.toString();
                break;
            }
        }

        Intent intent = new Intent();
        intent.putExtra("result", PhoneActivityReturnType.SWITCHMODE);
        intent.putExtra("name", option);
        intent.putExtra("type", mType);
        setResult(RESULT_OK, intent);
        finish();

    }
}
