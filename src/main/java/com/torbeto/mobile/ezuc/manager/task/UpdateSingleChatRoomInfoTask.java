/*
 * Background task that applies one room object from the server to local storage and then notifies
 * listeners over the event bus. It updates the subject of existing rooms, and when the members
 * preference is on it also handles conference init state and membership. Membership either cleans
 * the room locally or prepares it and parses its participants. Afterwards three change events are
 * posted. A sync remote mark for the room is deleted when the parameters ask for it.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSingleChatRoomInfoTask extends ExThread {

    /**
     * Room JSON; only roomJid, subject and members are read, and nothing happens without roomJid.
     */
    private final JSONObject mRoomObj;
    /**
     * Extra parameters; only the presence of the forSync key is read. It is not null-checked
     * before that read.
     */
    private final JSONObject mParaObj;
    
    public UpdateSingleChatRoomInfoTask(Context mCtx, JSONObject roomObj, JSONObject paraObj) {
        super(mCtx, "UpdateSingleChatRoomInfoTask");
        mRoomObj = roomObj;
        mParaObj = paraObj;
    }

    @Override
    public void run() {
        doAction();
        cleanUp();
    }

    private void doAction() {
        try {
            if (mRoomObj != null && mRoomObj.has("roomJid")) {
                // Read once; when false, all conference and member handling below is skipped, but
                // the events still post.
                boolean hasMember = PreferencesUtil.isOneRoomNewHasMembers(mCtx);
                String roomChatJid = mRoomObj.getString("roomJid");
                // A subject is applied only to rooms that already exist locally; this task creates
                // no room. Only the one-to-one branch also tells the phone agent about the new
                // title.
                if (JidUtil.isChatJid(roomChatJid)) { //1to1-2ppl chat
                    boolean roomExists = UCDBChatRoom.existChatRoomById(mCtx, roomChatJid);
                    if (roomExists && mRoomObj.has("subject")) {
                        String roomChatSubject = mRoomObj.getString("subject");
                        UCDBChatRoom.updateChatRoomSubject(mCtx, roomChatJid, roomChatSubject);
                        getPhoneAgent().onChatRoomTitleChanged(roomChatJid, roomChatSubject);
                    }
                } else if (JidUtil.isConfJid(roomChatJid)) { //Conference chat room
                    boolean roomExists = UCDBChatRoom.existChatRoomById(mCtx, roomChatJid);
                    if (roomExists && mRoomObj.has("subject")) {
                        String roomChatSubject = mRoomObj.getString("subject");
                        UCDBChatRoom.updateChatRoomSubject(mCtx, roomChatJid, roomChatSubject);
                    }
                }
                if (hasMember) {
                    LiteConferenceRoom conferenceRecord = UCDBConf.getConfRoomByChatRoomId(mCtx, roomChatJid);
                    // An uninitialised conference is flagged as done before message 4200 is
                    // posted, so a second update for the same room posts nothing.
                    if (conferenceRecord != null && !UCDBConf.isConfInitDone(mCtx, conferenceRecord)) {
                        UCDBConf.updateConfRoomInitDoneState(mCtx, conferenceRecord.getRoomId(), true);
                        EventBus.getDefault().post(new EventBusMessage(4200));
                    }
                    if (mRoomObj.has("members")) {
                        JSONArray members = mRoomObj.getJSONArray("members");
                        // When the login user is not an owner, the room is cleaned locally.
                        // Otherwise it is prepared, its participants are parsed, and message 8202
                        // is posted only when parsing reports true.
                        if (ChatRoomManager.checkLoginUserIsNotOwner(mCtx, members)) {
                            ChatRoomManager.cleanChatRoom(mCtx, roomChatJid, false);
                        } else {
                            ChatRoomManager.prepareChatRoom(mCtx, roomChatJid);
                            if (ChatRoomManager.parseChatRoomParticipant(mCtx, members, roomChatJid)) {
                                EventBus.getDefault().post(new EventBusMessage(8202, roomChatJid));
                            }

                            // update meetme user state
                            if (conferenceRecord != null) {
                                // Refreshes meet-me user state for the linked conference; rooms
                                // without a conference record skip this.
                                getWebAgent().queryMeetMeListUser(conferenceRecord.getRoomId().longValue());
                            }
                        }
                    } else {
                        // A room object with no members array is handled like the non-owner case:
                        // the room is cleaned.
                        ChatRoomManager.cleanChatRoom(mCtx, roomChatJid, false);
                    }
                }
                // Posted for every room object that has roomJid, whatever its JID type or the
                // members preference.
                EventBus.getDefault().post(new ChatMsgChangedEvent(roomChatJid));
                EventBus.getDefault().post(new ContactHistoryChangedEvent());
                EventBus.getDefault().post(new EventBusMessage(8503, roomChatJid));  
                // Drops the mark that SyncChatRoomInfoTask wrote, so SyncRemoteMarkTask stops
                // re-requesting this room.
                if (mParaObj.has("forSync")) {
                    UCDBRemoteMark.deleteSyncChatRoomRemoteMark(mCtx, roomChatJid);
                }
            }
        } catch (Throwable e) {
            // Catches Throwable, so doAction returns normally and run always reaches cleanUp;
            // steps done before a failure stay applied.
            Log.e("UpdateSingleChatRoomInfoTask", e.getLocalizedMessage(), e);
        }
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

}
