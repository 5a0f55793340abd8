/*
 * Holds a bitmap together with an integer count; both start unset (null and zero) until their
 * setters are called.
 */
package com.torbeto.mobile.ezuc.bean;

import android.graphics.Bitmap;

public class PhotoMixResult {

    private Bitmap photoBitmap;
    private int count;

    public Bitmap getPhotoBitmap() {
        return photoBitmap;
    }

    public int getCount() {
        return count;
    }

    public void setPhotoBitmap(Bitmap photoBitmap) {
        this.photoBitmap = photoBitmap;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
