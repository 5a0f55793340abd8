/*
 * Shows the incoming-call screen for the current call line and lets the user answer with audio or
 * video, or reject the call, while waking the display and showing over the lock screen.
 * initialView sets up the window and views, and both doAction and event tag 4023 fill in the
 * caller name and photo through refreshPhoneInfo. Answering first stores an AnsweredPhoneAction
 * and runs a microphone check (or a microphone and camera check); doAnswerAfterPermissionCheck
 * then answers the call and opens PhoneActivity. A shared guard flag and tap counter block
 * repeated taps, and once the counter reaches five the SIP phone is reset. Phone state events
 * close the screen when the line goes idle or in-call.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torbeto.mobile.ezuc.MainActivity;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.AnsweredPhoneAction;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.PhoneStateChangedEvent;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhoneIncomeActivity extends BasePhoneActivity {

    private final static String TAG = "PhoneIncomeActivity";

    private Button mPhoneIncomeAnswerVideo;
    private TextView phoneTitle1;
    private TextView phoneTitle2;
    private TextView phoneTitle3;

    /**
     * Read from the launching intent; when the line goes idle it decides whether the screen
     * animates out or the whole task is moved to the back.
     */
    private boolean ucInForeground = true;
    /**
     * When the intent sets this, refreshPhoneInfo answers the call as audio without waiting for a
     * tap.
     */
    private boolean noticeAnswered = false;

    /**
     * Set by the first hang-up or answer tap and cleared only when the permission check completes
     * or is cancelled; while it is set, further taps only raise the counter.
     */
    private boolean isClickPhoneButton;
    /**
     * Counts every hang-up and answer tap since initialView and is never reset after that, so taps
     * from earlier cancelled answers still count toward the reset threshold.
     */
    private int isClickPhoneButtonCount;

    private OnBackPressedCallback backCallback;


    @Override
    protected void initialView(Bundle savedInstanceState) {

        Intent intent = getIntent();
        ucInForeground = intent.getBooleanExtra("uc_in_foreground", true);

        noticeAnswered = intent.getBooleanExtra("noticeAnswered", false);

        // API 27 and later use the activity methods instead of window flags; older devices also
        // get FLAG_DISMISS_KEYGUARD, and every version keeps the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);

        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_phone_income);

        View rootView = findViewById(R.id.incomingRoot);

        // The layout's own padding is captured once, so each insets pass adds to it rather than to
        // padding already grown by an earlier pass.
        final int outerLeft = rootView.getPaddingLeft();
        final int outerTop = rootView.getPaddingTop();
        final int outerRight = rootView.getPaddingRight();
        final int outerBottom = rootView.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The larger of the system bar and keyboard insets is used, not their sum: with 16 px
            // layout padding, a 48 px bar and a 300 px keyboard, the bottom padding is 16 + 300 =
            // 316.
            int bottom = Math.max(systemBarInsets.bottom, imeInsets.bottom);

            v.setPadding(
                    outerLeft + systemBarInsets.left,
                    outerTop + systemBarInsets.top,
                    outerRight + systemBarInsets.right,
                    outerBottom + bottom
            );

            return windowInsets;
        });

        backCallback = new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                PhoneAgent phoneAgent = getPhoneAgent();
                CallLine cl = phoneAgent.getCurrentCallLine();
                // Back is ignored while a line exists in any non-idle state, so a ringing call can
                // only be left by answering or rejecting; with no line, or an idle one, the screen
                // just closes.
                if(cl != null && cl.getState() != CallState.IDLE) {
                    return;
                }

                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        isClickPhoneButton = false;
        isClickPhoneButtonCount = 0;

        phoneTitle1 = (TextView) findViewById(R.id.phoneTitle1);
        phoneTitle2 = (TextView) findViewById(R.id.phoneTitle2);
        phoneTitle3 = (TextView) findViewById(R.id.phoneTitle3);

        mCallerPhoto = (ImageView) findViewById(R.id.phoneIncomePhoto);
        mPhoneIncomeAnswerVideo = (Button) findViewById(R.id.phoneIncomeAnswerVideo);


        CallLine callLine = getPhoneAgent().getCurrentCallLine();

        PhoneLineInfo phoneLineInfo = callLine.getLineInfo();

        // The video-answer button appears only when the line info reports a video count above
        // zero.
        if( phoneLineInfo != null && phoneLineInfo.getVideoCount() > 0 ) {
            mPhoneIncomeAnswerVideo.setVisibility(View.VISIBLE);

        } else {
            mPhoneIncomeAnswerVideo.setVisibility(View.GONE);
        }

    }

    @Override
    protected void doAction(Intent intent) {

        refreshPhoneInfo();
    }


    private void refreshPhoneInfo() {

        CallLine callLine = getPhoneAgent().getCurrentCallLine();

        PhoneLineInfo phoneLineInfo = callLine.getLineInfo();

        // Anything other than a still-ringing line with line info closes the screen, so a refresh
        // that arrives after the line has left INCOMING_CALL does nothing else.
        if( callLine.getState() != CallState.INCOMING_CALL || phoneLineInfo == null ) {
            Log.e(TAG, "line info is null, please check .... ");
            finish();
            return;
        }

        // getDispName must return at least three entries; each blank entry hides its title row, so
        // only the rows that have text are shown.
        String[] dispName = phoneLineInfo.getDispName(this);

        if( StringUtils.isNotBlank(dispName[0])) {
            phoneTitle1.setText(dispName[0]);
            phoneTitle1.setVisibility(View.VISIBLE);
        } else {
            phoneTitle1.setVisibility(View.GONE);
        }

        if( StringUtils.isNotBlank(dispName[1])) {
            phoneTitle2.setText(dispName[1]);
            phoneTitle2.setVisibility(View.VISIBLE);
        } else {
            phoneTitle2.setVisibility(View.GONE);
        }

        if( StringUtils.isNotBlank(dispName[2])) {
            phoneTitle3.setText(dispName[2]);
            phoneTitle3.setVisibility(View.VISIBLE);
        } else {
            phoneTitle3.setVisibility(View.GONE);
        }

        // The photo source depends on the line's type code: types 1 and 6 load a contact photo
        // (from ContactManager, or from the external contact table by trimmed jid), 2 sets a
        // public phone icon, 7 sets an address-book icon by trimmed mobile contact id, and 8 or
        // any other value sets the default icon.
        if (phoneLineInfo.getType() == 1) {
            fetchPhoto(ContactManager.getContact(this, phoneLineInfo.getJid()));

        } else if (phoneLineInfo.getType() == 2) {
            ViewUtils.setPublicPhoneIcon(this, ContactManager.getContact(this, phoneLineInfo.getJid()), mCallerPhoto);

        } else if (phoneLineInfo.getType() == 6) {
            LiteMyContact contact = UCDBExternalContact.getExternalContactById(this, JidUtil.trimExternalContactId(phoneLineInfo.getJid()));
            fetchPhoto(contact);

        } else if (phoneLineInfo.getType() == 7) {
            long mobileContactIdPart = JidUtil.trimMobileContactId(phoneLineInfo.getJid());
            ViewUtils.setPhoneAddressBookIcon(this, mobileContactIdPart, mCallerPhoto);

        } else if (phoneLineInfo.getType() == 8) {
            ViewUtils.setDefaultIcon(this, mCallerPhoto);

        } else {
            ViewUtils.setDefaultIcon(this, mCallerPhoto);
        }

        // Repeated refreshes do not answer twice while a permission check is pending, because
        // the guard flag is checked before answerCall is reached.
        if( noticeAnswered && !isClickPhoneButton ) {
            answerCall(false);
        }

    }

    /**
     * The first tap rejects the call and closes the screen one second later with a slide-out.
     * While the guard is set, later taps are ignored until the shared counter reaches five; for
     * example, taps 2 to 4 do nothing and tap 5 resets the SIP phone and finishes.
     */
    public void onClickHangup(View view){
        isClickPhoneButtonCount++;
        if( isClickPhoneButton ) {
            if( isClickPhoneButtonCount >= 5 ) {
                ToastUtil.debug(this, "XPhoneSIP Resetting!!", Toast.LENGTH_LONG);
                PhoneAgent phoneAgent = getPhoneAgent();
                phoneAgent.resetSipPhone();
                finish();
            }
            return;
        }

        isClickPhoneButton = true;

        PhoneAgent phoneAgent = getPhoneAgent();
        phoneAgent.rejectCall();

        getWebAgent().schedule(() -> {
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        }, 1000L);
    }


    public void onClickAnswer(View view){
        answerCall(false);
    }

    public void onClickAnswerVideo(View view) {
        answerCall(true);
    }

    /**
     * Uses the same guard and counter as hang-up. The first accepted tap stores an
     * AnsweredPhoneAction in permissionAction and checks for the microphone, or for the microphone
     * and camera when video is allowed; the call is not answered here.
     */
    private void answerCall(boolean allowVideo) {

        isClickPhoneButtonCount++;
        if( isClickPhoneButton ) {
            if( isClickPhoneButtonCount >= 5 ) {
                ToastUtil.debug(this, "XPhoneSIP Resetting!!", Toast.LENGTH_LONG);
                PhoneAgent phoneAgent = getPhoneAgent();
                phoneAgent.resetSipPhone();
                finish();
            }
            return;
        }

        isClickPhoneButton = true;

        permissionAction = new AnsweredPhoneAction(this, allowVideo);

        if( allowVideo ) {
            checkMicVideoPermission();

        } else {
            checkMicPermission();
        }
    }

    /**
     * Clearing the guard lets the user tap answer or hang up again; the tap counter keeps its
     * value.
     */
    public void doAnswerAfterPermissionCheckCancel() {
        isClickPhoneButton = false;
    }

    /**
     * Clears the guard first, then calls refreshDevs on the agent before any answer is attempted.
     */
    public void doAnswerAfterPermissionCheck(boolean allowVideo) {

        isClickPhoneButton = false;

        PhoneAgent phoneAgent = getPhoneAgent();
        phoneAgent.refreshDevs();

        // only answer while the line is still ringing
        CallLine callLine = phoneAgent.getCurrentCallLine();
        if( callLine.getState() == CallState.INCOMING_CALL ) {
            phoneAgent.answerCurrentCall(allowVideo);

            // This screen does not finish itself here; it closes when the state event reports
            // INCALL. Starting from the application context requires FLAG_ACTIVITY_NEW_TASK, and
            // REORDER_TO_FRONT brings an existing PhoneActivity forward instead of stacking a new
            // one.
            Intent intent = new Intent(this, PhoneActivity.class);
            intent.putExtra("uc_in_foreground", ucInForeground);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getApplicationContext().startActivity(intent);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage messageEvent) {

        int eventBusTag = messageEvent.getTag();

        // Tag 4023 redraws the caller details; tags 1008 and 1500 return to MainActivity and clear
        // the activities above it; other tags are ignored.
        switch (eventBusTag) {
            case 4023:
                refreshPhoneInfo();
                break;

            case 1008:
            case 1500:
                Intent intent = new Intent(PhoneIncomeActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                break;

        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PhoneStateChangedEvent phoneStateChangedEvent) {

        Log.i(TAG, "PhoneIncomeActivity==========> getLine:" + phoneStateChangedEvent.getLine());

        PhoneAgent phoneAgent = getPhoneAgent();
        CallLine callLine = phoneAgent.getCallLine(phoneStateChangedEvent.getLine());

        CallLine currentLine = phoneAgent.getCurrentCallLine();
        // While the current line is still ringing, events for any other line are ignored, so they
        // cannot close this screen.
        if( currentLine != null && currentLine != callLine && currentLine.getState() == CallState.INCOMING_CALL ) {
            return;
        }

        // IDLE closes the screen, with the slide animation if the app was in front when the call
        // arrived and otherwise by moving the task back. INCALL just closes it, since an answer
        // has already started PhoneActivity. Other states change nothing.
        switch (callLine.getState()) {
            case IDLE:
                finish();
                if (ucInForeground) {
                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                } else {
                    // MOVE TO BACKGROUND
                    moveTaskToBack(true);
                }
                break;

            case INCALL:
                finish();
                break;

        }

    }



}
