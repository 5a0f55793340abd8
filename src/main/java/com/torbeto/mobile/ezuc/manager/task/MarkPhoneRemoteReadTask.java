/*
 * Marks all unread phone messages of the current user as read, both locally and on the server, on
 * a worker thread. run collects rows of message id, chat event id and room jid, then records a
 * remote mark and a local read status for each valid chat event id. It sends those ids through
 * WebAgent, passes the message ids to the callback and posts one read event per row. All of this
 * happens while holding the mCtx monitor that MarkFaxRemoteReadTask also takes.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MarkPhoneRemoteReadTask extends ExThread {

    /**
     * Receives the non-null message ids after the marks are sent; run calls it without a null
     * check, so it must not be null.
     */
    private final PhoneReadTaskCallback callback;

    public MarkPhoneRemoteReadTask(final Context ctx, final PhoneReadTaskCallback pCallback) {

        super(ctx, "MarkPhoneRemoteReadTask");
        callback = pCallback;
    }

    public void run() {
        synchronized (mCtx) {
            final String userJid = PreferencesUtil.getUserJid(mCtx);

            final List msgIds = ChatRoomManager.findUnreadPhoneMsgIds(mCtx, userJid);

            final List<Long> chatEveIds = new ArrayList<>();
            final List<Long> msgIdList = new ArrayList<>();
            final List<ChatMsgReadEvent> eventList = new ArrayList<>();

            Object[] arr;

            Long msgId;
            Long chatEveId;
            String roomJid;

            for (int i = 0; msgIds != null && i < msgIds.size(); i++) {

                // Each row is an Object array holding the message id, chat event id and room jid,
                // in that order.
                arr = (Object[]) msgIds.get(i);
                msgId = (Long) arr[0];
                chatEveId = (Long) arr[1];
                roomJid = (String) arr[2];

                // Ids of null, -1 and 0 are not marked, but the row still produces a read event.
                if (chatEveId != null && chatEveId != -1 && chatEveId != 0) {
                    chatEveIds.add(chatEveId);
                }

                if (msgId != null) {
                    msgIdList.add(msgId);
                }

                final ChatMsgReadEvent event = new ChatMsgReadEvent();
                event.setRoomJid(roomJid);
                event.setMsgId(msgId);

                eventList.add(event);
            }

            WebAgent webAgent;

            //local mark
            for (final Long pMsgId : chatEveIds) {
                UCDBRemoteMark.addRemoteMark(mCtx, 3, pMsgId);
                UCDBMessage.updateChatRoomMsgReadStatusByChatEventId(mCtx, pMsgId);
            }


            webAgent = WebAgent.getInstance(mCtx);
            //remote mark

            if (ApiVersion.isApi1Later(mCtx)) {
                final String updateStr = getUpdateChatEventIdList(chatEveIds);
                if (updateStr != null) {
                    webAgent.markChatEventAsRead(updateStr);
                }


            } else {
                for (final Long pMsgId : chatEveIds) {
                    webAgent.markChatEventAsRead(pMsgId);
                }
            }


            //display mark
            callback.markResultProcessed(msgIdList);
            for (final ChatMsgReadEvent event : eventList) {
                EventBus.getDefault().post(event);
            }
        }

        TaskController.getInstance().removeTask(this);
    }


    //Joins the chat event ids with commas; null when there are none.
    private String getUpdateChatEventIdList(final List<Long> chatEveIds) {
        final StringBuilder sb = new StringBuilder();
        // Becomes true after the first id, so a single id 7 returns "7".
        boolean moreThanOne = false;

        int cnt = 0;
        for (final Long chatEventId : chatEveIds) {
            if (cnt != 0) {
                sb.append(",");
            }

            sb.append(chatEventId);

            moreThanOne = true;
            ++cnt;
        }

        if (moreThanOne) {
            return sb.toString();
        }

        return null;
    }


    @Override
    public String toString() {
        return "MarkPhoneRemoteReadTask - " + super.toString();
    }

    /**
     * Called on the task thread while the lock is held, after the remote requests and before the
     * read events are posted.
     */
    public interface PhoneReadTaskCallback {
        void markResultProcessed(final List<Long> readMsgIds);
    }
}
