/*
 * Holds a message's text and whether its sender's name is shown, with a trimmed form for display.
 */
package com.torbeto.mobile.ezuc.util;

public class LastMsg {
    private String content;
    private boolean showMsgSenderName;

    public String getContent() {
        return content;
    }

    public boolean isShowMsgSenderName() {
        return showMsgSenderName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setShowMsgSenderName(boolean showMsgSenderName) {
        this.showMsgSenderName = showMsgSenderName;
    }

    /**
     * Returns the trimmed content, or an empty string when no content is set.
     */
    public String getDispContent() {
        return content != null ? content.trim() : "";
    }
}
