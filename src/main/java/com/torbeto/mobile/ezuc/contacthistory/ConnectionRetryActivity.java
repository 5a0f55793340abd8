/*
 * Shows a status screen for the network, the main server and the phone service, and lets the user
 * ask for a manual reconnect. onCreate finds the views, builds three runnables on one main-looper
 * Handler and starts a timer that re-renders every second. It then runs a location-permission flow
 * whose outcomes mostly end in checkStatus. checkStatus picks one renderer per status row, each
 * setting coloured SpannableStrings, and decides whether the reconnect button and the error image
 * show. onClickRetry either starts services that are not running or posts a delayed EventBus
 * reconnect message; onDestroy removes all three runnables and nulls the handler.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.ServiceHelper;
import com.torbeto.mobile.ezuc.agent.ConnectionAgent;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.setting.AdvanceSettingsActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Activity Class for Reconnection to server manually, if network connection
 * dropped.
 */
public class ConnectionRetryActivity extends Activity {
    private static final String TAG = "ConnectionRetryActivity";
    private TitleBarController mTitleBarController;
    /**
     * Shared by the one-second refresh timer and both delayed reconnect posts; onDestroy sets it
     * to null after removing their callbacks.
     */
    private Handler refreshHandler = null;
    private Runnable statusBarTimer = null;
    private Runnable reconnectUcrmTimer = null;
    private Runnable reconnectPhoneTimer = null;
    private ImageView mImageErrorView = null;
    private ImageView mImageNormalView = null;
    private TextView mNetworkStat = null;
    private TextView mMainServerStat = null;
    private TextView mPhoneServerStat = null;
    private TextView mReconnectBtn = null;
    private static final int MY_PERMISSIONS_REQUEST_DIALOUT = 1;
    /**
     * Set to false when a location permission result comes back with any denial.
     */
    private boolean checkPermission = true;
    /**
     * Non-null while the denial warning dialog exists, so showPermissionWarningDialog returns
     * early and at most one such dialog is held at a time.
     */
    private Dialog mNoPermissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_connection_retry);
        View view = findViewById(R.id.connRetryRoot);
        // The layout's own padding is captured once so the listener adds insets to these base
        // values; reading the current padding inside the listener would stack insets on every new
        // inset pass.
        final int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding uses whichever is larger, so content clears the keyboard when it
            // is open; for example a 48 px navigation bar and a 300 px keyboard give 300 px plus
            // the base padding.
            int bottomInset = Math.max(systemBarInsets.bottom, imeInsets.bottom);
            v.setPadding(left + systemBarInsets.left, top + systemBarInsets.top, right + systemBarInsets.right, bottom + bottomInset);
            return windowInsets;
        });
        mTitleBarController = new TitleBarController(this);
        mImageErrorView = findViewById(R.id.statusCloudbabyError);
        mImageNormalView = findViewById(R.id.statusCloudbabyNormal);
        mNetworkStat = findViewById(R.id.networkStat);
        mMainServerStat = findViewById(R.id.mainServerStat);
        mPhoneServerStat = findViewById(R.id.phoneServerStat);
        mReconnectBtn = findViewById(R.id.btnReconnect);
        refreshHandler = new Handler(Looper.getMainLooper());
        // The timer re-posts itself after each run, so the status refreshes every second until
        // onDestroy removes it.
        statusBarTimer = () -> {
            checkStatus();
            refreshHandler.postDelayed(statusBarTimer, 1000L);
        };
        // These two runnables are only posted from onClickRetry, 500 ms after the tap; each posts
        // an EventBus message with the code shown.
        reconnectUcrmTimer = () -> EventBus.getDefault().post(new EventBusMessage(1007));
        reconnectPhoneTimer = () -> EventBus.getDefault().post(new EventBusMessage(4003, "reconnect btn clicked"));
        refreshHandler.postDelayed(statusBarTimer, 1000L);
        mTitleBarController.reset();
        mTitleBarController.enableNaviBackGroup(v -> onBackClicked());
        mTitleBarController.enableMainTitle(R.string.network_title_check);
        // If both location permissions are already granted, this renders the status at once
        // instead of waiting for the first timer tick.
        checkLocationPermission();
    }

    /**
     * Rounds the time left until ConnectionAgent.expectedConnectionTime up to whole seconds: 2500
     * ms left gives 3, exactly 2000 ms gives 2, and a time now or past gives -1, which the callers
     * treat as "no countdown".
     */
    private long getExpectTimetToConnectUcrm() {
        ConnectionAgent agent = ConnectionAgent.getInstance(this);
        long restMills = (agent.expectedConnectionTime) - System.currentTimeMillis();
        if (restMills > 0) {
            if ((restMills % 1000) != 0)
                return (restMills / 1000) + 1;
            return (restMills / 1000);
        }
        return -1;
    }

    /**
     * Same rounding as for the main server, but against ConnectionAgent.expectedPhoneTime; for
     * example 1 ms left gives 1, and 0 or less gives -1.
     */
    private long getExpectTimetToConnectPhoneService() {
        ConnectionAgent agent = ConnectionAgent.getInstance(this);
        long restMills = (agent.expectedPhoneTime) - System.currentTimeMillis();
        if (restMills > 0) {
            if ((restMills % 1000) != 0)
                return (restMills / 1000) + 1;
            return (restMills / 1000);
        }
        return -1;
    }

    /**
     * Returns RESULT_OK with an empty Intent to whichever activity started this one, then closes.
     */
    public void onBackClicked() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Removing every callback matters because the status timer re-posts itself and would keep
     * running after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(statusBarTimer);
            refreshHandler.removeCallbacks(reconnectUcrmTimer);
            refreshHandler.removeCallbacks(reconnectPhoneTimer);
            refreshHandler = null;
        }
    }

    /**
     * On API 27 (O_MR1) and above, a missing fine or coarse location permission triggers a
     * non-cancelable explanation dialog first. OK requests only the permissions still missing, and
     * Cancel just renders the status. Older API levels render directly.
     */
    public void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {

            // The negated OR is true only when both location permissions are already granted.
            if (! ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                checkStatus();
                return;
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(getString(R.string.permission_use_location, getString(R.string.app_name))).setCancelable(false).setTitle(R.string.permission_location_title).setPositiveButton(R.string.common_btn_ok, (dialog, which) -> {
                dialog.dismiss();
                // Permissions are checked again when OK is tapped; if both were granted since the
                // dialog opened, the list is empty and the status is rendered instead of sending
                // an empty request.
                ArrayList<String> requreList = new ArrayList<>();
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requreList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requreList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }

                if (!requreList.isEmpty()) {
                    requestPermissions(requreList.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                } else {
                    checkStatus();
                }

            }).setNegativeButton(R.string.common_btn_cancel, (dialog, which) -> {
                dialog.dismiss();
                checkStatus();
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // The message view is looked up only after show(), once the dialog's views exist; it
            // is then enlarged to 16.
            TextView message = alertDialog.findViewById(android.R.id.message);
            message.setTextSize(16);
        } else {
            checkStatus();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty result arrays, as when the request is interrupted, skip all handling here; the
        // one-second timer still refreshes the screen. A single denied entry is enough to show the
        // warning.
        if (permissions.length > 0 && grantResults.length > 0) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The status re-renders whether or not the permissions were granted.
            runOnUiThread(this::checkStatus);
            if (!granted) {
                checkPermission = false;
                String message = getString(R.string.permission_msg_no_location, getString(R.string.app_name));
                showPermissionWarningDialog(getString(R.string.permission_title_no_location), message);
            }
        }
    }

    /**
     * Holds the tag string passed to DialogUtil.setButton for the denial dialog's button.
     */
    private static class DialogTag {
        private static final String PERMISSION_DENY = "permissionDeny";
    }

    /**
     * The dialog's OK button and its dismiss listener both end here; the null check turns the
     * second call into a no-op, and clearing the field lets a later denial create a fresh dialog.
     */
    private void dismissPermissionDialog() {
        if (mNoPermissionDialog != null) {
            mNoPermissionDialog.dismiss();
            mNoPermissionDialog = null;
        }
    }
    private void showPermissionWarningDialog(String title, String message) {
        if (mNoPermissionDialog != null) {
            return;
        }
        mNoPermissionDialog = DialogUtil.createSimpleMessageDialog(this, title, message);
        DialogUtil.setButton(DialogTag.PERMISSION_DENY, mNoPermissionDialog, null, null, getString(R.string.common_btn_ok), view -> dismissPermissionDialog());
        mNoPermissionDialog.setOnDismissListener(dialog -> dismissPermissionDialog());
    }


    /**
     * The reconnect button is hidden and disabled first, then each row is rendered. allChecking
     * stays true only when the network is online, the web agent is connected and logged in, and
     * the phone row is either registered or unlicensed. The button reappears when any check fails
     * or either service reported by ServiceHelper is not running. The image follows allChecking
     * alone.
     */
    private void checkStatus() {
        boolean allChecking = true;
        mReconnectBtn.setVisibility(View.GONE);
        mReconnectBtn.setEnabled(false);
        if (NetworkService.getInstance(this).isOnline()) {
            handleNetworkNormal();
        } else {
            allChecking = false;
            handleNoNetwork();
        }

        // Order matters: connected and logged in wins, then an active connect attempt; a running
        // ConnectionAgent connection is also shown as reconnecting, and only otherwise is the
        // countdown text shown.
        if (WebAgent.getInstance(this).isConnected() && WebAgent.isLogin) {
            handleUcrmNormal();
        } else if (WebAgent.getInstance(this).isConnecting()) {
            allChecking = false;
            handleUcrmConnecting();
        } else if (ConnectionAgent.getInstance(this).isUcrmRunning) {
            allChecking = false;
            handleUcrmConnecting();
        } else {
            allChecking = false;
            handleUcrmNotConnected();
        }

        // Without a phone-call license the row shows a no-license message but leaves allChecking
        // unchanged, so the main image can still be the normal one.
        if (PreferencesUtil.hasPhoneCallLicense(this)) {
            if (PhoneAgent.isRegistered == 1) {
                allChecking = false;
                handlePhoneServiceConnecting();
            } else if (PhoneAgent.isRegistered == 0 && ConnectionAgent.getInstance(this).isPhoneRunning) {
                allChecking = false;
                handlePhoneServiceConnecting();
            } else if (PhoneAgent.isRegistered != 0) {
                handlePhoneServiceNormal();
            } else {
                allChecking = false;
                handlePhoneServiceNotConnected();
            }
        } else {
            handleNoPhoneServiceLicense();
        }
        // The second flag is the one onClickRetry restores through PhoneAgent.enableService; the
        // first is restored through ServiceHelper.startService.
        boolean[] isServiceRunning = ServiceHelper.isTwoServiceRunning(getApplicationContext(), this.getClass().getSimpleName());
        if (allChecking && isServiceRunning[0] && isServiceRunning[1]) {
            mReconnectBtn.setVisibility(View.GONE);
        } else {
            mReconnectBtn.setVisibility(View.VISIBLE);
            mReconnectBtn.setEnabled(true);
        }
        if (allChecking) {
            handleImage(true);
        } else {
            handleImage(false);
        }
    }

    /**
     * true shows the normal image and hides the error image; false does the opposite.
     */
    private void handleImage(boolean goon) {
        if (goon) {
            mImageNormalView.setVisibility(View.VISIBLE);
            mImageErrorView.setVisibility(View.GONE);
        } else {
            mImageNormalView.setVisibility(View.GONE);
            mImageErrorView.setVisibility(View.VISIBLE);
        }
    }

    private void handleNoNetwork() {

        String disconnected = getResources().getString(R.string.network_notice_abnormal);
        // LinkMovementMethod makes any clickable spans in the network text respond to taps.
        mNetworkStat.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
        StringBuilder sb = new StringBuilder().append(disconnected);
        String addStr = getResources().getString(R.string.network_notice_unavailable_s);
        sb.append(" (").append(addStr).append(")");
        String disconnectedWithTime = sb.toString();
        SpannableString spannableString = new SpannableString(disconnectedWithTime);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
        // The size span starts one past the label, after the space, so only the bracketed part
        // shrinks; a 10-character label gets red over 0 to 10 and 0.9 size from 11 to the end.
        spannableString.setSpan(new RelativeSizeSpan(0.9f), disconnected.length() + 1, disconnectedWithTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mNetworkStat.setText(spannableString);
    }

    private void handleNetworkNormal() {
        String normalText = getResources().getString(R.string.network_notice_normal);
        NetworkService ns = NetworkService.getInstance(this);
        StringBuilder sb = new StringBuilder();
        sb.append(normalText);
        // A mobile connection takes precedence over Wi-Fi; a null mobile description leaves just
        // the label.
        if (ns.isMobileConnected()) {
            String mobileInfo = ns.getMobileInfo();
            if (mobileInfo != null) sb.append(" - ").append(mobileInfo.toUpperCase());
        } else if (ns.isWifiConnected()) {
            sb.append(" - ").append("WI-FI (").append(ns.getWifiSSID()).append(")");
        }

        String networkInfo = sb.toString();
        SpannableString spannableString = new SpannableString(networkInfo);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.StatusGreen)), 0, normalText.length(), 0);
        // Starting one past the label skips the space of " - ", so the smaller size covers the
        // detail part; a bare label has none.
        if (networkInfo.length() > normalText.length()) {
            spannableString.setSpan(new RelativeSizeSpan(0.9f), normalText.length() + 1, networkInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mNetworkStat.setText(spannableString);
    }

    private void handleUcrmNotConnected() {
        long nextConnectionPeriod = getExpectTimetToConnectUcrm();
        String disconnected = getResources().getString(R.string.network_notice_disconnected);
        // The countdown text is built even for -1 but is used only when the period is positive;
        // the seconds word comes from a plural resource keyed on the count cast to int.
        String disconnectedWithTime = disconnected + " - " + getResources().getString(R.string.network_notice_reconnect_in_x_seconds, getResources().getQuantityString(R.plurals.secCount, (int) nextConnectionPeriod, (int) nextConnectionPeriod));
        SpannableString spannableString;
        if (nextConnectionPeriod > 0) {
            spannableString = new SpannableString(disconnectedWithTime);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
            // With a 12-character label, red covers 0 to 12 and the 0.8 size starts at 13, the
            // dash of " - ", running to the end of the countdown.
            spannableString.setSpan(new RelativeSizeSpan(0.8f), disconnected.length() + 1, disconnectedWithTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            spannableString = new SpannableString(disconnected);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
        }
        mMainServerStat.setText(spannableString);
    }

    private void handleUcrmConnecting() {
        String disconnected = getResources().getString(R.string.network_notice_reconnecting);
        SpannableString spannableString = new SpannableString(disconnected);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
        mMainServerStat.setText(spannableString);
    }

    private void handleUcrmNormal() {
        String normal = getResources().getString(R.string.conn_label_stat_connected);
        SpannableString spannableString = new SpannableString(normal);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.StatusGreen)), 0, normal.length(), 0);
        mMainServerStat.setText(spannableString);
    }

    private void handlePhoneServiceNotConnected() {
        long nextConnectionPeriod = getExpectTimetToConnectPhoneService();
        String disconnected = getResources().getString(R.string.network_notice_disconnected);
        // Unlike the main server row, the seconds value is passed as a plain number string, with
        // no plural resource.
        String disconnectedWithTime = disconnected + " - " + getResources().getString(R.string.network_notice_reconnect_in_x_seconds, String.valueOf(nextConnectionPeriod));
        SpannableString spannableString;
        if (nextConnectionPeriod > 0) {
            spannableString = new SpannableString(disconnectedWithTime);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
            spannableString.setSpan(new RelativeSizeSpan(0.8f), disconnected.length() + 1, disconnectedWithTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        } else {
            spannableString = new SpannableString(disconnected);
            spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
        }
        mPhoneServerStat.setText(spannableString);
    }

    private void handlePhoneServiceConnecting() {
        String disconnected = getResources().getString(R.string.network_notice_reconnecting);
        SpannableString spannableString = new SpannableString(disconnected);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
        mPhoneServerStat.setText(spannableString);
    }

    private void handlePhoneServiceNormal() {
        String normal = getResources().getString(R.string.conn_label_stat_connected);
        SpannableString spannableString = new SpannableString(normal);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.StatusGreen)), 0, normal.length(), 0);
        mPhoneServerStat.setText(spannableString);
    }

    /**
     * The detail text is always present here, so both spans are applied unconditionally.
     */
    private void handleNoPhoneServiceLicense() {
        String disconnected = getResources().getString(R.string.network_notice_disconnected);
        String disconnectedWithTime = disconnected + " - " + getResources().getString(R.string.permission_no_voice_license);
        SpannableString spannableString;
        spannableString = new SpannableString(disconnectedWithTime);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, disconnected.length(), 0);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), disconnected.length() + 1, disconnectedWithTime.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhoneServerStat.setText(spannableString);
    }

    /**
     * Opens the advanced settings screen with the "ADVANCED_TAB" extra set to "TAB_NETWORK".
     */
    public void onClick3gConfigBtn(View v) {
        Intent intent = new Intent(ConnectionRetryActivity.this, AdvanceSettingsActivity.class);
        intent.putExtra("ADVANCED_TAB", "TAB_NETWORK");
        startActivity(intent);
    }

    /**
     * Opens the system Wi-Fi settings screen.
     */
    public void onClickWifiConfigBtn(View v) {
        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * If either service is not running, this starts only the missing ones and returns without
     * posting a reconnect, so a further tap is needed for that. Otherwise a logged-in, connected
     * main server leads to a phone reconnect post, and anything else leads to a main server
     * reconnect post; each is delayed 500 ms on refreshHandler.
     */
    public void onClickRetry(View v) {
        Log.i(TAG, "Receive Reconnect Request");
        boolean needStartService = false;
        Context context = getApplicationContext();
        boolean[] isServiceRunning = ServiceHelper.isTwoServiceRunning(context, this.getClass().getSimpleName());

        if (!isServiceRunning[0]) {
            needStartService = true;
            Log.i(TAG, "ServiceHelper.isAppOnForeground: " + ServiceHelper.isAppOnForeground(context));
            ServiceHelper.startService(context, this.getClass().getSimpleName(), false);
        }

        if (!isServiceRunning[1]) {
            needStartService = true;
            PhoneAgent.getInstance(context).enableService();
        }

        if (needStartService) {
            return;
        }

        boolean isConnected = WebAgent.getInstance(this).isConnected();
        boolean isLogin = WebAgent.isLogin;
        Log.i(TAG, "Reconnect Request getWebAgent().isConnected(): " + isConnected + ", WebAgent.isLogin:" + isLogin);

        if (isConnected && isLogin) {
            Log.i(TAG, "Reconnect Request PhoneAgent.isRegistered: " + PhoneAgent.isRegistered);
            // A registration state of exactly 2 skips the phone reconnect; every other value posts
            // it.
            if (PhoneAgent.isRegistered != 2) {
                refreshHandler.postDelayed(reconnectPhoneTimer, 500L);
            } else {
                Log.i(TAG, "Reconnect Request PhoneAgent skip!");
            }
        } else {
            refreshHandler.postDelayed(reconnectUcrmTimer, 500L);
        }
    }
}
