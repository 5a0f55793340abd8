/*
 * Names by jid the chat room whose join finished; null until set.
 */
package com.torbeto.mobile.ezuc.event;

public class JoinChatRoomDoneEvent {
    private String chatRoomJid;

    public String getChatRoomJid() {
        return chatRoomJid;
    }

    public void setChatRoomJid(String chatRoomJid) {
        this.chatRoomJid = chatRoomJid;
    }
}
