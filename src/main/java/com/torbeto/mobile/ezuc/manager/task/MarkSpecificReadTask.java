/*
 * Marks a caller-supplied set of chat messages in one room as read: each pair of local message id
 * and chat event id gets a remote mark and a DB read flag when the event id is usable. A
 * ChatMsgReadEvent is posted for every pair. Unlike MarkRemoteReadTask, it does not look anything
 * up and does not touch voicemails or personal records. The server is told per id or with one
 * joined list, depending on the API version. It then removes itself from TaskController.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.util.ApiVersion;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MarkSpecificReadTask extends ExThread {
    private final String mChatId;
    /**
     * Each entry is [local message id, chat event id]; a null list makes every loop run zero
     * times, so only the TaskController removal happens.
     */
    private final List<Long[]> mChatEventIdList;

    public MarkSpecificReadTask(Context ctx, String chatId, List<Long[]> chatEventIdList) {
        super(ctx, "MarkSpecificReadTask");

        mChatId = chatId;
        mChatEventIdList = chatEventIdList;
    }

    @Override
    public void run() {
        // Shares the Context lock with MarkRemoteReadTask, so the two cannot mark items in
        // parallel on the same Context instance.
        synchronized (mCtx) {
            // update DB and send event for msg
            for(int i = 0; mChatEventIdList != null && i < mChatEventIdList.size(); i++) {
                Long[] ids = mChatEventIdList.get(i);
                Long lcei = ids[1];

                if(lcei != null && lcei != -1 && ids[1] != 0) {
                    //Mark as processed.
                    UCDBRemoteMark.addRemoteMark(mCtx, 3, ids[1]);
                    UCDBMessage.updateChatRoomMsgReadStatusByChatEventId(mCtx, ids[1]);
                }

                ChatMsgReadEvent event = new ChatMsgReadEvent();
                event.setRoomJid(mChatId);
                event.setMsgId(ids[0]);
                EventBus.getDefault().post(event);
            }

            // The branches are the reverse of those in MarkRemoteReadTask but choose the same way:
            // one call per id on older APIs, one comma-joined call otherwise.
            if(!ApiVersion.isApi1Later(mCtx)){
                for(int i = 0; mChatEventIdList != null && i < mChatEventIdList.size(); i++) {
                    Long[] ids = mChatEventIdList.get(i);
                    Long lcei = ids[1];

                    if(lcei != null && lcei != -1 && ids[1] != 0) {
                        getWebAgent().markChatEventAsRead(ids[1]);
                    }
                }
            }else{
                String cceIds = getUpdateChatEventIdList(mChatEventIdList);
                if(cceIds != null) {
                    getWebAgent().markChatEventAsRead(cceIds);
                }
            }//End of ApiVersion.
        }

        TaskController.getInstance().removeTask(this);
    }

    /**
     * Same filter and output as the MarkRemoteReadTask version; for ids[1] values null, 7 and 0
     * the result is "7", and with no usable id it returns null.
     */
    private String getUpdateChatEventIdList(List<Long[]> list){
        StringBuilder result = new StringBuilder();
        int count = 0;
        boolean needUpdate = false;

        for(int i = 0; list != null && i < list.size(); i++) {
            Long[] ids = list.get(i);
            Long id = ids[1];

            if(id == null || id == -1 || ids[1] == 0) {
                continue;
            }

            if(count != 0){
                result.append(",");
            }

            result.append(ids[1]);
            count++;
            needUpdate = true;
        }

        return needUpdate ? result.toString() : null;
    }

    @Override
    public String toString() {
        return "MarkSpecificReadTask - " + super.toString();
    }
}
