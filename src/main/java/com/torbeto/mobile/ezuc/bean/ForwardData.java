/*
 * Carries the data for a forward action. This is one file's name, content, size and download URL,
 * a message type, the list of target JIDs and an index. Unset strings stay null, the size is 0,
 * msgType is 2, index is -1, and selectedJids stays null until set.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.ArrayList;

public class ForwardData {
    private String fileName = null;
    private String fileContent = null;
    private long fileSize = 0L;
    private String fileDownloadURL = null;
    /**
     * Defaults to 2 when no type is set. The meaning of the number belongs to the code that reads
     * it.
     */
    private int msgType = 2;
    private ArrayList<String> selectedJids;
    /**
     * -1 marks an index that has not been set, which is distinct from any position 0 or above.
     */
    private int index = -1;

    public String getFileName() {
        return fileName;
    }

    public String getFileContent() {
        return fileContent;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileDownloadURL() {
        return fileDownloadURL;
    }

    public int getMsgType() {
        return msgType;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through the returned list are
     * seen here too.
     */
    public ArrayList<String> getSelectedJids() {
        return selectedJids;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileDownloadURL(String fileDownloadURL) {
        this.fileDownloadURL = fileDownloadURL;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * Keeps the caller's list reference, not a copy. Passing null leaves the getter returning
     * null.
     */
    public void setSelectedJids(ArrayList<String> selectedJids) {
        this.selectedJids = selectedJids;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
