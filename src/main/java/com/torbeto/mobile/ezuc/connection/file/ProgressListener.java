package com.torbeto.mobile.ezuc.connection.file;

public interface ProgressListener {
    /**
     * @param num number of bytes written so far
     */
    void transferred(final long num);
}
