/*
 * Builds the Copy entry of a chat message menu: getName gives the localized label, and execute
 * picks what goes on the system clipboard based on the message type. File messages copy their
 * download URL, video, image and document messages copy the extra message info, and both audio
 * types do nothing. Every other type copies the message content.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.view.ToastUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Handle message copy action
 * For file message, copy file download link to clipboard.
 * For call messages, copy extra message info to clipboard.
 * For other message types, copy message content to clipboard.
 *
 */
public class CopyMenuAction implements MenuAction {
    /**
     * Activity that supplies strings, toasts and the clipboard service; the message field holds
     * the message whose text or link is copied.
     */
    private final ChatRoomActivity mActivity;
    private final Message mMessage;
    public CopyMenuAction(ChatRoomActivity act, Message msg) {
        mActivity = act;
        mMessage = msg;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_copy);
    }

    @Override
    public void execute() {
        // Audio and MP3 messages reach a bare break, so choosing Copy on them changes nothing and
        // shows no toast.
        switch (mMessage.getMsgType()) {
            case ChatRoomDBConst.MSG_TYPE_AUDIO:
                // Not support action
                break;
            case ChatRoomDBConst.MSG_TYPE_FILE:
                // isBlank treats null, empty and whitespace-only URLs alike, so a file with no
                // link only gets a toast and the clipboard is left unchanged.
                if (StringUtils.isBlank(mMessage.getFileDownloadURL())) {
                    ToastUtil.show(mActivity, mActivity.getString(R.string.media_filepath_is_corrupted), Toast.LENGTH_SHORT);
                } else {
                    ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Check if it's photo message
                    String mimeType = mMessage.getMimeTypeForDisp();
                    // The null check covers messages with no display MIME type; those take the
                    // file branch. Both branches copy the same URL and differ only in the clip
                    // label, so "image/png" gets the photo label.
                    if (mimeType != null && mimeType.startsWith("image/")) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                "Copy EZUC photo", mMessage.getFileDownloadURL()));
                    } else {
                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                "Copy EZUC file", mMessage.getFileDownloadURL()));
                    }
                }
                break;
            case ChatRoomDBConst.MSG_TYPE_VIDEO:
            case ChatRoomDBConst.MSG_TYPE_IMAGE:
            case ChatRoomDBConst.MSG_TYPE_DOCUMENT:
                // These three types copy getExtraMsgInfo instead of the message content.
                ClipboardManager clipboard = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Copy EZUC message", mMessage.getExtraMsgInfo()));
                break;
            case ChatRoomDBConst.MSG_TYPE_AUDIO_MP3:
                // Not support action
                break;
            default:
                // Any type not matched above copies getContent as plain text.
                ClipboardManager manager = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setPrimaryClip(ClipData.newPlainText(
                        "Copy EZUC message", mMessage.getContent()));
        }
    }
}
