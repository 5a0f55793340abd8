package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.concurrent.Callable;

/**
 * Unread chat messages of all rooms, without the fax count (for the fax screen itself).
 */
public class BadgeMsgUnreadCountNoFaxTask implements Callable<Integer> {

    private final Context mCtx;

    public BadgeMsgUnreadCountNoFaxTask(Context context) {
        mCtx = context.getApplicationContext();
    }

    @Override
    public Integer call() {
        return ChatRoomManager.getNoReadMsgCount(mCtx);
    }
}
