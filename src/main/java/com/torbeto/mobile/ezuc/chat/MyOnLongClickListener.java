/*
 * Reacts to a long press on one of the user's own chat messages. It uses the content type, status,
 * message type and the chat-action permission to choose between a toast, a not-sent dialog
 * offering delete and usually resend, or one of the activity's menus. Only one dialog is held at a
 * time in mTextNoTitleDalog: closeMenu dismisses it before a new one is built and after any button
 * acts. The listener passes itself as the handler for the cancel and delete buttons, and onClick
 * tells them apart by view id. Each resend button gets its own lambda, which removes the old
 * message and sends it again, either from the stored server-side file details or by uploading the
 * local file.
 */
package com.torbeto.mobile.ezuc.chat;

import android.app.Dialog;
import android.view.View;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.menu.DeleteMenuAction;
import com.torbeto.mobile.ezuc.chat.menu.ResendMenuAction;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles long clicks on own chat messages: shows the message menu or a resend/delete dialog.
 */
public class MyOnLongClickListener implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Activity that supplies the strings, the menus, the chat id and the delete-before-resend
     * step.
     */
    private final ChatRoomActivity activity;

    /**
     * The message that was long-clicked.
     */
    private final Message message;

    /**
     * Dialog currently shown, or null; it is assigned inside each setButton call so closeMenu can
     * later dismiss whichever one is open.
     */
    private Dialog mTextNoTitleDalog;

    /**
     * Each listener is bound to a single message for its whole life, so one instance is needed per
     * message view.
     */
    public MyOnLongClickListener(ChatRoomActivity activity, Message msg) {
        this.activity = activity;
        this.message = msg;
    }

    /**
     * Always returns true, so the long press is consumed even for content types other than TEXT
     * and FILE, which do nothing here. TEXT messages branch on status first and then on message
     * type; FILE messages branch on the display MIME type.
     */
    public boolean onLongClick(View view) {
        activity.hideSoftKeypad();
        String status = message.getStatus();
        Message.ContentType contentType = message.getContentType();
        boolean havePermission = PreferencesUtil.hasChatActionPermission(activity);
        if (contentType == Message.ContentType.TEXT) {
            String content = message.getContent();
            // With permission, a REJECTED text message gets a not-sent dialog: punch-card messages
            // may only be deleted, while every other message type also offers resend.
            if (havePermission && "REJECTED".equals(status)) {
                // Dismisses any dialog still open so the field ends up referring only to the one
                // built next.
                closeMenu();
                if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE
                        , mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(this.activity, this.activity.getString(R.string.chat_notice_msg_not_sent),
                            this.activity.getString(R.string.chat_title_delete_confirm))
                        , this.activity.getString(android.R.string.cancel), this
                        , this.activity.getString(R.string.common_btn_delete), this);
                } else {
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE
                        , mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(this.activity, this.activity.getString(R.string.chat_notice_msg_not_sent),
                            this.activity.getString(R.string.chat_title_resend_confirm))
                        , this.activity.getString(android.R.string.cancel), this
                        , this.activity.getString(R.string.common_btn_delete), this
                        , this.activity.getString(R.string.chat_btn_resend), view1 -> {
                            // Resend runs as a menu action on this message, and the dialog is
                            // closed afterwards.
                            new ResendMenuAction(this.activity, message).execute();
                            closeMenu();
                        });
                }
            } else if (havePermission && "E".equals(status)) {
                closeMenu();
                if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE
                        , mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(this.activity, this.activity.getString(R.string.chat_notice_msg_not_sent),
                            this.activity.getString(R.string.chat_title_delete_confirm))
                        , this.activity.getString(android.R.string.cancel), this
                        , this.activity.getString(R.string.common_btn_delete), this);
                } else {
                    DialogUtil.setButton(DialogTag.TEXTNOTITLE
                        , mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(this.activity, this.activity.getString(R.string.chat_notice_msg_not_sent),
                            this.activity.getString(R.string.chat_title_resend_confirm))
                        , this.activity.getString(android.R.string.cancel), this
                        , this.activity.getString(R.string.common_btn_delete), this
                        , this.activity.getString(R.string.chat_btn_resend), view1 -> {
                            new ResendMenuAction(this.activity, message).execute();
                            closeMenu();
                        });
                }
            } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL) {
                activity.showMyVoiceMenu(message);
            } else if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD
                || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER
                || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE
                || message.getMsgType() == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER
            ) {
                activity.showVoiceMailMenu(message);
            } else {
                activity.showMyMessageMenu(message);
            }
        } else if (contentType == Message.ContentType.FILE) {
            String mimeType = message.getMimeTypeForDisp();
            // A null display MIME type takes the generic file path, as does any type not starting
            // with image/ or video/; for example, "application/pdf" goes to processFileResult.
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    this.processImageResult(status);
				} else if (mimeType.startsWith("video/")) {
					this.processVideoResult(status);
                } else {
                    this.processFileResult(status);
                }
            } else {
                this.processFileResult(status);
            }
        }
        return true;
    }

    /**
     * Does nothing when no dialog is held; nulling the field afterwards makes a second call a
     * no-op instead of a repeated dismiss.
     */
    private void closeMenu() {
        if (mTextNoTitleDalog != null) {
            mTextNoTitleDalog.dismiss();
            mTextNoTitleDalog = null;
        }
    }

    /**
     * Shared handler for the cancel and delete buttons of every dialog built here: negativebtn
     * only closes the dialog, and positivebtn closes it and then deletes the message.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.negativebtn) {
            closeMenu();
        } else if (v.getId() == R.id.positivebtn) {
            closeMenu();
            DeleteMenuAction.doDelete(activity, message);
        }
    }

    /**
     * Generic files are not gated on the chat-action permission. UPLOADING only shows a toast;
     * UPLOAD_FAILED, REJECTED or E open a resend dialog; any other status, including null, shows
     * the message menu.
     */
    private void processFileResult(final String status) {
        if ("UPLOADING".equals(status)) {
            ToastUtil.show(activity, activity.getString(R.string.chat_notice_file_is_uploading), 0);
        } else {
            if ("UPLOAD_FAILED".equals(status) || "REJECTED".equals(status) || "E".equals(status)) {
                this.closeMenu();

                DialogUtil.setButton(DialogTag.UPLOADAGAIN
                    , mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_file_not_sent),
                        activity.getString(R.string.chat_title_resend_confirm))
                    , activity.getString(android.R.string.cancel), this
                    , activity.getString(R.string.common_btn_delete), this
                    , activity.getString(android.R.string.ok), view -> {
                        List<ChatReceiver> receivers = new ArrayList<>();
                        receivers.add(new ChatReceiver(activity.getChatId()));

                        // For REJECTED or E, the resend is rebuilt from the message's stored file
                        // name, size, content, message type and download URL, and no local file is
                        // needed. UPLOAD_FAILED instead re-uploads the local copy.
                        if ("REJECTED".equals(status) || "E".equals(status)) {

                            // The old message is removed first and a new send task is then queued
                            // for the same chat.
                            activity.deleteForResend(message);

                            ChatSendFileTask task = new ChatSendFileTask(receivers, message.getFileName(),
                                message.getFileSize(), message.getContent(), message.getMsgType());
                            // The MIME type is copied only when it is non-blank; otherwise it is
                            // left unset on the task.
                            if (StringUtils.isNotBlank(message.getMimeType())) {
                                task.setMimeType(message.getMimeType());
                            }
                            task.setFileDownloadUrl(message.getFileDownloadURL());
                            WebAgent.getInstance(activity).sendChatFile(task);
                        } else {
                            // Re-uploading needs the local file. If that file is gone, the old
                            // message is kept and a toast is shown instead.
                            File file = new File(message.getFileLocalPathToFetch());
                            if (file.exists()) {
                                activity.deleteForResend(message);
                                // Generic files are re-uploaded through the same uploadImage call
                                // that the image path uses.
                                ChatActionUtil.uploadImage(activity, receivers, file, message.getMimeType());
                            } else {
                                ToastUtil.show(activity, R.string.media_file_not_exist, 1);
                            }
                        }
                        // Reached on every branch, including the missing-file toast, so the dialog
                        // always closes after resend is pressed.
                        closeMenu();
                    });
            } else {
                this.activity.showMyMessageMenu(this.message);
            }
        }
    }


    /**
     * The permission gates both the uploading toast and the resend dialog; without it, every
     * status falls through to the message menu.
     */
    private void processImageResult(final String status) {
        boolean havePermission = PreferencesUtil.hasChatActionPermission(activity);
        if (havePermission && "UPLOADING".equals(status)) {
            ToastUtil.show(activity, activity.getString(R.string.chat_notice_image_is_uploading), 0);
        } else {
            if (havePermission && ("UPLOAD_FAILED".equals(status) || "REJECTED".equals(status) || "E".equals(status))) {
                closeMenu();
                DialogUtil.setButton(DialogTag.UPLOADFAIL
                    , mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_image_not_sent),
                        activity.getString(R.string.chat_title_resend_confirm))
                    , activity.getString(android.R.string.cancel), this
                    , activity.getString(R.string.common_btn_delete), this
                    , activity.getString(R.string.chat_btn_resend), view -> {

                        List<ChatReceiver> receivers = new ArrayList<>();
                        receivers.add(new ChatReceiver(activity.getChatId()));

                        if ("REJECTED".equals(status) || "E".equals(status)) {

                            activity.deleteForResend(message);

                            ChatSendFileTask task = new ChatSendFileTask(receivers, message.getFileName(),
                                message.getFileSize(), message.getContent(), message.getMsgType());
                            if (StringUtils.isNotBlank(message.getMimeType())) {
                                task.setMimeType(message.getMimeType());
                            }
                            task.setFileDownloadUrl(message.getFileDownloadURL());
                            WebAgent.getInstance(activity).sendChatFile(task);
                        } else {
                            File file = new File(message.getFileLocalPathToFetch());
                            if (file.exists()) {
                                activity.deleteForResend(message);
                                ChatActionUtil.uploadImage(activity, receivers, file, message.getMimeType());
                            } else {
                                ToastUtil.show(activity, R.string.media_file_not_exist, 1);
                            }
                        }
                        closeMenu();
                    });
            } else {
                activity.showMyMessageMenu(message);
            }
        }
    }

	/**
	 * Same flow as processFileResult, with no permission check, but it uses video strings, the
	 * UPLOADFAIL tag, and uploadVideo for the local re-upload.
	 */
	private void processVideoResult(final String status) {
		if ("UPLOADING".equals(status)) {
			ToastUtil.show(activity, activity.getString(R.string.chat_notice_video_is_uploading), 0);
		} else {
			if ("UPLOAD_FAILED".equals(status) || "REJECTED".equals(status) || "E".equals(status)) {
				closeMenu();
				DialogUtil.setButton(DialogTag.UPLOADFAIL
					, mTextNoTitleDalog = DialogUtil.createSimpleMessageDialog(activity, activity.getString(R.string.chat_notice_video_not_sent),
						activity.getString(R.string.chat_title_resend_confirm))
					, activity.getString(android.R.string.cancel), this
					, activity.getString(R.string.common_btn_delete), this
					, activity.getString(R.string.chat_btn_resend), view -> {
						List<ChatReceiver> receivers = new ArrayList<>();
						receivers.add(new ChatReceiver(activity.getChatId()));

						if ("REJECTED".equals(status) || "E".equals(status)) {
							activity.deleteForResend(message);

							ChatSendFileTask task = new ChatSendFileTask(receivers, message.getFileName(),
								message.getFileSize(), message.getContent(), message.getMsgType());
							if (StringUtils.isNotBlank(message.getMimeType())) {
								task.setMimeType(message.getMimeType());
							}
							task.setFileDownloadUrl(message.getFileDownloadURL());
							WebAgent.getInstance(activity).sendChatFile(task);
						} else {
							File file = new File(message.getFileLocalPathToFetch());
							if (file.exists()) {
								activity.deleteForResend(message);
								// A local re-upload goes through uploadVideo, so the file is sent
								// as a video rather than as an image.
								ChatActionUtil.uploadVideo(activity, receivers, file, message.getMimeType());
							} else {
								ToastUtil.show(activity, R.string.media_file_not_exist, 1);
							}
						}
						closeMenu();
					});
			} else {
				activity.showMyMessageMenu(message);
			}
		}
	}

    /**
     * Tags identifying the dialogs shown by this listener.
     */
    private static class DialogTag {

        /**
         * Tags passed to setButton: TEXTNOTITLE for text messages, UPLOADFAIL for images and
         * videos, and UPLOADAGAIN for other files.
         */
        static final String TEXTNOTITLE = "textnotitle";
        static final String UPLOADFAIL = "uploadfail";
        static final String UPLOADAGAIN = "uploadagain";
    }

}
