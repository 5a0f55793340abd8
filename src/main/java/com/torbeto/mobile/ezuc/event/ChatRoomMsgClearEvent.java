/*
 * Names by jid the chat room whose messages were cleared; null until set.
 */
package com.torbeto.mobile.ezuc.event;

public class ChatRoomMsgClearEvent {
    private String roomJid;

    public String getRoomJid() {
        return roomJid;
    }

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }
}
