/*
 * Opens the chat room information screen for the current chat and applies what it returns. execute
 * passes the chat id under "chatId". On RESULT_OK, the returned extras go to
 * processChatRoomInfoResult. Separately, whatever the result code, a true "doSwitchShowHideFlag"
 * makes the room jump near its bottom 200 ms later.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomInformationActivity;

public class ShowInfoAction implements PermissionAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;

    public ShowInfoAction(ChatRoomActivity mActivity) {
        this.mActivity = mActivity;
        this.launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only an OK result is processed here. The extras may be null and are passed
                    // on as they are.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle bd = data.getExtras();
                            mActivity.processChatRoomInfoResult(bd);
                        }
                    }
                    // This second check runs for any result code, so a non-OK result that carries
                    // the flag still triggers the scroll.
                    Intent data = result.getData();
                    if (data != null) {
                        Bundle bd = data.getExtras();
                        // Check SwitchHideShowSingleChat mode: show the last single messages
                        if (bd != null && bd.getBoolean("doSwitchShowHideFlag", false)) {
                            mActivity.mHandler.postDelayed(mActivity::jumpToBottomFew, 200);
                        }
                    }
                }
        );
    }

    @Override
    public void execute() {
        Intent it = new Intent(mActivity, ChatRoomInformationActivity.class);
        Bundle bd = new Bundle();
        bd.putString("chatId", mActivity.getChatId());
        it.putExtras(bd);
        launcher.launch(it);
    }

    @Override
    public void reject() {
    }
}
