/*
 * Handles a JSON notice that one or more users left a meet-me conference linked to a chat room.
 * doAction makes sure the room exists locally and parses the meetme id. processMeemeLeaveData
 * removes the listed users from the conference room and writes a local leave message under the
 * sender JID, resolved the same way as for joins. doAction then posts an EventBusMessage carrying
 * the meetme id and asks the server for the current member list. Unlike the join handler, caller
 * details come straight from the JSON keys rather than through Gson.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetmeLeaveTask extends ExThread {
    /**
     * Raw leave payload; callerType, meetMe and callerIdNum are required, and any missing key
     * throws JSONException, which doAction logs.
     */
    private final JSONObject mDataObj;

    public MeetmeLeaveTask(Context ctx, JSONObject obj){
        super(ctx, "MeetmeLeaveTask");

        mDataObj = obj;
    }

    @Override
    public void run() {
        doAction();
        cleanUp();
    }

    private void doAction(){
        try{
            String callerType = mDataObj.getString("callerType");
            String roomId = mDataObj.has("chatRoomId") ? mDataObj.getString("chatRoomId") : null;

            // A missing or blank chat room id ends the task with nothing done.
            if(roomId == null || roomId.trim().isEmpty()){
                return;
            }else{
                boolean fetchChatRoom = ChatRoomManager.prepareChatRoom(mCtx, roomId);
                if(fetchChatRoom){
                    UCDBRemoteMark.addSyncChatRoomRemoteMark(mCtx, roomId);
                    WebAgent.getInstance(mCtx).getOneRoomNew(roomId, true);
                }

                // meetMe is parsed only after the room fetch, so a bad value still leaves the
                // fetch and remote mark in place.
                String mi = mDataObj.getString("meetMe");
                long meetmeId = Long.parseLong(mi);

                processMeemeLeaveData(meetmeId, callerType, roomId);

                // Notify listeners that someone left the room.
                EventBus.getDefault().post(new EventBusMessage(4205,
                        Long.valueOf(meetmeId)));

                // Refresh the conference member list
                getWebAgent().queryMeetMeListUser(meetmeId);
            }
        }catch(Throwable t){
            Log.e("MeetmeLeaveTask", "ERROR:" + t.getLocalizedMessage(), t);
        }
    }

    private void processMeemeLeaveData(long meetmeId, String type, String roomId) throws JSONException{
        // userNum is a comma-separated list, so "101,102,101" becomes the set {101, 102}; the
        // string "," splits into no parts, so no user is removed.
        final String users = mDataObj.has("userNum") ? mDataObj.getString("userNum") : null;
        if(StringUtils.isNotBlank(users)){
            String[] parts = users.split(",");
            HashSet<String> userSet = new HashSet<>(Arrays.asList(parts));

            if(!userSet.isEmpty()){
                MeetmeManager.leaveConfRoomUser(mCtx, meetmeId, userSet);
            }
        }

        // Without local participants, no leave message or ContactHistoryChangedEvent is produced,
        // though the users were already removed above.
        if(!UCDBChatRoom.hasParticipants(mCtx, roomId)){
            return ;
        }

        // Read before the type branches because every branch uses it as message content or for
        // matching.
        String phone = mDataObj.getString("callerIdNum");
        if(type.equals("EMPLOYEE")){
            String jid = mDataObj.has("callerJid") ? mDataObj.getString("callerJid") : null;
            if(StringUtils.isNotBlank(jid)){
                //Store contact population task to queue.
                LiteContact co = ContactManager.getContact(mCtx, jid);

                if(co == null){
                    FetchEmpTaskController.getInstance(mCtx).addTaskNoScopeCheck(jid);
                }else{
                    FetchEmpTaskController.getInstance(mCtx).addTask(co);
                }

                newMeetmeleftMsg(roomId, jid, phone);
            }else{
                // Here callerDbId is read as a string and must parse as a long; an unknown contact
                // leads to a server query instead of a message.
                String sDbId = mDataObj.getString("callerDbId");
                long dbId = Long.parseLong(sDbId);
                LiteContact co = ContactManager.getContact(mCtx, Long.valueOf(dbId));

                if(co != null){
                    FetchEmpTaskController.getInstance(mCtx).addTask(co);
                    newMeetmeleftMsg(roomId, co.getJid(), phone);
                }else{
                    HashSet<Long> dbIds = new HashSet<>();
                    dbIds.add(dbId);
                    getWebAgent().queryEmployeeListByIds(dbIds);
                }
            }
        }else if(type.equals("LOCATION")){
            String locId = mDataObj.getString("callerIdNumberSite");

            // When no JID matches the site id and number, no leave message is written.
            String jid = ContactManager.getJidByLocId(mCtx, locId, phone);
            if(jid != null){
                newMeetmeleftMsg(roomId, jid, phone);
            }
        }else{
            PhoneMatcherResult pr = PhoneMatcher.match(mCtx, phone, true);
            if(pr != null){
                newMeetmeleftMsg(roomId, pr.getTargetJid(), phone);
            }else{
                // An unmatched number becomes a synthetic sender such as "200@phonenumber".
                newMeetmeleftMsg(roomId, phone + "@phonenumber", phone);
            }
        }

        EventBus.getDefault().post(new ContactHistoryChangedEvent());
    }

    /**
     * Same local-only message shape as the join message, using MEETME_LEAVE for the signed-in user
     * and MEETME_LEAVE_OTHER for anyone else.
     */
    private void newMeetmeleftMsg(String roomId, String from, String phone){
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
        bean.setMsgType(from.equals(myJid) ? ChatRoomDBConst.MSG_TYPE_MEETME_LEAVE : ChatRoomDBConst.MSG_TYPE_MEETME_LEAVE_OTHER);
        bean.setDuration(0L);
        bean.setRead(true);
        bean.setPlayed(true);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);

        ChatRoomManager.newChatMsg(ctx, roomId, bean);
    }

    private void cleanUp(){
        // Reached after doAction in every case, because doAction catches all Throwables.
        TaskController.getInstance().removeTask(this);
    }
}
