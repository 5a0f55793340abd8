/*
 * Abstract base for phone-call screens. onCreate starts a background HandlerThread for DTMF work,
 * creates a main-thread handler and a DTMF handler, and registers with EventBus. It then hands off
 * to the subclass through initialView and then doAction with the launching intent; onDestroy quits
 * the thread, unregisters, and drops any photo download runner. Caller photos show a local icon at
 * once, and a downloaded bitmap replaces it when the contact has a photo. The microphone and
 * camera checks share one pending permissionAction: it runs once the permissions are granted, or
 * is rejected on cancel or denial, and is cleared after either outcome.
 */
package com.torbeto.mobile.ezuc.phone;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.ServiceHelper;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PhotoTask;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class BasePhoneActivity extends FragmentActivity {
    /**
     * This one request code serves both the microphone request and the camera-plus-microphone
     * request; onRequestPermissionsResult does not look at requestCode.
     */
    private static final int MY_PERMISSIONS_REQUEST_DIALOUT = 1;

    private static class DialogTag{
        private static final String PERMISSION_DENY = "permissionDeny";
    }

    /**
     * Posts to the main thread, while mDtmfHandler posts to dtmfThread; both are null until
     * onCreate runs.
     */
    protected Handler mHandler = null;
    protected Handler mDtmfHandler = null;

    protected HandlerThread dtmfThread = null;
    protected ImageView mCallerPhoto;
    private TaskRunner taskRunner;
    /**
     * Set by a subclass before it calls a check method; it is consumed once, by execute or by
     * reject, and then set back to null.
     */
    protected PermissionAction permissionAction = null;
    protected abstract void initialView(Bundle savedInstanceState);
    protected abstract void doAction(Intent intent);

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        Log.i(getClass().getSimpleName(), "PhoneActivity dispatchKeyEvent " + ev.getKeyCode());
        CallLine currCall = getPhoneAgent().getCurrentCallLine();
        // Returning false without calling super stops the back key from reaching the window while
        // a call is dialing or ringing, so it cannot close the screen; other keys and other states
        // pass through.
        if(ev.getKeyCode() == KeyEvent.KEYCODE_BACK && (currCall.getState() == CallState.OUTGOING_CALL || currCall.getState() == CallState.INCOMING_CALL)){
            return false;
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(getClass().getSimpleName(), "PhoneActivity onResume.................");
        ServiceHelper.checkServiceStatus(getApplicationContext(),getClass().getSimpleName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        dtmfThread = new HandlerThread("torbeto_phone_dtmf");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // running.
        dtmfThread.start();
        mHandler = new Handler(Looper.getMainLooper());
        mDtmfHandler = new Handler(dtmfThread.getLooper());
        EventBus.getDefault().register(this);
        // The subclass builds its views before doAction runs, so the action can rely on views such
        // as mCallerPhoto.
        initialView(savedInstanceState);
        doAction(getIntent());
    }

    private void photoCleanup(){
        if(mCallerPhoto != null){
            // Resets the resource, bitmap, drawable and tag, so no image or tag from the previous
            // contact is left on the view.
            mCallerPhoto.setImageResource(0);
            mCallerPhoto.setImageBitmap(null);
            mCallerPhoto.setImageDrawable(null);
            mCallerPhoto.setTag(null);
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        if (dtmfThread != null) {
            dtmfThread.quit();
            dtmfThread = null;
        }
        photoCleanup();
        EventBus.getDefault().unregister(this);
        if(taskRunner != null){
            taskRunner.onDestroy();
            taskRunner = null;
        }
        mCallerPhoto = null;
    }

    protected void fetchPhoto(LiteContact contact) {
        // The previous runner is destroyed and dropped before anything else, so only the runner of
        // the latest request is held.
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
        // With a null contact only the default icon is set and nothing is downloaded.
        if(contact == null){
            ViewUtils.setDefaultIcon(this, mCallerPhoto);
            return;
        }

        ViewUtils.setContactIcon(this, contact, mCallerPhoto);
        // The icon set above stays in place when the photo flag is false or the download returns
        // null.
        if (contact.isPhotoFlag()) {
            taskRunner = MyApplication.newTaskRunner();
            taskRunner.executeAsync(new PhotoTask(this, "/ucrm/employee/showBigPhoto?employeeId=", contact.getId(), contact.getJid()), new TaskRunner.Callback<Bitmap>() {
                @Override
                public void onComplete(Bitmap bitmap) {
                    // mCallerPhoto is null after onDestroy, so a download that finishes after the
                    // screen is gone leaves the view alone.
                    if (bitmap != null && mCallerPhoto != null) {
                        photoCleanup();
                        mCallerPhoto.setImageBitmap(bitmap);
                    } else {
                        Log.i(this.getClass().getSimpleName(), "load image fail");
                    }
                }
            });
        }
    }

    protected void fetchPhoto(LiteMyContact myContact) {
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
        if(myContact == null){
            ViewUtils.setDefaultIcon(this, mCallerPhoto);
            return;
        }

        ViewUtils.setMyContactIcon(this, myContact, mCallerPhoto);
        if (myContact.isPhotoFlag()) {
            taskRunner = MyApplication.newTaskRunner();
            // Uses the contact path and passes the id's decimal string as the last argument, where
            // the employee version passes the jid; a failed download is not logged here.
            taskRunner.executeAsync(new PhotoTask(this, "/ucrm/contact/showBigPhoto?contactId=", myContact.getId(), String.valueOf(myContact.getId().longValue())), (bitmap) -> {
                if (bitmap != null && mCallerPhoto != null) {
                    photoCleanup();
                    mCallerPhoto.setImageBitmap(bitmap);
                }
            });
        }
    }

    public void checkMicPermission(){
        // If the microphone is already granted, the pending action runs at once; otherwise a
        // non-cancelable dialog explains the need before the system prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.permission_use_mic, getString(R.string.app_name)))
                .setCancelable(false)
                .setTitle(R.string.permission_phone_voice_call_title)
                .setPositiveButton(R.string.common_btn_ok, (dialog1, which) -> {
                    dialog1.dismiss();
                    List<String> permissionList = new ArrayList<>();
                    // Checks again when OK is clicked, since the permission may have been granted
                    // while the dialog was open; in that case the action runs without a system
                    // request.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionList.add(Manifest.permission.RECORD_AUDIO);
                    }

                    if (!permissionList.isEmpty()) {
                        // 进行权限请求
                        requestPermissions(permissionList.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                    } else {
                        if(permissionAction != null){
                            permissionAction.execute();
                            permissionAction = null;
                        }
                    }
                })
                .setNegativeButton(R.string.common_btn_cancel, (dialog12, which) -> {
                    dialog12.dismiss();
                    // Cancel rejects the pending action instead of asking for the permission.
                    if(permissionAction != null){
                        permissionAction.reject();
                        permissionAction = null;
                    }
                });
            android.app.AlertDialog display = dialog.create();
            display.setCanceledOnTouchOutside(false);
            display.show();
        } else {
            if(permissionAction != null){
                permissionAction.execute();
                permissionAction = null;
            }
        }
    }

    /**
     * Follows the same flow as checkMicPermission, but a missing camera or a missing microphone
     * opens the dialog, and only the permissions still missing are requested, camera first.
     */
    public void checkMicVideoPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setMessage(getString(R.string.permission_use_camera_mic, getString(R.string.app_name)))
                    .setCancelable(false)
                    .setTitle(R.string.permission_phone_video_call_title)
                    .setPositiveButton(R.string.common_btn_ok, (dialog1, which) -> {
                        dialog1.dismiss();
                        List<String> permissionList = new ArrayList<>();
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(Manifest.permission.CAMERA);
                        }
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            permissionList.add(Manifest.permission.RECORD_AUDIO);
                        }

                        if (!permissionList.isEmpty()) {
                            // 进行权限请求
                            requestPermissions(permissionList.toArray(new String[0]), MY_PERMISSIONS_REQUEST_DIALOUT);
                        } else {
                            if(permissionAction != null){
                                permissionAction.execute();
                                permissionAction = null;
                            }
                        }
                    })
                    .setNegativeButton(R.string.common_btn_cancel, (dialog12, which) -> {
                        dialog12.dismiss();
                        if(permissionAction != null){
                            permissionAction.reject();
                            permissionAction = null;
                        }
                    });
            android.app.AlertDialog display = dialog.create();
            display.setCanceledOnTouchOutside(false);
            display.show();
        } else {
            if(permissionAction != null){
                permissionAction.execute();
                permissionAction = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // First pass: the first denied result rejects the action and stops; if all are granted the
        // action runs and the method returns. Empty arrays skip this pass and leave
        // permissionAction pending.
        if (permissions.length > 0 && grantResults.length > 0) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(() -> {
                        if(permissionAction != null){
                            permissionAction.reject();
                            permissionAction = null;
                        }
                    });
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                runOnUiThread(() -> {
                    if(permissionAction != null){
                        permissionAction.execute();
                        permissionAction = null;
                    }
                });
                return;
            }
        }

        // Reached only after a denial or with empty arrays. Each denied microphone or camera entry
        // for which no rationale should be shown gets a warning. Example: camera granted and
        // microphone denied with no rationale means the action is rejected above, then the
        // microphone warning is built here.
        for (int i = 0; i < grantResults.length; i++) {
            int grantResult = grantResults[i];
            // 判断每个权限
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // 当有一个权限被用户拒绝时，再判断一下是否点击了不再提醒
                if(permissions[i].equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)){
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        // case: 勾选了权限拒绝
                        String permissionTitle = getString(R.string.permission_title_no_microphone);
                        String permissionMsg = getString(R.string.permission_msg_no_microphone, getString(R.string.app_name));
                        showPermissionWarningDialog(permissionTitle, permissionMsg);
                    }
                } else if(permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)){
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // case: 勾选了权限拒绝
                        String permissionTitle = getString(R.string.permission_title_no_camera);
                        String permissionMsg = getString(R.string.permission_msg_no_camera, getString(R.string.app_name));
                        showPermissionWarningDialog(permissionTitle, permissionMsg);
                    }
                }
            }
        }
    }

    /**
     * Holds at most one warning dialog; while it exists, later warnings are skipped, so if both
     * permissions are permanently denied, only the first gets a dialog.
     */
    private Dialog mNoPermissionDialog;

    private void dismissPermissionDialog() {
        if (mNoPermissionDialog != null) {
            mNoPermissionDialog.dismiss();
            // Clearing the field allows a later warning to be created.
            mNoPermissionDialog = null;
        }
    }

    private void showPermissionWarningDialog(String titleString, String messageString) {
        if (mNoPermissionDialog != null) {
            return;
        }
        // The dialog is created here with a single OK button under the PERMISSION_DENY tag, and
        // both that button and dismissal clear the field.
        mNoPermissionDialog = DialogUtil.createSimpleMessageDialog(this, titleString, messageString);
        DialogUtil.setButton(DialogTag.PERMISSION_DENY, mNoPermissionDialog, null, null,
                getString(R.string.common_btn_ok), v -> dismissPermissionDialog());
        // back dismiss
        mNoPermissionDialog.setOnDismissListener(dialog -> dismissPermissionDialog());
    }

    public WebAgent getWebAgent(){
        // Passes this activity as the context when getting the shared WebAgent instance.
        return WebAgent.getInstance(this);
    }

    public PhoneAgent getPhoneAgent(){
        // Passes this activity as the context when getting the shared PhoneAgent instance.
        return PhoneAgent.getInstance(this);
    }
}
