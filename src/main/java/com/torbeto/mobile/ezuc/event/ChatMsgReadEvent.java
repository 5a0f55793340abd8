/*
 * Identifies a read chat message by room jid, packet id and message id. msgId is a boxed Long, so
 * it can be null when never set.
 */
package com.torbeto.mobile.ezuc.event;

public class ChatMsgReadEvent {
    private String roomJid;
    private String packetId;
    private Long msgId;

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }
}
