/*
 * Reports transfer progress for one message: receiver jid, packet id, file name and a percent
 * value. The percent is a plain int whose range is not checked here, and the file name can only be
 * set.
 */
package com.torbeto.mobile.ezuc.event;

public class MsgProgressingEvent {
    private String receiverJid;
    private String packetId;
    private String fileName;
    private int percent;

    public String getReceiverJid() {
        return receiverJid;
    }

    public void setReceiverJid(String receiverJid) {
        this.receiverJid = receiverJid;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
