/*
 * Turns chat file upload outcomes into message-status updates in the database and EventBus events
 * for the UI, with one update per receiver of a ChatUploadSendFileTask. On success, cancelled
 * receivers are marked failed and the rest are marked succeeded with the download URL. If any
 * receiver remained, WebAgent then sends the file message once for the whole task. On failure
 * every receiver is marked failed. Progress only posts a percent event per receiver, with no
 * database write. The stored context is used for all database and agent calls.
 */
package com.torbeto.mobile.ezuc.callback;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatUploadSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.event.ChatMsgStatusChangedEvent;
import com.torbeto.mobile.ezuc.event.MsgProgressingEvent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import org.greenrobot.eventbus.EventBus;

public class FileConnectionListener implements FileTransferCallBack{
    private final Context context;

    public FileConnectionListener(Context context){
        this.context = context;
    }

    @Override
    public void notifyUploadFileSucceed(ChatUploadSendFileTask chatUploadSendFileTask) {
        // Becomes true once any receiver is still active; it gates the single send after the loop.
        boolean isOnline = false;
        for (ChatReceiver chatReceiver : chatUploadSendFileTask.getChatReceiverList()) {
            if (chatReceiver.isCancel()) {
                // A cancelled receiver is marked UPLOAD_FAILED with "Connection error" through
                // ChatRoomManager, not through the direct database write below.
                ChatRoomManager.updateMessageStatusWithEvent(context, chatReceiver.getReceiverJid(), chatReceiver.getPacketId()
                        , "Connection error", "UPLOAD_FAILED");
            } else {
                // Example: three receivers with one cancelled give one failure update, two success
                // updates and events, and one send call.
                isOnline = true;
                //更新資料庫狀態
                UCDBMessage.updateChatMsgStatus(context, chatReceiver.getPacketId(), "UPLOAD_SUCCEED", chatUploadSendFileTask.getFileDownloadUrl());
                //發送事件
                ChatMsgStatusChangedEvent event = new ChatMsgStatusChangedEvent();
                event.setChatRoomJid(chatReceiver.getReceiverJid());
                event.setPacketId(chatReceiver.getPacketId());
                event.setFileName(chatUploadSendFileTask.getFileName());
                event.setFileContent(chatUploadSendFileTask.getThumbnail());
                event.setFileDownloadURL(chatUploadSendFileTask.getFileDownloadUrl());
                event.setMsgStatus("UPLOAD_SUCCEED");
                EventBus.getDefault().post(event);
            }
        }

        // Placed after the loop so the file message goes out once per task, not once per receiver;
        // if every receiver was cancelled, nothing is sent.
        if (isOnline) {
            WebAgent.getInstance(context).sendChatFileAfterUpload(chatUploadSendFileTask);
        }
    }

    @Override
    public void notifyUploadFileFailed(ChatUploadSendFileTask chatUploadSendFileTask, String errorMsg) {
        //上傳失敗
        //發送事件
        for (ChatReceiver chatReceiver : chatUploadSendFileTask.getChatReceiverList()) {
            String packetId = chatReceiver.getPacketId();
            String receiverJid = chatReceiver.getReceiverJid();
            Log.e("FileConnectionListener", "notifyUploadFileFailed [" + chatUploadSendFileTask.getFileName() + "] msg:" + errorMsg + " packetId:" + packetId);

            // Unlike the success path, the failed status is stored without a download URL; the
            // event below carries the error text instead.
            UCDBMessage.updateChatMsgStatus(context, packetId, "UPLOAD_FAILED");
            ChatMsgStatusChangedEvent event = new ChatMsgStatusChangedEvent();
            event.setChatRoomJid(chatReceiver.getReceiverJid());
            event.setPacketId(chatReceiver.getPacketId());
            event.setFileName(chatUploadSendFileTask.getFileName());
            event.setFileContent(chatUploadSendFileTask.getThumbnail());
            event.setFileDownloadURL(chatUploadSendFileTask.getFileDownloadUrl());
            event.setMsgStatus("UPLOAD_FAILED");
            event.setErrorMsg(errorMsg);

            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void notifyUploadFileProgress(ChatUploadSendFileTask chatUploadSendFileTask, int percent) {
        // Each event carries its own receiver JID and packet id, so progress can be matched to
        // each message copy; nothing is written to the database.
        for (ChatReceiver chatReceiver : chatUploadSendFileTask.getChatReceiverList()) {
            String packetId = chatReceiver.getPacketId();
            String receiverJid = chatReceiver.getReceiverJid();
            Log.d("FileConnectionListener", "notifyUploadFileProgress [" + chatUploadSendFileTask.getFileName() + "] " + percent + "%");

            MsgProgressingEvent event = new MsgProgressingEvent();
            event.setReceiverJid(receiverJid);
            event.setFileName(chatUploadSendFileTask.getFileName());
            event.setPacketId(packetId);
            event.setPercent(percent);
            EventBus.getDefault().post(event);
        }
    }

}
