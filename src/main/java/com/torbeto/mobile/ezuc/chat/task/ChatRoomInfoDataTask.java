/*
 * Gathers the data a chat room's info view needs in one background call: the participant list, a
 * contacts map, and the jid and employee-id lists built alongside that map. When the room has a
 * meetme conference, it also adds the current user's role in it and the conference's user list.
 * Each call builds a fresh ChatRoomInfoData.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.Context;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.chat.ChatRoomInfoData;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ChatRoomInfoDataTask implements Callable<ChatRoomInfoData> {

    private final String    mChatId;
    private final Context mCtx;

    /**
     * 取得聊天室資訊
     *
     * @param chatId 聊天室id
     */
    public ChatRoomInfoDataTask(Context ctx, String chatId) {
        // The application context is stored rather than the context passed in.
        this.mCtx = ctx.getApplicationContext();
        this.mChatId = chatId;
    }

    @Override
    public ChatRoomInfoData call() {
        ChatRoomInfoData result = new ChatRoomInfoData();
        // 聊天對象 id 表
        result.setChatParticipants(UCDBChatRoom.findChatRoomParticipants(mCtx, mChatId));

        ArrayList<String> jidList = new ArrayList<>();
        ArrayList<Long> empIdList = new ArrayList<>();

        // The two empty lists are handed to this lookup, which can add to them while it builds the
        // map; they are set on the result only after it returns.
        result.setContactsMap(UCDBChatRoom.findChatRoomParticipantsWithoutNumber(mCtx, mChatId, jidList, empIdList));
        result.setEmpIdList(empIdList);
        result.setJidList(jidList);

        LiteConferenceRoom room = MeetmeManager.getMeetme(mCtx, mChatId);
        // With no meetme room, role and meetme users keep whatever values a new ChatRoomInfoData
        // starts with.
        if (room != null) {
            result.setRole(ConferenceHelper.getRole(room, mCtx, PreferencesUtil.getUserId(mCtx)));
            result.setMeetmeUsers(MeetmeManager.getMeetmeUserList(mCtx, room.getRoomId()));
        }

        return result;

    }
}
