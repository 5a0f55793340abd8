/*
 * Stores a voicemail or personal-recording chat event as a message in the right chat room. Only
 * the four voicemail and recording types are handled; any other type returns true untouched. Room
 * resolution follows the call-log pattern: API-user events are matched by number without the
 * pre-extension, and unmatched numbers go to the external phone room. Otherwise the sender JID is
 * the room, with no conference or ring-group checks. VoicemailManager.parseMessageProps may
 * replace the timestamp, duration and outbound-trunk flag before the message is stored. Refresh
 * events and an unread popup are then posted.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.NotificationPopUpEvent;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PopupMsg;
import com.torbeto.mobile.ezuc.util.PopupMsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEventVoicemailRecord {
    public static boolean handleMsg(Context context, int msgType, long chatEventId, JSONObject message,
                                    boolean isRead, boolean isPlayed, boolean isOldChatEvent) throws JSONException {
        if ((msgType != ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) &&
                (msgType != ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) &&
                (msgType != ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE) && (msgType != ChatRoomDBConst.MSG_TYPE_PERSONALRECORD)) {
            return true;
        }
        // Missing packetId, fromJid, text, timestamp or props throws JSONException to the caller.
        String packetId = message.getString("packetId");
        String fromJid = message.getString("fromJid");
        String content = message.getString("text");
        long serverReceiveTime = message.getLong("timestamp");
        JSONObject props = message.getJSONObject("props");
        String toJid = PreferencesUtil.getUserJid(context);

        // A blank number stores nothing and returns true before any room is created.
        if (StringUtils.isBlank(content)) {
            return true;
        }
        String chatRoomId;
        boolean isOutboundTrunk = false;
        if (JidUtil.isAPI000001UserJid(fromJid)) {
            PhoneMatcherResult matchResult = PhoneMatcher.match(context, content, false);
            if (matchResult != null) {
                fromJid = matchResult.getTargetJid();
                chatRoomId = matchResult.getTargetJid();
                ChatRoomManager.checkAndGenerateChatRoomData(context, matchResult.getTargetJid(), matchResult.getTargetName(), true);
            } else {
                chatRoomId = ChatRoomManager.prepareExternalPhoneRoom(context);
                fromJid = content;
            }
        } else {
            chatRoomId = fromJid;
            ChatRoomManager.checkAndGenerateChatRoomData(context, chatRoomId, null, true);
        }
        long duration = 0;
        // When parsing yields null, the server timestamp stays, duration stays 0 and the trunk
        // flag stays false. Otherwise the message is placed at the recording's end time.
        VoiceItem voiceItem = VoicemailManager.parseMessageProps(context, props);
        if (voiceItem != null) {
            serverReceiveTime = voiceItem.getEndTime();
            duration = voiceItem.getDuration();
            isOutboundTrunk = voiceItem.isOutboundTrunk();
        }
        MsgBean msgBeab = new MsgBean();
        msgBeab.setChatEventId(chatEventId);
        msgBeab.setSyncEventId(-1);
        msgBeab.setChatRoomId(chatRoomId);
        msgBeab.setPacketId(packetId);
        msgBeab.setStatus("R");
        msgBeab.setFromJid(fromJid);
        msgBeab.setToJid(toJid);

        // The content is left null. The number lives in phoneNumber and the original msgType is
        // kept, so the recording details come from props.
        msgBeab.setContent(null);
        msgBeab.setMsgType(msgType);
        msgBeab.setDuration(duration);
        msgBeab.setRead(isRead);
        msgBeab.setPlayed(isPlayed);
        msgBeab.setReadCount(0);
        msgBeab.setReaderList(null);
        msgBeab.setProps(props.toString());
        msgBeab.setLazy(false);
        msgBeab.setPhoneNumber(content);
        msgBeab.setOutboundTrunk(isOutboundTrunk);
        UCDBMessage.addMessage(context, msgBeab, serverReceiveTime, isOldChatEvent);

        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomId));

        // Unlike missed calls, the popup here does not check the room's notification setting; only
        // unread state gates it.
        if (!isRead) {
            PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomId, packetId);
            NotificationPopUpEvent notificationPopUpEvent = new NotificationPopUpEvent(popupMsg);
            notificationPopUpEvent.setOldChatEvent(isOldChatEvent);
            EventBus.getDefault().post(notificationPopUpEvent);
        }
        // Once the message is stored the result is always false, whereas skipped events return
        // true.
        return false;
    }
}
