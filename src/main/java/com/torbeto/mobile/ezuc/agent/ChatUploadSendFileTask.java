/*
 * Builds a chat file-send task from a local File. The constructor reads the file's name, size and
 * absolute path once, and derives a mime type from the name through FileUtil. It also stores the
 * thumbnail, message type and receiver list into the fields inherited from ChatSendFileTask. The
 * second constructor lets a non-blank caller-supplied mime type replace the detected one. A null
 * file leaves every file-derived field at its inherited default.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatUploadSendFileTask extends ChatSendFileTask {

    /**
     * Source file. Name, size, path and mime type are copied from it only in the constructors, so
     * replacing this field later does not refresh them.
     */
    private File file;

    private String fileLocalPath;

    /**
     * The mime type is derived from the file name alone, not from the file content. With a null
     * file, only the thumbnail, message type and receivers are set.
     */
    public ChatUploadSendFileTask(List<ChatReceiver> chatReceiverList, File file,
                                  String thumbnail, int msgType) {
        this.file = file;
        if (this.file != null) {
            this.fileName = file.getName();
            // File.length() returns 0 for a file that does not exist, so a missing file gives size
            // 0 rather than an exception.
            this.fileSize = file.length();
            this.fileLocalPath = file.getAbsolutePath();
            this.mimeType = FileUtil.getFileMimeType(this.fileName);
        }
        this.thumbnail = thumbnail;
        this.msgType = msgType;
        this.chatReceiverList = chatReceiverList;
    }

    /**
     * Behaves like the first constructor, except for the mime type. A mimeType argument that is
     * null, empty or only whitespace keeps the value detected from the name.
     */
    public ChatUploadSendFileTask(List<ChatReceiver> chatReceiverList, File file,
                                  String thumbnail, int msgType, String mimeType) {
        this.file = file;
        if (this.file != null) {
            fileName = file.getName();
            fileSize = file.length();
            fileLocalPath = file.getAbsolutePath();
            this.mimeType = FileUtil.getFileMimeType(fileName);
        }

        // An explicitly given mime type overrides the detected one
        if (StringUtils.isNotBlank(mimeType)) {
            this.mimeType = mimeType;
        }

        this.thumbnail = thumbnail;
        this.msgType = msgType;
        this.chatReceiverList = chatReceiverList;
    }

    public File getFile() {
        return file;
    }

    /**
     * Replaces only the reference. fileName, fileSize, fileLocalPath and mimeType keep the values
     * captured at construction.
     */
    public void setFile(File file) {
        this.file = file;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

}
