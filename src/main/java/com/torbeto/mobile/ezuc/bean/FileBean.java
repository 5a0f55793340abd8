/*
 * Holds the fields of one file message as a mutable bean. Every field is private and has a plain
 * getter and setter, and no setter checks or copies its argument. No method reads another field,
 * so setters can be called in any order. Nothing is set at construction, so until a caller fills
 * them in, numbers read as 0, booleans as false and strings as null. toString renders every field
 * for logging.
 */
package com.torbeto.mobile.ezuc.bean;

public class FileBean {
    private long chatEventId;
    private String chatRoomId;
    private long syncEventId;
    private String packetId;
    private String status;
    private String fromJid;
    private String toJid;
    private String fileContent;
    private String fileName;
    /**
     * Stored as a long exactly as passed in. No check rejects zero or negative values.
     */
    private long fileSize;
    private String fileLocalPath;
    private String fileDownloadURL;
    private long serverReceiveTime;
    /**
     * Unset, this reads as 0. The meaning of each value is decided by the code that reads it.
     */
    private int msgType;
    private boolean read;
    private boolean played;
    private long duration;
    private int readCount;
    /**
     * Kept as one string rather than a collection. Any list format belongs to the code that writes
     * it, and nothing here keeps it in step with readCount.
     */
    private String readerList;
    private String props;
    /**
     * The field is named isLazy, but it is exposed as isLazy() and setLazy(boolean), the
     * bean-style pair for a boolean property called lazy.
     */
    private boolean isLazy;
    private String mimeType;
    private String extraText;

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

    public String getFileContent() {
        return fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDownloadURL() {
        return fileDownloadURL;
    }

    public long getServerReceiveTime() {
        return serverReceiveTime;
    }

    public int getMsgType() {
        return msgType;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isPlayed() {
        return played;
    }

    public long getDuration() {
        return duration;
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

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileDownloadURL(String fileDownloadURL) {
        this.fileDownloadURL = fileDownloadURL;
    }

    public void setServerReceiveTime(long serverReceiveTime) {
        this.serverReceiveTime = serverReceiveTime;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public void setReaderList(String readerList) {
        this.readerList = readerList;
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

    /**
     * The parameter is named lazy, so the field can be assigned without this-qualification and
     * without shadowing.
     */
    public void setLazy(boolean lazy) {
        isLazy = lazy;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    @Override
    public String toString() {
        // String concatenation turns a null string into the text null, so an unset fileName prints
        // as fileName='null'. Only String fields are wrapped in quotes; numbers and booleans print
        // bare. fileContent and readerList are included in full, so the output grows with those
        // strings.
        return "FileBean{" +
                "chatEventId=" + chatEventId +
                ", syncEventId=" + syncEventId +
                ", chatRoomId='" + chatRoomId + '\'' +
                ", packetId='" + packetId + '\'' +
                ", status='" + status + '\'' +
                ", fromJid='" + fromJid + '\'' +
                ", toJid='" + toJid + '\'' +
                ", fileContent='" + fileContent + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", fileLocalPath='" + fileLocalPath + '\'' +
                ", fileDownloadURL='" + fileDownloadURL + '\'' +
                ", serverReceiveTime=" + serverReceiveTime +
                ", msgType=" + msgType +
                ", read=" + read +
                ", played=" + played +
                ", duration=" + duration +
                ", readCount=" + readCount +
                ", readerList='" + readerList + '\'' +
                ", props='" + props + '\'' +
                ", isLazy=" + isLazy +
                ", mimeType='" + mimeType + '\'' +
                ", extraText='" + extraText + '\'' +
                '}';
    }
}
