/*
 * Handles a JSON notice that a caller joined a meet-me conference linked to a chat room. doAction
 * reads the payload and, when prepareChatRoom asks for it, fetches the room. processMeetmeJoinData
 * then stores the conference user and writes a local join message under the resolved sender JID.
 * doAction next posts a MeetmeJoinEvent, asks the server for the member list and, if the joining
 * SIP channel is this device's own user, hands off to three-way calling. cleanUp always follows,
 * because doAction catches every Throwable.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.MeetmeJoinEvent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MeetmeJoinTask extends ExThread {
    /**
     * Raw join payload: it is read key by key in doAction and also mapped whole onto
     * LiteConferenceUserStatus by Gson.
     */
    private final JSONObject mDataObj;

    public MeetmeJoinTask(Context ctx, JSONObject obj){
        super(ctx, "MeetmeJoinTask");

        mDataObj = obj;
    }

    @Override
    public void run() {
        doAction();
        cleanUp();
    }

    private void doAction(){
        try{
            // callerType and meetMe are required, and getString throws if either is missing;
            // chatRoomId, callerDbId and roomNo are optional, with roomNo defaulting to "".
            String callerType = mDataObj.getString("callerType");
            String roomId = mDataObj.has("chatRoomId") ? mDataObj.getString("chatRoomId") : null;
            Long callerDbId = mDataObj.has("callerDbId") ? mDataObj.getLong("callerDbId") : null;
            String roomNo = mDataObj.has("roomNo") ? mDataObj.getString("roomNo") : "";

            // A missing or blank chat room id ends the task without any DB change, event or server
            // call.
            if(roomId == null || roomId.trim().isEmpty()){
                return;
            }else{
                String mi = mDataObj.getString("meetMe");
                // A non-numeric meetMe value throws NumberFormatException, which the outer catch
                // logs.
                long meetmeId = Long.parseLong(mi);

                // When prepareChatRoom returns true, a sync remote mark is added and the room is
                // requested from the server before the join is processed.
                boolean fetchChatRoom = ChatRoomManager.prepareChatRoom(mCtx, roomId);
                if(fetchChatRoom){
                    UCDBRemoteMark.addSyncChatRoomRemoteMark(mCtx, roomId);
                    WebAgent.getInstance(mCtx).getOneRoomNew(roomId, true);
                }

                processMeetmeJoinData(meetmeId, callerType, roomId);

                // Notify listeners that someone joined the room.
                MeetmeJoinEvent event = new MeetmeJoinEvent();
                event.setCallerDbId(callerDbId);
                event.setCallerType(callerType);
                event.setChatroomJid(roomId);
                event.setRoomId(meetmeId);
                event.setRoomNo(roomNo);
                // Posted only after the user is stored and the join message written, even if
                // processing stopped early at the participants check.
                EventBus.getDefault().post(event);

                // Refresh the conference member list
                getWebAgent().queryMeetMeListUser(meetmeId);

                if(mDataObj.has("channel") && mDataObj.has("roomName")){
                    String sipUserName = PreferencesUtil.getSipUserName(mCtx);
                    String channel = mDataObj.getString("channel");
                    String roomName = mDataObj.getString("roomName");
                    String sipCallId = mDataObj.has("sipCallId") ? mDataObj.getString("sipCallId") : null;

                    // The trailing hyphen keeps prefixes apart: for user "200", channel
                    // "SIP/200-00a1" matches but "SIP/2001-00a1" does not.
                    if(channel.startsWith("SIP/" + sipUserName + "-")){
                        PhoneAgent.getInstance(mCtx).onInviteThreeWayCalling(String.valueOf(meetmeId), roomName, roomNo, roomId, sipCallId);
                    }
                }

            }
        }catch(Throwable t){
            Log.e("MeetmeJoinTask", "ERROR:" + t.getLocalizedMessage(), t);
        }
    }

    private void processMeetmeJoinData(long meetmeId, String type, String roomId){
        // Make sure the meetme room already exists in DB.
        if (UCDBConf.getConfRoomByChatRoomId(mCtx, roomId) == null) {
            // Not in DB yet; fetch the meetme room from the server.
            WebAgent.getInstance(mCtx).getOneMeetMe(meetmeId);
        }

        Gson gson = new Gson();
        // Gson maps the whole payload and ignores keys that have no matching field in
        // LiteConferenceUserStatus.
        LiteConferenceUserStatus conferenceUser = gson.fromJson(mDataObj.toString(), new TypeToken<LiteConferenceUserStatus>()
		{
		}.getType());

        if(conferenceUser == null){
            Log.e("MeetmeJoinTask", "ERROR: new user is null");
            return ;
        }

        // The user is added to the conference room before the participants check, so membership
        // updates even when no chat message can be written yet.
        MeetmeManager.addConfRoomUser(mCtx, meetmeId, conferenceUser);

        // Returning here also skips the ContactHistoryChangedEvent at the end.
        if(!UCDBChatRoom.hasParticipants(mCtx, roomId)){
            // Chat room is not ready in the local DB.
            return ;
        }

        // Resolves the sender JID in one of three ways: by JID or DB id for EMPLOYEE, by site id
        // and number for LOCATION, or by phone match for any other type.
        if(type.equals("EMPLOYEE")){
            String jid = conferenceUser.getCallerJid();

            if(StringUtils.isNotBlank(jid)){
                //Store contact population task to queue.
                LiteContact co = ContactManager.getContact(mCtx, jid);

                if(co == null){
                    FetchEmpTaskController.getInstance(mCtx).addTaskNoScopeCheck(jid);
                }else{
                    FetchEmpTaskController.getInstance(mCtx).addTask(co);
                }

                newMeetmeJoinMsg(roomId, jid, conferenceUser.getCallerIdNumber());
            }else{
                // With no JID, callerDbId must parse as a long; an unknown contact triggers a
                // server query by id, and no join message is written.
                String sDbId = conferenceUser.getCallerDbId();
                long dbId = Long.parseLong(sDbId);
                LiteContact co = ContactManager.getContact(mCtx, Long.valueOf(dbId));

                if(co != null){
                    FetchEmpTaskController.getInstance(mCtx).addTask(co);
                    newMeetmeJoinMsg(roomId, co.getJid(), conferenceUser.getCallerIdNumber());
                }else{
                    HashSet<Long> dbIds = new HashSet<>();
                    dbIds.add(dbId);
                    getWebAgent().queryEmployeeListByIds(dbIds);
                }
            }
        }else if(type.equals("LOCATION")){
            String locId = conferenceUser.getCallerIdNumberSite();
            String phone = conferenceUser.getCallerIdNumber();

            String jid = ContactManager.getJidByLocId(mCtx, locId, phone);
            // When no JID matches the site id and number, no join message is written.
            if(jid != null){
                newMeetmeJoinMsg(roomId, jid, conferenceUser.getCallerIdNumber());
            }
        }else{
            String phone = conferenceUser.getCallerIdNumber();
            PhoneMatcherResult pr = PhoneMatcher.match(mCtx, phone, true);

            if(pr != null){
                newMeetmeJoinMsg(roomId, pr.getTargetJid(), conferenceUser.getCallerIdNumber());
            }else{
                // An unmatched number gets a synthetic JID, for example "200" becomes
                // "200@phonenumber".
                phone = phone + "@phonenumber";
                newMeetmeJoinMsg(roomId, phone, conferenceUser.getCallerIdNumber());
            }
        }

        // Posted on every path that passes the participants check, including paths that wrote no
        // message.
        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }

    /**
     * Builds a message that exists only on this device, with chat and sync event ids of -1, status
     * "R", and already read and played. Its content is the caller's number, and its type is
     * MEETME_JOIN when the sender is the signed-in user, otherwise MEETME_JOIN_OTHER.
     */
    private void newMeetmeJoinMsg(String roomId, String from, String phone){
        Context ctx = mCtx;
        String myJid = PreferencesUtil.getUserJid(ctx);
        String pktId = ChatRoomManager.genNewPacketId();

        MsgBean bean = new MsgBean();
        bean.setChatEventId(-1L);
        bean.setSyncEventId(-1L);
        bean.setChatRoomId(roomId);
        bean.setPacketId(pktId);
        bean.setStatus("R");
        bean.setFromJid(from);
        bean.setToJid(myJid);
        bean.setContent(phone);
        bean.setMsgType(from.equals(myJid) ? ChatRoomDBConst.MSG_TYPE_MEETME_JOIN : ChatRoomDBConst.MSG_TYPE_MEETME_JOIN_OTHER);
        bean.setDuration(0L);
        bean.setRead(true);
        bean.setPlayed(true);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);

        ChatRoomManager.newChatMsg(ctx, roomId, bean);
    }

    private void cleanUp(){
        // Runs after doAction however it ended, so the task is always removed from TaskController.
        TaskController.getInstance().removeTask(this);
    }
}
