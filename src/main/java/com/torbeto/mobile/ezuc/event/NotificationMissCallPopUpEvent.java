/*
 * Snapshot of a PopupMsg for a missed-call popup. The constructor copies the target jid, title,
 * content, photo and show-content flag into final fields, so changing these afterwards on the
 * PopupMsg does not change the event; the Bitmap is the same object, not a copy. oldChatEvent
 * stays settable, and recall keeps its default false.
 */
package com.torbeto.mobile.ezuc.event;

import android.graphics.Bitmap;

import com.torbeto.mobile.ezuc.util.PopupMsg;

public class NotificationMissCallPopUpEvent {
    private final String jid;
    private final String title;
    private final String content;
    private final Bitmap photo;
    private final boolean showContent;
    private boolean oldChatEvent;
    private boolean recall;

    /**
     * popupMsg must not be null, since every field is read from it here.
     */
    public NotificationMissCallPopUpEvent(PopupMsg popupMsg) {
        this.jid = popupMsg.getTargetJid();
        this.title = popupMsg.getTitle();
        this.content = popupMsg.getContent();
        this.photo = popupMsg.getPhoto();
        this.showContent = popupMsg.isShowContent();
    }

    public String getJid() {
        return jid;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public boolean isShowContent() {
        return showContent;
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
}
