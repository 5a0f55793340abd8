/*
 * Reconciles local conference rooms with a server room list in two passes. The first pass removes
 * each stored static room whose room id is missing from the list, after leaving its chat room. A
 * null list therefore removes all of them. The second pass saves each listed room, marks its chat
 * room for remote sync and requests it. Along the way it collects chairman and manager ids not
 * found locally, for a single employee query at the end. Two events are then posted, and any
 * Throwable is logged so that cleanUp still runs.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;

import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GetMeetmeRoomDataTask extends ExThread {
    private final List<LiteConferenceRoom> rooms;

    public GetMeetmeRoomDataTask(Context context, List<LiteConferenceRoom> rooms) {
        super(context, "GetMeetmeRoomDataTask");
        this.rooms = rooms;
    }

    @Override
    public void run() {
        Log.i("GetMeetmeRoomDataTask","GetMeetmeRoomDataTask start .... ");
        try {
            /* remove old static room not in room list */
            List<LiteConferenceRoom> staticMeetmeRoomList = MeetmeManager.getStaticMeetmeList(mCtx);
            for (LiteConferenceRoom staticMeetmeRoom : staticMeetmeRoomList) {
                boolean contain = false;
                if (rooms != null) {
                    for (LiteConferenceRoom mRoomData : rooms) {
                        // Room ids are compared through longValue so boxed Longs match by value
                        // rather than by reference.
                        if (staticMeetmeRoom.getRoomId().longValue() == mRoomData.getRoomId().longValue()) {
                            contain = true;
                        }
                    }
                }
                if (!contain) {
                    ChatRoomManager.selfLeaveConfRoom(mCtx, staticMeetmeRoom.getChatRoomId(), false);
                    MeetmeManager.deleteConfRoomById(mCtx, staticMeetmeRoom.getRoomId());
                }
            }

            // employees unknown locally are queried afterwards
            HashSet<Long> empIds = new HashSet<>();

            if (rooms != null) {
                for (LiteConferenceRoom liteConferenceRoom : rooms) {
                    List<Long> chairmanIds = liteConferenceRoom.getChairmanIds();
                    if (chairmanIds != null) {
                        for (Long chairmanId : chairmanIds) {
                            // Example: chairmen 5 and 7 with manager 5, none stored locally, give
                            // the set {5, 7}, so each id is queried only once.
                            if (UCDBContact.getContactByEmpId(mCtx, chairmanId) == null) {
                                empIds.add(chairmanId);
                            }
                        }
                    }

                    if (UCDBContact.getContactByEmpId(mCtx, liteConferenceRoom.getManagerId()) == null) {
                        empIds.add(liteConferenceRoom.getManagerId());
                    }

                    MeetmeManager.addOrUpdateConfRoom(mCtx, liteConferenceRoom);
                    UCDBRemoteMark.addSyncChatRoomRemoteMark(mCtx, liteConferenceRoom.getChatRoomId());
                    getWebAgent().getOneRoomNew(liteConferenceRoom.getChatRoomId(), true);
                }
            }

            // Skipped when every chairman and manager is already known locally, so no query with
            // an empty id set is sent.
            if (!empIds.isEmpty()) {
                getWebAgent().queryEmployeeListByIds(empIds);
            }
            EventBus.getDefault().post(new EventBusMessage(4200));
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
        } catch (Throwable t) {
            Log.e("GetMeetmeRoomDataTask", "ERROR:" + t.getLocalizedMessage(), t);
        }
        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }
}
