/*
 * Carries a reader count, a reader list kept as a single String, and a sync event id; the
 * constructor sets all three at once, and each can be replaced later through its setter.
 */
package com.torbeto.mobile.ezuc.bean;

public class ReaderCountBean {

    private int readerCount;

    private String readerList;

    private long syncEventId;

    /**
     * The count is stored as given and is not derived from readerList, so the two can disagree if
     * only one of them is updated.
     */
    public ReaderCountBean(int readerCount, String readerList, long syncEventId) {
        this.readerCount = readerCount;
        this.readerList = readerList;
        this.syncEventId = syncEventId;
    }

    public int getReaderCount() {
        return readerCount;
    }

    public void setReaderCount(int readerCount) {
        this.readerCount = readerCount;
    }

    public String getReaderList() {
        return readerList;
    }

    public void setReaderList(String readerList) {
        this.readerList = readerList;
    }

    public long getSyncEventId() {
        return syncEventId;
    }

    public void setSyncEventId(long syncEventId) {
        this.syncEventId = syncEventId;
    }
}
