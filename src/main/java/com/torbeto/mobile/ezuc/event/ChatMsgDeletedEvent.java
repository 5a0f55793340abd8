/*
 * Identifies a deleted chat message by room jid and packet id; both stay null until their setters
 * run.
 */
package com.torbeto.mobile.ezuc.event;

public class ChatMsgDeletedEvent {
    private String roomJid;
    private String packetId;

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
}
