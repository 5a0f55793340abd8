/*
 * Describes one recording by record id, file size, encoded key, site id and start time, each held
 * in a plain field with a getter and setter.
 */
package com.torbeto.mobile.ezuc.bean;

public class SysRecordingItem {

    private long contactRecordId;

    private long fileSize;

    private String encodedRecordKey;

    private long recordSiteId;

    private long startTime;

    public long getContactRecordId() {
        return contactRecordId;
    }

    public void setContactRecordId(long contactRecordId) {
        this.contactRecordId = contactRecordId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getEncodedRecordKey() {
        return encodedRecordKey;
    }

    public long getRecordSiteId() {
        return recordSiteId;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setEncodedRecordKey(String encodedRecordKey) {
        this.encodedRecordKey = encodedRecordKey;
    }

    public void setRecordSiteId(long recordSiteId) {
        this.recordSiteId = recordSiteId;
    }

    /**
     * The text lists only fileSize, encodedRecordKey and recordSiteId; contactRecordId and
     * startTime are left out, so two items that differ only in those fields print the same.
     */
    @Override
    public String toString() {
        return "SysRecordingItem [fileSize=" + fileSize + ", encodedRecordKey="
                + encodedRecordKey + ", recordSiteId=" + recordSiteId + "]";
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
