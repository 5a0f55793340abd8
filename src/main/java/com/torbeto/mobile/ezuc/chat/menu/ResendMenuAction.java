/*
 * Resends a failed message to the current chat, then deletes the original local copy. execute
 * first reads an optional refPacketId from the props so that a resent text keeps its quoted
 * message. It then picks a sender by message type: AMR audio, MP3 audio, text or location.
 * Deletion through DeleteMenuAction.doDelete runs last. It is skipped when the text send returns
 * false, when the location content is over the text upload limit, or when building the location
 * fails.
 */
package com.torbeto.mobile.ezuc.chat.menu;

import android.util.Log;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ResendMenuAction implements MenuAction {
    private final Message mMessage;
    private final ChatRoomActivity mActivity;

    public ResendMenuAction(final ChatRoomActivity activity, final Message message) {
        mActivity = activity;
        mMessage = message;
    }

    @Override
    public String getName() {
        return mActivity.getString(R.string.chat_btn_resend);
    }

    @Override
    public void execute() {
        List<ChatReceiver> chatReceivers = new ArrayList<>();
        // The receiver list always holds just the current chat.
        chatReceivers.add(new ChatReceiver(mActivity.getChatId()));
        String props = mMessage.getProps();
        String refPacketId = null;
        if (props != null) {
            try {
                JSONObject jsonObject = new JSONObject(mMessage.getProps());
                if (jsonObject.has("refPacketId")) {
                    refPacketId = jsonObject.getString("refPacketId");
                }
            } catch (Exception e) {
                // Malformed props only drop the reference, and the resend still goes ahead without
                // it.
                Log.e("ChatActionUtil", e.getMessage(), e);
            }
        }

        if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO) {
            // Audio sends ignore refPacketId, and their results are not checked, so deletion
            // follows whatever they do.
            ChatActionUtil.sendAudioAMR(mActivity, chatReceivers, mMessage.getContent(), mMessage.getDuration());
        } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
            ChatActionUtil.sendAudioMP3(mActivity, chatReceivers, mMessage.getContent(), mMessage.getDuration());
        } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_TEXT) {
            // A false return leaves the original message in place by returning before deletion.
            if (!ChatActionUtil.sendMessage(mActivity, refPacketId, chatReceivers, mMessage.getContent())) {
                return;
            }
        } else if (mMessage.getMsgType() == ChatRoomDBConst.MSG_TYPE_LOCATION) {
            int uploadUpperLimit = PreferencesUtil.getTextUploadUpperLimit(mActivity);
            // Content length is counted in characters; for example, with a limit of 500, a
            // 501-character content shows the too-long toast and returns.
            if (mMessage.getContent().length() > uploadUpperLimit) {
                String format = mActivity.getResources().getQuantityString(R.plurals.charCount, uploadUpperLimit, uploadUpperLimit);
                ToastUtil.show(mActivity, mActivity.getString(R.string.chat_text_too_long, format), 1);
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(mMessage.getProps());
                String title = jsonObject.optString("title");
                // Missing coordinates default to 0.0, and a missing title to an empty string,
                // instead of failing.
                double latitude = jsonObject.optDouble("latitude", 0.0);
                double longitude = jsonObject.optDouble("longitude", 0.0);
                ChatActionUtil.sendLocation(mActivity, chatReceivers, title, mMessage.getContent(), latitude, longitude);
            } catch (Throwable ex) {
                // Any failure here, such as unparsable props, returns before the original message
                // is deleted.
                Log.i(getClass().getSimpleName(), "ERROR:" + ex.getLocalizedMessage(), ex);
                return;
            }
        }
        // Reached only after a send path completes without an early return.
        DeleteMenuAction.doDelete(mActivity, mMessage);
    }
}
