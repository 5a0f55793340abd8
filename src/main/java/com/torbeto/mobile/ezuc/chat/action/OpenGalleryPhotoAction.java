/*
 * Opens PhotoPickerActivity in image mode and hands the picked media back to the chat room. Both
 * the launch and the handling of the result are posted 200 ms later on the activity's handler. On
 * RESULT_OK with data, a non-empty "imageUri" list goes to onImageSelectionBack together with the
 * "imageFullSize" flag (false when absent) and the returned "mediaType" string.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.picker.PhotoPickerActivity;

import java.util.ArrayList;

public class OpenGalleryPhotoAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;

    public OpenGalleryPhotoAction(ChatRoomActivity activity) {
        mActivity = activity;
        launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    int resultCode = result.getResultCode();
                    if (resultCode == Activity.RESULT_OK
                            && result.getData() != null) {
                        mActivity.mHandler.postDelayed(() -> {
                            Intent data = result.getData();

                            // The raw list is passed on unchanged; a missing or empty list sends
                            // nothing back to the chat room.
                            ArrayList imageUri = data.getParcelableArrayListExtra("imageUri");
                            if(null != imageUri && !imageUri.isEmpty())	{
                                boolean fullSize = data.getBooleanExtra("imageFullSize", false);
                                String type = data.getStringExtra("mediaType");
                                mActivity.onImageSelectionBack(imageUri, fullSize, type);
                            }
                        }, 200);
                    }
                });
    }

    @Override
    public void execute() {
        mActivity.mHandler.postDelayed(() -> {
            Intent intent = new Intent(mActivity, PhotoPickerActivity.class);
            intent.putExtra("mediaType", "image");
            launcher.launch(intent);
        }, 200);
    }

    @Override
    public void reject() { }
}
