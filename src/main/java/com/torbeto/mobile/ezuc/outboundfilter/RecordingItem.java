/*
 * Holds the recording reference parsed from one call record: encoded key, site id, contact record
 * id, start time and file size. These are later copied into a SysRecordingItem for playback.
 */
package com.torbeto.mobile.ezuc.outboundfilter;

public class RecordingItem {
    private String key;

    /**
     * The site id and contact record id are boxed and can be null; size and start time default to
     * zero.
     */
    private Long siteId;

    private long fileSize;

    private Long contactRecordId;

    private long startTime;

    public String getKey() {
        return key;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getContactRecordId() {
        return contactRecordId;
    }

    public void setContactRecordId(Long contactRecordId) {
        this.contactRecordId = contactRecordId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
