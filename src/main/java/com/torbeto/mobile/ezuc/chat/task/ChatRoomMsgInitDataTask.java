package com.torbeto.mobile.ezuc.chat.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgGroup;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.concurrent.Callable;

public class ChatRoomMsgInitDataTask implements Callable<ChatRoomMsgGroup> {

    private final String  mChatId;
    private final Context mCtx;

    public ChatRoomMsgInitDataTask(Context context, String chatId) {
        this.mCtx = context.getApplicationContext();
        this.mChatId = chatId;
    }

    @Override
    public ChatRoomMsgGroup call() {

        ChatRoomMsgGroup result = new ChatRoomMsgGroup();
        // Set up front and never cleared below, so both paths report the last batch.
        result.setLastOne(1);

        Message nextUnread = UCDBMessage.findOldestUnreadMsg(mCtx, mChatId);
        // With no unread message, the room opens on the newest 30 messages.
        if (nextUnread == null) {
            result.setChatMsgList(ChatRoomManager.getChatMsgsInit(mCtx, mChatId, 30));
            return result;
        }

        final long serverTime = nextUnread.getServerTime();
        // The view scrolls to the oldest unread message, loaded between up to 15 newer and up to
        // 15 older messages.
        result.setPacketIdToMoveTo(nextUnread.getPacketId());

        result.addMsgList(ChatRoomManager.getChatMsgsAfter(mCtx, mChatId, serverTime, 15));

        result.addMsg(nextUnread);

        result.addMsgList(ChatRoomManager.getChatMsgsBefore(mCtx, mChatId, serverTime, 15));

        return result;
    }
}
