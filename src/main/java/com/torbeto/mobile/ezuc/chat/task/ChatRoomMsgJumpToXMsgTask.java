/*
 * Builds a message group around one message, found by packet id, so the chat list can jump to it.
 * The group holds up to 15 messages from that message's server time onward, then the message
 * itself, then up to 15 older ones. The target packet id is always recorded, even when no messages
 * are loaded.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgGroup;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.List;
import java.util.concurrent.Callable;

public class ChatRoomMsgJumpToXMsgTask implements Callable<ChatRoomMsgGroup> {

    private final String  mPacketId;
    private final String  mChatId;
    private final Context mCtx;

    public ChatRoomMsgJumpToXMsgTask(Context ctx, String chatId, String packetId) {
        this.mCtx = ctx.getApplicationContext();
        this.mChatId = chatId;
        this.mPacketId = packetId;
    }

    @Override
    public ChatRoomMsgGroup call() {

        ChatRoomMsgGroup result = new ChatRoomMsgGroup();
        result.setPacketIdToMoveTo(mPacketId);

        // Without a chat id, only the packet id is returned and the group holds no messages.
        if (mChatId == null) {
            return result;
        }

        Message m = ChatRoomManager.findMsgByPacketId(mCtx, mPacketId);
        long serverTime = m.getServerTime();
        List<Message> afterAndSelf = ChatRoomManager.getChatMsgsAfter(mCtx, mChatId, serverTime, 15);
        result.addMsgList(afterAndSelf);

        // A full page of 15 doesn't show whether more exist, so one extra message after the page's
        // newest is probed; the batch is flagged last only if that probe finds nothing.
        if (afterAndSelf.size() < 15) {
            result.setLastOne(1);
        } else {
            Message last = afterAndSelf.get(afterAndSelf.size() - 1);
            List<Message> lastOne = ChatRoomManager.getChatMsgsAfter(mCtx, mChatId, last.getServerTime(), 1);
            if (lastOne == null || lastOne.isEmpty()) {
                result.setLastOne(1);
            }
        }

        result.addMsg(m);
        result.addMsgList(ChatRoomManager.getChatMsgsBefore(mCtx, mChatId, serverTime, 15));

        return result;
    }
}
