/*
 * Represents one recipient of a send task: its jid, a packet id that ChatRoomManager generates at
 * construction, and a cancel flag. ChatTaskBase sets that flag by packet id and checks it to
 * decide whether any recipient is still active.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

public class ChatReceiver {

    private boolean cancel;//是否被取消寄給此ChatReceiver
    private String packetId;
    private String receiverJid;

    public ChatReceiver(String receiverJid) {
        this.receiverJid = receiverJid;
        this.packetId = ChatRoomManager.genNewPacketId();
    }

    public String getPacketId() {
        return packetId;
    }

    public String getReceiverJid() {
        return receiverJid;
    }


    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public void setReceiverJid(String receiverJid) {
        this.receiverJid = receiverJid;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

}
