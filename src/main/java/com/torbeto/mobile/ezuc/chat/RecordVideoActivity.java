/*
 * Records a short video from the device camera into a file path handed in by the launching intent,
 * then lets the user play it back and either keep it, retake it or discard it. A TextureView
 * carries the live camera preview and a SurfaceView carries MediaPlayer playback;
 * switchToCaptureMode and switchToPreviewMode toggle which of them and which control bar is
 * visible. Control runs from the surface-texture callback that opens the camera, through the
 * capture button and permission check into startRecordVideo, and back out through stopRecordVideo,
 * whose recordingStateChange(false) releases the camera, prepares the player and shows the
 * preview. The camera, recorder, player, chosen sizes and rotation degree live in fields shared by
 * these steps, so the camera must be open and sized before recording starts, and it is released
 * before playback begins. Keeping the clip returns RESULT_OK, while cancelling deletes the file.
 */
package com.torbeto.mobile.ezuc.chat;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.view.DialogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for clicks, both surfaces, player preparation and completion,
 * and recorder info, and it moves between capture and preview modes by toggling view visibility.
 */
public class RecordVideoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener,
        TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaRecorder.OnInfoListener {
    /**
     * Request code for the camera and storage permissions.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_STORAGE = 1;

    /**
     * 8 * 1024 * 1024 is 8,388,608 bits per second; startRecordVideo uses it as a ceiling on the
     * profile's video bit rate, never as a floor.
     */
    private static final int VIDEO_MAX_BIT_RATE = 8 * 1024 * 1024; //8M

    /**
     * Byte threshold compared with the recorded file's length on Use: 30 * 1024 * 1024 is
     * 31,457,280 bytes, and any larger file asks for confirmation before it is kept.
     */
    private static final int SIZE_WARNING = 30 * 1024 * 1024; //30M

    /**
     * Confirmation dialog for oversized clips; it is dismissed and replaced on each new Use click
     * and dismissed again in onDestroy.
     */
    private Dialog mLargeFileConfirmDialog;

    private ImageView mCameraSwitch;

    private TextureView mTextureView;
    private TextView mBtnCancel;
    private ImageView mBtnCapture;
    private ImageView mBtnCaptureStop;
    /**
     * Size passed to MediaRecorder.setVideoSize; setCameraParameters chooses it from the supported
     * video sizes each time a camera opens.
     */
    public Camera.Size mVideoSize;
    /**
     * Camera preview size chosen in setCameraParameters; it also drives the TextureView's layout
     * size, and doHandleRotation leaves the camera view alone while it is null.
     */
    public Camera.Size mPreviewSize;
    private SurfaceView mSurfaceView;
    private ImageView mBtnPlay;
    private ImageView mBtnPlayStop;
    private TextView mBtnUse;
    private TextView mBtnRetake;
    private RelativeLayout mDurationLayout;
    private TextView mDuration;
    private TextView mRecordingHint;
    private RelativeLayout mRecordingControlLayout;
    private RelativeLayout mPreviewControlLayout;

    /**
     * Id of the open camera, passed to Camera.open and getCameraInfo; onStart and Retake reopen
     * this id, so the facing last chosen with the switch button is kept.
     */
    private int currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private MediaPlayer mPlayer;
    /**
     * Wall-clock milliseconds at which recording started; timeCount formats the elapsed time from
     * it.
     */
    private long mStartTime;
    private MediaRecorder mMediaRecorder;
    private Handler mHandler;
    /**
     * startPlay requires both flags: mPrepared is set by onPrepared, mCreated by surfaceCreated,
     * and releasePlayer clears both.
     */
    private boolean mPrepared;
    private boolean mCreated;
    /**
     * Rotation in degrees handed to MediaRecorder.setOrientationHint; setCameraOrientation sets
     * it, so it reflects the display rotation at the last change before recording started.
     */
    public int mDegree;
    private OrientationEventListener mOrientationEventListener = null;

    /**
     * Single permission-warning dialog; while it is non-null no further warning is shown.
     */
    private Dialog mNoPermissionDialog;

    /**
     * Repeat delays in milliseconds for timeCount (the duration text) and hintRunnable (the
     * blinking hint).
     */
    private static final int RECORDING_DURATION_PERIOD = 300;
    private static final int RECORDING_HINT_PERIOD = 450;
    /**
     * this field is used to store video destFile
     */
    private File destFile = null;

    public Camera mCamera;
    /**
     * Last display rotation applied to the camera; -1 matches no Surface.ROTATION_* value, so
     * resetting it in openCamera forces the next setCameraOrientation call to orient the newly
     * opened camera.
     */
    private int prev_rotation = -1;
    /**
     * Reposts itself every 300 ms to refresh the elapsed-time label; the chain runs until
     * recordingStateChange(false) removes it from mHandler, since nothing else stops it.
     */
    private final Runnable timeCount = new Runnable() {
        @Override
        public void run() {
            mDuration.setText(CommonUtil.getDurationByTime(mStartTime));
            mHandler.postDelayed(timeCount, RECORDING_DURATION_PERIOD);
        }
    };

    /**
     * Toggles the hint between VISIBLE and INVISIBLE every 450 ms to make it blink; like timeCount
     * it keeps rescheduling until its callbacks are removed.
     */
    private final Runnable hintRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRecordingHint.getVisibility() == View.INVISIBLE) {
                mRecordingHint.setVisibility(View.VISIBLE);
            } else {
                mRecordingHint.setVisibility(View.INVISIBLE);
            }
            mHandler.postDelayed(hintRunnable, RECORDING_HINT_PERIOD);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With decor fitting turned off the layout draws under the system bars, so the insets
        // listener below pads the root view itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_record);

        View rootView = findViewById(R.id.videoRecordRoot);
        // The starting padding is captured once, outside the listener, so each inset dispatch adds
        // insets to the layout's own padding instead of piling onto the previous result.
        int initialLeftPadding = rootView.getPaddingLeft();
        int initialTopPadding = rootView.getPaddingTop();
        int initialRightPadding = rootView.getPaddingRight();
        int initialBottomPadding = rootView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            // Insets that ignore visibility keep the space reserved even while hideSystemUI has
            // the bars hidden. The bottom takes the larger of nav bar and keyboard: a 126 px bar
            // with no keyboard pads 126, an 800 px keyboard pads 800.
            Insets systemBars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPadding = Math.max(systemBars.bottom, ime.bottom);

            view.setPadding(initialLeftPadding + systemBars.left,
                    initialTopPadding + systemBars.top,
                    initialRightPadding + systemBars.right,
                    initialBottomPadding + bottomPadding);

            return insets;
        });
        // Without a filePath extra destFile stays null: preview() then does nothing, and stopping
        // a recording returns to capture mode instead of preview.
        String filePath = getIntent().getStringExtra("filePath");
        if (filePath != null) {
            this.destFile = new File(filePath);
        }
        this.mTextureView = findViewById(R.id.content);
        mTextureView.setSurfaceTextureListener(this);
        mRecordingControlLayout = findViewById(R.id.recordingControlLayout);
        mPreviewControlLayout = findViewById(R.id.previewControlLayout);
        mBtnCapture = findViewById(R.id.btn_capture);
        mBtnCaptureStop = findViewById(R.id.btn_capture_stop);
        mBtnCancel = findViewById(R.id.btn_capture_cancel);
        mBtnCapture.setOnClickListener(this);
        mBtnCaptureStop.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mDuration = findViewById(R.id.recording_duration);
        mRecordingHint = findViewById(R.id.recording_in_process_hint);
        mDurationLayout = findViewById(R.id.durationLayout);
        mBtnRetake = findViewById(R.id.btn_retake);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnPlayStop = findViewById(R.id.btn_play_stop);
        mBtnUse = findViewById(R.id.btn_use);
        mBtnRetake.setOnClickListener(this);
        mBtnPlay.setOnClickListener(this);
        mBtnPlayStop.setOnClickListener(this);
        mBtnUse.setOnClickListener(this);
        mCameraSwitch = findViewById(R.id.btn_switch_camera);
        mCameraSwitch.setOnClickListener(this);
        // Main-looper handler that runs the two label runnables.
        mHandler = new Handler(Looper.getMainLooper());
        this.mSurfaceView = findViewById(R.id.previewContent);
        final SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // The screen starts in capture mode with the SurfaceView gone; the camera itself opens
        // later, once the TextureView's surface texture is available.
        switchToCaptureMode();
        hideSystemUI();
        mOrientationEventListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(final int orientation) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat; no resize happens then.
                if (orientation == -1) {
                    return;
                }
                // Called for every sensor reading; setCameraOrientation returns early while the
                // display rotation is unchanged, but the view resizing runs each time.
                doHandleRotation();
            }
        };

        // Without an orientation sensor the listener is never enabled, so views are sized only
        // when the camera opens and when the player is prepared.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    private void hideSystemUI() {
        // Sticky immersive mode with layout flags that let content sit under both bars; the window
        // flags below also request fullscreen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * this method is called when screen rotation is detected by OnOrientationChangeEventListener.
     */
    private void doHandleRotation() {
        // The branch follows the mode: a player exists only after a recording has been loaded for
        // preview, so the playback SurfaceView is refit; otherwise the camera TextureView is refit
        // and the camera's display orientation updated.
        if (this.mPlayer != null) {
            int videoWidth = mPlayer.getVideoWidth();
            int videoHeight = mPlayer.getVideoHeight();
            // Width and height stay 0 until the player knows the video size, and convertVideoSize
            // divides by them.
            if (videoWidth != 0 && videoHeight != 0) {
                int[] size = convertVideoSize(videoWidth, videoHeight);
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSurfaceView
                        .getLayoutParams();
                layoutParams.width = size[0];
                layoutParams.height = size[1];
                mSurfaceView.setLayoutParams(layoutParams);
            }
        } else if (mPreviewSize != null) {
            // Camera sizes are passed width then height in landscape and swapped in portrait, so
            // in portrait the size's height becomes the view width: a 1920x1080 preview is fitted
            // as 1080 wide by 1920 tall.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int[] size = convertVideoSize(mPreviewSize.height, mPreviewSize.width);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextureView
                        .getLayoutParams();
                layoutParams.width = size[0];
                layoutParams.height = size[1];
                mTextureView.setLayoutParams(layoutParams);
            } else {
                int[] size = convertVideoSize(mPreviewSize.width, mPreviewSize.height);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextureView
                        .getLayoutParams();
                layoutParams.width = size[0];
                layoutParams.height = size[1];
                mTextureView.setLayoutParams(layoutParams);
            }
            // Runs after the resize so the camera's display orientation follows the new rotation;
            // it does nothing while the rotation is unchanged or no camera is open.
            setCameraOrientation(this);
        }
    }

    /**
     * this method is used to play the video we recorded.
     */
    private void preview() {
        // Without a destination there is nothing to play, so mPlayer stays null and
        // doHandleRotation keeps resizing the camera view.
        if (destFile == null) {
            return;
        }
        // The player is prepared asynchronously: onPrepared sizes the view and seeks, and
        // surfaceChanged attaches the display. Failures from setDataSource or prepareAsync are
        // only logged, leaving a player that never becomes prepared, so Play presses are ignored.
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnPreparedListener(this);
        try {
            mPlayer.setDataSource(destFile.getAbsolutePath());
            mPlayer.prepareAsync();
        } catch (Throwable e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Parameters are applied and the orientation set before the preview texture is attached and
     * the preview started; only the IOException that setPreviewTexture can throw is caught and
     * logged here.
     */
    private void  openCamera(int cameraID, SurfaceTexture surface){
        try {
            currentCameraId = cameraID;
            mCamera = Camera.open(currentCameraId);
            prev_rotation = -1;
            setCameraParameters();
            setCameraOrientation(this);
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d("RecordVideoActivity","openCamera: " + e.getLocalizedMessage());
        }
    }

    /**
     * Releases the current camera before opening the other facing on the same surface texture; the
     * id toggles only between back and front.
     */
    public void switchCamera(){
        releaseCamera();
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
            openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, mTextureView.getSurfaceTexture());
        } else {
            openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, mTextureView.getSurfaceTexture());
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(getClass().getSimpleName(), "onSurfaceTextureAvailable size (" + width + "," + height + ")");
        // Every newly available surface texture starts with the back camera, whichever camera was
        // in use before.
        openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.i(getClass().getSimpleName(), "onSurfaceTextureSizeChanged width:" + width + " height:" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(getClass().getSimpleName(), "onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the surface texture itself; the camera is
        // released first so it no longer uses it.
        releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Chooses mPreviewSize and mVideoSize for the current screen, resizes the TextureView to the
     * preview, then applies the preview size and whichever picture size and auto modes the camera
     * supports.
     */
    private void setCameraParameters() {
        Camera.Parameters params = mCamera.getParameters();

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The nav-bar size is added back so sizes are matched against the full physical screen,
        // e.g. usable 1080x2274 with a 126 px bar gives 1080x2400.
        int navHeight = getNavigationBarHeight();
        int navWidth = getNavigationBarWidth();
        Log.i("RecordVideoActivity", "displaySize 1:" + displayMetrics.widthPixels + "," + displayMetrics.heightPixels
                + ",navHeight:" + navHeight + ",navWidth:" + navWidth);

        int displayWidth = displayMetrics.widthPixels + navWidth;
        int displayHeight = displayMetrics.heightPixels + navHeight;
        Log.i("RecordVideoActivity", "displaySize 2:" + displayWidth + "," + displayHeight);

        // May be null, in which case getTargetSize skips straight to the display-size searches.
        Camera.Size preferredPreviewVideoSize = params.getPreferredPreviewSizeForVideo();
        Log.i("RecordVideoActivity", "preferredPreviewVideoSize:" + (preferredPreviewVideoSize == null ? "none"
                : preferredPreviewVideoSize.width + "," + preferredPreviewVideoSize.height));

        // calculate camera preview size and video size according to supported size and display size
        this.mPreviewSize = getTargetSize("preview", params.getSupportedPreviewSizes(), params, displayWidth, displayHeight, preferredPreviewVideoSize);
        List<Camera.Size> supportedVideoSizes = params.getSupportedVideoSizes();
        // When getSupportedVideoSizes returns null the preview sizes are searched for the video
        // size too.
        this.mVideoSize = getTargetSize("video", supportedVideoSizes != null ? supportedVideoSizes : params.getSupportedPreviewSizes(), params, displayWidth, displayHeight, preferredPreviewVideoSize);

        Log.i("RecordVideoActivity", "previewSize:" + mPreviewSize.width + "," + mPreviewSize.height);
        Log.i("RecordVideoActivity", "videoSize:" + mVideoSize.width + "," + mVideoSize.height);

        // resize the Texture View to the Camera Preview Size
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int[] previewSize = convertVideoSize(mPreviewSize.height, mPreviewSize.width);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
            layoutParams.width = previewSize[0];
            layoutParams.height = previewSize[1];
            mTextureView.setLayoutParams(layoutParams);
        } else {
            int[] previewSize = convertVideoSize(mPreviewSize.width, mPreviewSize.height);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTextureView.getLayoutParams();
            layoutParams.width = previewSize[0];
            layoutParams.height = previewSize[1];
            mTextureView.setLayoutParams(layoutParams);
        }
        // Changes go to the local params copy and reach the camera only through setParameters at
        // the end; any exception here is only logged, and recording still uses mPreviewSize and
        // mVideoSize as already chosen.
        try {
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            // The picture size is set only when the chosen video size is also a supported picture
            // size.
            if (params.getSupportedPictureSizes() != null
                    && params.getSupportedPictureSizes().contains(mVideoSize)) {
                params.setPictureSize(mVideoSize.width, mVideoSize.height);
            }
            if (params.getSupportedWhiteBalance() != null
                    && params.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                Log.i(getClass().getSimpleName(), "white balance mode: WHITE_BALANCE_AUTO");
            }
            if (params.getSupportedSceneModes() != null
                    && params.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                Log.i(getClass().getSimpleName(), "scene mode: SCENE_MODE_AUTO");
            }
            // Continuous-video focus is preferred and plain auto focus is the fallback; with
            // neither, the focus mode is left as it was.
            if (params.getSupportedFocusModes() != null) {
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    Log.i(getClass().getSimpleName(), "focus mode: FOCUS_MODE_CONTINUOUS_VIDEO");
                } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    Log.i(getClass().getSimpleName(), "focus mode: FOCUS_MODE_AUTO");
                }
            }
            mCamera.setParameters(params);
        } catch (Throwable e) {
            Log.e("RecordVideoActivity", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the preferred size when some supported entry has exactly its width and height,
     * otherwise the result of getTargetSizeEqual. The scan does not stop at a match, which does
     * not change the result.
     */
    private Camera.Size getTargetSize(String type,
                                      List<Camera.Size> supportedSizes,
                                      Camera.Parameters params,
                                      int displayWidth,
                                      int displayHeight,
                                      Camera.Size preferred) {
        Camera.Size targetSize = null;
        if (preferred != null) {
            for (int i = 0; i < supportedSizes.size(); i++) {
                Camera.Size from = supportedSizes.get(i);
                Log.d("RecordVideoActivity", "getTargetSize " + type + " size: " + from.width + "," + from.height);
                if (from.width == preferred.width && from.height == preferred.height) {
                    targetSize = preferred;
                }
            }
        }
        if (targetSize == null) {
            targetSize = getTargetSizeEqual(type, supportedSizes, params, displayWidth, displayHeight);
        } else {
            Log.i("RecordVideoActivity", "getTargetSize size found for " + type + ": (" + targetSize.width + "," + targetSize.height + ")");
        }
        return targetSize;
    }

    /**
     * this method is used to find the largest supported size whose short side equals the display width.
     */
    private Camera.Size getTargetSizeEqual(String type,
                                           List<Camera.Size> supportedSizes,
                                           Camera.Parameters params,
                                           int displayWidth,
                                           int displayHeight) {
        // Portrait picks, among sizes whose height equals the display width and whose width fits
        // the display height, the widest; landscape picks, among sizes whose width equals the
        // display width and whose height fits, the tallest. Portrait 1080x2400 with 1920x1080,
        // 1440x1080 and 1280x720 gives 1920x1080. No match falls through to getTargetSizeByRatio.
        Camera.Size targetSize = null;
        for (int i = 0; i < supportedSizes.size(); i++) {
            Camera.Size from = supportedSizes.get(i);
            Log.d("RecordVideoActivity", "getTargetSizeEqual " + type + " size: " + from.width + "," + from.height);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (from.height == displayWidth && from.width <= displayHeight) {
                    if (targetSize == null || targetSize.width < from.width) {
                        targetSize = from;
                    }
                }
            } else {
                if (from.width == displayWidth && from.height <= displayHeight) {
                    if (targetSize == null || targetSize.height < from.height) {
                        targetSize = from;
                    }
                }
            }
        }
        if (targetSize == null) {
            targetSize = getTargetSizeByRatio(type, supportedSizes, params, displayWidth, displayHeight);
        } else {
            Log.i("RecordVideoActivity", "getTargetSizeEqual size found for " + type + ": (" + targetSize.width + "," + targetSize.height + ")");
        }
        return targetSize;
    }

    /**
     * Falls back to the supported size whose long/short ratio is closest to the display
     * long/short ratio. Example: display 1080x2340 gives 2.167; 1920x1080 (1.778, diff 0.389)
     * wins over 1280x960 (1.333, diff 0.833). An empty list returns null.
     */
    private Camera.Size getTargetSizeByRatio(String type, List<Camera.Size> supportedSizes, Camera.Parameters params, int displayWidth, int displayHeight) {
        // Proportion of the display size.
        float previewvideoProportion = (float) Math.max(displayWidth, displayHeight) / (float) Math.min(displayWidth, displayHeight);
        Log.i("RecordVideoActivity", "getTargetSizeByRatio " + type + " proportion: " + previewvideoProportion);
        Camera.Size targetSize = null;
        // Smallest difference found so far between a supported size proportion and the display proportion.
        float minDiffProportion = 0;

        for (int i = 0; i < supportedSizes.size(); i++) {
            Camera.Size from = supportedSizes.get(i);
            // Each size is compared as width over height, so the long/short display ratio is
            // matched only by sizes listed with the width as the long side.
            float supportedProportion = (float) from.width / (float) from.height;
            float currentDifference = Math.abs(supportedProportion - previewvideoProportion);

            Log.d("RecordVideoActivity", "getTargetSizeByRatio " + type + "_" + i + " size(" + from.width + "," + from.height + ") proportion:" + supportedProportion + " diff:" + currentDifference);
            // The first entry seeds the running minimum, so any non-empty list yields a size.
            if (i == 0) {
                minDiffProportion = currentDifference;
                targetSize = from;
                Log.d("RecordVideoActivity", "getTargetSizeByRatio " + type + " currentDifference=" + minDiffProportion + " width=" + targetSize.width + " height="
                        + targetSize.height);
                continue;
            }

            // On an exact tie the size with the larger width+height sum wins: 1920x1080 and
            // 1280x720 share 1.778, and 3000 beats 2000.
            if (currentDifference <= minDiffProportion) {
                if (currentDifference == minDiffProportion) {
                    if ((targetSize.width + targetSize.height) < (from.width + from.height)) {
                        targetSize = from;
                    }
                } else {
                    minDiffProportion = currentDifference;
                    targetSize = from;
                }
            }
            Log.d("RecordVideoActivity", "getTargetSizeByRatio " + type + " currentDifference=" + minDiffProportion + " width=" + targetSize.width + " height="
                    + targetSize.height);
        }
        if (targetSize != null) {
            Log.i("RecordVideoActivity", "getTargetSizeByRatio size found for " + type + ": (" + targetSize.width + "," + targetSize.height + ")");
        }
        return targetSize;
    }

    /**
     * this method is used to set display orientation of camera.
     */
    public synchronized void setCameraOrientation(final Activity activity) {
        // Called from doHandleRotation and openCamera; with no open camera there is nothing to
        // orient.
        if (mCamera == null) {
            return;
        }

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Orientation events arrive continuously, so an unchanged rotation returns here before the
        // camera is queried.
        if (rotation == this.prev_rotation) {
            return;
        }
        prev_rotation = rotation;

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;

        }
        // The sensor's mounting angle from CameraInfo is combined with the display rotation. A
        // back camera mounted at 90 with rotation 0 gives (90 - 0 + 360) % 360 = 90; a front
        // camera at 270 with rotation 0 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        if (mCamera != null) {
            mCamera.setDisplayOrientation(result);
        }
        // The mirror compensation is undone for the recording hint: the front example's display
        // value 90 becomes (360 - 90) % 360 = 270, while the back camera keeps 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            mDegree = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            mDegree = result;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here finalises the file and, with a destination set, releases the camera and
        // moves to preview, so leaving the screen mid-recording keeps the recorded file.
        stopRecordVideo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The camera is freed while the activity is not visible; onStart reopens it.
        releaseCamera();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mOrientationEventListener != null && mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
        // Reopens only in capture mode with a live texture: a player means the screen is in
        // preview, and an unavailable texture means onSurfaceTextureAvailable will open the camera
        // instead.
        if (mCamera == null && mPlayer == null && mTextureView.isAvailable()) {
            openCamera(currentCameraId, mTextureView.getSurfaceTexture());
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_switch_camera){
            switchCamera();
        } else  if (view.getId() == R.id.btn_capture) {
            // Recording starts only after the permission check, either at once or from
            // onRequestPermissionsResult.
            checkCameraAndStoragePermission();
        } else if (view.getId() == R.id.btn_capture_stop) {
            stopRecordVideo();
        } else if (view.getId() == R.id.btn_retake) {
            // Retake drops the player and reopens the last-used camera on the TextureView's
            // existing surface texture before showing the capture controls; the recorded file
            // itself is not deleted here.
            releasePlayer();
            openCamera(currentCameraId, mTextureView.getSurfaceTexture());
            switchToCaptureMode();
        } else if (view.getId() == R.id.btn_capture_cancel) {
            cancelRecording();
        } else if (view.getId() == R.id.btn_play) {
            startPlay();
        } else if (view.getId() == R.id.btn_play_stop) {
            stopPlay();
        } else if (view.getId() == R.id.btn_use) {
            // A null or missing file skips the size check and goes straight to finalRecording.
            if (destFile != null && destFile.exists()){
                // Above 31,457,280 bytes the user must confirm: No finishes without setting a
                // result, so the caller gets the default RESULT_CANCELED, and Yes goes through
                // finalRecording. Any earlier dialog is dismissed first so only one exists.
                if (destFile.length() > SIZE_WARNING){
                    if (mLargeFileConfirmDialog != null){
                        mLargeFileConfirmDialog.dismiss();
                        mLargeFileConfirmDialog = null;
                    }

                    mLargeFileConfirmDialog  = DialogUtil.showSimpleDialog(RecordVideoActivity.this, getResources().getString(R.string.media_confirm_video_size_large, FileUtil.convertFileSizeDisplay(destFile.length())));
                    DialogUtil.setButton("LARGE_CONFIRM",
                            mLargeFileConfirmDialog,
                            getString(R.string.common_btn_no),
                            dialog -> finish(),
                            getString(R.string.common_btn_yes),
                            dialog -> finalRecording());
                    // Returning here leaves the decision to the dialog buttons.
                    return;
                }
            }
            finalRecording();
        }
    }

    /**
     * this method is used to delete destFile when user cancel recording.
     */
    private void cancelRecording() {
        // The file is deleted only if it exists; a failed delete is just logged and the activity
        // still finishes.
        if (destFile != null && destFile.exists()) {
            boolean deleted = destFile.delete();
            Log.i("RecordVideoActivity", "delete " + destFile.getAbsolutePath() + " result is " + deleted);
        }
        finish();
    }

    /**
     * The result is set before finish so that it reaches the caller.
     */
    private void finalRecording(){
        doSendVideo();
        finish();
    }

    /**
     * this method is used to finish the recording by returning RESULT_OK to the caller.
     */
    private void doSendVideo() {
        try {
            // The result intent carries no extras; the recording sits at the path the caller
            // passed as filePath.
            Intent sendIntent = new Intent();
            setResult(RESULT_OK, sendIntent);
        } catch (Throwable e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        }
    }

    /**
     * Collects only the permissions still missing and requests them under code 1; when none are
     * missing recording starts at once. Storage write access is requested only below Android 10
     * (API 29).
     */
    public void checkCameraAndStoragePermission() {
        String[] permissions;
        List<String> permissionsList = new ArrayList<>(2);
        if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionsList.isEmpty()) {
            permissions = permissionsList.toArray(new String[0]);
            this.requestPermissions(permissions, MY_PERMISSIONS_REQUEST_CAMERA_STORAGE);
        } else {
            startRecord();
        }
    }

    private void startRecord() {
        startRecordVideo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as from an interrupted request, skips both the start and the warnings.
        if (permissions.length > 0 && grantResults.length > 0) {
            boolean permissionsAllGranted = true;
            for (int grant : grantResults) {
                if (grant != PackageManager.PERMISSION_GRANTED) {
                    permissionsAllGranted = false;
                    break;
                }
            }
            if (permissionsAllGranted) {
                // Recording starts only when every requested permission was granted.
                runOnUiThread(this::startRecord);
                return;
            }
        }
        // A warning appears only for a denial for which the system will no longer show a
        // rationale. Because showPermissionWarningDialog keeps at most one dialog, denying both
        // permissions shows only the camera message, which comes first in request order.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.CAMERA)) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        String message = getString(R.string.permission_msg_no_camera, getString(R.string.app_name));
                        showPermissionWarningDialog(getString(R.string.permission_title_no_camera), message);
                    }
                } else if (permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String message = getString(R.string.permission_msg_no_storeage, getString(R.string.app_name));
                        showPermissionWarningDialog(getString(R.string.permission_title_no_storeage), message);
                    }
                }

            }
        }
    }

    private void dismissPermissionDialog() {
        // Clearing the field lets the next denial show a new warning.
        if (mNoPermissionDialog == null) {
            return;
        }
        mNoPermissionDialog.dismiss();
        mNoPermissionDialog = null;
    }

    private void showPermissionWarningDialog(String title, String message) {
        // An open warning suppresses any new one.
        if (mNoPermissionDialog != null) {
            return;
        }

        mNoPermissionDialog = DialogUtil.createSimpleMessageDialog(RecordVideoActivity.this, title, message);
        DialogUtil.setButton(DialogTag.PERMISSION_DENY, mNoPermissionDialog, null, null, getString(R.string.common_btn_ok),
                dialog -> dismissPermissionDialog());
        // The dismiss listener also clears the field when the dialog closes by means other than
        // its OK button.
        mNoPermissionDialog.setOnDismissListener(dialog -> dismissPermissionDialog());
    }

    /**
     * lock reclaims the camera from MediaRecorder after startRecordVideo unlocked it; the field is
     * nulled so later calls and onStart treat the camera as closed.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Clearing mPrepared and mCreated makes startPlay ignore presses until a new player is
     * prepared and the surface is created again.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            this.mPrepared = false;
            this.mCreated = false;
            mPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The confirmation dialog is dismissed so it does not outlive the activity.
        if (mLargeFileConfirmDialog != null){
            mLargeFileConfirmDialog.dismiss();
            mLargeFileConfirmDialog = null;
        }

        // Both release helpers check for null, so repeating them after onStop has already freed
        // the camera does nothing.
        releasePlayer();
        releaseCamera();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    private void switchToCaptureMode() {
        this.mTextureView.setVisibility(View.VISIBLE);
        mRecordingControlLayout.setVisibility(View.VISIBLE);
        this.mCameraSwitch.setVisibility(View.VISIBLE);
        mSurfaceView.setVisibility(View.GONE);
        mPreviewControlLayout.setVisibility(View.GONE);
    }

    private void switchToPreviewMode() {
        this.mTextureView.setVisibility(View.GONE);
        mRecordingControlLayout.setVisibility(View.GONE);
        this.mCameraSwitch.setVisibility(View.GONE);
        mSurfaceView.setVisibility(View.VISIBLE);
        mPreviewControlLayout.setVisibility(View.VISIBLE);
        // Playback starts from the Play button, so the stop button is hidden on entering preview.
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnPlayStop.setVisibility(View.GONE);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The flag alone does not enable playback; startPlay also needs mCreated.
        mPrepared = true;
        if (mPlayer != null) {
            // Fits the SurfaceView to the clip with the same full-screen aspect fit as the camera
            // preview, e.g. a clip reporting 1080x1920 on a 1080x2400 screen stays 1080x1920.
            int[] size = convertVideoSize(mPlayer.getVideoWidth(), mPlayer.getVideoHeight());
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSurfaceView
                    .getLayoutParams();
            layoutParams.width = size[0];
            layoutParams.height = size[1];
            mSurfaceView.setLayoutParams(layoutParams);                             //设置宽高
            // Moves the playback position to 100 ms once the player is prepared.
            this.mPlayer.seekTo(100);
        }
    }

    /**
     * The nav-bar height is the gap between the real display height and the usable height, e.g.
     * 2400 - 2274 = 126, and 0 when there is no gap.
     */
    private int getNavigationBarHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight) {
            return realHeight - usableHeight;
        } else {
            return 0;
        }
    }

    /**
     * Same computation across the width.
     */
    private int getNavigationBarWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableWidth = metrics.widthPixels;
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realWidth = metrics.widthPixels;
        if (realWidth > usableWidth) {
            return realWidth - usableWidth;
        } else {
            return 0;
        }
    }

    /**
     * Fits content of viewWidth x viewHeight into the full screen (display metrics plus nav-bar
     * gaps), keeping its ratio: content proportionally taller than the screen keeps the full
     * height and scales the width, otherwise it keeps the full width and scales the height. On a
     * 1080x2400 screen (2.222), 1080x2500 content (2.315) becomes 1036x2400, and 1080x1920 content
     * (1.778) stays 1080x1920.
     */
    private int[] convertVideoSize(int viewWidth, int viewHeight) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int navWidth = getNavigationBarWidth();
        int height = metrics.heightPixels + getNavigationBarHeight();
        int width = metrics.widthPixels + navWidth;

        float targetProportion = (float) height / (float) width;
        float viewProportion = (float) viewHeight / (float) viewWidth;

        if (viewProportion > targetProportion) {
            width = (int) ((float) viewWidth / (float) viewHeight * (float) height);
        } else {
            height = (int) ((float) viewHeight / (float) viewWidth * (float) width);
        }
        if (viewWidth != width || viewHeight != height) {
            Log.d("RecordVideoActivity", "(" + viewWidth + "," + viewHeight + ") >> (" + width + "," + height + ")");
        }
        return new int[]{width, height};
    }

    private synchronized void stopPlay() {
        // Only a playing player is paused; the position is kept, so Play resumes from there.
        if (this.mPlayer != null && mPlayer.isPlaying()) {
            this.mPlayer.pause();
            mBtnPlay.setVisibility(View.VISIBLE);
            mBtnPlayStop.setVisibility(View.GONE);
        }
    }

    private synchronized void startPlay() {
        // Both flags are needed: a prepared player without a created surface, or a surface without
        // a prepared player, ignores the press.
        if (mPrepared && mCreated) {
            if (this.mPlayer != null && !mPlayer.isPlaying()) {
                this.mPlayer.start();
                mBtnPlay.setVisibility(View.GONE);
                mBtnPlayStop.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i(getClass().getSimpleName(), "surfaceCreated");
        // Set each time the SurfaceView's surface is created, which happens once preview mode
        // makes the view visible.
        mCreated = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.i(getClass().getSimpleName(), "surfaceChanged");
        // The player gets its display only here, so playback output needs both the player from
        // preview() and a surfaceChanged call after it exists.
        if (this.mPlayer != null) {
            this.mPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.i(getClass().getSimpleName(), "surfaceDestroyed");
    }

    /**
     * Any earlier recording is stopped first. The camera is then unlocked so MediaRecorder can use
     * it; releaseCamera later locks it back.
     */
    public synchronized void startRecordVideo() {
        this.stopRecordVideo();

        try {
            // The app's external "chat" directory is created if it does not exist yet.
            File mediaFile = getExternalFilesDir("chat");
            if (mediaFile != null && !mediaFile.exists()) {
                mediaFile.mkdirs();
            }
            // Unlock and set camera to MediaRecorder
            mCamera.unlock();
            CamcorderProfile profile = null;
            // The first available profile in the order 1080P, 720P, 480P, CIF, QCIF, HIGH supplies
            // only the bit rate and frame rate; the frame size comes from mVideoSize. With no
            // profile the method returns before any recorder is created.
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_QCIF)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            } else {
                Log.e("RecordVideoActivity", "no availale profile ....");
            }
            if (profile == null) {
                return;
            }

            // MediaRecorder needs its sources set before setOutputFormat and its encoders after
            // it, with prepare before start; reordering these calls makes them throw
            // IllegalStateException.
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            // The profile rate is capped: a 17,000,000 bps profile records at 8,388,608, while a
            // 6,000,000 bps profile keeps its own rate.
            if (profile.videoBitRate > VIDEO_MAX_BIT_RATE) {
                mMediaRecorder.setVideoEncodingBitRate(VIDEO_MAX_BIT_RATE);
            } else {
                mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            }

            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            mMediaRecorder.setOutputFile(destFile.getAbsolutePath());
            mMediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            // Recording is limited to 60,000 ms or 78,643,200 bytes (75 MiB); reaching either
            // fires onInfo, which stops the recorder.
            mMediaRecorder.setMaxDuration(60 * 1000);
            mMediaRecorder.setMaxFileSize(75 * 1024 * 1024);
            mMediaRecorder.setOnInfoListener(this);
            // Rotation metadata from setCameraOrientation, so players rotate the clip to match the
            // orientation applied at the last display-rotation change.
            mMediaRecorder.setOrientationHint(mDegree);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // The clock starts only after start() succeeds, so the label counts recording time.
            mStartTime = System.currentTimeMillis();
            // Swaps the capture button for the stop button and starts the label timers.
            recordingStateChange(true);
        } catch (IllegalStateException e) {
            Log.e(getClass().getSimpleName(), "IllegalStateException preparing MediaRecorder: " + e.getMessage(), e);
            recordingFailedCleanUp();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "IOException preparing MediaRecorder: " + e.getMessage(), e);
            recordingFailedCleanUp();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "MediaPrepareTask: " + e.getLocalizedMessage(), e);
            recordingFailedCleanUp();
        }
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        // Either limit ends the recording through the normal stop path; other info codes are
        // ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Log.i(getClass().getSimpleName(), "stop record!Because of reach time limit");
            this.stopRecordVideo();
        }
    }

    public void stopRecordVideo() {
        // Does nothing unless a recorder exists, so calls from onPause or startRecordVideo while
        // idle are no-ops.
        if (mMediaRecorder != null) {
            try {
                // stop throws a RuntimeException when no valid data was recorded, for example
                // right after starting; the catch then runs the same cleanup as a failed start.
                mMediaRecorder.stop();
                // Release MediaRecorder
                releaseMediaRecorder();
                recordingStateChange(false);
            } catch (RuntimeException e) {
                Log.e(getClass().getSimpleName(), "stopRecordVideo:" + e.getMessage(), e);
                recordingFailedCleanUp();
            }
        }
    }

    private void recordingFailedCleanUp() {
        releaseMediaRecorder();
        recordingStateChange(false);
    }

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            // reset returns the recorder to its initial state before release frees it; the field
            // is nulled so stopRecordVideo treats the recorder as gone.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.i(getClass().getSimpleName(), "onCompletion called");
        // At the end of playback the Play button returns; the player stays prepared, so Play
        // replays the clip from the start.
        mBtnPlay.setVisibility(View.VISIBLE);
        mBtnPlayStop.setVisibility(View.GONE);
    }

    public void recordingStateChange(boolean recording) {
        // Recording: the stop button replaces capture, the duration label is reset and shown, both
        // timers start, and the camera switch is hidden so the camera cannot change mid-recording.
        if (recording) {
            mBtnCapture.setVisibility(View.GONE);
            mBtnCaptureStop.setVisibility(View.VISIBLE);
            mDuration.setText(getString(R.string.common_default_time_short));
            mDurationLayout.setVisibility(View.VISIBLE);
            mHandler.postDelayed(timeCount, RECORDING_DURATION_PERIOD);
            mHandler.postDelayed(hintRunnable, RECORDING_HINT_PERIOD);
            this.mCameraSwitch.setVisibility(View.GONE);
        } else {
            mBtnCapture.setVisibility(View.VISIBLE);
            mBtnCaptureStop.setVisibility(View.GONE);
            mDuration.setText(getString(R.string.common_default_time_short));
            mDurationLayout.setVisibility(View.GONE);
            // Both runnables must be removed here or they keep reposting after recording ends.
            mHandler.removeCallbacks(timeCount);
            mHandler.removeCallbacks(hintRunnable);
            // With a destination the camera is freed and the clip loaded for playback before the
            // preview controls show; without one the screen stays in capture mode.
            if (destFile != null) {
                releaseCamera();
                preview();
                switchToPreviewMode();
            } else {
                switchToCaptureMode();
            }
        }
    }

    /**
     * Holds the tag string passed when setting up the permission-warning dialog's button.
     */
    private static class DialogTag {
        private static final String PERMISSION_DENY = "permissionDeny";
    }
}
