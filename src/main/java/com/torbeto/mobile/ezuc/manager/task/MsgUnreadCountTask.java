package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.concurrent.Callable;

/**
 * Unread messages in one room, or in all rooms when the room jid is null.
 */
public class MsgUnreadCountTask implements Callable<Integer> {

    private final Context mCtx;
    private final String mChatId;

    public MsgUnreadCountTask(Context context, String chatId) {
        mCtx = context.getApplicationContext();
        mChatId = chatId;
    }

    @Override
    public Integer call() {
        if (mChatId == null) {
            return ChatRoomManager.getNoReadMsgCount(mCtx);
        }
        return UCDBMessage.countNotReadMsg(mCtx, mChatId, PreferencesUtil.getUserJid(mCtx));
    }
}
