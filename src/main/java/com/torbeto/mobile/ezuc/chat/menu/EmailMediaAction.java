/*
 * Emails a chat message's attached file once the base class has it on the device, attaching a
 * duplicated copy rather than the stored file itself.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;

public class EmailMediaAction extends FileBaseMenuAation implements MenuAction {
    public EmailMediaAction(ChatRoomActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_email);
    }

    private void doEmail() {
        File actualFile = getCopyFile();

        // The recipient is the current user's own address from stored user info, and that user's
        // short name fills the subject and the body; the body also carries the attached file's
        // name.
        LiteContact contact = PreferencesUtil.getUserInfo(mActivity);
        String inviterName = ContactManager.getContactShortName(mActivity, contact);
        String subject = mActivity.getString(R.string.chat_action_doc2email_title, inviterName);
        String body = mActivity.getString(R.string.chat_action_doc2email_body, actualFile.getName(), inviterName);
        AppUtils.startEmailFileApp(mActivity, new String[]{contact.getEmail()}, subject, body, actualFile);
    }

    @Override
    public void executeActionAfterDownload() {
        doEmail();
    }
}
