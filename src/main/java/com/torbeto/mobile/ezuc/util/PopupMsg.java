package com.torbeto.mobile.ezuc.util;

import android.graphics.Bitmap;

/**
 * Text, title and photo for a message notification or popup about one conversation.
 */
public class PopupMsg {
    private String targetJid;

    private String content;

    private String title;

    private Bitmap photo;

    private boolean showContent;

    /**
     * This constructor is for a popup that shows its content.
     */
    public PopupMsg(String targetJid, String content) {
        this.targetJid = targetJid;
        this.content = content;

        this.showContent = true;
    }

    /**
     * This constructor is for a popup that hides its content. Target, content, title and photo all
     * stay null.
     */
    public PopupMsg() {
        this.showContent = false;
    }

    public String getContent() {
        return this.content;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @return the photo
     */
    public Bitmap getPhoto() {
        return this.photo;
    }

    /**
     * @return the targetJid
     */
    public String getTargetJid() {
        return this.targetJid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * @return the showContent
     */
    public boolean isShowContent() {
        return this.showContent;
    }

    /**
     * @param showContent the showContent to set
     */
    public void setShowContent(boolean showContent) {
        this.showContent = showContent;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param photo the photo to set
     */
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
}
