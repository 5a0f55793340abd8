/*
 * Saves each parsed group. For every member whose id is a chat JID and whose room prepareChatRoom
 * accepts, it marks the room for remote sync and requests that room from the server. Termination
 * inside the loop deletes the stored groups and exits without a timestamp. Otherwise the batch
 * timestamp is stored and message 6106 is posted. No termination check runs after the last group.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteGroupMember;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class GetGroupDataTask extends ExThread {
    private final JSONArray mDataArray;
    private final long returnTimeStamp;

    public GetGroupDataTask(Context context, JSONArray dataArray, long timeStamp) {
        super(context, "GetGroupDataTask");
        mDataArray = dataArray;
        returnTimeStamp = timeStamp;
    }

    @Override
    public void run() {
        List<LiteMyGroup> groups = ContactManager.parseLiteGroupJson(mDataArray);
        // Null or empty parse results end the task before any group is saved or any timestamp
        // written.
        if (groups == null || groups.isEmpty()) {
            Log.i(this.getClass().getSimpleName(), "GetGroupDataTask groups is null or size is 0");
            cleanUp();
            return;
        }

        for (LiteMyGroup group : groups) {
            if (isTerminate()) {
                Log.e(this.getClass().getSimpleName(), "GetGroupDataTask terminated!");
                UCDBGroup.deleteGroups(mCtx);
                cleanUp();
                return;
            }

            ContactManager.setWSGroupData(mCtx, group);

            // chat room members of a group need their room prepared and synced
            List<LiteGroupMember> groupPhoneNumberList = group.getMembers();
            // A group whose member list is null skips this loop, because the null test is part of
            // the loop condition.
            for (int i = 0; groupPhoneNumberList != null && i < groupPhoneNumberList.size(); i++) {
                LiteGroupMember  chatRoomInfo= groupPhoneNumberList.get(i);

                // The && short-circuits, so prepareChatRoom is called only for chat JIDs. A false
                // return skips both the remote mark and the room request.
                if (JidUtil.isChatJid(chatRoomInfo.getMemberId()) &&
                        ChatRoomManager.prepareChatRoom(mCtx, chatRoomInfo.getMemberId())) {
                    UCDBRemoteMark.addSyncChatRoomRemoteMark(mCtx, chatRoomInfo.getMemberId());
                    getWebAgent().getOneRoomNew(chatRoomInfo.getMemberId(), true);
                }
            }
        }

        PreferencesUtil.setTimeStamp(mCtx, "group.getMyGroupListNew.TimeStamp", returnTimeStamp);
        EventBus.getDefault().post(new EventBusMessage(6106));

        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetGroupDataTask" + " - " + super.toString();
    }
}
