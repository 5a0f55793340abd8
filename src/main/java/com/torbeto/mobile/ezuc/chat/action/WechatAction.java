/*
 * Opens one of three customer-chat screens (info, close or transfer) for the current chat through
 * one shared result launcher. Each start method passes the chat id under "contactJID" and plays a
 * slide-in-from-right transition. Any OK result with data tells the chat room, 200 ms later, to
 * refresh its status with "ACTION_BACK", but only when the chat id is a customer jid.
 */
package com.torbeto.mobile.ezuc.chat.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.WeChatCloseActivity;
import com.torbeto.mobile.ezuc.chat.WeChatInfoActivity;
import com.torbeto.mobile.ezuc.chat.WeChatTransferActivity;
import com.torbeto.mobile.ezuc.util.JidUtil;

public class WechatAction {
    private final ChatRoomActivity mActivity;
    private final ActivityResultLauncher<Intent> launcher;

    public WechatAction(ChatRoomActivity mActivity) {
        this.mActivity = mActivity;
        this.launcher = mActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        mActivity.mHandler.postDelayed(() -> {
                            // The customer check runs when the delayed task fires, using the chat
                            // id current at that moment.
                            if (JidUtil.isCustomerJid(mActivity.getChatId())) {
                                mActivity.updateChatRoomStatus("ACTION_BACK");
                            }
                        }, 200);
                    }
                }
        );        
    }

    /**
     * Exposed so other code can launch its own screen and still get the same status refresh on
     * return.
     */
    public ActivityResultLauncher<Intent> getLauncher() {
        return launcher;
    }

    public void startInfo() {
        Intent pop = new Intent(mActivity, WeChatInfoActivity.class);
        Bundle bd = new Bundle();
        bd.putString("contactJID", mActivity.getChatId());
        pop.putExtras(bd);
        launcher.launch(pop);
        // The transition is applied right after launching, so it replaces the default animation
        // for this start.
        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void startClose() {
        Intent pop = new Intent(mActivity, WeChatCloseActivity.class);
        Bundle bd = new Bundle();
        bd.putString("contactJID", mActivity.getChatId());
        pop.putExtras(bd);
        launcher.launch(pop);
        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public void startTransfer() {
        Intent pop = new Intent(mActivity, WeChatTransferActivity.class);
        Bundle bd = new Bundle();
        bd.putString("contactJID", mActivity.getChatId());
        pop.putExtras(bd);
        launcher.launch(pop);
        mActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
