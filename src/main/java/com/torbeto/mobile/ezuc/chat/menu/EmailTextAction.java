/*
 * Emails the text of a chat message, passing no recipient. Location and punch card messages become
 * a title line, a subtitle line and a formatted coordinate line built from the message's JSON
 * properties. Every other type sends the message content unchanged. The current user's short name
 * goes into both the subject and the body templates.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.LocationFormater;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailTextAction implements MenuAction {

    private final ChatRoomActivity mActivity;
    private final Message mMessage;

    public EmailTextAction(ChatRoomActivity activity, Message message) {
        this.mActivity = activity;
        this.mMessage = message;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.common_btn_email);
    }

    @Override
    public void execute() {
        Log.i("EmailTextAction", "EmailTextAction " + mActivity.getChatId() + "," + mMessage.getId());
        LiteContact contact = PreferencesUtil.getUserInfo(mActivity);
        String inviterName = ContactManager.getContactShortName(mActivity, contact);
        String subject = mActivity.getString(R.string.chat_action_text2email_title, inviterName);

        String body;
        switch (mMessage.getMsgType()) {
            // location message
            case ChatRoomDBConst.MSG_TYPE_LOCATION: {
                // A null or blank title falls back to the generic location title string.
                String titleLabel = mMessage.getTitle();
                if (StringUtils.isBlank(titleLabel))
                    titleLabel = mActivity.getString(R.string.chat_location_title);
                String subTitleLabel = mMessage.getContent();
                String locationJson = mMessage.getProps();
                // Each coordinate starts at 0.0 and keeps it when its key is missing or its value
                // does not parse, so props of {"latitude":"25.5"} give lat 25.5 and lng 0.0; props
                // that are not valid JSON are logged and leave both at 0.0.
                double lat = 0.0, lng = 0.0;
                if (locationJson != null) {
                    try {
                        JSONObject location = new JSONObject(locationJson);
                        if (location.has("latitude")) {
                            try {
                                // A parse failure is swallowed here so that a bad latitude does
                                // not stop the longitude from being read or the email from being
                                // sent.
                                lat = Double.parseDouble(location.getString("latitude"));
                            } catch (Throwable ignore) {}
                        }
                        if (location.has("longitude")) {
                            try {
                                lng = Double.parseDouble(location.getString("longitude"));
                            } catch (Throwable ignore) {}
                        }
                    } catch (JSONException ex) {
                        Log.e("EmailTextAction", "ERROR:" + ex.getMessage(), ex);
                    }
                }

                // The three parts go on separate lines and fill the first slot of the body
                // template, with the user's short name in the second.
                String emailText = titleLabel + "\n" + subTitleLabel + "\n" + LocationFormater.formatCoordinate(lat, lng);
                body = mActivity.getString(R.string.chat_action_text2email_body, emailText, inviterName);
                break;
            }
            // punch card message
            case ChatRoomDBConst.MSG_TYPE_PUNCHCARD: {
                String titleLabel = mMessage.getTitle();
                if (StringUtils.isBlank(titleLabel)) {
                    titleLabel = mActivity.getString(R.string.chat_punchcard_title);
                }
                String subTitleLabel = mMessage.getContent();
                String locationJson = mMessage.getProps();
                double lat = 0.0, lng = 0.0;
                if (locationJson != null) {
                    try {
                        JSONObject location = new JSONObject(locationJson);
                        if (location.has("latitude")) {
                            try {
                                lat = Double.parseDouble(location.getString("latitude"));
                            } catch (Throwable ignore) {}
                        }
                        if (location.has("longitude")) {
                            try {
                                lng = Double.parseDouble(location.getString("longitude"));
                            } catch (Throwable ignore) {}
                        }
                    } catch (JSONException ex) {
                        Log.e("EmailTextAction", "ERROR:" + ex.getMessage(), ex);
                    }
                }
                String emailText = titleLabel + "\n" + subTitleLabel + "\n" + LocationFormater.formatCoordinate(lat, lng);
                body = mActivity.getString(R.string.chat_action_text2email_body, emailText, inviterName);
                break;
            }
            default:
                // Any other message type sends its content unchanged inside the body template.
                body = mActivity.getString(R.string.chat_action_text2email_body, mMessage.getContent(), inviterName);
                break;
        }
        // Recipients are passed as null; the last argument supplies the title string of the
        // send-email dialog.
        AppUtils.doSendEmail(mActivity, subject, null, body, "plain/text", mActivity.getString(R.string.abook_title_send_email_dialog));
    }
}
