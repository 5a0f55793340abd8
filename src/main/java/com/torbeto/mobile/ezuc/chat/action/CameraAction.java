/*
 * Takes a photo with the camera app into a new local PNG and passes it to the chat room preview.
 * execute creates the file, exposes it through a FileProvider URI, grants read and write access on
 * it, and launches the capture intent. The result callback recovers the file path from saved state
 * when the activity was recreated in between, registers the image with the media store, and passes
 * a one-item Picture list to onPreviewImage. The constructor registers both the launcher and the
 * state provider, so it has to run while the activity can still register them.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;

    /**
     * Used both as the saved-state provider key and as the key for the absolute path inside that
     * bundle.
     */
    private static final String STATE_KEY = "CameraAction.capturedImage";

    /**
     * Set in execute and read in the result callback. A result without a prior execute reads the
     * file kept in the activity's saved state.
     */
    private File capturedImage;

    public CameraAction(ChatRoomActivity activity) {
        mActivity = activity;
        // Keeps the target path across activity recreation while the camera app is in the
        // foreground.
        mActivity.getSavedStateRegistry().registerSavedStateProvider(STATE_KEY, this::saveState);
        launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    int resultCode = result.getResultCode();
                    if (resultCode == Activity.RESULT_OK) {
                        // A null field here means the activity was recreated after execute, so the
                        // path is read from saved state instead.
                        if (capturedImage == null) {
                            capturedImage = restoreCapturedImage();
                        }
                        if (capturedImage == null) {
                            return;
                        }
                        // The work is posted 200 ms later on the activity's handler rather than
                        // done inside the callback.
                        mActivity.mHandler.postDelayed(() -> {
                            // The media store URI becomes the picture URI, while the local file
                            // path is stored separately below.
                            Uri path = AppUtils.savePictureToMediaStore(mActivity, capturedImage, "image/png");

                            final Picture picture = new Picture();
                            picture.setUri(path);
                            picture.setSelectCount(1);
                            picture.setDispName(capturedImage.getName());
                            picture.setMimeType("image/png");
                            picture.setSize(capturedImage.length());
                            picture.setSelected(1);

                            String localPath = capturedImage.getAbsolutePath();
                            picture.setLocalPath(localPath);

                            ArrayList<Picture> selectedImage = new ArrayList<>();
                            selectedImage.add(picture);
                            mActivity.onPreviewImage(selectedImage);
                        }, 200);
                    }
                });
    }

    @Override
    public void execute() {
        capturedImage = AppUtils.createLocalImageFile(mActivity, "png");
        Uri capturedUri = FileProvider.getUriForFile(mActivity, "com.torbeto.mobileapp.ezuc.provider", capturedImage);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Each activity the package manager returns for the capture intent gets read and write
        // access, in addition to the flags set on the intent itself.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            mActivity.grantUriPermission(packageName, capturedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        launcher.launch(intent);
    }

    @Override
    public void reject() { }

    /**
     * Returns an empty bundle when nothing has been captured, so a later restore yields null.
     */
    private Bundle saveState() {
        Bundle state = new Bundle();
        if (capturedImage != null) {
            state.putString(STATE_KEY, capturedImage.getAbsolutePath());
        }
        return state;
    }

    private File restoreCapturedImage() {
        // consumeRestoredStateForKey hands the bundle out once and then forgets it, so a second
        // restore returns null.
        Bundle state = mActivity.getSavedStateRegistry().consumeRestoredStateForKey(STATE_KEY);
        String path = state == null ? null : state.getString(STATE_KEY);
        return path == null ? null : new File(path);
    }
}
