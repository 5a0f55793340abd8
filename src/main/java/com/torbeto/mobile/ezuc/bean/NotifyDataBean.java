/*
 * Collects what a notification needs to show: a title, body text, an optional bitmap, and two
 * unread counters. It also holds flags for an older chat event and a recall, and the JID the
 * notification targets. It only stores values and computes nothing.
 */
package com.torbeto.mobile.ezuc.bean;

import android.graphics.Bitmap;

public class NotifyDataBean {

    private String  title;

    private String  content;

    private Bitmap  bitmap;

    /**
     * Both counters start at 0 explicitly and change only through their setters; nothing here
     * keeps notNotifyNotReadSize within notReadSize.
     */
    private int     notReadSize       = 0;

    private int     notNotifyNotReadSize    = 0;

    private boolean oldChatEvent;

    private boolean recall;

    private String targetJid;

    public int getNotReadSize() {
        return notReadSize;
    }

    public int getNotNotifyNotReadSize() {
        return notNotifyNotReadSize;
    }

    public void setNotReadSize(int notReadSize) {
        this.notReadSize = notReadSize;
    }

    public void setNotNotifyNotReadSize(int notNotifyNotReadSize) {
        this.notNotifyNotReadSize = notNotifyNotReadSize;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public boolean isOldChatEvent() {
        return oldChatEvent;
    }

    public void setOldChatEvent(boolean oldChatEvent) {
        this.oldChatEvent = oldChatEvent;
    }

    public boolean isRecall() {
        return recall;
    }

    public void setRecall(boolean recall) {
        this.recall = recall;
    }

    public String getTargetJid() {
        return targetJid;
    }

    public void setTargetJid(String targetJid) {
        this.targetJid = targetJid;
    }
}
