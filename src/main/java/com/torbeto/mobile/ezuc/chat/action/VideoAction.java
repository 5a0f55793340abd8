/*
 * Records a video into a local file through the recorder screen and hands it to the chat room as a
 * single selected item. execute creates the target file and passes its path to the recorder. On
 * RESULT_OK, the callback waits 200 ms, saves the file to the media store and wraps it in a
 * Picture with MIME type video/mp4. The file is state shared between launch and result. A
 * saved-state provider keeps its path so it can be recovered if the activity is recreated while
 * the recorder is open.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.RecordVideoActivity;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;
    /**
     * Set by execute and read by the result callback. It survives activity recreation only through
     * the bundle stored under STATE_KEY.
     */
    private File capturedVideo;
    private static final String STATE_KEY = "VideoAction.capturedVideo";

    public VideoAction(ChatRoomActivity mActivity) {
        this.mActivity = mActivity;
        this.launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // After recreation this field is null, so the path saved under STATE_KEY
                        // is consumed and restored. Consuming removes the entry, so it is read
                        // back at most once.
                        if (capturedVideo == null) {
                            Bundle state = mActivity.getSavedStateRegistry().consumeRestoredStateForKey(STATE_KEY);
                            if (state != null && state.getString("path") != null) {
                                capturedVideo = new File(state.getString("path"));
                            }
                        }
                        mActivity.mHandler.postDelayed(() -> {
                                    Uri videoUri;
                                    videoUri = AppUtils.saveVideoToMediaStore(mActivity, capturedVideo, "video/mp4");

                                    Picture info = new Picture();
                                    info.setUri(videoUri);
                                    info.setSelectCount(1);
                                    info.setDispName(capturedVideo.getName());
                                    info.setMimeType("video/mp4");
                                    info.setSize(capturedVideo.length());
                                    info.setSelected(1);
                                    info.setLocalPath(capturedVideo.getAbsolutePath());
                                    ArrayList<Picture> imageList = new ArrayList<>();
                                    imageList.add(info);
                                    mActivity.onVideoSelectionBack(imageList);
                                }
                                , 200);
                    }
                }
        );
        // Any provider already registered under this key is removed first, because registering the
        // same key twice throws.
        mActivity.getSavedStateRegistry().unregisterSavedStateProvider(STATE_KEY);
        mActivity.getSavedStateRegistry().registerSavedStateProvider(STATE_KEY, () -> {
            Bundle state = new Bundle();
            if (capturedVideo != null) {
                state.putString("path", capturedVideo.getPath());
            }
            return state;
        });
    }

    @Override
    public void execute() {
        // Create local file
        capturedVideo = AppUtils.createLocalVideoFile(mActivity, "mp4");
        // Launch the video recorder, saving to the local file.
        Intent takeIt = new Intent(mActivity, RecordVideoActivity.class);
        takeIt.putExtra("filePath", capturedVideo.getPath());
        launcher.launch(takeIt);
    }

    @Override
    public void reject() {
    }
}
