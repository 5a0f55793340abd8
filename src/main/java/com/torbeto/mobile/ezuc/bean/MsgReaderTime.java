/*
 * Records when one reader, identified by employee id, read a message, which is keyed by both
 * packet id and chat event id. The id field is separate from both message keys and stays 0 until
 * set.
 */
package com.torbeto.mobile.ezuc.bean;

public class MsgReaderTime {

    private long id;

    private String packetId;

    private long chatEventId;

    private long readerEmpId;

    /**
     * A raw long with no unit or clock imposed by this class.
     */
    private long readerTimestamp;

    public String getPacketId() {
        return packetId;
    }

    public long getChatEventId() {
        return chatEventId;
    }

    public long getReaderEmpId() {
        return readerEmpId;
    }

    public long getReaderTimestamp() {
        return readerTimestamp;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public void setChatEventId(long chatEventId) {
        this.chatEventId = chatEventId;
    }

    public void setReaderEmpId(long readerEmpId) {
        this.readerEmpId = readerEmpId;
    }

    public void setReaderTimestamp(long readerTimestamp) {
        this.readerTimestamp = readerTimestamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
