/*
 * Reports that leaving the chat room named by roomJid failed, with an error message.
 */
package com.torbeto.mobile.ezuc.event;

public class RoomExitFailedEvent {
    private String roomJid;
    private String errorMsg;

    public void setRoomJid(String roomJid) {
        this.roomJid = roomJid;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
