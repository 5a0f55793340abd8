/*
 * Background task that applies one room's owners array from the server. It marks an uninitialised
 * conference as done, then either cleans the room locally or prepares it and parses its
 * participants. In the second case it posts change events and refreshes meet-me user state.
 * Removal from the TaskController is in a finally block.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSingleChatRoomMembersTask extends ExThread {
    private final JSONObject mRoomObj;

    public UpdateSingleChatRoomMembersTask(Context mCtx, JSONObject roomObj) {
        super(mCtx, "UpdateSingleChatRoomMembersTask");
        mRoomObj = roomObj;
    }

    @Override
    public void run() {
        // The finally block removes the task even when an unchecked exception escapes, since
        // doAction catches only JSONException.
        try {
            doAction();
        } finally {
            cleanUp();
        }
    }

    private void doAction() {
        try {
            if (mRoomObj != null && mRoomObj.has("roomJid")) {
                String roomChatJid = mRoomObj.getString("roomJid");
                // Throws JSONException when owners is missing, which aborts before any local
                // change and is caught below.
                JSONArray owners = mRoomObj.getJSONArray("owners");
                LiteConferenceRoom conferenceRecord = UCDBConf.getConfRoomByChatRoomId(mCtx, roomChatJid);
                // Here message 4200 is posted before the init-done flag is stored, the reverse of
                // UpdateSingleChatRoomInfoTask.
                if (conferenceRecord != null && !UCDBConf.isConfInitDone(mCtx, conferenceRecord)) {
                    EventBus.getDefault().post(new EventBusMessage(4200));
                    UCDBConf.updateConfRoomInitDoneState(mCtx, conferenceRecord.getRoomId(), true);
                }
                
                // In the cleaned branch no chat or contact-history events are posted; only the
                // owner branch posts them.
                if (ChatRoomManager.checkLoginUserIsNotOwner(mCtx, owners)) {
                    ChatRoomManager.cleanChatRoom(mCtx, roomChatJid, false);
                } else {
                    ChatRoomManager.prepareChatRoom(mCtx, roomChatJid);
                    if (ChatRoomManager.parseChatRoomParticipant(mCtx, owners, roomChatJid)) {
                        EventBus.getDefault().post(new EventBusMessage(8202, roomChatJid));
                    }
                    EventBus.getDefault().post(new ChatMsgChangedEvent(roomChatJid));
                    EventBus.getDefault().post(new ContactHistoryChangedEvent());

                    // update meetme user state
                    if (conferenceRecord != null) {
                        getWebAgent().queryMeetMeListUser(conferenceRecord.getRoomId().longValue());
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("UpdateSingleChatRoomMembersTask", e.getLocalizedMessage(), e);
        }
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

}
