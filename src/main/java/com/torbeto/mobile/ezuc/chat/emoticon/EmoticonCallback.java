/*
 * Host callbacks for cancelled phrase edits, finished setup and chosen stickers.
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

public interface EmoticonCallback {
    void cancelSentanceEdit();

    void initialCompleted();

    void handleStickerEvent(final String stickerNum);
}
