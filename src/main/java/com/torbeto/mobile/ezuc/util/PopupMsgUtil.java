/*
 * Builds the notification data for a conversation message: the title, the avatar and the display
 * text. The public overloads find the message by packet id. When the user setting allows content,
 * they compose the text from an optional mention prefix, an unread-count phrase and the display
 * text; otherwise they return an empty PopupMsg whose showContent is false. The private overload
 * gets the display text from MsgUtil, adds the sender name for chat and conference targets, and
 * applyTitlePhoto resolves the title and photo according to the kind of the target JID.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupMsgUtil {

    /**
     * The unread count is included by default.
     */
    public static PopupMsg convertPopupMsg(Context context, String targetJid, String packetId) {
        return convertPopupMsg(context, targetJid, packetId, true);
    }

    public static PopupMsg convertPopupMsg(
            Context context, String targetJid,
            String packetId, boolean calcUnread) {

        // Returns null when no stored message has this packet id, so callers must handle null.
        Message msg = UCDBMessage.findMsgByPacketId(context, packetId);
        if (msg == null) {
            Log.w("PopupMsg", "msg is null targetJid: " + targetJid + ", packetId:" + packetId);
            return null;
        }
        return convertPopupMsg(context, targetJid, msg, calcUnread);
    }

    public static PopupMsg convertPopupMsg(
            Context context, String targetJid,
            Message msg, boolean calcUnread) {

        String myUserJid = PreferencesUtil.getUserJid(context);

        HashSet<String> targets = new HashSet<>();
        targets.add(targetJid);

        // The set holds only this target. get() yields null if the map has no entry for it, and
        // null counts as zero.
        Integer nHasMe = UCDBMessage.hasMeCountForAllRooms(context, targets, myUserJid).get(targetJid);

        String prefix = context.getString(R.string.chat_label_at_by_others);
        if (nHasMe != null && nHasMe > 0) {
            prefix = "[" + prefix + "] ";

        } else {
            prefix = "";
        }

        // When content is hidden, no title, photo or text is looked up, and every field of the
        // returned PopupMsg is null.
        if (UserDatabaseManager.isShowContent(context)) {

            PopupMsg popupMsg = convertPopupMsg(context, targetJid, msg);

            String content = null;
            // A sticker becomes a bracketed label. Other text has its emoticon codes reduced to
            // text, and the raw content is kept if that returns null.
            if (EmoticonUtils.isStickerContent(context, popupMsg.getContent())) {
                content = "[" + context.getString(R.string.chat_msg_type_sticker) + "]";

            } else {
                content = EmoticonUtils.getEmotionsTextOnly(context, popupMsg.getContent());
                if (content == null) {
                    content = popupMsg.getContent();
                }
            }

            if (calcUnread) {
                int n = UCDBMessage.countNotReadMsg(context, targetJid, myUserJid);
                // The count is added only when more than one message is unread. With n=3 the text
                // becomes the formatted unread string for 3, a space, then the content; with n=1
                // it is the content alone.
                if (n > 1) {
                    content = context.getString(R.string.notification_chat_unread_content, n)
                            + " " + content;
                }
            }

            // The final order is mention prefix, then unread phrase, then message text.
            popupMsg.setContent(prefix + content);
            popupMsg.setShowContent(true);

            return popupMsg;
        }

        return new PopupMsg();
    }

    private static PopupMsg convertPopupMsg(Context context, String targetJid, Message msg) {

        // The flag is true only when props is valid JSON with "smask" equal to 1. Parse errors are
        // printed, and the flag stays false.
        boolean isMobileHD = false;
        try {
            String props = msg.getProps();
            if (StringUtils.isNotBlank(props)) {
                JSONObject propsObject = new JSONObject(props);
                if (propsObject.has("smask") &&
                        propsObject.getInt("smask") == 1) {
                    isMobileHD = true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean isFakeCall = JidUtil.isFakeExternalCallJid(targetJid);
        boolean isFuzzy = isFakeCall && PreferencesUtil.isFuzzyOutboundNumber(context);
        // Details are hidden only for a fake external-call target when the fuzzy-number preference
        // is on and smask is not 1.
        boolean isHideDetailTelContactPhone = !isMobileHD && isFuzzy;

        boolean isConf = false;
        boolean isChat = false;

        // The conference check comes first, so a JID that matches both tests is treated as a
        // conference.
        if (JidUtil.isConfJid(targetJid)) {
            isConf = true;

        } else if (JidUtil.isChatJid(targetJid)) {
            isChat = true;
        }

        LastMsg lastMsg = MsgUtil.getLastMsgUtil(context, msg, null, isConf, isHideDetailTelContactPhone);

        String content = lastMsg.getDispContent();
        if (lastMsg.isShowMsgSenderName() && (isChat || isConf)) {
            // The sender name is prefixed only when MsgUtil asks for it and the target is a chat
            // or conference. A fresh map is passed, and a blank name adds nothing.
            String sender = ContactManager.getContactShortName(context, new HashMap<>(), msg.getFromJid());
            if (StringUtils.isNotBlank(sender)) {
                content = sender + ": " + content;
            }
        }

        PopupMsg popupMsg = new PopupMsg(targetJid, content);

        applyTitlePhoto(context, popupMsg);

        return popupMsg;
    }

    /**
     * The JID kinds are tested in order and the first match wins. For contact, customer,
     * external-contact and mobile-contact targets, a failed lookup returns early, leaving the
     * title and photo null.
     */
    private static void applyTitlePhoto(Context context, PopupMsg popupMsg) {
        String targetJid = popupMsg.getTargetJid();

        String title = null;
        Bitmap photo = null;

        if (JidUtil.isEmployeeJid(targetJid) || JidUtil.isLocationJid(targetJid)) {

            LiteContact liteCt = ContactManager.getContact(context, targetJid);
            if (liteCt == null) {
                return;
            }

            title = ContactManager.getContactFullName(liteCt);
            photo = PhotoCache.getInstance().getContactThumbnail(context, liteCt);

        } else if (JidUtil.isCustomerJid(targetJid)) {

            LiteCustomer liteMyCust = CustomerManager.getCustomerInfo(context, JidUtil.convertKey(targetJid));
            if (liteMyCust == null) {
                return;
            }

            title = liteMyCust.getNickname();
            photo = PhotoCache.getInstance().getCustomerThumbnail(context, liteMyCust);

        } else if (JidUtil.isMyContactJid(targetJid)) {

            LiteMyContact liteCt = UCDBExternalContact.getExternalContactById(context,
                    JidUtil.trimExternalContactId(targetJid));
            if (liteCt == null) {
                return;
            }

            title = liteCt.getName();
            photo = PhotoCache.getInstance().getMyContactThumbnail(context, liteCt);

        } else if (JidUtil.isAPIUserJid(targetJid)) {

            MessageChannel mc = UCDBMessageChannel.getMessageChannelByJid(context, targetJid);
            title = MessageChannelManager.getFullName(context, mc, targetJid);
            photo = PhotoCache.getInstance().getMsgChannelThumbnail(context, mc);

        } else if (JidUtil.isMobileContactJid(targetJid)) {

            long contactId = JidUtil.trimMobileContactId(targetJid);
            title = MobileAddressBookUtil.getName(context, contactId);
            if (title == null) {
                return;
            }

            photo = MobileAddressBookUtil.getPhoneAddressBookPhoto(context, contactId);

        } else if (JidUtil.isChatJid(targetJid)) {

            ChatRoomInfo chat = ChatRoomManager.getChatRoom(context, targetJid);

            String chatName = ChatRoomUtil.getChatRoomTitleForList(context, chat,
                    UCDBChatRoom.findChatRoomParticipants(context, chat.getChatRoomId()), null);

            title = chatName;
            photo = PhotoCache.getInstance().getConferenceUsing(context);

        } else if (JidUtil.isConfJid(targetJid)) {

            ChatRoomInfo chat = ChatRoomManager.getChatRoom(context, targetJid);
            String chatId = chat.getChatRoomId();

            String chatName = ChatRoomUtil.getConfRoomTitle(context, chat,
                    MeetmeManager.getStaticMeetme(context, chatId));

            title = chatName;
            photo = PhotoCache.getInstance().getConferenceUsing(context);

        } else if (JidUtil.isBcAnnouncerJid(targetJid)) {

            title = context.getString(R.string.app_name);
            photo = PhotoCache.getInstance().getGreenHead(context);

        } else if (JidUtil.isPhoneNumberJid(targetJid)) {

            title = JidUtil.trimPhoneNumber(targetJid);
            photo = PhotoCache.getInstance().getDefaultImage(context);

        } else if (JidUtil.isPhoneNumberJid2(targetJid)) {

            title = targetJid;

            // A JID with exactly two parts around "_@@_" is formatted through PhoneNoUtil. Any
            // other split keeps the raw JID as the title.
            String[] splits = targetJid.split("_@@_");
            if (splits.length == 2) {
                title = PhoneNoUtil.getPhoneNumDisp(context, splits[0], splits[1]);
            }

            photo = PhotoCache.getInstance().getDefaultImage(context);

        } else if (JidUtil.isFakeExternalCallJid(targetJid)) {

            title = context.getString(R.string.phone_history_label_external);
            photo = PhotoCache.getInstance().getExternalCallRoom(context);

        } else {

            // Fallback for other JIDs: an id containing "_@@_" is formatted from its first two
            // parts, and any other id is shown as-is with the default image.
            String callId = targetJid;
            if (callId.contains("_@@_")) {

                String[] splits = callId.split("_@@_");
                callId = PhoneNoUtil.getPhoneNumDisp(context, splits[0], splits[1]);
            }

            title = callId;
            photo = PhotoCache.getInstance().getDefaultImage(context);
        }

        popupMsg.setTitle(title);
        popupMsg.setPhoto(photo);
    }

}
