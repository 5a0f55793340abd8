/*
 * Holds one notice message. It keeps the chat event and packet ids, status, subject and body, and
 * an attachment described by name, size, download URL and thumbnail, plus read, played and lazy
 * flags. Accessors store and return values unchanged, so when no attachment is set the file fields
 * stay null and the size stays 0.
 */
package com.torbeto.mobile.ezuc.bean;

public class NoticeBean {

    private long    chatEventId;

    private String status;

    private String subject;

    private String content;
    // Attachment size.
    private long fileSize;

    private String fileName;

    private String fileDownloadURL;

    private String thumbnail;

    /**
     * read and played are set independently; neither setter touches the other flag.
     */
    private boolean read;

    private String packetId;

    private boolean played;

    /**
     * Exposed through isLazy and setLazy, so JavaBeans introspection sees this as a property named
     * lazy.
     */
    private boolean isLazy;

    public long getChatEventId() {
        return chatEventId;
    }

    public String getPacketId() {
        return packetId;
    }

    public String getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDownloadURL() {
        return fileDownloadURL;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setChatEventId(long chatEventId) {
        this.chatEventId = chatEventId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileDownloadURL(String fileDownloadURL) {
        this.fileDownloadURL = fileDownloadURL;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isLazy() {
        return isLazy;
    }

    public void setLazy(boolean isLazy) {
        this.isLazy = isLazy;
    }

    /**
     * Prints values unquoted, in declaration order except that packetId comes straight after
     * chatEventId; null strings appear as null.
     */
    @Override
    public String toString() {
        return "NoticeBean [chatEventId=" + chatEventId + ", packetId=" + packetId + ", status="
                + status + ", subject=" + subject + ", content=" + content + ", fileSize="
                + fileSize + ", fileName=" + fileName + ", fileDownloadURL=" + fileDownloadURL
                + ", thumbnail=" + thumbnail + ", read=" + read + ", played=" + played
                + ", isLazy=" + isLazy + "]";
    }

}
