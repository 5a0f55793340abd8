/*
 * Mutable width and height pair stored as long values, both zero until set, with no check against
 * negative numbers.
 */
package com.torbeto.mobile.ezuc.util;

public class VideoSize {
    private long width;
    private long height;

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public long getHeight() {
        return height;
    }

    public void setHeight(long height) {
        this.height = height;
    }
}
