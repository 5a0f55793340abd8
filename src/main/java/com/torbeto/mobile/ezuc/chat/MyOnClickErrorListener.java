/*
 * Handles a tap on a chat message that may have failed to send, offering delete and resend choices
 * in a confirmation dialog. onClick routes by content type. Text messages with status REJECTED or
 * E get a dialog straight away. File messages are sent by display MIME type to one of three
 * process methods, which either build a dialog or, for statuses that are not failures, open the
 * regular message menu through the activity. The same listener instance is also the dialog's
 * cancel and delete handler. The open dialog is kept in a field so closeMenu can dismiss it from
 * any of these paths.
 */
package com.torbeto.mobile.ezuc.chat;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.menu.DeleteMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ResendMenuAction;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MyOnClickErrorListener implements View.OnClickListener {

    /**
     * The activity supplies strings, dialogs, the chat id and the delete-for-resend and menu
     * calls; message is the single message that every dialog and resend acts on.
     */
    private final ChatRoomActivity activity;
    private final Message message;

    /**
     * The dialog currently opened by this listener, or null. closeMenu dismisses and clears it,
     * and each branch calls closeMenu before assigning a new one, so only one dialog is tracked at
     * a time.
     */
    private Dialog mTextNoTitleDalog;

    public MyOnClickErrorListener(final ChatRoomActivity activity, final Message message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(final View v) {

        // This listener is passed as the cancel and delete handler to every dialog built below, so
        // clicks carrying these two button ids are dialog answers rather than taps on the message:
        // negative only closes the dialog, positive deletes the message and then closes it.
        if (v.getId() == R.id.negativebtn) {
            closeMenu();
            return;
        } else if (v.getId() == R.id.positivebtn) {
            DeleteMenuAction.doDelete(activity, message);
            closeMenu();
            return;
        }
        // Only a tap on the message itself reaches this point, so the keypad is hidden before any
        // dialog or menu opens.
        activity.hideSoftKeypad();
        String status = message.getStatus();

        Message.ContentType contentType = message.getContentType();
        // Text messages react only to REJECTED and E; with any other status the tap falls through
        // and nothing happens.
        if (contentType == Message.ContentType.TEXT) {
            if ("REJECTED".equals(status)) {
                closeMenu();
                // Punch-card messages are offered only cancel and delete, with no resend button.
                if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
                    mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_msg_not_sent),
                            activity.getString(R.string.chat_title_delete_confirm));
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE, mTextNoTitleDalog,
                            activity.getString(android.R.string.cancel), this,
                            activity.getString(R.string.common_btn_delete), this);
                    return;
                } else {

                    // Other text messages get a third button whose handler resends through
                    // ResendMenuAction and then closes the dialog.
                    mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_msg_not_sent),
                            activity.getString(R.string.chat_title_resend_confirm));
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE, mTextNoTitleDalog, activity.getString(android.R.string.cancel), this,
                            activity.getString(R.string.common_btn_delete), this, activity.getString(R.string.chat_btn_resend), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new ResendMenuAction(activity, message).execute();
                                    closeMenu();
                                }
                            });

                    return;
                }
            } else if ("E".equals(status)) {
                closeMenu();
                if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
                    mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_msg_not_sent),
                            activity.getString(R.string.chat_title_delete_confirm));
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE, mTextNoTitleDalog,
                            activity.getString(android.R.string.cancel), this,
                            activity.getString(R.string.common_btn_delete), this);
                    return;
                } else {

                    mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_msg_not_sent),
                            activity.getString(R.string.chat_title_resend_confirm));
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE, mTextNoTitleDalog, activity.getString(android.R.string.cancel), this,
                            activity.getString(R.string.common_btn_delete), this, activity.getString(R.string.chat_btn_resend), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new ResendMenuAction(activity, message).execute();
                                    closeMenu();
                                }
                            });

                    return;
                }
            }

        } else if (contentType == Message.ContentType.FILE) {
            String mimeTypeForDisp = message.getMimeTypeForDisp();
            // A missing display MIME type is treated as a generic file, the same as an unmatched
            // type in the final else.
            if (mimeTypeForDisp == null) {
                processFileResult(status);
            } else if (mimeTypeForDisp.startsWith("image/")) {
                processImageResult(status);
            } else if (mimeTypeForDisp.startsWith("video/")) {
                processVideoResult(status);
            } else {
                processFileResult(status);
            }
        }
    }

    /**
     * Does nothing when no dialog is open, so it can be called repeatedly, both before building a
     * new dialog and again from a button handler.
     */
    private void closeMenu() {
        if (mTextNoTitleDalog != null) {
            mTextNoTitleDalog.dismiss();
            mTextNoTitleDalog = null;
        }
    }

    /**
     * Shows a resend dialog for a generic file whose status is UPLOAD_FAILED, REJECTED or E; any
     * other status, including null, opens the regular message menu instead. Its confirm button
     * uses the platform OK string and the UPLOADAGAIN tag, unlike the image and video variants.
     */
    private void processFileResult(String status) {
        if ("UPLOAD_FAILED".equals(status) || "REJECTED".equals(status) || "E".equals(status)) {

            closeMenu();
            mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_file_not_sent),
                    activity.getString(R.string.chat_title_resend_confirm));
            DialogUtil.setButton(DialogTag.UPLOADAGAIN, mTextNoTitleDalog, activity.getString(android.R.string.cancel), this,
                    activity.getString(R.string.common_btn_delete), this, activity.getString(android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Every resend targets a single receiver built from the activity's
                            // current chat id.
                            List<ChatReceiver> receivers = new ArrayList<ChatReceiver>();
                            receivers.add(new ChatReceiver(activity.getChatId()));
                            // For REJECTED or E the file is resent from the stored metadata (name,
                            // size, content, download URL) through WebAgent, without reading any
                            // local file. For UPLOAD_FAILED the local copy is uploaded again.
                            if ("REJECTED".equals(status) || "E".equals(status)) {
                                // The old message is removed before the new send is queued, so the
                                // resend replaces it.
                                activity.deleteForResend(message);
                                ChatSendFileTask chatSendFileTask = new ChatSendFileTask(receivers, message.getFileName(), message
                                        .getFileSize(), message.getContent(), message.getMsgType());
                                // The MIME type is copied only when non-blank; otherwise this code
                                // leaves the task's MIME type unset.
                                if (StringUtils.isNotBlank(message.getMimeType())) {
                                    chatSendFileTask.setMimeType(message.getMimeType());
                                }
                                chatSendFileTask.setFileExtraInfo(message.getExtraMsgInfo());
                                chatSendFileTask.setFileDownloadUrl(message.getFileDownloadURL());
                                WebAgent.getInstance(activity).sendChatFile(chatSendFileTask);
                            } else {
                                File file = new File(message.getFileLocalPathToFetch());
                                // If the local file is gone, only a toast is shown and the failed
                                // message is kept, because deleteForResend runs only after the
                                // existence check.
                                if (file.exists()) {
                                    activity.deleteForResend(message);

                                    ChatActionUtil.uploadFile(activity, receivers, file, message.getMsgType(), message.getMimeType());

                                } else {
                                    ToastUtil.show(activity, R.string.media_file_not_exist, Toast.LENGTH_LONG);

                                }
                            }
                            // Closes the dialog on every path, including the missing-file toast.
                            closeMenu();
                        }
                    });
            return;
        }

        // Statuses that are not failures skip the dialog and open the regular message menu.
        activity.showMyMessageMenu(message);

    }

    /**
     * Image counterpart of processFileResult, with the same status checks and resend paths. The
     * re-upload goes through ChatActionUtil.uploadImage, and the dialog uses the image notice, the
     * resend label and the UPLOADFAIL tag.
     */
    private void processImageResult(String status) {
        if ("UPLOAD_FAILED".equals(status) || "REJECTED".equals(status) || "E".equals(status)) {
            closeMenu();
            mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_image_not_sent),
                    activity.getString(R.string.chat_title_resend_confirm));
            DialogUtil.setButton(DialogTag.UPLOADFAIL, mTextNoTitleDalog, activity.getString(android.R.string.cancel), this,
                    activity.getString(R.string.common_btn_delete), this, activity.getString(R.string.chat_btn_resend), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            List<ChatReceiver> receivers = new ArrayList<ChatReceiver>();
                            receivers.add(new ChatReceiver(activity.getChatId()));
                            // REJECTED or E resends from stored metadata; UPLOAD_FAILED re-uploads
                            // the local file only if it still exists.
                            if ("REJECTED".equals(status) || "E".equals(status)) {
                                activity.deleteForResend(message);
                                ChatSendFileTask chatSendFileTask = new ChatSendFileTask(receivers, message.getFileName(), message
                                        .getFileSize(), message.getContent(), message.getMsgType());
                                if (StringUtils.isNotBlank(message.getMimeType())) {
                                    chatSendFileTask.setMimeType(message.getMimeType());
                                }
                                chatSendFileTask.setFileExtraInfo(message.getExtraMsgInfo());
                                chatSendFileTask.setFileDownloadUrl(message.getFileDownloadURL());
                                WebAgent.getInstance(activity).sendChatFile(chatSendFileTask);
                            } else {
                                File file = new File(message.getFileLocalPathToFetch());
                                // The old message is deleted only once the local image is
                                // confirmed present, so a missing file leaves it in place behind
                                // the toast.
                                if (file.exists()) {
                                    activity.deleteForResend(message);
                                    ChatActionUtil.uploadImage(activity, receivers, file, message.getMimeType());
                                } else {
                                    ToastUtil.show(activity, R.string.media_file_not_exist, Toast.LENGTH_LONG);

                                }
                            }
                            closeMenu();
                        }
                    });
            return;
        }

        activity.showMyMessageMenu(message);

    }

    /**
     * Video counterpart of processImageResult: the same flow, with the video notice text and
     * ChatActionUtil.uploadVideo for the local re-upload.
     */
    private void processVideoResult(String status) {
        if ("UPLOAD_FAILED".equals(status) || "REJECTED".equals(status) || "E".equals(status)) {
            closeMenu();
            mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_video_not_sent),
                    activity.getString(R.string.chat_title_resend_confirm));
            DialogUtil.setButton(DialogTag.UPLOADFAIL, mTextNoTitleDalog, activity.getString(android.R.string.cancel), this,
                    activity.getString(R.string.common_btn_delete), this, activity.getString(R.string.chat_btn_resend), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            List<ChatReceiver> receivers = new ArrayList<ChatReceiver>();
                            receivers.add(new ChatReceiver(activity.getChatId()));
                            // REJECTED or E resends from stored metadata; UPLOAD_FAILED re-uploads
                            // the local video if it still exists.
                            if ("REJECTED".equals(status) || "E".equals(status)) {
                                activity.deleteForResend(message);
                                ChatSendFileTask chatSendFileTask = new ChatSendFileTask(receivers, message.getFileName(), message
                                        .getFileSize(), message.getContent(), message.getMsgType());
                                if (StringUtils.isNotBlank(message.getMimeType())) {
                                    chatSendFileTask.setMimeType(message.getMimeType());
                                }
                                chatSendFileTask.setFileExtraInfo(message.getExtraMsgInfo());
                                chatSendFileTask.setFileDownloadUrl(message.getFileDownloadURL());
                                WebAgent.getInstance(activity).sendChatFile(chatSendFileTask);
                            } else {
                                File file = new File(message.getFileLocalPathToFetch());
                                if (file.exists()) {
                                    activity.deleteForResend(message);
                                    ChatActionUtil.uploadVideo(activity, receivers, file, message.getMimeType());
                                } else {
                                    ToastUtil.show(activity, R.string.media_file_not_exist, Toast.LENGTH_LONG);

                                }
                            }
                            closeMenu();
                        }
                    });
            return;
        }

        activity.showMyMessageMenu(message);
    }

    /**
     * Tag strings passed to DialogUtil.setButton with each dialog: TEXTNOTITLE for text messages,
     * UPLOADAGAIN for generic files and UPLOADFAIL for images and videos.
     */
    private static class DialogTag {
        static final String TEXTNOTITLE = "textnotitle";
        static final String UPLOADAGAIN = "uploadagain";
        static final String UPLOADFAIL = "uploadfail";
    }
}
