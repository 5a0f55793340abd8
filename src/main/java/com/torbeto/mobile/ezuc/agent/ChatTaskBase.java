/*
 * Holds the state common to chat send tasks: the receiver list, timing fields for each stage of a
 * send, a status code and a retry counter. Receivers are cancelled one at a time by packet id.
 * noActiveReceiver reports when none of them is left active.
 */
package com.torbeto.mobile.ezuc.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * 傳送訊息的Task
 */
public abstract class ChatTaskBase {

    protected List<ChatReceiver> chatReceiverList;
    private long createTime;                    //本次傳送任務被建立的時間
    private long enqueueTime;                   //本次傳送任務丟進queue的時間
    private long dequeueTime;                   //本次傳送任務從queue中取出的時間
    private long fileUploadingTime;             //本次傳送任務，上傳檔案耗費的時間        
    private long msgSendingTime;                //本次傳送任務，送出訊息耗費的時間
    private int status;                         //任務目前的狀態
    /**
     * Starts at 1 in the constructor, so after two calls to increaseTryCount it reads 3.
     */
    private int retryCount;                     //已重試次數

    public ChatTaskBase() {
        // createTime is stamped when the task is built; the other times stay 0 until their setters
        // record them.
        this.createTime = System.currentTimeMillis();
        this.enqueueTime = 0L;
        this.dequeueTime = 0L;
        this.fileUploadingTime = 0L;
        this.msgSendingTime = 0L;
        this.status = 0;
        this.retryCount = 1;
        // Starts empty rather than null; the subclass constructors replace it with the caller's
        // list.
        chatReceiverList = new ArrayList<>();
    }

    public List<ChatReceiver> getChatReceiverList() {
        return chatReceiverList;
    }

    public void setChatReceiverList(List<ChatReceiver> chatReceiverList) {
        this.chatReceiverList = chatReceiverList;
    }


    /**
     * Returns packet ids in receiver order, cancelled receivers included.
     */
    public List<String> getPacketIdList() {
        List<String> list = new ArrayList<>();
        for (ChatReceiver cr : chatReceiverList) {
            list.add(cr.getPacketId());
        }
        return list;
    }

    /**
     * Joins the jids with commas and no trailing comma: receivers a and b give "a,b", and an empty
     * list gives an empty string.
     */
    public String getReceiverJidStr() {
        StringBuilder sb = new StringBuilder();
        for (ChatReceiver cr : chatReceiverList) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(cr.getReceiverJid());
        }
        return sb.toString();
    }


    /**
     * Marks every receiver whose packet id matches, so duplicates are all cancelled, and returns
     * false when none match. A receiver with a null packet id throws here.
     */
    public boolean cancelReceiver(String packetId) {
        boolean update = false;
        for (ChatReceiver cr : this.chatReceiverList) {
            if (cr.getPacketId().equals(packetId)) {
                update = true;
                cr.setCancel(true);
            }
        }
        return update;
    }

    /**
     * Returns true for an empty list as well as when every receiver is cancelled.
     */
    public boolean noActiveReceiver() {
        boolean noActiveReceiver = true;
        for (ChatReceiver cr : chatReceiverList) {
            if (!cr.isCancel()) {
                noActiveReceiver = false;
            }
        }
        return noActiveReceiver;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDequeueTime() {
        return dequeueTime;
    }

    public void setDequeueTime(long dequeueTime) {
        this.dequeueTime = dequeueTime;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getEnqueueTime() {
        return enqueueTime;
    }

    public long getFileUploadingTime() {
        return fileUploadingTime;
    }

    public long getMsgSendingTime() {
        return msgSendingTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setEnqueueTime(long enqueueTime) {
        this.enqueueTime = enqueueTime;
    }

    public void setFileUploadingTime(long fileUploadingTime) {
        this.fileUploadingTime = fileUploadingTime;
    }

    public void setMsgSendingTime(long msgSendingTime) {
        this.msgSendingTime = msgSendingTime;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void increaseTryCount() {
        ++this.retryCount;

    }
}
