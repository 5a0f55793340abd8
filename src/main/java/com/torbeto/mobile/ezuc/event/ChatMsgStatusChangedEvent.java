/*
 * Reports a status change for one chat message, named by room jid and packet id, together with the
 * new status as a plain string and an error message. It can also take a file name, file content
 * and a download url through setters.
 */
package com.torbeto.mobile.ezuc.event;

public class ChatMsgStatusChangedEvent {
    private String chatRoomJid;
    private String packetId;
    /**
     * The status is free text; this class puts no limit on its values.
     */
    private String msgStatus;
    private String errorMsg;
    private String fileName;
    private String fileContent;
    private String fileDownloadURL;
    /**
     * general keeps the default false; isGeneral reports it.
     */
    private boolean general;

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public void setFileDownloadURL(String fileDownloadURL) {
        this.fileDownloadURL = fileDownloadURL;
    }

    public boolean isGeneral() {
        return general;
    }
}
