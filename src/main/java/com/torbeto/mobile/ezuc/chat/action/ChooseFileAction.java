/*
 * Lets the user pick one or more files through the system chooser and passes the picked uris to
 * the chat room. The result launcher is registered when the action is built; execute only launches
 * it, and the callback gathers uris from either the multi-select or the single result.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;

import java.util.ArrayList;

/**
 * Opens the system file picker (several files allowed) and hands the picked uris to the chat room.
 */
public class ChooseFileAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;

    public ChooseFileAction(ChatRoomActivity activity) {
        mActivity = activity;
        // androidx requires registration before the activity reaches STARTED, so this action must
        // be constructed early in the activity's life.
        launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent data = result.getData();
                    // A cancelled pick or a result with no intent ends here with no call back.
                    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
                        return;
                    }
                    ArrayList<Uri> uris = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    // Multi-select results come in ClipData; a single pick comes only through
                    // getData.
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            uris.add(clipData.getItemAt(i).getUri());
                        }
                    } else if (data.getData() != null) {
                        uris.add(data.getData());
                    }
                    // onFileSelectionBack runs only when at least one uri was found.
                    if (!uris.isEmpty()) {
                        mActivity.onFileSelectionBack(uris);
                    }
                });
    }

    @Override
    public void execute() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        launcher.launch(Intent.createChooser(intent, mActivity.getString(R.string.media_select_one_file)));
    }

    /**
     * A refused permission does nothing.
     */
    @Override
    public void reject() { }
}
