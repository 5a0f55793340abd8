/*
 * Marks every unread item in one chat room as read, both locally and on the server. run holds the
 * lock on the shared Context while it gathers three lists of unread items: chat messages,
 * voicemails and personal records. For each chat message it writes a remote mark and the DB read
 * flag, and posts a ChatMsgReadEvent. It then reports the ids to the server in a form chosen by
 * the API version checks. The task removes itself from TaskController only after the lock is
 * released.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MarkRemoteReadTask extends ExThread {
    /**
     * Room whose unread items are gathered; also set as the room JID on each posted
     * ChatMsgReadEvent.
     */
    private final String mChatId;

    public MarkRemoteReadTask(Context ctx, String chatId) {
        super(ctx, "MarkRemoteReadTask");

        mChatId = chatId;
    }

    @Override
    public void run () {
        // Any code that synchronizes on the same Context instance, such as MarkSpecificReadTask,
        // cannot interleave its DB updates and server calls with this block.
        synchronized (mCtx) {
            List<Long[]> msgList = null;
            List<Message> vmList = null;
            List<Message> prList = null;

            msgList = ChatRoomManager.findUnreadMsgIds(mCtx, mChatId);
            vmList = ChatRoomManager.findUnreadVociemailMsgIds(mCtx, mChatId);
            prList = ChatRoomManager.findUnreadPersonalRecordMsgIds(mCtx, mChatId);

            // update DB and send event for msg
            for(int i = 0; msgList != null && i < msgList.size(); i++) {
                // Each entry is a pair: index 0 is the local message id put on the event, and
                // index 1 is the chat event id, where null, -1 or 0 counts as none.
                Long[] ids = msgList.get(i);
                Long lcei = ids[1];

                // Only entries with a usable chat event id get a remote mark of kind 3 and a DB
                // read update, but the event below is posted for every entry.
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

            // server updates
            if(ApiVersion.isApi3Earlier(mCtx)){
                String vmIds = getUpdateIdList(vmList, 0);
                if(vmIds != null){
                    getWebAgent().markVoicemailAsRead(vmIds);
                }

                String prIds = getUpdateIdList(prList, 1);
                if(prIds != null){
                    getWebAgent().markPersonalRecordAsRead(prIds);
                }
            }

            // Newer APIs take one comma-joined call, older ones take one call per id; for ids[1]
            // values 5, -1 and 9 this sends "5,9" once, or makes two calls with 5 and 9.
            if(ApiVersion.isApi1Later(mCtx)){
                String cceIds = getUpdateChatEventIdList(msgList);
                if(cceIds != null) {
                    getWebAgent().markChatEventAsRead(cceIds);
                }
            }else{
                for(int i = 0; msgList != null && i < msgList.size(); i++) {
                    Long[] ids = msgList.get(i);
                    Long lcei = ids[1];

                    if(lcei != null && lcei != -1 && ids[1] != 0) {
                        getWebAgent().markChatEventAsRead(ids[1]);
                    }
                }
            }//End of ApiVersion.
        }

        TaskController.getInstance().removeTask(this);
    }

    /**
     * Joins the usable chat event ids with commas, using the same null, -1 and 0 filter as run.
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

        // Returning null instead of an empty string lets the caller skip the server call when no
        // id qualified.
        return needUpdate ? result.toString() : null;
    }

    // type 0: voicemail, type 1: personal record
    private String getUpdateIdList(List<Message> list, int type){
        // For each message it resolves the voice item and skips messages without one. It then
        // appends the item id, adds a remote mark (kind 1 for personal records, 2 for voicemails)
        // and sets the voice message read flag; any other type value only appends and updates.
        StringBuilder result = new StringBuilder();
        int count = 0;
        boolean needUpdate = false;

        for(int i = 0; list != null && i < list.size(); i++) {
            Message msg = list.get(i);
            // A Throwable raised while handling one message is discarded, and the loop moves on to
            // the next message.
            try{
                VoiceItem item = VoicemailManager.getVoiceItemByMessage(mCtx, msg);
                if(item == null) continue;

                needUpdate = true;
                if(count != 0){
                    result.append(",");
                }

                result.append(item.getId());
                if(type == 1){
                    UCDBRemoteMark.addRemoteMark(mCtx, 1, item.getId());
                }else if(type == 0){
                    UCDBRemoteMark.addRemoteMark(mCtx, 2, item.getId());
                }

                UCDBVoiceMsg.updateVoiceMsgReadStatus(mCtx, item.getId());
                count++;
            }catch(Throwable e){}
        }

        return needUpdate ? result.toString() : null;
    }

    @Override
    public String toString() {
        return "MarkRemoteReadTask - " + super.toString();
    }
}
