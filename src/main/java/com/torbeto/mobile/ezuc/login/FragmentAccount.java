/*
 * Runs the login screen. It sizes the form to the display, fills the enterprise number or IP,
 * login ID and password from preferences, and checks the fields and the network on sign-in. It
 * verifies the enterprise value on a TaskRunner, then chains main-thread Handler runnables: wait
 * until the agents are logged out, start a web login, and poll WebAgent.isLogin until MainActivity
 * opens or a timeout shows a failure dialog. mCheckingNo records which action started a
 * verification, and mLoginStatus tracks login progress. cleanProgess cancels every timer, and
 * EventBus messages report failures, disconnects and auth option changes.
 */
package com.torbeto.mobile.ezuc.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MainActivity;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.WebLoginFailedEvent;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseIpTask;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseNoTask;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.DataCleanUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick serves the sign-in button, the panes, the enterprise field and the buttons of every
 * dialog, so dialog buttons are told apart by their view tag rather than their id.
 */
public class FragmentAccount extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Bound to the main looper, so every timer runnable runs on the UI thread and may touch views.
     * Because all three runnables share this handler, removeCallbacks on it cancels them together.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Records which action started the pending enterprise verification: 1 sign-in, 2 forgot
     * password, 3 enterprise value edited in the dialog. onCheckCompleted branches on it and
     * resets it to 0 at its end.
     */
    private int mCheckingNo = 0;
    private RelativeLayout loginActivityLayout;
    private RelativeLayout login_form_layout;
    private RelativeLayout login_icon_layout;
    private View mLoginFormView;

    private TaskRunner taskRunner;

    private Dialog dialogLoginFail;
    private Dialog alertDialog_network_offline;
    private Dialog mConnectionErrDialog;
    private Dialog mEnterpriseDialog;
    private Dialog mLoginNameCheckDialog;

    private TextView mLoginRetype;
    private TextView mLoginStatusMessageView;
    private EditText mLoginIdView;
    private EditText mPasswordView;
    private TextView mEnterpriseNoView;
    private ImageView mIconImageView;
    private View mLoginStatusView;
    private View mForgetpwd;

    /**
     * Millisecond timestamp taken when the web login request is issued. onCreateView sets it to
     * -1, and loginProcessTimer only measures the timeout while it is positive.
     */
    private long mWaitLoginTime;
    /**
     * Holds one of the LoginStatusItem values. loginProcessTimer issues a login only in LOGINCHECK
     * and only polls for success in LOGINING.
     */
    private int mLoginStatus;

    /**
     * Set only by the one-argument constructor; initialGeneralView decodes it and, if that works,
     * fills the form and signs in without user input.
     */
    private String token;
    /**
     * Upper bound in milliseconds on how long loginProcessTimer waits for WebAgent.isLogin after
     * the login request before giving up.
     */
    private static final long TIMEOUT_TIME = 60000;
    /**
     * Upper bound in milliseconds on how long networkReadyTimer keeps retrying while the device is
     * offline.
     */
    private static final long TIMEOUT_TIME_SHORT = 10000;
    private long wNetworkCheckTime;

    /**
     * Tag strings handed to DialogUtil.setButton. All dialogs share the negativebtn and
     * positivebtn ids, so onClick compares the clicked view's tag with these to know which dialog
     * the button belongs to.
     */
    private static class Tag {
        static final String LOGINNAME_CHECK = "loginNameCheck";
        static final String ENTERPRISE = "enterprise";
        static final String LOGINFAIL = "loginfail";
        static final String CONNECTIONERROR = "connectionerror";
        static final String OFFLINE = "offline";
    }
    /**
     * Checks once per second whether the network is online and then starts sign-in. Once 10
     * seconds have passed since wNetworkCheckTime it stops reposting without any message. Started
     * at t=0 with a 200 ms delay, the checks run near 200, 1200 … 9200 and 10200 ms, and the last
     * one does not repost.
     */
    private final Runnable networkReadyTimer = new Runnable() {
        @Override
        public void run() {
            try {
                long now = System.currentTimeMillis();
                long spentTime = now - wNetworkCheckTime;
                NetworkService networkService = NetworkService.getInstance(getContext());
                if(networkService.isOnline()) {
                    singInBtnClick();
                } else if(spentTime < TIMEOUT_TIME_SHORT) {
                    mHandler.postDelayed(this, 1000);
                }
            } catch (Throwable e) {
                // Exceptions are only logged, and the runnable is not posted again, so an error
                // ends the retry loop.
                Log.e("FragmentAccount","ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    };

    /**
     * Login progress values in the order the flow moves through them: LOGOUT when idle or reset,
     * LOGINCHECK once credentials are saved, LOGINING after the login request, LOGINED after
     * MainActivity is started.
     */
    public static class LoginStatusItem {
        static final int LOGOUT = 0;
        static final int LOGINCHECK = 1;
        static final int LOGINING = 2;
        static final int LOGINED = 3;
    }

    /**
     * Polls every second until PhoneAgent.isRegistered no longer equals 2, WebAgent.isLogin is
     * false and the web agent is not connected. Only then does it post loginProcessTimer after 100
     * ms. It has no timeout of its own and stops only through cleanProgess or onDestroyView.
     */
    private final Runnable waitLogoutTimer = new Runnable() {
        @Override
        public void run() {
            try {
                if(PhoneAgent.isRegistered == 2 || WebAgent.isLogin || getWebAgent().isConnected()) {
                    Log.i("FragmentAccount","not all logout ..... prepare to login, phone:"+PhoneAgent.isRegistered+", web:" + WebAgent.isLogin+", connected:"+getWebAgent().isConnected());
                    mHandler.postDelayed(this, 1000);
                } else {
                    Log.i("FragmentAccount","all logout ..... prepare to login");
                    mHandler.postDelayed(loginProcessTimer, 100);
                }
            } catch (Throwable e) {
                Log.e("FragmentAccount","ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    };

    /**
     * Two-phase poller run after logout completes: in LOGINCHECK it issues the web login, and in
     * LOGINING it waits for WebAgent.isLogin or for TIMEOUT_TIME to pass. Any other status ends
     * the chain without reposting.
     */
    private final Runnable loginProcessTimer = new Runnable() {
        @Override
        public void run() {
            try {
                Log.i("FragmentAccount","loginTimer loginStatus: " + mLoginStatus + ", loginTimer Debug status " + printStatus() + ", mWaitLoginTime:"+mWaitLoginTime);
                if(mLoginStatus == LoginStatusItem.LOGINCHECK) {
                    Log.i("FragmentAccount","loginTimer WebAgent status: " + WebAgent.isLogin);

                    // If the web agent already reports a login, nothing is reposted and
                    // mLoginStatus stays at LOGINCHECK, so the progress view remains until
                    // something calls cleanProgess.
                    if(!WebAgent.isLogin) {
                        Log.i("FragmentAccount","loginTimer WebAgent login now ...............");
                        // The timestamp is taken before login(1) so the timeout counts from the
                        // request. The stored session id is blanked first, so the login does not
                        // reuse an earlier session value.
                        mWaitLoginTime = System.currentTimeMillis();
                        mLoginStatus = LoginStatusItem.LOGINING;
                        PreferencesUtil.putString(getActivity(), "LOGIN_SESSION_ID", "");
                        getWebAgent().login(1);
                        mHandler.postDelayed(this, 1000);
                    } else {
                        Log.e("FragmentAccount", "loginTimer WebAgent is logged in, detail status => " + printStatus());
                        Log.e("FragmentAccount", "loginTimer skip, timer end now.");
                    }
                } else if(mLoginStatus == LoginStatusItem.LOGINING && mWaitLoginTime > 0) {
                    long now = System.currentTimeMillis();
                    long spentTime = now - mWaitLoginTime;
                    // Example: mWaitLoginTime 1000 and now 61000 gives spentTime 60000, which
                    // reaches TIMEOUT_TIME. The login is abandoned with logout(4001), progress is
                    // reset and a connection-failed dialog is shown.
                    if(spentTime >= TIMEOUT_TIME) {
                        Log.e("FragmentAccount","loginTimer timespent: " + spentTime + ", over " + mWaitLoginTime);
                        getWebAgent().logout(4001);
                        cleanProgess();
                        showLoginFailDialog( getString(R.string.login_notice_connection_failed) );
                    } else {
                        Log.d("FragmentAccount","loginTimer login ok spentTime: " + spentTime);
                        // Success is judged only by WebAgent.isLogin. Setting LOGINED before
                        // startActivity keeps the other branches from acting if the runnable fires
                        // again.
                        if(isLoginSuccess()) {
                            mLoginStatus = LoginStatusItem.LOGINED;
                            FragmentActivity activity = getActivity();
                            Intent intent =  new Intent(activity, MainActivity.class);
                            intent.putExtra("tab", "0");
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            // The host activity is finished so the login screen is not left on the
                            // back stack behind MainActivity.
                            activity.finish();
                        } else {
                            // Not logged in yet and still within the timeout, so poll again in one
                            // second.
                            mHandler.postDelayed(this, 1000);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("FragmentAccount","ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    };

    /**
     * Kept separate from taskRunner so a new background download or auth option fetch replaces
     * only the previous runner of the same kind.
     */
    private TaskRunner mLoadBackgroundTaskRunner = null;
    private TaskRunner mLoadAuthOptionTaskRunner = null;

    /**
     * Leaves token null, so the screen waits for manual entry.
     */
    public FragmentAccount() {
        super();
    }

    /**
     * A fragment that the framework re-creates goes through the no-arg constructor, so the token
     * survives only in this instance's field and is used once by initialGeneralView.
     */
    public FragmentAccount(String token) {
        // the token carries login credentials, so only its presence is logged
        Log.i("FragmentAccount", "Token >>>>>>>>" + (token != null));
        this.token = token;
    }

    /**
     * Fills the form from stored preferences and applies the background image. The enterprise
     * field shows the stored enterprise number when the mode equals MODE_ENT_NO ignoring case, and
     * the stored IP for any other mode. Blank stored values leave a field untouched.
     */
    private void initialGeneralView() {
        FragmentActivity activity = getActivity();
        String loginID = PreferencesUtil.getLoginID(activity);
        String loginPWD = PreferencesUtil.getLoginPWD(activity);
        String enterpriseNoMode = PreferencesUtil.getEnterpriseNoMode(activity);
        if("MODE_ENT_NO".equalsIgnoreCase(enterpriseNoMode)) {
            String entNo = PreferencesUtil.getEnterpriseNo(activity);
            if(StringUtils.isNotBlank(entNo)) {
                mEnterpriseNoView.setText(entNo);
            }
        } else {
            String entIp = PreferencesUtil.getEnterpriseIp(activity);
            if(StringUtils.isNotBlank(entIp)) {
                mEnterpriseNoView.setText(entIp);
            }
        }
        if(StringUtils.isNotBlank(loginID)) {
            mLoginIdView.setText(loginID);
            // Cursor goes to the end of the restored ID so typing appends to it.
            mLoginIdView.setSelection(mLoginIdView.getText().length());
        }
        mLoginIdView.setOnFocusChangeListener(this);
        // Returning false leaves the editor action to its default handling as well.
        mLoginIdView.setOnEditorActionListener((textView, id, keyEvent) -> {
            mPasswordView.requestFocus();
            return false;
        });

        mPasswordView.setOnFocusChangeListener(this);
        // The stored password is restored only when the retype option is off; updateRetypeView
        // also refreshes the retype icon to match.
        boolean isNeedRetypeLoginPWD = updateRetypeView();
        if(StringUtils.isNotBlank(loginPWD) && !isNeedRetypeLoginPWD) {
            mPasswordView.setText(loginPWD);
        }

        // 登入畫面背景圖
        InputStream is  = null;
        Bitmap bitmap = null;
        // A downloaded background file wins. If it is missing, the stream is null or decoding
        // throws, bitmap stays null and the bundled registration_bg drawable is used instead.
        if(FileUtil.existRegistrationBackgtoundFile(activity)) {
            try {
                is  = FileUtil.readRegistrationBackgtoundFile(activity);
                if(is != null) {
                    bitmap = BitmapUtil.readBitMapWhite(is);
                }
            } catch (Throwable e) {
                Log.e("FragmentAccount", "read file fail!", e);
            } finally {
                // The stream is closed in finally so it is released even when decoding throws.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("FragmentAccount", "close stream fail!", e);
                    }
                }
            }
        }
        if(bitmap == null) {
            bitmap = BitmapUtil.readBitMap(activity, R.drawable.registration_bg);
        }
        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
        loginActivityLayout.setBackground(drawable);

        // 顯示登入畫面
        mLoginFormView.setVisibility(View.VISIBLE);

        // Auto sign-in path. A decoded token wipes stored user data, forces enterprise-number
        // mode, stores the decoded enterprise number and credentials, turns retype off, copies
        // them into the fields, and then runs the same path as a sign-in tap. A null decode result
        // does nothing, and any exception is logged and leaves the form for manual entry.
        if(token != null) {
            try {
                QInfo qInfo = QUtil.decode(token);
                if(qInfo != null) {
                    showProgress(true);
                    // requireNonNull throws when the fragment has no activity, and the catch below
                    // turns that into a logged error.
                    Context applicationContext = Objects.requireNonNull(activity).getApplicationContext();
                    DataCleanUtil.cleanUserData(applicationContext);
                    PreferencesUtil.setEnterpriseNoMode(applicationContext, "MODE_ENT_NO");
                    PreferencesUtil.setEnterpriseNo(applicationContext, qInfo.getEnterpriseNo());
                    PreferencesUtil.setLoginInfo(applicationContext, qInfo.getAcc(), qInfo.getPass());
                    PreferencesUtil.setLoginRetype(activity, false);

                    mEnterpriseNoView.setText(qInfo.getEnterpriseNo());
                    mLoginIdView.setText( qInfo.getAcc() );
                    mPasswordView.setText( qInfo.getPass() );

                    hideSoftKeypad();
                    singInBtnClick();
                }
            } catch (Throwable e) {
                Log.e("FragmentAccount","ERROR:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Starts the asynchronous enterprise verification whose result drives onCheckCompleted. When
     * the fragment is detached it returns before showing progress or touching mCheckingNo.
     */
    private void checkEnterpriseNo(String enterpriseNo) {
        Log.i("FragmentAccount","checkEnterpriseNo ... .... " +enterpriseNo);
        final Context context = getContext();
        if(context == null) {
            return;
        }
        showProgress(true);

        // mCheckingNo 2 and 3 only validate a value, so they show the wait message. Sign-in (1),
        // and 0, show the signing-in message.
        if (mCheckingNo != 3 &&  mCheckingNo != 2 ) {
            mLoginStatusMessageView.setText(R.string.login_signing_in_progress);
        } else {
            mLoginStatusMessageView.setText(R.string.login_validation_progress_wait);
        }

        // The previous verification runner is destroyed before a new one is stored, so the field
        // holds at most one.
        final TaskRunner taskRunner =  this.taskRunner;
        if(taskRunner != null) {
            taskRunner.onDestroy();
        }

        this.taskRunner = MyApplication.newTaskRunner();
        // A value that IPValidator accepts as an address goes to the IP task, and anything else is
        // verified as an enterprise number. Both callbacks pass the string as entered to
        // onCheckCompleted, so a rejection dialog can show it again.
        if (IPValidator.isIpAddress(enterpriseNo)) {
            this.taskRunner.executeAsync(new VerifyEnterpriseIpTask(context, enterpriseNo), result -> this.onCheckCompleted(enterpriseNo, result));
        } else {
            this.taskRunner.executeAsync(new VerifyEnterpriseNoTask(context, enterpriseNo), result -> this.onCheckCompleted(enterpriseNo, result));
        }
    }

    /**
     * Replaces any earlier auth option runner with a new one running CheckAuthOptionTask. It does
     * nothing when the fragment is detached.
     */
    private void fetchAuthOption() {
        Context context = getContext();
        if(context == null) {
            return;
        }
        final TaskRunner taskRunner = this.mLoadAuthOptionTaskRunner;
        if(taskRunner != null) {
            taskRunner.onDestroy();
        }
        this.mLoadAuthOptionTaskRunner = MyApplication.newTaskRunner();
        this.mLoadAuthOptionTaskRunner.executeAsync(new CheckAuthOptionTask(context), result -> {

        });
    }

    /**
     * Replaces any earlier background runner and downloads the enterprise images, then reapplies
     * them through onLoadBackground. With skipClose false the callback also closes the enterprise
     * dialog; startup passes true because no dialog is open then.
     */
    private void downloadEnterpriseAppBackground(boolean skipClose) {
        final FragmentActivity activity = getActivity();
        final TaskRunner taskRunner = this.mLoadBackgroundTaskRunner;
        if(taskRunner != null) {
            taskRunner.onDestroy();
        }
        this.mLoadBackgroundTaskRunner = MyApplication.newTaskRunner();
        this.mLoadBackgroundTaskRunner.executeAsync(new CheckAppBackgroundTask(activity), result -> {
            onLoadBackground();
            if(!skipClose) {
                closeEnterpriseDialog();
            }
        });
    }

    /**
     * The top of the visible display frame is used as the status bar height and subtracted from
     * the screen height in the layout maths. It returns 0 when the fragment is detached.
     */
    private int getStatusBarHeight(){
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return 0;
        }
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Reapplies the downloaded background and logo after a download. Unlike the startup path,
     * there is no fallback drawable here, so a missing file leaves the current image in place.
     */
    private void onLoadBackground() {
        final FragmentActivity activity = getActivity();

        InputStream is  = null;
        // 登入畫面背景圖
        try {
            is  = FileUtil.readRegistrationBackgtoundFile(activity);
            if(is != null) {
                Bitmap bitmap = BitmapUtil.readBitMapWhite(is);
                BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
                loginActivityLayout.setBackground(drawable);
            }
        } catch (Throwable e) {
            Log.e("FragmentAccount", "read file fail!", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("FragmentAccount", "close stream fail!", e);
                }
            }
        }

        is  = null;
        // app icon
        try {
            is  = FileUtil.readRegistrationLogoFile(activity);
            if(is != null) {
                Bitmap bitmap = BitmapUtil.readBitMap(is);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point p = new Point();
                display.getSize(p);
                int screenW = p.x;
                int screenH = p.y;
                int stateHeight = getStatusBarHeight();
                // Screens whose width divided by usable height is above 0.65 use the 1536x2048
                // design, and narrower ones the 640x1136 design. Example: 1080x1920 with a 63 px
                // status bar gives 1080/1857 ≈ 0.58, so the phone branch; 1536x2048 with no bar
                // gives 0.75, so this branch.
                if (((double) screenW / (screenH - stateHeight)) >  0.65) { // 1536*2048
                    double x_rate = (double) screenW / 1536;
                    double y_rate = (double) (screenH - stateHeight) / 2048;
                    double y_appIcon_rate =  height / 600.0;
                    // Limits the logo to 768 design units wide or 600 tall, scaled by the larger
                    // of the width rate and usable height/1952. The area reserved for it is 900
                    // design units of height.
                    double icon_rate = Math.max(x_rate, (double) (screenH - stateHeight) / 1952) / Math.max((double) width / 768,y_appIcon_rate);
                    height = (int) (height * icon_rate);
                    width = (int) (width * icon_rate);
                    int iconAreaHeight = (int) (900 * y_rate) - height;
                    // Padding centres the scaled logo horizontally and splits the leftover
                    // icon-area height evenly above and below it.
                    login_icon_layout.setPadding((screenW - width) / 2, iconAreaHeight / 2, (screenW - width) / 2, iconAreaHeight / 2);
                    mIconImageView.getLayoutParams().width = width;
                    mIconImageView.getLayoutParams().height = height;
                } else { // 640*1136
                    double x_rate = (double) screenW / 640;
                    double y_rate = (double) (screenH - stateHeight) / 1136;
                    double y_appIcon_rate =  height / 250.0;
                    // Example: screen 1080 wide with 1857 usable px gives x_rate 1.6875 and y_rate
                    // ≈1.6347. A 500x250 logo gives max(500/320, 250/250) = 1.5625, so icon_rate =
                    // 1.6875/1.5625 = 1.08 and the logo becomes 540x270.
                    double icon_rate = Math.max(x_rate, y_rate) / Math.max((double) width / 320,y_appIcon_rate);
                    height = (int) (icon_rate * height);
                    width = (int) (icon_rate * width);
                    // Continuing the example: (int)(480 × 1.6347) = 784, minus 270 leaves 514. The
                    // padding is 270 on each side and 257 above and below.
                    int iconAreaHeight = (int) (480 * y_rate) - height;
                    login_icon_layout.setPadding((screenW - width) / 2, iconAreaHeight / 2, (screenW - width) / 2, iconAreaHeight / 2);
                    mIconImageView.getLayoutParams().width = width;
                    mIconImageView.getLayoutParams().height = height;
                }
                BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
                mIconImageView.setBackground(drawable);
            }
        } catch (Throwable e) {
            Log.e("FragmentAccount", "read file fail!", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("FragmentAccount", "close stream fail!", e);
                }
            }
        }
    }

    /**
     * Result codes handled: 0 verified, 1 server connection failed, 2 enterprise number rejected,
     * 3 IP rejected; any other value changes nothing but mCheckingNo. When the fragment is
     * detached it returns early, and mCheckingNo keeps its value.
     */
    public void onCheckCompleted(String enterpriseNo, int result) {
        final Context context = getContext();
        if(context == null) {
            return;
        }
        switch (result) {
            case 0: {
                mLoginIdView.requestFocus();
                // On success the action that started the check continues: 1 goes on to the login,
                // 2 opens the password page, 3 confirms the new enterprise value.
                if (mCheckingNo == 1) {
                    doLoginAction();
                } else if (mCheckingNo == 2) {
                    attemptGotoFetchPage();
                } else if (mCheckingNo == 3) {
                    cleanProgess();
                    // The field is refreshed from preferences for the stored mode, not from the
                    // enterpriseNo argument.
                    String entIp ="";
                    String entNoMode = PreferencesUtil.getEnterpriseNoMode(getActivity());
                    if("MODE_ENT_NO".equalsIgnoreCase(entNoMode)) {
                        entIp = PreferencesUtil.getEnterpriseNo(getActivity());
                        mEnterpriseNoView.setText(entIp);
                    } else {
                        // MODE_ENT_IP
                        entIp = PreferencesUtil.getEnterpriseIp(getActivity());
                        mEnterpriseNoView.setText(entIp);
                    }

                    ToastUtil.show(getActivity(), R.string.login_enterprise_no_verified, Toast.LENGTH_SHORT);
                    // A changed enterprise reloads its auth option and images. skipClose false
                    // closes the enterprise dialog once the images are applied.
                    fetchAuthOption();
                    // 重新抓取登入畫面背景圖
                    downloadEnterpriseAppBackground(false);
                }
                break;
            }
            case 1: {
                cleanProgess();
                closeConnErrorDialog();
                // Any earlier connection error dialog is closed first, so only one is ever held in
                // mConnectionErrDialog.
                mConnectionErrDialog = DialogUtil.showSimpleDialog(context,
                        getString(R.string.login_ucds_conn_failed));
                DialogUtil.setButton(Tag.CONNECTIONERROR, mConnectionErrDialog,
                        null, null,
                        getString(R.string.common_btn_ok), this);
                break;
            }
            case 2: {
                cleanProgess();
                // 開啟 enterprise no update dialog.
                if(mEnterpriseDialog != null && mEnterpriseDialog.isShowing()) {
                    EditText editText = mEnterpriseDialog.findViewById(R.id.edit);
                    editText.setError(getString(R.string.login_enterprise_no_failed));
                    editText.requestFocus();
                } else {
                    closeEnterpriseDialog();
                    mEnterpriseDialog = DialogUtil.createSingleEdit2Dialog(getActivity(), getString(R.string.login_enterprise_no), getString(R.string.login_confirm_update_enterprise_no));
                    DialogUtil.setButton(Tag.ENTERPRISE, mEnterpriseDialog,
                            getString(R.string.common_btn_cancel), this,
                            getString(R.string.common_btn_ok), this);
                    EditText editText = mEnterpriseDialog.findViewById(R.id.edit);
                    // The same lowercase filter as the main enterprise field, so the typed value
                    // is stored in the same form.
                    editText.setFilters(new InputFilter[]{new AllLowercase()});

                    if (enterpriseNo != null) {
                        editText.setText(enterpriseNo);
                        editText.setSelection(enterpriseNo.length());
                    }
                    editText.setError(getString(R.string.login_enterprise_no_failed));
                    editText.requestFocus();
                }
                break;
            }
            case 3: {
                cleanProgess();
                // 開啟 ip update dialog.
                if(mEnterpriseDialog != null && mEnterpriseDialog.isShowing()) {
                    EditText editText = mEnterpriseDialog.findViewById(R.id.edit);
                    editText.setError(getString(R.string.login_enterprise_ip_failed));
                    editText.requestFocus();
                } else {
                    closeEnterpriseDialog();
                    mEnterpriseDialog = DialogUtil.createSingleEdit2Dialog(getActivity(), getString(R.string.login_enterprise_no), getString(R.string.login_confirm_update_enterprise_no));
                    DialogUtil.setButton(Tag.ENTERPRISE, mEnterpriseDialog,
                            getString(R.string.common_btn_cancel), this,
                            getString(R.string.common_btn_ok), this);
                    EditText editText = mEnterpriseDialog.findViewById(R.id.edit);
                    editText.setFilters(new InputFilter[]{new AllLowercase()});

                    if (enterpriseNo != null) {
                        editText.setText(enterpriseNo);
                        editText.setSelection(enterpriseNo.length());
                    }
                    editText.setError(getString(R.string.login_enterprise_ip_failed));
                    editText.requestFocus();
                }
                break;
            }
            default:
                break;
        }
        // Reached for every result, so a later verification never inherits the action of this one.
        mCheckingNo = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        EventBus.getDefault().register(this);

        loginActivityLayout = view.findViewById(R.id.loginActivityLayout);
        mLoginFormView = view.findViewById(R.id.login_form);
        login_form_layout = view.findViewById(R.id.login_form_layout);
        login_icon_layout = view.findViewById(R.id.login_icon_layout);
        View enterprisepane = view.findViewById(R.id.enterprisepane);
        View usernamepane = view.findViewById(R.id.usernamepane);
        View pwdpane = view.findViewById(R.id.pwdpane);
        View pwdsettingpane = view.findViewById(R.id.pwdsettingpane);
        mLoginStatusView  = view.findViewById(R.id.login_status);
        mLoginStatusMessageView  = view.findViewById(R.id.login_status_message);
        mEnterpriseNoView = view.findViewById(R.id.enterpriseNo);
        // Enterprise number and login ID are forced to lowercase as typed; the password keeps its
        // case.
        mEnterpriseNoView.setFilters(new InputFilter[]{new AllLowercase()});

        mLoginIdView =  view.findViewById(R.id.loginId);
        mLoginIdView.setFilters(new InputFilter[]{new AllLowercase()});

        mPasswordView = view.findViewById(R.id.password);
        mLoginRetype = view.findViewById(R.id.retypepwd);

        final View btnSingIn = view.findViewById(R.id.sign_in_button);
        mForgetpwd = view.findViewById(R.id.forgetpwd);
        mIconImageView = view.findViewById(R.id.appicon);

        InputStream is  = null;
        Bitmap bitmap = null;
        // Startup logo: the downloaded file when present and readable, otherwise the bundled
        // registration_logo drawable, so bitmap is non-null when measured below.
        if(FileUtil.existRegistrationLogoFile(getActivity())) {
            try {
                is  = FileUtil.readRegistrationLogoFile(getActivity());
                if(is != null) {
                    bitmap = BitmapUtil.readBitMap(is);
                }
            } catch (Throwable e) {
                Log.e("FragmentAccount", "read file fail!", e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e("FragmentAccount", "close stream fail!", e);
                    }
                }
            }
        }
        if(bitmap == null) {
            bitmap = BitmapUtil.readBitMap(activity, R.drawable.registration_logo);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // activity is dereferenced here, so the view must be created while the fragment is
        // attached.
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        int screenW = p.x;
        int screenH = p.y;
        int stateHeight = getStatusBarHeight();
        // Same 0.65 aspect split as onLoadBackground. Here the form also starts at 900 design
        // units down, with 268-unit side margins and a 228-unit bottom margin less 20 px. Each
        // pane and the sign-in button scale with y_rate.
        if (((double) screenW / (screenH - stateHeight)) >  0.65) { // 1536*2048
            double x_rate = (double) screenW / 1536;
            double y_rate = (double) (screenH - stateHeight) / 2048;
            int formTop = (int)( 900 * y_rate);
            login_form_layout.setPadding((int)(268 * x_rate), formTop, (int) ( 268 * x_rate), (int)( 228 * y_rate ) - 20);
            double y_appIcon_rate =  (double) height / 600.0;
            double icon_rate = Math.max(x_rate, (double) (screenH - stateHeight) / 1952) / Math.max((double) width / 768,y_appIcon_rate);
            height = (int) (height * icon_rate);
            width = (int) (width * icon_rate);
            // The logo is centred in the space above formTop. Example: y_rate 1.0 gives formTop
            // 900, and a 600 px high logo leaves 150 px above and below.
            login_icon_layout.setPadding((screenW - width) / 2, (formTop - height) / 2, (screenW - width) / 2, (formTop - height) / 2);

            enterprisepane.getLayoutParams().height = (int) (200 * y_rate);
            usernamepane.getLayoutParams().height = (int) (200 * y_rate);
            pwdpane.getLayoutParams().height = (int) (200 * y_rate);
            pwdsettingpane.getLayoutParams().height = (int) (200 * y_rate);
            btnSingIn.getLayoutParams().height = (int) (120 * y_rate);
            mIconImageView.getLayoutParams().width = width;
            mIconImageView.getLayoutParams().height = height;
        } else { // 640*1136
            double x_rate = (double) screenW / 640;
            double y_rate = (double) (screenH - stateHeight) / 1136;
            int formTop = (int)( 480 * y_rate);
            // Phone design: the form starts 480 design units down, with 70-unit sides and a
            // 176-unit bottom margin less 20 px.
            login_form_layout.setPadding((int)(70 * x_rate), formTop, (int)( 70 * x_rate), (int)( 176 * y_rate) - 20);
            double y_appIcon_rate =  height / 250.0;
            double icon_rate = Math.max(x_rate, y_rate) / Math.max((double) width / 320,y_appIcon_rate);
            height = (int) (icon_rate * height);
            width = (int) (icon_rate * width);
            login_icon_layout.setPadding((screenW - width) / 2, (formTop - height) / 2, (screenW - width) / 2, (formTop - height) / 2);

            enterprisepane.getLayoutParams().height = (int) (100 * y_rate);
            usernamepane.getLayoutParams().height = (int) (100 * y_rate);
            pwdpane.getLayoutParams().height = (int) (100 * y_rate);
            pwdsettingpane.getLayoutParams().height = (int) (120 * y_rate);
            btnSingIn.getLayoutParams().height = (int) (70 * y_rate);
            mIconImageView.getLayoutParams().width = width;
            mIconImageView.getLayoutParams().height = height;
        }

        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
        mIconImageView.setBackground(drawable);
        mEnterpriseNoView.setOnClickListener(this);

        mForgetpwd.setOnClickListener(this);

        pwdpane.setOnClickListener(this);
        usernamepane.setOnClickListener(this);
        btnSingIn.setOnClickListener(this);

        mLoginRetype.setOnClickListener(this);
        // -1 marks no login request pending, and mCheckingNo starts idle for a fresh view.
        mWaitLoginTime = -1;
        mCheckingNo = 0;

        // Fills the form (which may start a token sign-in) and then shows any logout reason passed
        // in the activity intent.
        initialGeneralView();
        checkParameter();
        mLoginStatus =  LoginStatusItem.LOGOUT;

        String entNoMode = PreferencesUtil.getEnterpriseNoMode(getActivity());
        // Auth option and images are fetched at startup only when a non-blank value is stored for
        // the active mode. skipClose is true because no enterprise dialog is open yet.
        if("MODE_ENT_NO".equalsIgnoreCase(entNoMode)) {
            // MODE_ENT_NO
            String entNo = PreferencesUtil.getEnterpriseNo(getActivity());
            if(StringUtils.isNotBlank(entNo)) {
                // 檢查企業 auth option
                fetchAuthOption();
                // 抓取登入畫面背景圖
                downloadEnterpriseAppBackground(true);
            }
        } else {
            // MODE_ENT_IP
            String entIp = PreferencesUtil.getEnterpriseIp(getActivity());
            if(StringUtils.isNotBlank(entIp)) {
                // 檢查企業 auth option
                fetchAuthOption();
                // 抓取登入畫面背景圖
                downloadEnterpriseAppBackground(true);
            }
        }
        return view;
    }
    /**
     * A LOGOUTREASON extra equal to the -2000 default means none was passed. The extras are
     * removed before the dialog is shown, so a later call from onNewIntent does not report the
     * same logout twice.
     */
    private void checkParameter() {
        final FragmentActivity activity = getActivity();
        final Intent intent = activity.getIntent();
        final int logoutReason = intent.getIntExtra("LOGOUTREASON", -2000);
        final String logoutMsg = intent.getStringExtra("returnInfo");
        if(logoutReason != -2000) {
            Log.i("FragmentAccount","checkParameter logoutReason:"+logoutReason +" returnInfo:"+logoutMsg);
            getActivity().getIntent().removeExtra("LOGOUTREASON");
            getActivity().getIntent().removeExtra("returnInfo");
            String msg = getLoginFailedMsg(logoutMsg, logoutReason);
            // Reasons with no mapped text show nothing; the returnInfo string is only logged.
            if(StringUtils.isNotBlank(msg)) {
                showLoginFailDialog(msg);
            }
        }
    }

    /**
     * Maps a logout or login failure code to a localized message, with null for codes it does not
     * list. logoutMsg is only logged here; callers choose whether to fall back on it.
     */
    private String getLoginFailedMsg(String logoutMsg, int logoutReason) {
        Log.d(this.getClass().getSimpleName(), "returnInfo:" + logoutMsg);
        String loginFailMsg = null;
        switch (logoutReason) {
            case 11:
                loginFailMsg = getString(R.string.login_notice_session_timeout);
                break;
            case 101:
                loginFailMsg = getString(R.string.login_notice_force_logout);
                break;
            case 102:
                loginFailMsg = getString(R.string.login_notice_force_logout_by_admin);
                break;
            case 1:
                loginFailMsg = getString(R.string.login_notice_account_auth_failed);
                break;
            case 6:
                loginFailMsg = getString(R.string.login_notice_password_auth_failed);
                break;
            case 90:
                loginFailMsg = getString(R.string.login_notice_auth_failed);
                break;
            case 4:
                loginFailMsg = getString(R.string.login_notice_user_locked);
                break;
            case 12:
            case 13:
                loginFailMsg = getString(R.string.login_notice_account_not_ready);
                break;
            case 1000:
                loginFailMsg = getString(R.string.login_notice_general_failed);
                break;
            case 3:
                loginFailMsg = getString(R.string.login_notice_user_disabled);
                break;
            case 3001:
                loginFailMsg = getString(R.string.login_notice_user_removed);
                break;
            case 2:
                loginFailMsg = getString(R.string.login_notice_enterprise_no_failed);
                break;
            case 5:
                loginFailMsg = getString(R.string.login_notice_password_expired);
                break;
            case 7:
            case 9:
                loginFailMsg = getString(R.string.login_notice_no_permission);
                break;
            case 8:
                loginFailMsg = getString(R.string.login_notice_license_insufficient);
                break;
            case 10:
                loginFailMsg = getString(R.string.login_notice_license_expired);
                break;
            case 14:
                // This is the only message built with an argument: the stored MAC address is
                // inserted into the text.
                String macAddr = PreferencesUtil.getMacAddress(getContext());
                loginFailMsg = getString(R.string.login_notice_mac_auth_failed,
                        macAddr);
                break;
            case 20:
                loginFailMsg = getString(R.string.login_notice_user_account_changed);
                break;
            case 3002:
                loginFailMsg = getString(R.string.login_notice_pw_changed);
                break;
            default:
                break;
        }
        return loginFailMsg;
    }

    /**
     * Destroys and clears all three task runners and cancels every timer, so nothing runs against
     * the destroyed views. When no web login exists, the static connection is cleaned and a 4002
     * message is posted before unregistering from EventBus.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i("FragmentAccount","onDestroy");
        final TaskRunner loadBackgroundTaskRunner = this.mLoadBackgroundTaskRunner;
        if(loadBackgroundTaskRunner != null) {
            loadBackgroundTaskRunner.onDestroy();
            this.mLoadBackgroundTaskRunner = null;
        }
        final TaskRunner loadAuthOptionTaskRunner = this.mLoadAuthOptionTaskRunner;
        if(loadAuthOptionTaskRunner != null) {
            loadAuthOptionTaskRunner.onDestroy();
            this.mLoadAuthOptionTaskRunner = null;
        }

        TaskRunner taskRunner = this.taskRunner;
        if(taskRunner != null) {
            taskRunner.onDestroy();
            this.taskRunner = null;
        }
        if(!WebAgent.isLogin) {
            WebAgent.staticCleanConnection();
            EventBus.getDefault().post(new EventBusMessage(4002,"LoginActivity - destroy"));
            Log.i("FragmentAccount","onDestroy PhoneAgent.haltDestroy");
        }
        EventBus.getDefault().unregister(this);

        mHandler.removeCallbacks(networkReadyTimer);
        mHandler.removeCallbacks(waitLogoutTimer);
        mHandler.removeCallbacks(loginProcessTimer);
    }

    /**
     * Shows select_off2 when the password must be retyped and selecton otherwise. It returns the
     * stored flag so callers can decide whether to restore the password.
     */
    private boolean updateRetypeView() {
        boolean isNeedRetypeLoginPWD = PreferencesUtil.isNeedRetypeLoginPWD(getActivity());
        if(isNeedRetypeLoginPWD) {
            mLoginRetype.setCompoundDrawablesWithIntrinsicBounds(R.drawable.select_off2, 0, 0, 0);
        } else {
            mLoginRetype.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selecton, 0, 0, 0);
        }
        return isNeedRetypeLoginPWD;
    }

    /**
     * Only a LoginActivity host can open the password page; any other host makes this a no-op.
     */
    private void attemptGotoFetchPage() {
        final FragmentActivity activity = this.getActivity();
        if(activity instanceof LoginActivity) {
            LoginActivity loginActivity = (LoginActivity) activity;
            loginActivity.gotoFetchPasswordPage();
        }
    }

    /**
     * Lets the host pass on a new intent so its logout reason extras are handled like those at
     * creation.
     */
    public void onNewIntent() {
        checkParameter();
    }

    /**
     * Reached only after a successful enterprise check for sign-in. The typed ID and password are
     * saved first, and LOGINCHECK is set before the logout chain starts because loginProcessTimer
     * issues the login only in that state.
     */
    private void doLoginAction() {
        PreferencesUtil.setLoginInfo(getActivity(),
                mLoginIdView.getText().toString(),
                mPasswordView.getText().toString());
        mLoginStatusMessageView.setText(R.string.login_signing_in_progress);
        showProgress(true);
        hideSoftKeypad();

        mLoginStatus = LoginStatusItem.LOGINCHECK;
        startLogoutProcess();
    }

    /**
     * Tears down any existing session before a new login: logout when logged in, otherwise clean a
     * connection left open. waitLogoutTimer is removed before posting so a repeated sign-in never
     * runs two polling chains.
     */
    private void startLogoutProcess() {
        Log.i("FragmentAccount","start logout process ...");
       // 判斷是否已登入，需登出
        if (WebAgent.isLogin) {
            getWebAgent().logout(4002);
        } else if (getWebAgent().isConnected()) {
            getWebAgent().cleanConnection();
        }
        EventBus.getDefault().post(new EventBusMessage(4002,"Login Activity doLogin"));
        mHandler.removeCallbacks(waitLogoutTimer);
        mHandler.post(waitLogoutTimer);
        Log.i("FragmentAccount","end logout process ...");
    }

    private void hideSoftKeypad() {
        // The fragment must be attached here, since getActivity() is dereferenced directly.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            Log.d("FragmentAccount", "hideSoftKeypad");
            inputManager.hideSoftInputFromWindow(mEnterpriseNoView.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(mLoginIdView.getWindowToken(), 0);
            inputManager.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);
        }
    }

    /**
     * Cross-fades the progress view and the form over 200 ms. Both are made VISIBLE first so the
     * fade can be seen, and each end listener sets the faded-out view to GONE.
     */
    private void showProgress(final boolean show) {
        final int shortAnimTime = 200;

        mLoginStatusView.setVisibility(View.VISIBLE);
        mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        // login layout
        mLoginFormView.setVisibility(View.VISIBLE);
        mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Replaces any open failure dialog. Its only button is the negative close button tagged
     * LOGINFAIL, which onClick answers by resetting the progress.
     */
    private void showLoginFailDialog(String msg) {
        Context context = getContext();
        if(context == null) {
            return;
        }
        closeLoginFailDialog();
        dialogLoginFail = DialogUtil.showSimpleDialog(context, msg);
        DialogUtil.setButton(Tag.LOGINFAIL, dialogLoginFail,
                getString(R.string.common_btn_close), this,
                null, null);
    }

    /**
     * Message priority: the mapped text for the reason code, else the text carried by the event,
     * else the general failure string. Progress is reset before the dialog so the form is visible
     * behind it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(WebLoginFailedEvent event) {
        String logoutMsg = event.getResult();
        String msg = getLoginFailedMsg(logoutMsg, event.getReason());
        if (!StringUtils.isBlank(msg)) {
            logoutMsg = msg;
        }
        if (StringUtils.isBlank(logoutMsg)) {
            logoutMsg = getString(R.string.login_notice_general_failed);
        }
        cleanProgess();
        showLoginFailDialog(logoutMsg);
    }

    /**
     * Tags not listed are ignored. 1008 and 1500 only reset progress, while 1006 and 2014 also log
     * out and show a failure dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        switch(message.getTag()) {
            case 1008:
            case 1500: {
                Log.i("FragmentAccount","network disconnect!");
                cleanProgess();
                break;
            }
            case 1011: {
                Log.d("FragmentAccount","NEW_UCRMCONFIG:mLoginStatus"+mLoginStatus);
                // Moving back from LOGINING to LOGINCHECK makes the next loginProcessTimer tick
                // issue the login again, as long as WebAgent.isLogin is still false.
                if(mLoginStatus == LoginStatusItem.LOGINING) {
                    mLoginStatus = LoginStatusItem.LOGINCHECK;
                }
                break;
            }
            case 1006: {
                getWebAgent().logout(4001);
                cleanProgess();
                showLoginFailDialog(getString(R.string.login_notice_connection_failed));
                break;
            }
            case 2014: {
                getWebAgent().logout(4002);
                cleanProgess();
                showLoginFailDialog(getString(R.string.login_title_login_fail));
                break;
            }
            case 5004: {
                Log.i("FragmentAccount", "auth option changed!");
                // The forgot-password link is hidden only for the AD_ONLY auth option and shown
                // for every other option.
                if(PreferencesUtil.getAuthOption(getContext()) == AuthOption.AD_ONLY) {
                    mForgetpwd.setVisibility(View.GONE);
                } else {
                    mForgetpwd.setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    /**
     * Common reset for every failure and validation path: it cancels all three timers, returns to
     * LOGOUT and fades the form back in.
     */
    private void cleanProgess() {
        mHandler.removeCallbacks(networkReadyTimer);
        mHandler.removeCallbacks(waitLogoutTimer);
        mHandler.removeCallbacks(loginProcessTimer);

        mLoginStatus = LoginStatusItem.LOGOUT;
        showProgress(false);
    }

    /**
     * Gaining focus is passed to onClick as if the view were tapped; losing focus does nothing.
     */
    @Override
    public void onFocusChange(View view, boolean hasfocus) {
        if(hasfocus) {
            onClick(view);
        }
    }

    private String printStatus() {
        return "WebAgent:" + WebAgent.isLogin + ", PhoneAgent:" + PhoneAgent.isRegistered;
    }

    /**
     * The only success test loginProcessTimer uses.
     */
    private boolean isLoginSuccess() {
        return WebAgent.isLogin;
    }
    /**
     * Returns early while an offline dialog is already showing, so repeated sign-in taps do not
     * stack dialogs.
     */
    private void showNetOfflineDialog() {
        final String networkOff = getString(R.string.network_notice_unavailable_s);
        if(alertDialog_network_offline != null && alertDialog_network_offline.isShowing()) {
            return ;
        }
        alertDialog_network_offline = DialogUtil.createSimpleMessageDialog(getActivity(), getString(R.string.login_title_login_fail), networkOff);
        DialogUtil.setButton(Tag.OFFLINE, alertDialog_network_offline, getString(R.string.common_btn_close), this, null, null);
    }

    @Override
    public void onClick(View v) {
        final Object tag = v.getTag();
        final int id = v.getId();
        if (id == R.id.sign_in_button) {
            // 登錄 button
            hideSoftKeypad();
            singInBtnClick();
        } else if (id == R.id.retypepwd) {
            // 切換登入前是否需重新輸入密碼
            boolean isNeedRetypeLoginPWD = PreferencesUtil.isNeedRetypeLoginPWD(getActivity());
            PreferencesUtil.setLoginRetype(getActivity(), !isNeedRetypeLoginPWD);
            updateRetypeView();
        } else if (id == R.id.forgetpwd) {
            hideSoftKeypad();
            forwardBtnClick();
        } else if (id == R.id.negativebtn) {
            // Cancel on the enterprise dialog puts the stored value back into the field for the
            // current mode. A toast tells the user when the typed value differs from it, ignoring
            // case.
            if(Tag.ENTERPRISE.equals(v.getTag())) {
                // not now
                EditText editText = mEnterpriseDialog.findViewById(R.id.edit);
                String updatedEnterpriseNo = editText.getEditableText().toString().trim();

                String entIp ="";
                String entNoMode = PreferencesUtil.getEnterpriseNoMode(getActivity());
                if("MODE_ENT_NO".equalsIgnoreCase(entNoMode)) {
                    entIp = PreferencesUtil.getEnterpriseNo(getActivity());
                    mEnterpriseNoView.setText(entIp);
                    if(!updatedEnterpriseNo.equalsIgnoreCase(entIp)) {
                        ToastUtil.show(getActivity(), R.string.login_validation_enterprise_no_change, Toast.LENGTH_SHORT);
                    }
                } else {
                    // MODE_ENT_IP
                    entIp = PreferencesUtil.getEnterpriseIp(getActivity());
                    mEnterpriseNoView.setText(entIp);
                    if(!updatedEnterpriseNo.equalsIgnoreCase(entIp)) {
                        ToastUtil.show(getActivity(), R.string.login_validation_enterprise_no_change, Toast.LENGTH_SHORT);
                    }
                }
                closeEnterpriseDialog();

            } else if(Tag.LOGINNAME_CHECK.equals(tag)) {
                // Cancelling the account-change prompt restores the saved login ID, which abandons
                // the sign-in with the new ID.
                closeLoginNameCheckDialog();

                String loginID = PreferencesUtil.getLoginID(getActivity());
                if(StringUtils.isNotBlank(loginID)) {
                    mLoginIdView.setText(loginID);
                    mLoginIdView.setSelection(mLoginIdView.getText().length());
                }
            } else if (Tag.LOGINFAIL.equals(tag)) {
                // Closing the failure dialog resets progress and focuses the password for another
                // attempt.
                closeLoginFailDialog();
                mPasswordView.requestFocus();
                cleanProgess();
            } else if (Tag.OFFLINE.equals(tag)) {
                closeNetworkOfflineAlertDialog();
            }
        } else if (id == R.id.positivebtn) {
            // OK on the enterprise dialog: a blank value keeps the dialog open with an error. A
            // value that differs from the field ignoring case is verified with mCheckingNo 3. An
            // equal value only shows a toast and closes the dialog.
            if (Tag.ENTERPRISE.equals(v.getTag())) {
                // ok
                String currentEnterpriseNo = mEnterpriseNoView.getText().toString();

                EditText editText = mEnterpriseDialog.findViewById(R.id.edit);
                String updatedEnterpriseNo = editText.getEditableText().toString().trim();

                if (StringUtils.isBlank(updatedEnterpriseNo)) {
                    editText.setError(getString(R.string.common_validation_field_required));
                    editText.requestFocus();
                } else if(!updatedEnterpriseNo.equalsIgnoreCase(currentEnterpriseNo)) {
                    mCheckingNo = 3;
                    closeEnterpriseDialog();
                    checkEnterpriseNo(updatedEnterpriseNo);
                } else {
                    ToastUtil.show(getActivity(), R.string.login_validation_enterprise_no_change, Toast.LENGTH_SHORT);
                    closeEnterpriseDialog();
                }

            } else if(Tag.LOGINNAME_CHECK.equals(tag)) {
                // Confirming an account change wipes stored user data and then verifies the
                // enterprise field. mCheckingNo is still 1 from singInBtnClick, so success
                // continues into doLoginAction.
                closeLoginNameCheckDialog();

                DataCleanUtil.cleanUserData(getActivity());
                checkEnterpriseNo( mEnterpriseNoView.getText().toString() );
            } else if (Tag.CONNECTIONERROR.equals(tag)) {
                closeConnErrorDialog();
            }
        } else if (id == R.id.enterpriseNo) {
            // 企業號碼/ip
            closeEnterpriseDialog();

            // The dialog opens with the current field value and the cursor at its end.
            mEnterpriseDialog = DialogUtil.createSingleEdit2Dialog(getActivity(), getString(R.string.login_enterprise_no), getString(R.string.login_confirm_update_enterprise_no));
            DialogUtil.setButton(Tag.ENTERPRISE, mEnterpriseDialog,
                    getString(R.string.common_btn_cancel), this,
                    getString(R.string.common_btn_ok), this);

            EditText editText = mEnterpriseDialog.findViewById(R.id.edit);
            editText.setFilters(new InputFilter[]{new AllLowercase()});
            editText.setText(mEnterpriseNoView.getText());
            editText.setSelection(mEnterpriseNoView.getText().length());
        } else if (id == R.id.usernamepane) {
            // focus input view
            mLoginIdView.requestFocus();
        } else if (id == R.id.pwdpane) {
            // focus input view
            mPasswordView.requestFocus();
        }
    }

    /**
     * Normalizes the inputs before validating: enterprise value and ID are trimmed and all spaces
     * removed, while the password is only trimmed. Example: " my id " becomes "myid". Blank fields
     * are checked in the order enterprise, ID, password, and only the first one gets an error and
     * focus.
     */
    private void singInBtnClick() {
        String enterpriseNo =mEnterpriseNoView.getText().toString().trim();
        try {
            enterpriseNo = enterpriseNo.replace(" ", "");
            mEnterpriseNoView.setText(enterpriseNo);
        } catch (Exception e) {
        }

        String id = mLoginIdView.getText().toString().trim();
        try {
            id = id.replace(" ", "");
            mLoginIdView.setText(id);
            mLoginIdView.setSelection(mLoginIdView.getText().length());
        } catch (Exception e) {
        }

        String pwd = mPasswordView.getText().toString().trim();
        try {
            mPasswordView.setText(pwd);
            mPasswordView.setSelection(mPasswordView.getText().length());
        } catch (Exception e) {
        }

        // Earlier errors are cleared so only the field failing this time shows one.
        mEnterpriseNoView.setError(null);
        mLoginIdView.setError(null);
        mPasswordView.setError(null);

        if (StringUtils.isBlank(enterpriseNo)) {
            mEnterpriseNoView.setError(getString(R.string.common_validation_field_required));
            mEnterpriseNoView.requestFocus();
            cleanProgess();
        } else if (StringUtils.isBlank(mLoginIdView.getText().toString())) {
            mLoginIdView.requestFocus();
            mLoginIdView.setError(getString(R.string.common_validation_field_required));
            cleanProgess();
        } else if (StringUtils.isBlank(mPasswordView.getText().toString())) {
            mPasswordView.requestFocus();
            mPasswordView.setError(getString(R.string.common_validation_field_required));
            cleanProgess();
        } else {
            NetworkService networkService = NetworkService.getInstance(getContext());
            // Offline stops sign-in before any verification starts and shows the offline dialog.
            if(networkService.hasNoNetworkAccess()) {
                Log.i("FragmentAccount","attemptLogin network_offline");
                cleanProgess();
                showNetOfflineDialog();
                return;
            }

            // Set before the account-change check, so sign-in still continues correctly if the
            // confirmation dialog is accepted later.
            mCheckingNo = 1;
            if(loginAccountChangeConfirm()) {
                return;
            }
            checkEnterpriseNo(enterpriseNo);
        }
    }

    /**
     * Returns true after opening a confirmation dialog when a saved login ID exists and the typed
     * one differs ignoring case. Example: saved "alice" and typed "Alice" shows no dialog. It
     * returns false when detached or when no ID is saved.
     */
    private boolean loginAccountChangeConfirm() {
        final Context context = getContext();
        if(context == null) {
            return false;
        }

        //檢查登入的帳號是否有變
        String loginID = PreferencesUtil.getLoginID(getActivity());
        String newID = mLoginIdView.getText().toString();
        if(StringUtils.isNotBlank(loginID) && !newID.equalsIgnoreCase(loginID)) {
            // alert dialog for login account change.
            closeLoginNameCheckDialog();
            mLoginNameCheckDialog = DialogUtil.showSimpleDialog(context, getString(R.string.login_confirm_update_account));
            DialogUtil.setButton(Tag.LOGINNAME_CHECK, mLoginNameCheckDialog,
                    getString(R.string.common_btn_cancel), this,
                    getString(R.string.common_btn_ok), this);

            return true;
        }
        return false;
    }

    /**
     * Forgot-password entry point. It normalizes the fields like sign-in but also removes spaces
     * inside the password, and requires only the enterprise value. It then verifies with
     * mCheckingNo 2, so success opens the password page.
     */
    private void forwardBtnClick() {
        String enterpriseNo =mEnterpriseNoView.getText().toString().trim();
        try {
            enterpriseNo = enterpriseNo.replace(" ", "");
            mEnterpriseNoView.setText(enterpriseNo);
        } catch (Exception e) {
        }

        String id = mLoginIdView.getText().toString().trim();
        try {
            id = id.replace(" ", "");
            mLoginIdView.setText(id);
            mLoginIdView.setSelection(mLoginIdView.getText().length());
        } catch (Exception e) {
        }

        String pwd = mPasswordView.getText().toString().trim();
        try {
            pwd = pwd.replace(" ", "");
            mPasswordView.setText(pwd);
            mPasswordView.setSelection(mPasswordView.getText().length());
        } catch (Exception e) {
        }

        mEnterpriseNoView.setError(null);
        mLoginIdView.setError(null);
        mPasswordView.setError(null);

        if (StringUtils.isBlank(enterpriseNo)) {
            mEnterpriseNoView.setError(getString(R.string.common_validation_field_required));
            mEnterpriseNoView.requestFocus();
        } else {
            NetworkService networkService = NetworkService.getInstance(getContext());
            if(networkService.hasNoNetworkAccess()) {
                Log.i("FragmentAccount","attemptLogin network_offline");
                cleanProgess();
                showNetOfflineDialog();
                return;
            }
            mCheckingNo = 2;
            checkEnterpriseNo(enterpriseNo);
        }
    }

    /**
     * Cancels any pending network check, records the start time that bounds the retries to
     * TIMEOUT_TIME_SHORT, and makes the first check after 200 ms.
     */
    private void enableNetworkCheckTimer() {
        mHandler.removeCallbacks(networkReadyTimer);

        this.wNetworkCheckTime = System.currentTimeMillis();
        mHandler.postDelayed(networkReadyTimer, 200);
    }

    /**
     * Each close helper dismisses its dialog and clears the field, so the next isShowing test or
     * close-then-create sequence starts from null.
     */
    private void closeNetworkOfflineAlertDialog() {
        if (alertDialog_network_offline != null) {
            alertDialog_network_offline.dismiss();
            alertDialog_network_offline = null;
        }
    }

    private void closeLoginFailDialog() {
        if (dialogLoginFail != null) {
            dialogLoginFail.dismiss();
            dialogLoginFail = null;
        }
    }

    private void closeConnErrorDialog() {
        if (mConnectionErrDialog != null) {
            mConnectionErrDialog.dismiss();
            mConnectionErrDialog = null;
        }
    }

    private void closeEnterpriseDialog() {
        if (mEnterpriseDialog != null) {
            mEnterpriseDialog.dismiss();
            mEnterpriseDialog = null;
        }
    }

    private void closeLoginNameCheckDialog() {
        if (mLoginNameCheckDialog != null) {
            mLoginNameCheckDialog.dismiss();
            mLoginNameCheckDialog = null;
        }
    }

    /**
     * Lowercases inserted text. When the inserted range holds no uppercase character it returns
     * null, which keeps the input unchanged. Otherwise the whole range is lowercased with
     * Locale.US so the result does not depend on the device language. Example: typing "Ab" inserts
     * "ab".
     */
    public static class AllLowercase implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    // The buffer covers only the inserted range from start to end, not the whole
                    // source.
                    char[] v = new char[(end - start)];
                    TextUtils.getChars(source, start, end, v, 0);
                    String s = new String(v).toLowerCase(Locale.US);
                    // Spans from styled input are copied onto the lowercased text so formatting is
                    // not lost.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(s);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    }
                    return s;
                }
            }
            return null;
        }
    }
}
