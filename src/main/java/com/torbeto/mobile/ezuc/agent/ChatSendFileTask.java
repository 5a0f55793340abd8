/*
 * Describes a chat file message and turns it into web actions in one of two shapes. getMsgAction
 * builds one ActionObj per receiver and picks a room or direct action from the jid.
 * getMultiReceiverMsgAction builds a single action listing every receiver. Both paths add a
 * customer session id when one is known, then share getFileCommon for the file metadata. The
 * fields are protected and a no-arg constructor exists, so subclasses can fill them in after
 * construction.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 傳送web檔案訊息
 */
public class ChatSendFileTask extends ChatTaskBase implements ChatUploadTask {

    protected int msgType;
    protected String thumbnail;//base64 encoded
    protected String fileName;
    protected String mimeType;
    protected long fileSize;
    protected String fileDownloadUrl;
    protected String fileExtraInfo;
    /**
     * Boxed so that null means unset; getFileCommon then sends fileSize in its place.
     */
    protected Long duration;

    protected ChatSendFileTask() {
    }

    /**
     * mimeType is always derived from fileName here, so it must be set afterwards to override it.
     * fileDownloadUrl, fileExtraInfo and duration start null.
     */
    public ChatSendFileTask(List<ChatReceiver> chatReceiverList, String fileName, long fileSize,
            String thumbnail, int msgType) {
        this.fileName = fileName;
        mimeType = FileUtil.getFileMimeType(fileName);
        this.fileSize = fileSize;
        this.thumbnail = thumbnail;
        this.msgType = msgType;
        this.chatReceiverList = chatReceiverList;
    }

    @Override
    public String getInfo() {
        return "ChatFileTask(" + msgType + ") to " + this.getReceiverJidStr();
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setFileDownloadUrl(String fileDownloadUrl) {
        this.fileDownloadUrl = fileDownloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    @Override
    public List<ActionObj> getMsgAction(Context context) {
        List<ActionObj> list = new ArrayList<>();
        // Every entry in the list yields an action, cancelled receivers included.
        for (ChatReceiver receiver : this.chatReceiverList) {
            ActionObj actionObj;
            // A room jid uses the multiChat room action keyed by roomJid; any other jid uses the
            // direct chat action keyed by receiverJid.
            if (JidUtil.isChatConfJid(receiver.getReceiverJid())) {
                //群組
                actionObj = new ActionObj("multiChat.sendRoomFileMsg");
                actionObj.setValue("roomJid", receiver.getReceiverJid());
            } else {
                actionObj = new ActionObj("chat.sendFileMsg");
                actionObj.setValue("receiverJid", receiver.getReceiverJid());
            }
            actionObj.setValue("packetId", receiver.getPacketId());

            // For customer receivers, the session id comes from CustomerManager, keyed by the
            // converted jid. It is left out when the customer is unknown or the id is blank.
            if (JidUtil.isCustomerJid(receiver.getReceiverJid())) {
                LiteCustomer liteCustomer = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(receiver.getReceiverJid()));
                if (liteCustomer != null && StringUtils.isNotBlank(liteCustomer.getSessionId())) {
                    actionObj.setValue("sessionId", liteCustomer.getSessionId());
                }
            }
            getFileCommon(actionObj);
            list.add(actionObj);
        }
        return list;
    }

    @Override
    public ActionObj getMultiReceiverMsgAction(Context context) {
        // One action covers all receivers. Each receiver becomes a map of packetId, receiverJid
        // and an optional sessionId under receiverInfo, so every receiver keeps its own packet id.
        // Room jids get no separate routing on this path.
        ActionObj actionObj = new ActionObj("chat.sendMultiFileMsg");

        List<Map> listReceiver = new ArrayList<>();
        for (ChatReceiver receiver : this.chatReceiverList) {
            Map<String, String> m = new HashMap<>();
            m.put("packetId", receiver.getPacketId());
            m.put("receiverJid", receiver.getReceiverJid());
            if (JidUtil.isCustomerJid(receiver.getReceiverJid())) {
                LiteCustomer liteCustomer = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(receiver.getReceiverJid()));
                if (liteCustomer != null && StringUtils.isNotBlank(liteCustomer.getSessionId())) {
                    m.put("sessionId", liteCustomer.getSessionId());
                }
            }
            listReceiver.add(m);
        }
        actionObj.setValue("receiverInfo", listReceiver);
        getFileCommon(actionObj);
        return actionObj;
    }

    /**
     * Adds the shared file fields to an action that already holds the receiver fields.
     */
    private void getFileCommon(ActionObj actionObj) {
        actionObj.setValue("fileName", this.getFileName());
        actionObj.setValue("fileSize", this.getFileSize());
        // A blank thumbnail is sent as the literal "nodata", so fileContent is always present.
        if (StringUtils.isNotBlank(this.getThumbnail())) {
            actionObj.setValue("fileContent", this.getThumbnail());
        } else {
            actionObj.setValue("fileContent", "nodata");
        }
        actionObj.setValue("fileDownloadURL", this.getFileDownloadUrl());
        actionObj.setValue("type", this.getMsgType());

        if (StringUtils.isNotBlank(this.getMimeType())) {
            actionObj.setValue("mimeType", this.getMimeType());
        }

        if (StringUtils.isNotBlank(this.getFileExtraInfo())) {
            actionObj.setValue("fileExtraInfo", this.getFileExtraInfo());
        }
        // Without a duration, fileSize fills the field; for example, a 2048-byte file with no
        // duration sends duration 2048.
        if (this.getDuration() != null) {
            actionObj.setValue("duration", this.getDuration());
        } else {
            actionObj.setValue("duration", this.getFileSize());
        }
        // The list names fileName, fileSize, fileContent, fileDownloadURL, type, duration and
        // sessionId; mimeType and fileExtraInfo are not in it.
        actionObj.setValue("paraNoReturn", "fileName,fileSize,fileContent," +
                "fileDownloadURL,type,duration,sessionId");
    }

    public String getFileExtraInfo() {
        return fileExtraInfo;
    }

    public void setFileExtraInfo(String fileExtraInfo) {
        this.fileExtraInfo = fileExtraInfo;
    }
}
