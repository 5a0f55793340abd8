/*
 * Holds a chat room jid and a selfLeave flag, set through plain setters; unset fields stay null
 * and false.
 */
package com.torbeto.mobile.ezuc.event;

public class ChatRemoveFromChatRoomEvent {
    private String chatRoomJid;
    /**
     * Defaults to false, so an event built without calling setSelfLeave reads as not a self leave.
     */
    private boolean selfLeave;

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }

    public boolean isSelfLeave() {
        return selfLeave;
    }

    public void setSelfLeave(boolean selfLeave) {
        this.selfLeave = selfLeave;
    }
}
