package com.torbeto.mobile.ezuc.util;

import android.net.Uri;

import java.io.Serializable;

/**
 * What a content provider reports about a picked file. The uri is kept as text so the object can
 * go through a Bundle; an unknown size is -1.
 */
public class UriInfo implements Serializable {
    private final String uri;
    private final String name;
    private final String mimeType;
    private final int flags;
    private final long fileSize;

    public UriInfo(Uri uri, String name, String mimeType, int flags, Long fileSize) {
        this.uri = uri.toString();
        this.name = name;
        this.mimeType = mimeType;
        this.flags = flags;
        this.fileSize = fileSize == null ? -1 : fileSize;
    }

    public Uri getUri() {
        return Uri.parse(uri);
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getFlags() {
        return flags;
    }

    public long getFileSize() {
        return fileSize;
    }
}
