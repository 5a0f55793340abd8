/*
 * Opens the image preview screen for a list of pictures set beforehand and hands the pictures the
 * user confirms back to the chat room. The caller first stores the list with setPictureList, and
 * then execute builds the launch intent. On a successful result, the callback reads the returned
 * list, the full-size flag and the media type and forwards them to onImageSelectionBack.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.chat.preview.PreviewImageActivity;

import java.util.ArrayList;

public class PreviewImageAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;
    private ArrayList<Picture> pictureList;

    /**
     * The launcher is registered in the constructor, so the action must be built while the
     * activity is still being set up, before it reaches the started state.
     */
    public PreviewImageAction(ChatRoomActivity mActivity) {
        this.mActivity = mActivity;
        this.launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // The returned data is handled 200 ms later on the activity's handler
                        // rather than inside the callback. A missing or empty list is dropped
                        // without a call.
                        mActivity.mHandler.postDelayed(() -> {
                            Intent data = result.getData();

                            ArrayList<Picture> pictureList = data.getParcelableArrayListExtra("imageUri");
                            if (pictureList == null || pictureList.isEmpty()) {
                                return;
                            }

                            boolean isOriginal = data.getBooleanExtra("imageFullSize", false);
                            String mediaType = data.getStringExtra("mediaType");
                            mActivity.onImageSelectionBack(pictureList, isOriginal, mediaType);
                        }, 200);
                    }
                }
        );
    }

    @Override
    public void execute() {
        // Nothing is launched until setPictureList has supplied a non-empty list.
        if (pictureList == null || pictureList.isEmpty())
            return;

        Intent intent = new Intent(mActivity, PreviewImageActivity.class);
        intent.putExtra("imageFullSize", false);
        intent.putParcelableArrayListExtra("imageUri", pictureList);
        intent.putExtra("mediaType", "image");
        launcher.launch(intent);
    }

    @Override
    public void reject() {

    }

    public void setPictureList(ArrayList<Picture> pictureList) {
        this.pictureList = pictureList;
    }
}
