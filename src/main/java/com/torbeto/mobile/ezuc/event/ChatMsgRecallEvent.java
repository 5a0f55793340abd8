/*
 * Carries the packet id of a recalled chat message; null until set.
 */
package com.torbeto.mobile.ezuc.event;

public class ChatMsgRecallEvent {
    private String packetId;

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }
}
