/*
 * Looks up one message of a chat room relative to a known last-message timestamp. The whole query
 * is done by ChatRoomManager.findLastMsg, and its result is returned unchanged. The context is
 * kept exactly as passed.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.concurrent.Callable;

public class ChatRoomMsgFetchLastNewOne implements Callable<Message> {

    private final Context mCtx;
    private final String mChatId;
    private final long   mLastMsgTimestamp;

    public ChatRoomMsgFetchLastNewOne(Context ctx, String chatId, long lastMsgTimestamp) {
        this.mCtx = ctx;
        this.mChatId = chatId;
        this.mLastMsgTimestamp = lastMsgTimestamp;
    }

    @Override
    public Message call() {
        return ChatRoomManager.findLastMsg(mCtx, mChatId, mLastMsgTimestamp);
    }
}
