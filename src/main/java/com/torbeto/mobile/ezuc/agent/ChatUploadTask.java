/*
 * Contract for a queued chat upload. It combines a status taken from the four STATUS_ codes with a
 * timestamp pair for each stage, plus a creation time and a retry counter. It also covers
 * per-receiver cancellation by bare JID and builders for the web actions that deliver the message.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;

import com.torbeto.mobile.ezuc.connection.web.ActionObj;

import java.util.List;

public interface ChatUploadTask {

    /**
     * Stage codes passed to setStatus. Each code has a matching time setter and getter below.
     */
    int STATUS_ENQUEUE = 0;
    int STATUS_DEQUEUE = 1;
    int STATUS_FILE_UPLOADING = 2;
    int STATUS_MSG_SENDING = 3;

    void setStatus(int status);

    int getStatus();

    void setEnqueueTime(long enqueueTime);

    long getEnqueueTime();

    void setDequeueTime(long dequeueTime);

    long getDequeueTime();

    void setFileUploadingTime(long fileUploadingTime);

    long getFileUploadingTime();

    void setMsgSendingTime(long msgSendingTime);

    long getMsgSendingTime();

    long getCreateTime();

    /**
     * Read with getRetryCount; increaseTryCount is the only member here that changes it.
     */
    int getRetryCount();

    void increaseTryCount();

    boolean noActiveReceiver();

    boolean cancelReceiver(String bareJid);

    List<ChatReceiver> getChatReceiverList();

    List<String> getPacketIdList();

    String getInfo();

    List<ActionObj> getMsgAction(Context context);

    ActionObj getMultiReceiverMsgAction(Context context);
}
