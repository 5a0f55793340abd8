/*
 * Builds display titles for chat rooms of several kinds: phone contact, personal contact, message
 * channel, employee, location, conference and group chat. Each method takes the live entity the
 * caller looked up. When that entity is null it falls back to a deleted-contact record, the stored
 * room subject or a localized label, and adds a localized status note in parentheses. Conference
 * and group titles come in three variants. The edit variants fall back to an empty string, the
 * simple variants fall back to a label, and the full variants also mark deleted rooms. The list
 * variant builds a title from member names when the room has no usable subject.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.sorter.NameListSorter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChatRoomUtil {
    /**
     * When no device name is found, the result is the trimmed subject (or empty) plus the
     * deleted-contact note. For example, subject " Amy " gives "Amy (<note>)", and no subject
     * gives " (<note>)" with a leading space.
     */
    public static String getMobileContactRoomTitle(Context context, ChatRoomInfo chatRoomInfo, long contactId) {
        String result;
        // 從裝置手機的聯絡人取得名稱
        String mobileContactName = MobileAddressBookUtil.getName(context, contactId);
        if (mobileContactName == null) {
            result = (chatRoomInfo != null && StringUtils.isNotBlank(chatRoomInfo.getSubject())) ? chatRoomInfo.getSubject().trim() : "";
            result += " (" + context.getString(R.string.abook_phone_contact_deleted) + ")";
        } else {
            result = mobileContactName.trim();
        }
        return result;
    }

    /**
     * The string argument is itself used as the name. Only null takes the same subject-plus-note
     * fallback as the overload that takes a numeric id.
     */
    public static String getMobileContactRoomTitle(Context context, ChatRoomInfo chatRoomInfo, String mobileContactId) {
        String result;
        String mobileContactName = mobileContactId;
        if (mobileContactName == null) {
            result = (chatRoomInfo != null && StringUtils.isNotBlank(chatRoomInfo.getSubject())) ? chatRoomInfo.getSubject().trim() : "";
            result += " (" + context.getString(R.string.abook_phone_contact_deleted) + ")";
        } else {
            result = mobileContactName.trim();
        }
        return result;
    }

    /**
     * A present contact's name is returned as is, without the trim the device-contact variants
     * apply.
     */
    public static String getMyContactRoomTitle(Context context, ChatRoomInfo chatRoomInfo, LiteMyContact myAddress) {
        String result;
        if (myAddress == null) {
            result = (chatRoomInfo != null && StringUtils.isNotBlank(chatRoomInfo.getSubject())) ? chatRoomInfo.getSubject().trim() : "";
            result += " (" + context.getString(R.string.abook_phone_contact_deleted) + ")";
        } else {
            result = myAddress.getName();
        }
        return result;
    }

    /**
     * When the channel is gone, the title starts as the JID name. A deleted-contact record's
     * non-blank short name replaces it. The subject replaces it only when no record exists at all,
     * so a record with a blank name keeps the JID name. The not-exist note is always appended on
     * this path.
     */
    public static String getMessageChannelRoomTitle(Context context, ChatRoomInfo chatRoomInfo, MessageChannel messageChannel, String chId) {
        String result;
        if (messageChannel == null) {
            DeletedContact deletedContact = DeletedContactManager.getDeletedContact(context, chId);
            result = JidUtil.getJidName(chId);
            if (deletedContact != null) {
                String value = DeletedContactManager.getContactShortName(context, deletedContact);
                if (StringUtils.isNotBlank(value)) {
                    result = value;
                }
            } else {
                if (chatRoomInfo != null && StringUtils.isNotBlank(chatRoomInfo.getSubject())) {
                    result = chatRoomInfo.getSubject().trim();
                }
            }
            result += " (" + context.getString(R.string.common_msg_not_exist) + ")";
        } else {
            result = MessageChannelManager.getFullName(context, messageChannel, chId);
        }
        return result;
    }

    /**
     * Mirrors the channel variant, but uses full names: the deleted record's full name when the
     * contact is gone, and ContactManager's full name when it is present.
     */
    public static String getEmpRoomTitle(Context context, ChatRoomInfo chatRoomInfo, LiteContact liteContact, String empId) {
        String result;
        if (liteContact == null) {
            DeletedContact deletedContact = DeletedContactManager.getDeletedContact(context, empId);
            result = JidUtil.getJidName(empId);
            if (deletedContact != null) {
                String value = DeletedContactManager.getContactFullName(deletedContact);
                if (StringUtils.isNotBlank(value)) {
                    result = value;
                }
            } else {
                if (chatRoomInfo != null && StringUtils.isNotBlank(chatRoomInfo.getSubject())) {
                    result = chatRoomInfo.getSubject().trim();
                }
            }
            result += " (" + context.getString(R.string.common_msg_not_exist) + ")";
        } else {
            result = ContactManager.getContactFullName(liteContact);
        }
        return result;
    }

    /**
     * When the contact is gone, the fallback starts from the public-phone label instead of a JID
     * name, and a non-blank "other name" from the deleted record replaces it.
     */
    public static String getLocationRoomTitle(Context context, ChatRoomInfo chatRoomInfo, LiteContact liteContact, String locId) {
        String result;
        if (liteContact == null) {
            DeletedContact deletedContact = DeletedContactManager.getDeletedContact(context, locId);
            result = context.getString(R.string.abook_label_public_phone);
            if (deletedContact != null) {
                if (StringUtils.isNotBlank(deletedContact.getOtherName()))
                    result = deletedContact.getOtherName();
            } else {
                if (chatRoomInfo != null && StringUtils.isNotBlank(chatRoomInfo.getSubject())) {
                    result = chatRoomInfo.getSubject().trim();
                }
            }
            result += " (" + context.getString(R.string.common_msg_not_exist) + ")";
        } else {
            result = liteContact.getDispName();
        }
        return result;
    }

    /**
     * A null room, or a name that is null, blank or the placeholder key, yields only the generic
     * conference label with no notes. Otherwise the untrimmed name gets optional notes, for
     * example "Sales (<meetme prefix><roomNo>) (<locked note>)".
     */
    private static String getConfRoomTitle(Context context, LiteConferenceRoom conferenceRoom, boolean showRoomNo) {
        String result;
        if (conferenceRoom == null ||
                conferenceRoom.getName() == null ||
                conferenceRoom.getName().trim().isEmpty() ||
                "i18n.multi.conference".equals(conferenceRoom.getName().trim())) {
            result = context.getString(R.string.conference_label);
        } else {
            result = conferenceRoom.getName();
            if (showRoomNo) {
                String no = OutboundPrefixManager.getMeetmePrefix(context) + conferenceRoom.getRoomNo();
                result += " (" + no + ")";
            }

            if (conferenceRoom.isLocked()) {
                result += " (" + context.getString(R.string.conference_locked_s) + ")";
            }
        }
        return result;
    }

    /**
     * Feeds an editable field. Where other variants show a label, this returns an empty string,
     * adds no notes, and returns the subject untrimmed once validateName accepts it.
     */
    public static String getConfRoomTitleForEdit(ChatRoomInfo chatRoomInfo, LiteConferenceRoom conferenceRoom) {
        String result;
        if (conferenceRoom != null) {
            if (conferenceRoom.getName() == null || conferenceRoom.getName().trim().isEmpty() ||
                    "i18n.multi.conference".equals(conferenceRoom.getName().trim())) {
                result = "";
            } else {
                result = conferenceRoom.getName();
            }
        } else {
            if (chatRoomInfo != null && ChatRoomManager.validateName(chatRoomInfo.getSubject())) {
                result = chatRoomInfo.getSubject();
            } else {
                result = "";
            }
        }
        return result;
    }

    /**
     * Same choices as the edit variant, except the fallbacks are the conference label instead of
     * an empty string.
     */
    public static String getConfRoomTitleSimple(Context context, ChatRoomInfo chatRoomInfo, LiteConferenceRoom conferenceRoom) {
        String result;
        if (conferenceRoom != null) {
            if (conferenceRoom.getName() == null || conferenceRoom.getName().trim().isEmpty() ||
                    "i18n.multi.conference".equals(conferenceRoom.getName().trim())) {
                result = context.getString(R.string.conference_label);
            } else {
                result = conferenceRoom.getName();
            }
        } else {
            if (chatRoomInfo != null && ChatRoomManager.validateName(chatRoomInfo.getSubject())) {
                result = chatRoomInfo.getSubject();
            } else {
                result = context.getString(R.string.conference_label);
            }
        }
        return result;
    }

    /**
     * Always includes the room number note.
     */
    public static String getConfRoomTitle(Context context, ChatRoomInfo chatRoomInfo, LiteConferenceRoom conferenceRoom) {
        return getConfRoomTitle(context, chatRoomInfo, conferenceRoom, true);
    }

    /**
     * A missing room counts as deleted. The trimmed valid subject, or the conference label, gets
     * the room-deleted note.
     */
    public static String getConfRoomTitle(Context context, ChatRoomInfo chatRoomInfo, LiteConferenceRoom conferenceRoom, boolean showRoomNo) {
        String result;
        if (conferenceRoom != null) {
            result = getConfRoomTitle(context, conferenceRoom, showRoomNo);
        } else {
            if (chatRoomInfo != null && ChatRoomManager.validateName(chatRoomInfo.getSubject())) {
                result = chatRoomInfo.getSubject().trim();
                result += " (" + context.getString(R.string.conference_notice_room_deleted) + ")";
            } else {
                result = context.getString(R.string.conference_label);
                result += " (" + context.getString(R.string.conference_notice_room_deleted) + ")";
            }
        }
        return result;
    }

    /**
     * The three-way-calling key is tested before validateName, so this method returns the
     * localized call-type text for it, never the raw key.
     */
    public static String getChatRoomTitleForEdit(Context context, ChatRoomInfo chatRoomInfo) {
        String subject;
        if (chatRoomInfo == null) {
            subject = "";
        } else if ("i18n.three.way.calling".equals(chatRoomInfo.getSubject())) {
            subject = context.getString(R.string.call_type_three_way_calling);
        } else if (ChatRoomManager.validateName(chatRoomInfo.getSubject())) {
            subject = chatRoomInfo.getSubject();
        } else {
            subject = "";
        }
        return subject;
    }

    /**
     * Like the edit variant, but with the chat-room label as the fallback.
     */
    public static String getChatRoomTitleSimple(Context context, ChatRoomInfo chatRoomInfo) {
        String subject;
        if (chatRoomInfo == null) {
            subject = context.getString(R.string.chatroom_label);
        } else if ("i18n.three.way.calling".equals(chatRoomInfo.getSubject())) {
            subject = context.getString(R.string.call_type_three_way_calling);
        } else if (ChatRoomManager.validateName(chatRoomInfo.getSubject())) {
            subject = chatRoomInfo.getSubject();
        } else {
            subject = context.getString(R.string.chatroom_label);
        }
        return subject;
    }

    /**
     * Only a null room gets the deleted note. A room with an invalid subject just gets the plain
     * chat-room label.
     */
    public static String getChatRoomTitle(Context context, ChatRoomInfo chatRoomInfo) {
        String result;
        if (chatRoomInfo == null) {
            result = context.getString(R.string.chatroom_label);
            result += " (" + context.getString(R.string.conference_notice_room_deleted) + ")";
        } else if ("i18n.three.way.calling".equals(chatRoomInfo.getSubject())) {
            result = context.getString(R.string.call_type_three_way_calling);
        } else if (ChatRoomManager.validateName(chatRoomInfo.getSubject())) {
            result = chatRoomInfo.getSubject();
        } else {
            result = context.getString(R.string.chatroom_label);
        }
        return result;
    }

    /**
     * Without a valid subject, the title is built from members. Each id is resolved through
     * ContactManager with the supplied map, unresolved ids are skipped, and the short names are
     * sorted by NameListSorter and joined with the localized comma. If no ids resolve, the result
     * is an empty string.
     */
    public static String getChatRoomTitleForList(Context context, ChatRoomInfo chatRoomInfo, List<String> list, Map<String, LiteContact> contacts) {
        String result;
        if (chatRoomInfo == null) {
            result = context.getString(R.string.chatroom_label);
            result += " (" + context.getString(R.string.conference_notice_room_deleted) + ")";
        } else if ("i18n.three.way.calling".equals(chatRoomInfo.getSubject())) {
            result = context.getString(R.string.call_type_three_way_calling);
        } else if (ChatRoomManager.validateName(chatRoomInfo.getSubject())) {
            result = chatRoomInfo.getSubject();
        } else {
            List<String> vals = new ArrayList<>();
            // A null list is allowed because the loop condition checks it before reading the size.
            for (int i = 0; list != null && i < list.size(); i++) {
                LiteContact liteContact = ContactManager.getContact(context, contacts, list.get(i));
                if (liteContact != null) {
                    vals.add(ContactManager.getContactShortName(context, liteContact));
                }
            }
            Collections.sort(vals, new NameListSorter(context));
            String separator = context.getString(R.string.comma);
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < vals.size(); ++i) {
                final String text = vals.get(i);
                // The separator goes only between names, so there is none before the first or
                // after the last.
                if (i != 0)
                    sb.append(separator);
                sb.append(text);
            }
            result = sb.toString();
        }
        return result;
    }
}
