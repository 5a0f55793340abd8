/*
 * Turns a call-log chat event (JSON carrying packetId, fromJid, text, timestamp and props) into a
 * stored phone message. It first picks the chat room. Events from the API user JID are matched by
 * phone number to a contact, and fall back to the external phone room when no contact matches.
 * Ring-group events go to the external room, conference JIDs are dropped, and any other sender JID
 * is its own room. Each of the four call types then builds a MsgBean whose content is a
 * "_@@_"-joined tag string. It stores that message through UCDBMessage.addMessage at the call
 * start time and posts EventBus refresh events. Only unread missed calls can raise a popup.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.NotificationMissCallPopUpEvent;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PopupMsg;
import com.torbeto.mobile.ezuc.util.PopupMsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEventCallLog {
    /**
     * Returns false only when a missed inbound call reaches the end. Skipped events and every
     * other type return true. A msgType that matches none of the four branches stores nothing,
     * though room data may already have been generated above.
     */
    public static boolean handleCallLogEvent(Context context, int msgType, long chatEventId, JSONObject message,
                                             boolean isRead, boolean isPlayed, boolean isOldChatEvent) throws JSONException {
        // An event without "text" is logged and skipped. The getString/getLong/getJSONObject calls
        // below throw JSONException if packetId, fromJid, timestamp or props is absent, and that
        // exception propagates to the caller.
        if (!message.has("text")) {
            Log.e("ChatEventCallLog", "==>" + message);
            return true;
        }
        String packetId = message.getString("packetId");
        String fromJid = message.getString("fromJid");
        String content = message.getString("text");
        long serverReceiveTime = message.getLong("timestamp");
        JSONObject props = message.getJSONObject("props");

        // The local user is the recipient for inbound calls and the sender for outbound ones, as
        // the setFromJid/setToJid pairs below show.
        String myJid = PreferencesUtil.getUserJid(context);
        String toJid = myJid;

        // A blank phone number stores nothing, and no room is created because this check runs
        // before room resolution.
        if (StringUtils.isBlank(content)) {
            return true;
        }

        Long siteId = null;
        String chatRoomId;
        // Here content is the dialled or calling number. Outbound types ask PhoneMatcher to match
        // with the pre-extension; inbound types do not.
        if (JidUtil.isAPI000001UserJid(fromJid)) {
            // outgoing call logs (1003, 1004) match with the pre-extension
            boolean isPreExtension = (msgType == ChatRoomDBConst.MSG_TYPE_OUTBOUND_NO_ANSWER) || (msgType == ChatRoomDBConst.MSG_TYPE_OUTBOUND_ANSWERED);
            PhoneMatcherResult matchResult = PhoneMatcher.match(context, content, isPreExtension);
            if (matchResult != null) {
                fromJid = matchResult.getTargetJid();
                chatRoomId = matchResult.getTargetJid();
                siteId = matchResult.getTargetSiteId();
                // A number that resolves to a conference room is dropped entirely.
                if (JidUtil.isChatConfJid(chatRoomId)) {
                    return true;
                }
                ChatRoomManager.checkAndGenerateChatRoomData(context, matchResult.getTargetJid(), matchResult.getTargetName(), true);
            } else {
                // When no contact matches, the raw number replaces fromJid, so the stored message
                // names the number itself as the peer.
                chatRoomId = ChatRoomManager.prepareExternalPhoneRoom(context);
                fromJid = content;
            }
        } else if (JidUtil.isRingGroupJid(fromJid)) {
            chatRoomId = ChatRoomManager.prepareExternalPhoneRoom(context);
            fromJid = content;
        } else if (JidUtil.isChatConfJid(fromJid)) {
            return true;
        } else {
            // Ordinary user JIDs use the sender JID as the room id, and the room row is created if
            // it is missing.
            chatRoomId = fromJid;
            ChatRoomManager.checkAndGenerateChatRoomData(context, chatRoomId, null, true);
        }

        // Falls back to the server timestamp when props has no "start". A missing contactRecordId
        // becomes 0.
        long startTime = props.has("start") ? props.getLong("start") : serverReceiveTime;
        long contactRecordId = props.has("contactRecordId") ? props.getLong("contactRecordId") : 0L;

        if (msgType == ChatRoomDBConst.MSG_TYPE_INBOUND_MISS) {
            // Example: srcSiteId 7 and number 0912345678 give
            // "[PHONE_CANCEL_IN2]_@@_7_@@_0912345678". siteId is non-null only after a
            // PhoneMatcher hit. With neither value present, toParam emits " ", which keeps the
            // field count fixed.
            String msg2 = "[PHONE_CANCEL_IN2]_@@_" + toParam(props.has("srcSiteId") ? Long.valueOf(props.getLong("srcSiteId")) : siteId) + "_@@_" + toParam(content);

            MsgBean msgBean = new MsgBean();
            msgBean.setChatEventId(chatEventId);
            msgBean.setSyncEventId(-1);
            msgBean.setChatRoomId(chatRoomId);
            msgBean.setPacketId(packetId);
            msgBean.setStatus("R");
            msgBean.setFromJid(fromJid);
            msgBean.setToJid(toJid);
            msgBean.setContent(msg2);
            msgBean.setMsgType(ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL);
            msgBean.setDuration(0);
            msgBean.setRead(isRead);
            msgBean.setPlayed(isPlayed);
            msgBean.setReadCount(0);
            msgBean.setReaderList(null);
            msgBean.setLazy(false);
            msgBean.setPhoneNumber(content);
            msgBean.setContactLogId(contactRecordId);
            msgBean.setProps(props.toString());
            // The message is stored at startTime, so it sorts at the moment the call began rather
            // than when the event arrived.
            UCDBMessage.addMessage(context, msgBean, startTime, isOldChatEvent);
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomId));
            // The popup is built from the room and packetId after the message has been stored. It
            // fires only for unread missed calls in rooms whose notifications are enabled.
            if (ChatRoomManager.isNotificationEnabled(context, chatRoomId) && !isRead) {
                PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomId, packetId);
                NotificationMissCallPopUpEvent notificationMissCallPopUpEvent = new NotificationMissCallPopUpEvent(popupMsg);
                notificationMissCallPopUpEvent.setOldChatEvent(isOldChatEvent);
                EventBus.getDefault().post(notificationMissCallPopUpEvent);
            }
        } else if (msgType == ChatRoomDBConst.MSG_TYPE_INBOUND_ANSWERED) {
            // The duration from props defaults to 0. Its form from CommonUtil.getDurationSeconds
            // becomes a fourth "_@@_" field, while the raw value goes into setDuration.
            int inDuration = props.has("duration") ? props.getInt("duration") : 0;
            String msg2 = "[PHONE_TALKING]_@@_" + toParam(props.has("srcSiteId") ? Long.valueOf(props.getLong("srcSiteId")) : siteId) + "_@@_" + toParam(content) + "_@@_" + CommonUtil.getDurationSeconds(inDuration);

            MsgBean msgBean = new MsgBean();
            msgBean.setChatEventId(chatEventId);
            msgBean.setSyncEventId(-1);
            msgBean.setChatRoomId(chatRoomId);
            msgBean.setPacketId(packetId);
            msgBean.setStatus("R");
            msgBean.setFromJid(fromJid);
            msgBean.setToJid(toJid);
            msgBean.setContent(msg2);
            msgBean.setMsgType(ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK);
            msgBean.setDuration(inDuration);
            // Answered calls are always stored as read and played, whatever isRead and isPlayed
            // were passed in.
            msgBean.setRead(true);
            msgBean.setPlayed(true);
            msgBean.setReadCount(0);
            msgBean.setReaderList(null);
            msgBean.setLazy(false);
            msgBean.setPhoneNumber(content);
            msgBean.setContactLogId(contactRecordId);
            msgBean.setProps(props.toString());
            UCDBMessage.addMessage(context, msgBean, startTime, isOldChatEvent);
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomId));
        } else if (msgType == ChatRoomDBConst.MSG_TYPE_OUTBOUND_NO_ANSWER) {
            // Outbound entries take the site from dstSiteId instead of srcSiteId, and still fall
            // back to the matched siteId.
            String msg2 = "[PHONE_CANCEL_OUT]_@@_" + toParam(props.has("dstSiteId") ? Long.valueOf(props.getLong("dstSiteId")) : siteId) + "_@@_" + toParam(content);

            MsgBean msgBean = new MsgBean();
            msgBean.setChatEventId(chatEventId);
            msgBean.setSyncEventId(-1);
            msgBean.setChatRoomId(chatRoomId);
            msgBean.setPacketId(packetId);
            msgBean.setStatus("R");
            // The direction is reversed relative to inbound: the local user is the sender and the
            // resolved peer or number is the recipient.
            msgBean.setFromJid(myJid);
            msgBean.setToJid(fromJid);
            msgBean.setContent(msg2);
            msgBean.setMsgType(ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL);
            msgBean.setDuration(0);
            msgBean.setRead(true);
            msgBean.setPlayed(true);
            msgBean.setReadCount(0);
            msgBean.setReaderList(null);
            msgBean.setLazy(false);
            msgBean.setPhoneNumber(content);
            msgBean.setContactLogId(contactRecordId);
            msgBean.setProps(props.toString());
            UCDBMessage.addMessage(context, msgBean, startTime, isOldChatEvent);
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomId));
        } else if (msgType == ChatRoomDBConst.MSG_TYPE_OUTBOUND_ANSWERED) {
            int inDuration = props.has("duration") ? props.getInt("duration") : 0;
            // This uses the same "[PHONE_TALKING]" layout as inbound answered calls. Only the site
            // key, the direction and MSG_TYPE_PHONE_OUTBOUND_TALK differ.
            String msg2 = "[PHONE_TALKING]_@@_" + toParam(props.has("dstSiteId") ? Long.valueOf(props.getLong("dstSiteId")) : siteId) + "_@@_" + toParam(content) + "_@@_" + CommonUtil.getDurationSeconds(inDuration);

            MsgBean msgBean = new MsgBean();
            msgBean.setChatEventId(chatEventId);
            msgBean.setSyncEventId(-1);
            msgBean.setChatRoomId(chatRoomId);
            msgBean.setPacketId(packetId);
            msgBean.setStatus("R");
            msgBean.setFromJid(myJid);
            msgBean.setToJid(fromJid);
            msgBean.setContent(msg2);
            msgBean.setMsgType(ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK);
            msgBean.setDuration(inDuration);
            msgBean.setRead(true);
            msgBean.setPlayed(true);
            msgBean.setReadCount(0);
            msgBean.setReaderList(null);
            msgBean.setLazy(false);
            msgBean.setPhoneNumber(content);
            msgBean.setContactLogId(contactRecordId);
            msgBean.setProps(props.toString());
            UCDBMessage.addMessage(context, msgBean, startTime, isOldChatEvent);
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomId));
        }

        boolean ret = (msgType != ChatRoomDBConst.MSG_TYPE_INBOUND_MISS);
        return ret;
    }

    private static String toParam(Long siteId) {
        return siteId == null ? " " : siteId.toString();
    }

    /**
     * Blank numbers likewise become a single space to keep the field positions stable.
     */
    private static String toParam(String phoneNumber) {
        return StringUtils.isBlank(phoneNumber) ? " " : phoneNumber;
    }
}
