package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.concurrent.Callable;

/**
 * Unread messages outside the given room (all rooms when it is null), plus unread incoming faxes
 * when fax is enabled, as the chat list shows them.
 */
public class BadgeMsgUnreadCountTask implements Callable<Integer> {

    private final Context mCtx;
    private final String mChatId;

    public BadgeMsgUnreadCountTask(Context context, String chatId) {
        mCtx = context.getApplicationContext();
        mChatId = chatId;
    }

    @Override
    public Integer call() {
        int count = ChatRoomManager.getNoReadMsgCount(mCtx, mChatId);
        if (PreferencesUtil.isFaxEnabled(mCtx)) {
            count += UCDBFaxDoc.lastFaxInUnread(mCtx);
        }
        return count;
    }
}
