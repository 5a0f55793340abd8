/*
 * Describes a join to a meet-me room: the caller as a type and database id, the linked chat room
 * jid, and the room as a numeric id and a room number string.
 */
package com.torbeto.mobile.ezuc.event;

public class MeetmeJoinEvent {
    private String callerType;
    /**
     * callerDbId is a boxed Long and may be null, while roomId is a primitive that reads 0 when
     * unset.
     */
    private Long callerDbId;
    private String chatroomJid;
    private long roomId;
    private String roomNo;

    public String getCallerType() {
        return callerType;
    }

    public void setCallerType(String callerType) {
        this.callerType = callerType;
    }

    public Long getCallerDbId() {
        return callerDbId;
    }

    public void setCallerDbId(Long callerDbId) {
        this.callerDbId = callerDbId;
    }

    public String getChatroomJid() {
        return chatroomJid;
    }

    public void setChatroomJid(String chatroomJid) {
        this.chatroomJid = chatroomJid;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }
}
