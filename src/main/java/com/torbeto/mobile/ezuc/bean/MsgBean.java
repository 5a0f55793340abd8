/*
 * Holds one chat message record as plain mutable state. It carries identifiers tying the message
 * to a chat event, sync event, room and packet, the sender and receiver JIDs, its text and type,
 * and delivery and read tracking. It also carries call-related details such as a phone number and
 * contact log id. Each field has its own accessor with no checks or conversion, and no defaults
 * beyond Java's 0, false and null, so callers fill it field by field and no setter depends on
 * another.
 */
package com.torbeto.mobile.ezuc.bean;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class MsgBean {

    // chatEventId and syncEventId are separate longs; setting one leaves the other untouched, and
    // both stay 0 until assigned.
    private long   chatEventId;

    private String chatRoomId;

    private long   syncEventId;

    private String packetId;

    private String status;

    private String fromJid;

    private String toJid;

    private String content;

    private int    msgType;

    private long   duration;

    // read and played are independent flags: marking a message read does not mark it played, and
    // each needs its own setter call.
    private boolean read;

    private boolean played;

    // readCount and readerList are stored separately and never reconciled here, so the count need
    // not match the list.
    private int     readCount;

    private String  readerList;

    private boolean isAtMe;

    private String props;

    private boolean isLazy;

    private String phoneNumber;

    private boolean isOutboundTrunk;

    private long contactLogId;

    private String title;

    public long getChatEventId() {
        return chatEventId;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public long getSyncEventId() {
        return syncEventId;
    }

    public void setSyncEventId(long syncEventId) {
        this.syncEventId = syncEventId;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getStatus() {
        return status;
    }

    public String getFromJid() {
        return fromJid;
    }

    public String getToJid() {
        return toJid;
    }

    public String getContent() {
        return content;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isRead() {
        return read;
    }

    // The played flag is read back through this method, so a value stored with setPlayed is
    // retrieved here; the class has no isPlayed accessor.
    public boolean isListen() {
        return played;
    }

    public int getReadCount() {
        return readCount;
    }

    public String getReaderList() {
        return readerList;
    }

    public void setChatEventId(long chatEventId) {
        this.chatEventId = chatEventId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFromJid(String fromJid) {
        this.fromJid = fromJid;
    }

    public void setToJid(String toJid) {
        this.toJid = toJid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public void setReaderList(String readerList) {
        this.readerList = readerList;
    }

    public boolean isAtMe() {
        return isAtMe;
    }

    public void setAtMe(boolean isAtMe) {
        this.isAtMe = isAtMe;
    }

    public String getProps() {
        return props;
    }

    public void setProps(String props) {
        this.props = props;
    }

    public boolean isLazy() {
        return isLazy;
    }

    public void setLazy(boolean isLazy) {
        this.isLazy = isLazy;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isOutboundTrunk() {
        return isOutboundTrunk;
    }

    public void setOutboundTrunk(boolean isOutboundTrunk) {
        this.isOutboundTrunk = isOutboundTrunk;
    }

    public long getContactLogId() {
        return contactLogId;
    }

    public void setContactLogId(long contactLogId) {
        this.contactLogId = contactLogId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Builds a one-line dump of every field, listing syncEventId straight after chatEventId and
    // wrapping string values in single quotes, so a null string prints as 'null'. Message content
    // and the phone number are included as they are.
    @Override
    public String toString() {
        return "MsgBean{" + "chatEventId=" + chatEventId + ", syncEventId=" + syncEventId
                + ", chatRoomId='" + chatRoomId + '\'' + ", packetId='" + packetId + '\''
                + ", status='" + status + '\'' + ", fromJid='" + fromJid + '\'' + ", toJid='"
                + toJid + '\'' + ", content='" + content + '\'' + ", msgType=" + msgType
                + ", duration=" + duration + ", read=" + read + ", played=" + played
                + ", readCount=" + readCount + ", readerList='" + readerList + '\'' + ", isAtMe="
                + isAtMe + ", props='" + props + '\'' + ", isLazy=" + isLazy + ", phoneNumber='"
                + phoneNumber + '\'' + ", isOutboundTrunk=" + isOutboundTrunk + ", contactLogId="
                + contactLogId + ", title='" + title + '\'' + '}';
    }
}
