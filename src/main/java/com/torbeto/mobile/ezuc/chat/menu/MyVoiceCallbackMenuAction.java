/*
 * Dials back from a chat message, as a voice or video call. execute inspects the message's JSON
 * props: version "2.0" selects dialMineNew, which needs dstExt and dstSiteId. Anything else,
 * including missing or unreadable props, uses dialMineOld, which parses the message content. Both
 * paths end in dial helpers inherited from DialBaseAction, which also supplies mAct.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.text.TextUtils;
import android.util.Log;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MyVoiceCallbackMenuAction extends DialBaseAction implements MenuAction {

    private final Message mMessage;
    private final boolean mVideoEnabled;

    public MyVoiceCallbackMenuAction(ChatRoomActivity activity, Message msg, final boolean videoEnabled) {
        super(activity);
        mMessage = msg;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public String getName() {
        // mVideoEnabled chooses the label and is also passed as the call kind to every dial.
        return mVideoEnabled ? mAct.getString(R.string.call_btn_callback_video) :
                mAct.getString(R.string.call_btn_callback);
    }

    @Override
    public void execute() {
        String props = mMessage.getProps();
        JSONObject jsonObj = null;
        boolean isNew = false;
        if (props != null) {
            try {
                jsonObj = new JSONObject(mMessage.getProps());
                if (jsonObj.has("version")) {
                    String version = jsonObj.getString("version");
                    // Only the exact string "2.0" matches; values such as "2" or "2.00" take the
                    // old path.
                    if (version.equalsIgnoreCase("2.0")) {
                        isNew = true;
                    }
                }
            } catch (Exception ex) {
                // Any parse or read error is logged, isNew stays false, and the old path runs.
                Log.e("ChatRoomActivity", ex.getMessage(), ex);
            }
        }

        if (isNew) {
            dialMineNew(mMessage, jsonObj, mVideoEnabled);
        } else {
            dialMineOld(mMessage, mVideoEnabled);
        }
    }

    /**
     * Dials back using the JSON props (version 2.0).
     */
    private void dialMineNew(Message msg, JSONObject jObj, boolean isVideoCall) {
        String mdn = msg.getToJid();
        // props carry "dstExt" and "dstSiteId"; without them fall back to the legacy format
        if (jObj.has("dstExt") && jObj.has("dstSiteId")) {
            // getLong throws on a non-numeric dstSiteId; the error is logged and no call is
            // placed.
            try {
                String ext = jObj.getString("dstExt");
                long siteId = jObj.getLong("dstSiteId");
                doDialOutboundAgain(mdn, siteId, ext, isVideoCall);
            } catch (Exception ex) {
                Log.e("ChatRoomActivity", ex.getMessage(), ex);
            }
        } else {
            dialMineOld(msg, isVideoCall);
        }
    }

    /**
     * Dials back using the legacy "_@@_"-separated content.
     */
    private void dialMineOld(Message msg, boolean isVideoCall) {
        String mdn = msg.getToJid();
        String dayCount = msg.getContent();
        // Content that is blank or lacks the separator dials the message's recipient jid directly.
        if (!StringUtils.isBlank(dayCount) && dayCount.contains("_@@_")) {
            String[] mList = dayCount.split("_@@_");
            Long siteId = null;
            boolean rf = false;
            // split drops trailing empty parts, so "a_@@_12_@@_" gives two parts and ends up
            // dialing the current chat.
            int mCount = mList.length;

            String ext = null;
            String cheSiteId = null;

            // Element 1 holds the site id and element 2 the extension; element 0 is not read. For
            // "x_@@_12_@@_301" this gives site 12 and extension 301.
            if (mCount >= 3) {
                rf = true;
                cheSiteId = mList[1];
                ext = mList[2];

                // A blank or non-digit site id, such as "-5" or "abc", becomes null, and the dial
                // then goes out with only the extension.
                siteId = StringUtils.isNotBlank(cheSiteId) && TextUtils.isDigitsOnly(cheSiteId) ?
                        Long.parseLong(cheSiteId) : null;
            }

            if (rf) {
                if (siteId == null) {
                    doDialOutboundAgain(mdn, null, ext, isVideoCall);
                } else {
                    doDialOutboundAgain(mdn, Long.parseLong(cheSiteId), ext, isVideoCall);
                }
            } else {
                // Content with fewer than three parts dials the current chat's id rather than the
                // message jid.
                doDialOut(mAct.getChatId(), isVideoCall);
            }
        } else {
            doDialOut(mdn, isVideoCall);
        }
    }

}
