/*
 * Shows a chat video message full screen and plays it with a MediaPlayer drawn on a SurfaceView.
 * onCreate finds the Message, shows its Base64 preview, then plays from the message's local path,
 * else from a cached copy, else starts a DownloadFileTask whose callback prepares the player once
 * the file arrives. Playback needs two events in either order: onPrepared sets mPrepared and
 * surfaceCreated sets mCreated, and each calls startPlay, so whichever comes second starts the
 * video. A long press opens a function bar to forward the video through the contacts picker and
 * the result launcher, or to save it to the media store after a storage permission check.
 */
package com.torbeto.mobile.ezuc.chat;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MsgKey;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlayVideoActivity extends FragmentActivity implements SurfaceHolder.Callback,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Request code passed to requestPermissions for the storage permission;
     * onRequestPermissionsResult acts on the grant results without comparing it.
     */
    private final static int MY_PERMISSIONS_REQUEST_DIALOUT = 1;

    private SurfaceView mSurfaceView;
    private NormalImageView mImageView;
    private MediaPlayer mPlayer;

    /**
     * Set to true by onPrepared and never reset; together with mCreated it gates startPlay and the
     * touch-to-pause handler.
     */
    private boolean mPrepared;
    /**
     * True only while the SurfaceView's surface exists; surfaceCreated sets it and
     * surfaceDestroyed clears it.
     */
    private boolean mCreated;

    /**
     * Registered in onCreate, before the activity starts, as registerForActivityResult requires;
     * every picker mode in showPickerDialog hands it to the contacts picker, so forwarding results
     * arrive in its callback.
     */
    private ActivityResultLauncher<Intent> launcher;
    /**
     * Kept so onDestroy can abort a download still running when the screen closes.
     */
    private DownloadFileTask mDownloadTask;

    /**
     * A main type of 0 means the message is loaded from the local chat store; any other value
     * means it is looked up in ChatRoomActivity.customerHistoryList.
     */
    private MsgKey msgKey;
    private Message mMsg;
    private String chatId;
    private ImageView mPlayHint;
    private TextView mTxtFileStatus;
    private ViewGroup layoutFunction;
    private ProgressBar mProgressBar;
    /**
     * Non-null while a permission warning dialog exists; showPermissionWarningDialog returns early
     * when it is set, so at most one is created at a time.
     */
    private Dialog mNoPermissionDialog;
    private View imgBlur;
    private Dialog mPickerDialog;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Draw edge to edge; the insets listener below pads the content.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Acts only on RESULT_OK with result data; copies mMsg's display name, size, preview
        // content, download URL, MIME type, duration and extra info into one ChatSendFileTask for
        // all chosen receivers.
        launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() ==  Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            // There are no request codes
                            Intent data = result.getData();

                            String fileName = mMsg.getFileNameForDisp();
                            long fileSize = mMsg.getFileSizeToCal();
                            String content = mMsg.getContent();
                            String fileDownloadURL = mMsg.getFileDownloadURL();
                            String mimeType = mMsg.getMimeType();
                            long duration = mMsg.getDuration();
                            String extraMsgInfo = mMsg.getExtraMsgInfo();

                            File fileToSend = new File(mMsg.getFileLocalPathToFetch());
                            // With no stored preview but the video on disk, a frame is taken as a
                            // thumbnail, compressed to JPEG at quality 50 and Base64 encoded, the
                            // same form the preview is read in onCreate.
                            if (fileToSend.exists() && content == null) {
                                Bitmap bitmap = AppUtils.createVideoThumbnail(fileToSend.getAbsolutePath());
                                if (bitmap != null) {
                                    byte[] newBy = FileUtil.convertBitmapToByteArray(bitmap, Bitmap.CompressFormat.JPEG, 50);
                                    content = Base64.encodeToString(newBy, Base64.DEFAULT);
                                }
                            }

                            Bundle bundle = data.getExtras();
                            // Each JID in the picker's "jidList" extra becomes one ChatReceiver;
                            // an absent or empty list sends nothing and only hides the bar.
                            ArrayList<String> jidList = bundle.getStringArrayList("jidList");
                            if (jidList != null && !jidList.isEmpty()) {
                                List<ChatReceiver> chatReceivers = new ArrayList<>();
                                for (String each : jidList) {
                                    chatReceivers.add(new ChatReceiver(each));
                                }
                                ChatSendFileTask task = new ChatSendFileTask(chatReceivers, fileName, fileSize, content, ChatRoomDBConst.MSG_TYPE_VIDEO);
                                if (StringUtils.isNotBlank(mimeType)) {
                                    task.setMimeType(mimeType);
                                }
                                task.setFileExtraInfo(extraMsgInfo);
                                task.setFileDownloadUrl(fileDownloadURL);
                                task.setDuration(duration);

                                // A single send task carries every receiver, so one call forwards
                                // to all of them.
                                WebAgent.getInstance(this).sendChatFile(task);

                                // start the chat room
                                if (!chatReceivers.isEmpty()) {
                                    // Opens the chat of the last receiver picked; for a list [a,
                                    // b, c] the chat with c is started.
                                    AppUtils.startChat(this, chatReceivers.get(chatReceivers.size() - 1).getReceiverJid(), null);
                                }
                            }

                            // Any picker, forward, cancel would hide the menu
                            hideFunctionBar();
                        }
                    }
                });
        // only hide system ui on fullscreen mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //hide status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_video);

        //If StatusBar is present, avoid tapping the top of the screen
        //view by its height
        View contentView = findViewById(R.id.entire_view);
        // The layout's own padding is captured once so each inset dispatch adds insets to the
        // original values; with top padding 8 and a 24 px status bar the top stays 32 on every
        // dispatch instead of growing.
        final int contentLeft = contentView.getPaddingLeft();
        final int contentTop = contentView.getPaddingTop();
        final int contentRight = contentView.getPaddingRight();
        final int contentBottom = contentView.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

            // The bottom takes the larger of navigation bar and keyboard insets; with a 48 px bar
            // and a 300 px keyboard the padding is 300.
            int bottomPadding = Math.max(insets.bottom, ime.bottom);
            v.setPadding(contentLeft + insets.left,
                contentTop + insets.top,
                contentRight + insets.right,
                contentBottom + bottomPadding);

            // Insets are returned unconsumed so child views can still read them.
            return windowInsets;
        });

        RelativeLayout surfaceLyt = findViewById(R.id.entire_view);
        surfaceLyt.setOnLongClickListener(this);
        // ACTION_DOWN pauses only a prepared player playing on a live surface and shows the play
        // hint; returning false leaves the event to the view's own handling, which is what detects
        // the long press for onLongClick.
        surfaceLyt.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mPrepared && mCreated && (mPlayer != null) && mPlayer.isPlaying()) {
                    mPlayer.pause();
                    mPlayHint.setVisibility(View.VISIBLE);
                }
                // performClick is called so accessibility services see the touch as a click.
                v.performClick();
            }
            return false;
        });

        mSurfaceView = findViewById(R.id.content);
        mImageView = findViewById(R.id.imageView);
        mProgressBar = findViewById(R.id.progressbar);
        mProgressBar.setVisibility(View.GONE);

        mPlayHint = findViewById(R.id.playHint);
        // The size is re-applied before resuming; startPlay itself does nothing until the player
        // is prepared and the surface exists.
        mPlayHint.setOnClickListener(v-> {
            if (mPlayer != null) {
                int videoWidth = mPlayer.getVideoWidth();
                int videoHeight = mPlayer.getVideoHeight();
                setVideoSize(videoWidth, videoHeight);
            }
            startPlay();
        });
        mTxtFileStatus = findViewById(R.id.txtFileStatus);
        mTxtFileStatus.setVisibility(View.GONE);

        layoutFunction = findViewById(R.id.layoutFunction);
        layoutFunction.setVisibility(View.GONE);
        View btnForward = findViewById(R.id.btnForward);
        // Forwarding is offered only when the stored preferences grant chat actions; saving is
        // always available.
        if (PreferencesUtil.hasChatActionPermission(this)) {
            btnForward.setVisibility(View.VISIBLE);
        } else {
            btnForward.setVisibility(View.GONE);
        }
        View btnSaveAs = findViewById(R.id.btnSaveAs);

        View btnCancel = this.findViewById(R.id.btn_cancel);

        //set click event for share button
        btnForward.setOnClickListener(this);
        btnSaveAs.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        imgBlur = this.findViewById(R.id.imgBlur);
        imgBlur.setVisibility(View.GONE);
        imgBlur.setOnClickListener(this);

        // The player and its listeners exist before the surface callback is registered and before
        // a data source is set, so surfaceCreated and onPrepared always find it.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);
        mPrepared = false;
        mCreated = false;
        mSurfaceView.getHolder().addCallback(this);

        // Intent extras: "chatId", "mainType" (default 0) and "messageId" (default -1).
        this.chatId = getIntent().getStringExtra("chatId");
        int msgType = getIntent().getIntExtra("mainType", 0);
        long msgId = getIntent().getLongExtra("messageId", -1);

        msgKey = new MsgKey(msgType, msgId);
        if (msgKey.getMainType() == 0) {
            mMsg = ChatRoomManager.getMsg(this, msgId);
        } else {
            // for customer chat history list
            for (Message m : ChatRoomActivity.customerHistoryList) {
                if (m.getId() == msgId) {
                    mMsg = m;
                    break;
                }
            }
        }

        // Content holds the Base64 preview image; it shows until a play path hides the image view.
        String previewImage = mMsg.getContent();
        if (previewImage != null) {
            mImageView.setLocalImageData(previewImage, null);
        }

        // Sources are tried in order: the message's own local path, then a cached copy in the
        // app's media folder, then a download.
        File localVideoFile = new File(mMsg.getFileLocalPathToFetch());
        if (localVideoFile.exists()) {
            Log.d(getClass().getSimpleName(), "Local file exists, ready to play directly ..." + localVideoFile.getAbsolutePath());
            try {
                mImageView.setVisibility(View.GONE);
                mPlayer.setDataSource(localVideoFile.getAbsolutePath());
                // prepareAsync returns at once; onPrepared fires later and starts playback if the
                // surface is ready.
                mPlayer.prepareAsync();
            } catch (Throwable ex) {
                Log.e(getClass().getSimpleName(), ex.getLocalizedMessage(), ex);
                ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
            }
            // Returning here skips the download logic below.
            return;
        }

        String fullUrl = mMsg.getFileDownloadURL();
        if (StringUtils.isBlank(fullUrl)) {
            ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
            return;
        }
        int ucrmPos = fullUrl.indexOf("/ucrm");
        if (ucrmPos == -1) {
            ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
            return;
        }

        final File videoInOwnDir = MediaFileUtil.getFileToDisplay(this, chatId, mMsg.getMainType(), mMsg.getId(), fullUrl, mMsg.getFileNameForDisp());
        // A zero-length file counts as not downloaded and falls through to a fresh download.
        if (videoInOwnDir.exists() && videoInOwnDir.length() > 0) {
            Log.d(getClass().getSimpleName(), "fileAlreadyDownload, ready to play directly ..." + videoInOwnDir.getAbsolutePath());
            try {
                mImageView.setVisibility(View.GONE);
                mPlayer.setDataSource(videoInOwnDir.getAbsolutePath());
                mPlayer.prepareAsync();
            } catch (Throwable ex) {
                Log.e(getClass().getSimpleName(), ex.getLocalizedMessage(), ex);
                ToastUtil.show(this, getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
            }
        } else {
            Log.d(getClass().getSimpleName(), "Local file does not exist, ready to download, url is "+ fullUrl);
            // File does not exist, create local file and start download background task
            final File localFile = MediaFileUtil.getActualMediaFile(this, chatId, mMsg.getMainType(), mMsg.getId());
            String imageDownloadURL = "https://"+ CommonUtil.getHttpsIpPort(this) + fullUrl.substring(ucrmPos);
            Log.d(getClass().getSimpleName(), "-----------imageDownloadURL:"+imageDownloadURL);

            mDownloadTask = new DownloadFileTask(this, imageDownloadURL, localFile, new VideoDownloadFileTaskCallBack(localFile));
            // The task runs in the background and reports through VideoDownloadFileTaskCallBack.
            mDownloadTask.executeOnExecutor();
        }
    }

    /**
     * Any long press on the content opens the bar; returning false reports the press as not
     * consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        showFunctionBar();
        return false;
    }

    @Override
    public void onClick(View view) {
        // The blur overlay and the cancel button both close the bar.
        if (view.getId() == R.id.imgBlur || view.getId() == R.id.btn_cancel) {
            hideFunctionBar();
        } else if (view.getId() == R.id.btnForward) {
            showPickerDialog();
        } else if (view.getId() == R.id.btnSaveAs) {
            checkStoragePermission();
        }
    }

    /**
     * The blur overlay is shown with the bar so a tap outside it reaches onClick and hides the bar
     * again.
     */
    private void showFunctionBar() {
        imgBlur.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        imgBlur.setVisibility(View.VISIBLE);
        layoutFunction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_in_from_down));

        layoutFunction.setVisibility(View.VISIBLE);
    }

    private void hideFunctionBar() {
        imgBlur.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        imgBlur.setVisibility(View.GONE);
        layoutFunction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_out_to_down));
        layoutFunction.setVisibility(View.GONE);
    }

    /**
     * Any open picker is dismissed first so only one exists; list positions 0 to 4 map to picker
     * modes in the order of R.array.picker_options_chat_forward, so that array and the switch must
     * stay in step.
     */
    public void showPickerDialog() {
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        String[] forwardTypes = getResources().getStringArray(R.array.picker_options_chat_forward);
        PickerDialogListAdapter listAdaper = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
        ArrayList<String> types = new ArrayList<>(Arrays.asList(forwardTypes)); // create a new list in heap
        listAdaper.setContent(types);

        mPickerDialog = DialogUtil.createSimpleListViewDialog(this, this.getString(R.string.chat_contact_selection), (l, v, pos, id) -> {
            switch (pos) {
                case 0:
                    AppUtils.showContactsPicker(this, this.chatId, SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1, launcher);
                    break;
                case 1:
                    AppUtils.showContactsPicker(this, this.chatId, SelectContactsActivity.PickerMode.Favoirte.name(), false,1, launcher);
                    break;
                case 2:
                    AppUtils.showContactsPicker(this, this.chatId, SelectContactsActivity.PickerMode.MyChatRoom.name(), false,1, launcher);
                    break;
                case 3:
                    AppUtils.showContactsPicker(this, this.chatId, SelectContactsActivity.PickerMode.ConferenceRoom.name(), false,1, launcher);
                    break;
                case 4:
                    AppUtils.showContactsPicker(this, this.chatId, SelectContactsActivity.PickerMode.Empolyee.name(), false,1, launcher);
                    break;
            }
            // The dialog closes after any selection, including a position with no matching case.
            if (mPickerDialog != null) {
                mPickerDialog.dismiss();
                mPickerDialog = null;
            }
        }, listAdaper);
    }

    /**
     * From Android Q (API 29) up no write permission is required, so the name is null and saving
     * proceeds at once; below Q an ungranted permission is requested and saving resumes in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        final String writeExtStorag = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? permission.WRITE_EXTERNAL_STORAGE
                : null;

        if (writeExtStorag != null &&
                checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { permission.WRITE_EXTERNAL_STORAGE },
                    MY_PERMISSIONS_REQUEST_DIALOUT);
            return;
        }

        saveVideoAs();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Saving runs only when every returned result is granted; empty arrays, as from an
        // interrupted request, fall through to the denial loop, which then has nothing to check.
        if (permissions.length > 0
                && grantResults.length > 0) {
            boolean allGranted = true;
            for (int each : grantResults) {
                if (each != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                runOnUiThread(this::saveVideoAs);
                return;
            }
        }

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                    && permissions[i].equalsIgnoreCase(permission.WRITE_EXTERNAL_STORAGE)) {
                // After a denial, a false rationale flag means the system will not ask again, so a
                // warning is built instead.
                if (!shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                    String msg = getString(R.string.permission_msg_no_storeage, getString(R.string.app_name));
                    showPermissionWarningDialog(getString(R.string.permission_title_no_storeage), msg);
                }
            }
        }
    }

    /**
     * Holds the tag passed to DialogUtil for the warning dialog's single button.
     */
    private static class DialogTag {
        private final static String PERMISSION_DENY 	= "permissionDeny";
    }

    private void dismissPermissionDialog() {
        if (mNoPermissionDialog != null) {
            mNoPermissionDialog.dismiss();
            mNoPermissionDialog = null;
        }
    }

    /**
     * Both the OK button and the dismiss listener clear mNoPermissionDialog, so a later denial can
     * build a new warning.
     */
    private void showPermissionWarningDialog(String title, String msg) {
        if (mNoPermissionDialog != null) {
            return;
        }

        String singleBtnName = this.getString(R.string.common_btn_ok);

        mNoPermissionDialog = DialogUtil.createSimpleMessageDialog(this, title, msg);
        DialogUtil.setButton(DialogTag.PERMISSION_DENY, mNoPermissionDialog, null, null, singleBtnName,
                v -> dismissPermissionDialog()
        );
        mNoPermissionDialog.setOnDismissListener(dialogInterface -> dismissPermissionDialog());
    }

    private void saveVideoAs() {
        // Prefers the message's own local file and falls back to the cached display copy; if
        // neither exists nothing is saved and no toast shows, but the bar still hides.
        File fileToSave = new File(mMsg.getFileLocalPathToFetch());
        if (!fileToSave.exists()) {
            fileToSave = null;
        }
        if (fileToSave == null) {
            fileToSave = MediaFileUtil.getFileToDisplay(this, chatId, mMsg.getMainType(), mMsg.getId(), mMsg.getFileDownloadURL(), mMsg.getFileNameForDisp());
        }

        if (fileToSave.exists()) {
            try {
                AppUtils.saveVideoToMediaStore(this, fileToSave, mMsg.getMimeType());
                ToastUtil.show(this, getString(R.string.media_video_save_to_local_done), Toast.LENGTH_SHORT);
            } catch (Throwable ex) {
                Log.e(getClass().getSimpleName(), "ERROR:" + ex.getLocalizedMessage(), ex);
                // The failure toast includes the source path and stays longer than the success
                // toast.
                ToastUtil.show(this, getString(R.string.media_save_to_local_failed) + " (" + fileToSave.getAbsolutePath() + ")", Toast.LENGTH_LONG);
            }
        }

        hideFunctionBar();
    }

    /**
     * The download is aborted and the player stopped and released; nulling mPlayer makes the
     * surface callbacks' null checks skip it afterwards.
     */
    @Override
    protected void onDestroy() {
        Log.i(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();

        if (mImageView != null) {
            mImageView.onDestroy();
            mImageView = null;
        }

        if (mDownloadTask != null) {
            mDownloadTask.abort();
            mDownloadTask = null;
        }

        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The display is attached on each surface change, after surfaceCreated, so rendering follows
     * the current holder.
     */
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k)
    {
        Log.i(getClass().getSimpleName(), "surfaceChanged");
        if (mPlayer != null)
            mPlayer.setDisplay(surfaceholder);
    }

    /**
     * If the player is already prepared, this is the event that starts playback; otherwise
     * onPrepared will.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.i(getClass().getSimpleName(), "surfaceCreated");

        // mCreated is reset to false in surfaceDestroyed.
        mCreated = true;
        startPlay();
    }

    /**
     * isPlaying is checked only when prepared; the display is detached so the player no longer
     * refers to the destroyed surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i(getClass().getSimpleName(), "surfaceDestroyed");
        mCreated = false;
        if (mPlayer != null) {
            if (mPrepared && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mPlayer.setDisplay(null);
        }
    }

    /**
     * Sizes the surface from the video's dimensions before starting, then starts only if the
     * surface already exists.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(getClass().getSimpleName(), "onPrepared");
        mPrepared = true;
        if (mPlayer != null) {
            int videoWidth = mPlayer.getVideoWidth();
            int videoHeight = mPlayer.getVideoHeight();
            setVideoSize(videoWidth, videoHeight);
        }
        startPlay();
    }

    /**
     * Fits the video inside the screen keeping its aspect ratio: on 1080x2280 (ratio 2.11) a
     * 1920x1080 video (0.5625) fills the width, giving 1080x607; a 720x1600 video (2.22) fills the
     * height, giving 1026x2280.
     */
    private void setVideoSize(int videoWidth, int videoHeight) {
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        int width = 0;
        int height = 0;

        double videoRatio = (double) videoHeight / videoWidth;
        double screenRatio = (double) p.y / p.x;

        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        if (videoRatio > screenRatio) {
            width = (int) ((float) videoWidth / videoHeight * p.y);
            height = p.y;
        } else {
            width = p.x;
            height = (int) ((float) videoHeight / videoWidth * p.x);
        }
        params.width = width;
        params.height = height;

        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Landscape hides the status bar with FLAG_FULLSCREEN and portrait forces it back; the surface
     * is then refitted to the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // hide status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // show status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        setVideoSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
    }

    /**
     * Synchronized; starts only when prepared, the surface exists and the player is not already
     * playing, then hides the play hint.
     */
    private synchronized void startPlay()
    {
        if (mPrepared && mCreated) {
            if (mPlayer != null && !mPlayer.isPlaying()) {
                mPlayer.start();
                mPlayHint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, which leads it to call
     * onCompletion, so the play hint reappears.
     */
    @Override
    public boolean onError(MediaPlayer mp, int whatError, int extra) {
        Log.i(getClass().getSimpleName(), "onError called whatError:" + whatError + " extra : " + extra);
        if (whatError == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.i(getClass().getSimpleName(), "MEDIA_ERROR_SERVER_DIED");
        } else {
            Log.i(getClass().getSimpleName(), "MEDIA_ERROR_UNKNOWN");
        }
        return false;
    }

    /**
     * Shows the play hint; tapping it calls start again, which after completion replays from the
     * beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.i(getClass().getSimpleName(), "onCompletion called");
        mPlayHint.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the download task, possibly off the UI thread, so every view update is posted with
     * runOnUiThread; isCanceled, set by setCancel, stops every callback, including those already
     * posted.
     */
    class VideoDownloadFileTaskCallBack implements DownloadFileTaskCallBack {

        private boolean isCanceled;
        private String sizeStr;
        private final File file;

        public VideoDownloadFileTaskCallBack(File file) {
            this.isCanceled = false;
            this.file = file;
        }

        @Override
        public void setCancel() {
            this.isCanceled = true;
        }

        /**
         * The formatted size is kept in sizeStr for the progress and completion texts that follow.
         */
        @Override
        public void onFileLengthGot(int length) {
            if (this.isCanceled) {
                return;
            }
            sizeStr = AppUtils.calculateFileSize(length);
            runOnUiThread(() -> {
                mTxtFileStatus.setText(sizeStr);
                mTxtFileStatus.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onProgressUpdated(final int progress) {
            Log.i(getClass().getSimpleName(), "progress:" + progress);
            if (this.isCanceled) {
                return;
            }

            // Builds the status from the stored size and the progress value through the
            // media_file_status_format string.
            final String statusText = getString(R.string.media_file_status_format, sizeStr, progress);
            runOnUiThread(() -> mTxtFileStatus.setText(statusText));

        }

        @Override
        public void onDownloadFileCompleted() {
            if (this.isCanceled) {
                return;
            }
            // Checks isCanceled again at each hop, since cancellation can arrive between posting
            // and running.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    if (isCanceled) {
                        return;
                    }

                    final String statusText = getString(R.string.media_file_status_completed_format, sizeStr);
                    mTxtFileStatus.setText(statusText);

                    // A short-lived thread waits 500 ms, then posts the fade-out so the completed
                    // status stays briefly visible.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);	// sleep 500 ms and then disappear status
                            } catch (InterruptedException e) {}
                            if (isCanceled) {
                                return;
                            }
                            runOnUiThread(() -> {
                                if (isCanceled) {
                                    return;
                                }
                                mTxtFileStatus.startAnimation(AnimationUtils.loadAnimation(PlayVideoActivity.this, R.anim.chatroom_file_status_fade_out));
                                mTxtFileStatus.setVisibility(View.GONE);

                            });
                        }
                    }.start();

                    // The preview image is hidden and the downloaded file is prepared; onPrepared
                    // then starts playback once the surface exists.
                    try {
                        mImageView.setVisibility(View.GONE);
                        mPlayer.setDataSource(VideoDownloadFileTaskCallBack.this.file.getAbsolutePath());
                        mPlayer.prepareAsync();
                    } catch (Throwable e) {
                        Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
                    }
                }
            });
        }

        /**
         * Failure, cancellation and not-found each leave a distinct message visible in the status
         * text instead of fading it out.
         */
        @Override
        public void onDownloadFileFailed() {
            if (this.isCanceled) {
                return;
            }
            runOnUiThread(() -> {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                mTxtFileStatus.setText(getString(R.string.media_download_failed));
                mTxtFileStatus.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onDownloadFileCancel() {
            if (this.isCanceled) {
                return;
            }
            runOnUiThread(() -> {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                mTxtFileStatus.setText(getString(R.string.media_file_download_aborted));
                mTxtFileStatus.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onDownloadFileNotFound() {
            if (this.isCanceled) {
                return;
            }
            runOnUiThread(() -> {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                mTxtFileStatus.setText(getString(R.string.media_file_download_not_found));
                mTxtFileStatus.setVisibility(View.VISIBLE);
            });
        }
    }
}
