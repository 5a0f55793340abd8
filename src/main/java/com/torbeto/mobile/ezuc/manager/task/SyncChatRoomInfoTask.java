/*
 * Background task that walks every multi-user chat room stored locally, writes a sync remote mark
 * for each room id and then asks the web agent for that room's new info. The mark is written
 * before the request, so a room whose refresh does not complete keeps its mark. SyncRemoteMarkTask
 * re-requests rooms from that mark list, and UpdateSingleChatRoomInfoTask deletes such a mark when
 * its parameters carry forSync. After the loop, a one-time step flags old chat events as synced
 * and posts a bus message.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SyncChatRoomInfoTask extends ExThread {

    public SyncChatRoomInfoTask(Context mCtx) {
        super(mCtx, SyncChatRoomInfoTask.class.getSimpleName());
    }

    @Override
    public void run() {
        if (!isTerminate()) {
            List<ChatRoomInfo> chatRoomList = UCDBChatRoom.getMultiChatRooms(mCtx);
            for (int i = 0; i < chatRoomList.size(); i++) {
                if (isTerminate()) {
                    Log.e(getClass().getSimpleName(), "Skip SyncChatRoomInfoTask because of terminated");
                    break;
                }
                ChatRoomInfo row = chatRoomList.get(i);
                Log.i("SyncChatRoomInfoTask", "INFO:" + row.getSubject() + " JID:" + row.getChatRoomId());
                // Mark first, then request, so the room stays queued for a retry if this request
                // is lost.
                UCDBRemoteMark.addSyncChatRoomRemoteMark(mCtx, row.getChatRoomId());
                WebAgent mWebAgent = this.getWebAgent();
                mWebAgent.getOneRoomNew(row.getChatRoomId(), true);
            }
        } else {
            Log.e(getClass().getSimpleName(), "Skip SyncChatRoomInfoTask because of terminated");
        }
        
        // Runs whether or not the loop was terminated. The first run sets the preference, clears
        // WebAgent.isSyncData and posts message 8102. Later runs skip the whole block because the
        // preference is now set.
        if (!PreferencesUtil.isSyncOldChatEventDone(mCtx)) {
            PreferencesUtil.setSyncOldChatEventDone(mCtx, true);
            WebAgent.isSyncData = false;
            EventBus.getDefault().post(new EventBusMessage(8102));
        }
        
        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    public String toString() {
        return getClass().getSimpleName() + " - " + super.toString();
    }
}
