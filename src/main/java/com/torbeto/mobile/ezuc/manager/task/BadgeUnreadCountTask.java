package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.concurrent.Callable;

/**
 * Counts the unread items behind the app badge: chat messages, bulletins, incoming faxes and the
 * punch reminder (1 while it is set), in that order.
 */
public class BadgeUnreadCountTask implements Callable<int[]> {

    private final Context mCtx;

    public BadgeUnreadCountTask(Context context) {
        mCtx = context.getApplicationContext();
    }

    @Override
    public int[] call() {
        int chat = ChatRoomManager.getNoReadMsgCount(mCtx);
        int bulletin = UCDBBulletin.countBulletinUnread(mCtx);
        int fax = UCDBFaxDoc.lastFaxInUnread(mCtx);
        int punch = PreferencesUtil.getBoolean(mCtx, PreferencesUtil.PUNCH_REMINDER_FLAG, false) ? 1 : 0;
        return new int[]{chat, bulletin, fax, punch};
    }
}
