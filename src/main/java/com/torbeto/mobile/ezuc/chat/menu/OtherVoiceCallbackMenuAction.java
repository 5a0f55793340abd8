/*
 * Offers a chat menu entry that calls back the sender of a message, as a voice or a video call
 * depending on the flag given at construction. execute parses the message props as JSON. When the
 * props carry version "2.0" plus both srcExt and srcSiteId, it redials the sender at that site and
 * extension. Otherwise it parses the content, which may hold fields separated by "_@@_", and dials
 * either the extracted extension, the current chat id or the sender's JID. The inherited
 * DialBaseAction methods place the actual call.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.text.TextUtils;
import android.util.Log;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class OtherVoiceCallbackMenuAction extends DialBaseAction implements MenuAction {
    private final Message mMessage;
    private final boolean mVideoEnabled;

    public OtherVoiceCallbackMenuAction(final ChatRoomActivity activity, final Message message, boolean videoEnabled) {
        super(activity);
        mMessage = message;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public String getName() {
        // The same flag that picks this label is passed on to every dial call made by execute.
        if (mVideoEnabled) {
            return mAct.getString(R.string.call_btn_callback_video);
        }
        return mAct.getString(R.string.call_btn_callback);
    }

    @Override
    public void execute() {
        String props = mMessage.getProps();
        // Both stay at their defaults when props is null or cannot be parsed, which routes
        // execution to the content-based path.
        boolean isPropsVersion2_0 = false;
        JSONObject jsonObject = null;
        try {
            if (props != null) {
                jsonObject = new JSONObject(mMessage.getProps());
                // check props version
                if (jsonObject.has("version")) {
                    String version = jsonObject.getString("version");
                    if (version.equalsIgnoreCase("2.0")) {
                        isPropsVersion2_0 = true;
                    }
                }
            }
        } catch (Exception e) {
            // The flag is set only after every call that can throw, so a parse failure always
            // leaves it false.
            Log.e("ChatRoomActivity", e.getMessage(), e);
        }

        // jsonObject is never null on the first branch, because the flag is set only after the
        // JSON was parsed.
        if (isPropsVersion2_0) {
            dialOthersNew(mMessage, jsonObject, mVideoEnabled);
        } else {
            dialOthersOld(mMessage, mVideoEnabled);
        }
    }

    /**
     * Dials the sender JID using srcExt and srcSiteId from the props, and drops to content parsing
     * when either key is absent.
     */
    private void dialOthersNew(final Message message, JSONObject props, boolean videoEnabled) {
        String phoneNumberToCall = message.getFromJid();
        if (props.has("srcExt") && props.has("srcSiteId")) {
            try {
                String ext = props.getString("srcExt");
                long siteId = props.getLong("srcSiteId");
                doDialOutboundAgain(phoneNumberToCall, siteId, ext, videoEnabled);
            } catch (Exception e) {
                // If either value cannot be read as the requested type, the error is only logged
                // and no call is placed; there is no fallback to content parsing.
                Log.e("ChatRoomActivity", e.getMessage(), e);
            }
        } else {
            // old way
            dialOthersOld(message, videoEnabled);
        }
    }

    private void dialOthersOld(final Message message, boolean videoEnabled) {
        final String fromJid = message.getFromJid();
        final String content = message.getContent();

        boolean isValidRemoteExt = false;
        String remoteExt = null;
        String remoteSiteId = null;
        Long callSiteId = null;

        // Blank content or content without the separator dials the sender's JID directly, while
        // content with the separator but fewer than three parts dials the current chat id.
        if (!StringUtils.isBlank(content) && content.contains("_@@_")) {
            final String[] split = content.split("_@@_");
            if (split.length >= 3) {
                isValidRemoteExt = true;
                remoteSiteId = split[1];
                if (StringUtils.isNotBlank(remoteSiteId) && TextUtils.isDigitsOnly(remoteSiteId)) {
                    callSiteId = Long.parseLong(remoteSiteId);
                }
                remoteExt = split[2];
            }

            // 如果成功取的remoteExt 取不成功可能是多站，則打給對方的登入號碼即可
            if (isValidRemoteExt) {
                // With no numeric site the extension is dialed without a site; otherwise the site
                // string is parsed again and passed along.
                if (callSiteId == null) {
                    // doDial
                    doDialOutboundAgain(fromJid, null, remoteExt, videoEnabled);
                } else {
                    // doDial
                    doDialOutboundAgain(fromJid, Long.parseLong(remoteSiteId), remoteExt, videoEnabled);
                }
            } else {
                // doDial
                doDialOut(mAct.getChatId(), videoEnabled);
            }
        } else {
            // doDial
            doDialOut(fromJid, videoEnabled);
        }

    }
}
