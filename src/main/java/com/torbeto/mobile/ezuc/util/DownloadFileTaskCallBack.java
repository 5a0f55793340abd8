package com.torbeto.mobile.ezuc.util;

/**
 * Events of DownloadFileTask. onProgressUpdated gets a percent. setCancel is called on abort's own
 * thread, before the connection is closed.
 */
public interface DownloadFileTaskCallBack {
    /**
     * Callback when set file length
     *
     * @param fileLength length of file
     */
    void onFileLengthGot(int fileLength);

    /**
     * Callback when set progress update
     *
     * @param process progress value
     */
    void onProgressUpdated(int process);

    /**
     * Callback when download file is canceled
     */
    void onDownloadFileCancel();

    /**
     * Callback when download file is not found
     */
    void onDownloadFileNotFound();

    /**
     * Callback when download file is failed
     */
    void onDownloadFileFailed();

    /**
     * Callback when download file is done
     */
    void onDownloadFileCompleted();

    /**
     * set the task as abort status.
     */
    void setCancel();

}
