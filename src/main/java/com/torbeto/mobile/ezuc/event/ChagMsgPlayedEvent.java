/*
 * Carries the packet id of a played chat message; null until set.
 */
package com.torbeto.mobile.ezuc.event;

public class ChagMsgPlayedEvent {
    private String packetId;

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }
}
