/*
 * Turns stored chat messages into short display strings for chat lists and quote previews.
 * getLastMsgUtil is the core: it picks a one-line text per message type and flags whether a sender
 * name should be shown. getQuoteItem builds on it, adding server times, a sender name from
 * getFromName, and a duration or file size for media. getFromName resolves a sender jid to a name
 * depending on what kind of jid it is. Callers pass one contactMap through these calls, and it is
 * forwarded to every ContactManager and MessageContentUtil lookup made during one call.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.text.TextUtils;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.fax.FaxUtil;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.MessageContentUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MsgUtil {
    /**
     * Extension lists that getQuoteItem uses to classify MSG_TYPE_FILE messages. List.contains
     * compares exact strings, so an extension matches only if it is written in the same lower-case
     * form used here.
     */
    public static final List<String> IMAGE_TYPES = Arrays.asList("gif", "jpg", "jpeg", "png", "bmp");
    public static final List<String> VIDEO_TYPES = Arrays.asList("mpg", "mpeg", "avi", "mp4", "m4v", "mov", "3g2", "wmv", "3gp");
    public static final List<String> DOCUMENT_TYPES = Arrays.asList("txt", "pdf", "rtf", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "vsd", "log", "rar", "zip", "tiff", "ppsx", "svg");
    public static final List<String> AUDIO_TYPES = Arrays.asList("wav", "mp3", "m4a", "m4a", "flac", "aiff", "aac");

    /**
     * Reads the reader list as comma-separated user ids and counts every entry that differs from
     * the current user's id. A null list returns 0, and a duplicated id is counted once for each
     * time it appears. For example, with user 12 and the list "12,,34,abc", the blank entry is
     * skipped, "abc" fails to parse, and 12 is excluded, so the result is 1.
     */
    public static int getReadCount(Context context, Message message) {
        long userId = PreferencesUtil.getUserId(context);
        int count = 0;
        if (message.getReaderList() != null) {
            String[] readArray = message.getReaderList().split(",");
            for (String read : readArray) {
                if (!StringUtils.isBlank(read)) {
                    try {
                        // Any parse failure is caught and swallowed, so an entry that is not a
                        // number is simply not counted.
                        if (Long.parseLong(read) != userId) {
                            ++count;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }

        return count;
    }
    /**
     * Fills a QuoteItem with a short and a long time, a full and a short sender name, and a
     * content line. The content line starts from the LastMsg text and adds a media duration or
     * file size. A null message returns null.
     */
    public static QuoteItem getQuoteItem(Context context, Message message) {
        if (message == null) {
            return null;
        }
        // "NA" stays for fax-none messages, because their server time is never formatted.
        String timeShort = "NA";
        String timeLong = "NA";

        if (message.getMsgType() != ChatRoomDBConst.MSG_TYPE_FAX_NONE) {
            timeShort = DateTimeUtil.getTimeStr(context, message.getServerTime(), false);
            timeLong = DateTimeUtil.getTimeStr(context, message.getServerTime(), true);
        }
        // A fresh map is used so that getLastMsgUtil and the name lookups below share the same
        // contact lookups within this one quote.
        Map<String, LiteContact> contactMap = new HashMap<>();
        // Passing listView=false and dialIn=false means phone numbers are never run through
        // WebAgent.fuzzyNum for quotes.
        LastMsg msgUtil = getLastMsgUtil(context, message, contactMap, false, false);

        String fullName = null;
        String shortName = null;
        // A blank fromJid leaves both names null in the QuoteItem.
        if (StringUtils.isNotBlank(message.getFromJid())) {
            // 如果是API Msg，取得名稱的方式要改變
            if (JidUtil.isAPIUserJid(message.getFromJid())) {
                // The full name comes from the channel room title, while the short name goes
                // through getFromName, which for API jids asks MessageChannelManager for the name
                // instead.
                MessageChannel messageChannel = UCDBMessageChannel.getMessageChannelByJid(context, message.getFromJid());
                fullName = ChatRoomUtil.getMessageChannelRoomTitle(context, ChatRoomManager.getChatRoom(context, message.getFromJid()), messageChannel, message.getFromJid());
                shortName = MsgUtil.getFromName(context, message.getFromJid(), contactMap);
            }
            else {
                LiteContact contact = ContactManager.getContact(context, contactMap, message.getFromJid());
                fullName = ContactManager.getContactFullName(contact);
                shortName = MsgUtil.getFromName(context, message.getFromJid(), contactMap);
            }
        }
        QuoteItem quoteItem = new QuoteItem();
        quoteItem.setTimeShort(timeShort);
        quoteItem.setTimeLong(timeLong);
        quoteItem.setFullName(fullName);
        quoteItem.setShortName(shortName);
        StringBuilder builder = new StringBuilder();
        // The LastMsg text is the base for each message type. Audio and video add a formatted
        // duration, documents add a file size, and location builds its own text.
        switch (message.getMsgType()) {
            case ChatRoomDBConst.MSG_TYPE_AUDIO:
            case ChatRoomDBConst.MSG_TYPE_AUDIO_MP3:
                builder.append(msgUtil.getDispContent());
                builder.append(" ");
                builder.append(CommonUtil.getDurationMilliSeconds(message.getDuration()));
                break;
            // Location ignores the LastMsg text and shows both the title and the address.
            // getLastMsgUtil shows only one of them.
            case ChatRoomDBConst.MSG_TYPE_LOCATION:
                builder.append("[").append(context.getString(R.string.chat_msg_type_location)).append("] ");
                String title = message.getTitle();
                if (StringUtils.isNotBlank(title)) {
                    builder.append(title);
                    builder.append(" ");
                }
                builder.append(message.getContent());
                break;
            case ChatRoomDBConst.MSG_TYPE_IMAGE:
                builder.append(msgUtil.getDispContent());
                break;
            case ChatRoomDBConst.MSG_TYPE_VIDEO:
                builder.append(msgUtil.getDispContent());
                long duration = message.getDuration();
                builder.append(" ");
                builder.append(CommonUtil.getDurationMilliSeconds(duration));
                break;
            case ChatRoomDBConst.MSG_TYPE_DOCUMENT:
                builder.append(msgUtil.getDispContent());
                long fileSize = message.getFileSizeToCal();
                builder.append(" ");
                builder.append(FileUtil.getFileSizeText(context, fileSize));
                break;
            // For generic files the extension decides what follows the text. An extension found in
            // none of the four lists appends nothing, so msgContent ends up as "" (for example, an
            // "exe" file).
            case ChatRoomDBConst.MSG_TYPE_FILE:
                String fileExt = message.getFileExtension();
                if (IMAGE_TYPES.contains(fileExt)) {
                    builder.append(msgUtil.getDispContent());
                }
                else if (VIDEO_TYPES.contains(fileExt)) {
                    builder.append(msgUtil.getDispContent());
                    duration = message.getDuration();
                    builder.append(" ");
                    builder.append(CommonUtil.getDurationMilliSeconds(duration));
                }
                else if (DOCUMENT_TYPES.contains(fileExt) || AUDIO_TYPES.contains(fileExt)) {
                    builder.append(msgUtil.getDispContent());
                    fileSize = message.getFileSizeToCal();
                    builder.append(" ");
                    builder.append(FileUtil.getFileSizeText(context, fileSize));
                }
                break;
            default:
                builder.append(msgUtil.getDispContent());
                break;
        }

        quoteItem.setMsgContent(builder.toString());
        // Extra info is stored separately, in addition to any copy that getLastMsgUtil may have
        // appended to the content for FILE content.
        quoteItem.setExtraInfo(message.getExtraMsgInfo());
        return quoteItem;
    }

    /**
     * Chooses the summary text from the message type, checked in a fixed order: fax, recording,
     * voicemail, system, the four phone-call types, and finally ordinary messages. Only that last
     * branch sets showMsgSenderName to true. A null message returns null, and contactMap and
     * listView are used only for system messages.
     */
    public static LastMsg getLastMsgUtil(Context context, Message message, Map<String, LiteContact> contactMap, final boolean listView, boolean dialIn) {
        if (message == null) {
            return null;
        }
        boolean showMsgSenderName = false;

        String content = "";
        int msgType = message.getMsgType();
        Message.ContentType contentType = message.getContentType();

        if (msgType == ChatRoomDBConst.MSG_TYPE_FAX_NONE) {
            // A fax with no content shows only its label, with a trailing space.
            content = "[" + context.getString(R.string.chat_msg_type_fax_none) + "] ";
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_FAX_IN) {
            content = "[" + context.getString(R.string.chat_msg_type_fax_in) + "] " + message.getContent();
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_FAX_OUT) {
            // The status must be a numeric string. Any other value makes Integer.parseInt throw a
            // NumberFormatException out of this method.
            int status = Integer.parseInt(message.getStatus());
            String faxStr = FaxUtil.getFaxOutMsg(context, status);
            content = "[" + context.getString(R.string.chat_msg_type_fax_out) + "] " + message.getContent() + " " + faxStr;
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD || msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER) {
            // The duration stored on the message is the fallback. If the content parses as JSON
            // with a "duration" long, that value replaces it, and any parse or lookup failure
            // keeps the fallback.
            long duration = message.getDuration();
            try {
                JSONObject jsonObject = new JSONObject(message.getContent());
                duration = jsonObject.getLong("duration");
            }
            catch (Exception e) {
            }
            content = "[" + context.getString(R.string.chat_msg_type_recording) + "] " + CommonUtil.getDurationMilliSeconds(duration);
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE || msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER) {
            content = "[" + context.getString(R.string.chat_msg_type_voicemail) + "]";
        }
        else if (isSystemMsg(msgType)) {
            // System types are rendered by MessageContentUtil, which receives the shared
            // contactMap and the listView flag.
            content = MessageContentUtil.convertMessage(context, message, contactMap, listView);
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK) {
            // Call content is "_@@_"-separated: field 1 is the site id, field 2 the number, and
            // field 3 trailing text, while field 0 is not read here. For example,
            // "X_@@_3_@@_0912_@@_01:23" gives site "3" and number "0912". Fewer than four fields
            // gives an empty string, and content without the separator is shown as it is.
            if (StringUtils.isNotBlank(message.getContent()) && message.getContent().contains("_@@_")) {
                String[] contentSplit = message.getContent().split("_@@_");
                if (contentSplit.length >= 4) {
                    String site = contentSplit[1];
                    String num = contentSplit[2];
                    // Only outbound records consult dialIn, which replaces the number with
                    // WebAgent.fuzzyNum's result before display.
                    if (dialIn) {
                        WebAgent webAgent = WebAgent.getInstance(context);
                        num = webAgent.fuzzyNum(num);
                    }
                    // Only a numeric site id goes through PhoneNoUtil.getPhoneNumDisp, which may
                    // put a site name in front of the number.
                    if (StringUtils.isNotBlank(site) && TextUtils.isDigitsOnly(site)) {
                        String numDisp = PhoneNoUtil.getPhoneNumDisp(context, site, num);
                        content = "[PHONE_TALKING] " + context.getString(R.string.call_status_dialout) + " " + numDisp + " " + contentSplit[3];
                    }
                    else {
                        content = "[PHONE_TALKING] " + context.getString(R.string.call_status_dialout) + " " + contentSplit[2] + " " + contentSplit[3];
                    }
                }
                else {
                    content = "";
                }
            }
            else {
                content = message.getContent();
            }
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK) {
            // Inbound talk uses the same field layout as outbound, but without the dialIn
            // substitution.
            if (StringUtils.isNotBlank(message.getContent()) && message.getContent().contains("_@@_")) {
                String[] contentSplit = message.getContent().split("_@@_");
                if (contentSplit.length >= 4) {
                    String site = contentSplit[1];
                    String num = contentSplit[2];
                    if (StringUtils.isNotBlank(site) && TextUtils.isDigitsOnly(site)) {
                        String numDisp = PhoneNoUtil.getPhoneNumDisp(context, site, num);
                        content = "[PHONE_TALKING] " + context.getString(R.string.call_status_dialin) + " " + numDisp + " " + contentSplit[3];
                    }
                    else {
                        content = "[PHONE_TALKING] " + context.getString(R.string.call_status_dialin) + " " + contentSplit[2] + " " + contentSplit[3];
                    }
                }
                else {
                    content = "";
                }
            }
            else {
                content = message.getContent();
            }
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL) {
            // If field 0 is "[PHONE_CANCEL_OUT]" the status is the localized reject text;
            // otherwise field 3 is used when present. Only three fields are required here. For
            // example, "[PHONE_CANCEL_OUT]_@@_3_@@_0912" gives "[PHONE_CANCEL] <number> <reject
            // text>".
            if (StringUtils.isNotBlank(message.getContent()) && message.getContent().contains("_@@_")) {
                String[] contentSplit = message.getContent().split("_@@_");
                String status;
                if ("[PHONE_CANCEL_OUT]".equals(contentSplit[0])) {
                    status = context.getString(R.string.call_status_reject);
                }
                else {
                    status = contentSplit.length >= 4 ? contentSplit[3] : "";
                }
                if (contentSplit.length >= 3) {
                    String site = contentSplit[1];
                    String num = contentSplit[2];
                    if (dialIn) {
                        WebAgent webAgent = WebAgent.getInstance(context);
                        num = webAgent.fuzzyNum(num);
                    }
                    if (StringUtils.isNotBlank(site) && TextUtils.isDigitsOnly(site)) {
                        String numDisp = PhoneNoUtil.getPhoneNumDisp(context, site, num);
                        content = "[PHONE_CANCEL] " + numDisp + " " + status;
                    }
                    else {
                        content = "[PHONE_CANCEL] " + contentSplit[2] + " " + status;
                    }
                }
                else {
                    content = "";
                }
            }
            else {
                // Content without separators that is exactly the marker becomes the reject text,
                // and anything else is shown as it is.
                if ("[PHONE_CANCEL_OUT]".equals(message.getContent())) {
                    content = "[PHONE_CANCEL] " + context.getString(R.string.call_status_reject);
                }
                else {
                    content = message.getContent();
                }
            }
        }
        else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL) {
            // Handles three forms: the exact "[PHONE_CANCEL_IN]" marker, content starting with
            // "[PHONE_CANCEL_IN2]" that carries site and number fields, and any other raw content.
            // The status is always the missed-call text.
            if ("[PHONE_CANCEL_IN]".equals(message.getContent())) {
                content = "[PHONE_CANCEL] " + context.getString(R.string.call_status_miss);
            }
            else if (message.getContent().startsWith("[PHONE_CANCEL_IN2]")) {
                String status = context.getString(R.string.call_status_miss);

                String[] contentSplit = message.getContent().split("_@@_");
                // With fewer than three fields, the number is dropped and only the missed-call
                // text remains.
                if (contentSplit.length >= 3) {
                    String site = contentSplit[1];
                    String num = contentSplit[2];
                    if (StringUtils.isNotBlank(site) && TextUtils.isDigitsOnly(site)) {
                        String numDisp = PhoneNoUtil.getPhoneNumDisp(context, site, num);
                        content = "[PHONE_CANCEL] " + numDisp + " " + status;
                    }
                    else {
                        content = "[PHONE_CANCEL] " + contentSplit[2] + " " + status;
                    }
                }
                else {
                    content = "[PHONE_CANCEL] " + context.getString(R.string.call_status_miss);
                }
            }
            else {
                content = message.getContent();
            }
        }
        else {
            // Files are labelled by the MIME type of their display name. The "image/tiff" check
            // has to come before the general "image/" check so that TIFF files show as fax. An
            // unknown or null MIME type shows the file label followed by the file name.
            if (contentType == Message.ContentType.FILE) {
                String mimeType = FileUtil.getFileMimeType(message.getFileNameForDisp());
                if (mimeType != null && mimeType.startsWith("image/tiff")) {
                    String fileText = "[" + context.getString(R.string.chat_msg_type_fax) + "]";
                    content = fileText;
                }
                else if (mimeType != null && mimeType.startsWith("image/")) {
                    String fileText = "[" + context.getString(R.string.chat_msg_type_image) + "]";
                    content = fileText;
                }
                else if (mimeType != null && mimeType.startsWith("video/")) {
                    String fileText = "[" + context.getString(R.string.chat_msg_type_video) + "]";
                    content = fileText;
                } else {
                    String fileText = "[" + context.getString(R.string.chat_msg_type_file) + "] " + message.getFileNameForDisp();
                    content = fileText;
                }
                if (StringUtils.isNotBlank(message.getExtraMsgInfo())) {
                    content += " " + message.getExtraMsgInfo();
                }
            }
            else if (msgType == ChatRoomDBConst.MSG_TYPE_AUDIO || msgType == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
                content = "[" + context.getString(R.string.chat_msg_type_audio) + "]";
            }
            else if (msgType == ChatRoomDBConst.MSG_TYPE_LOCATION) {
                // A location shows its title if one is present, otherwise its address, and
                // otherwise only the label.
                content = "[" + context.getString(R.string.chat_msg_type_location) + "] ";
                String title = message.getTitle();
                String address = message.getContent();
                if (StringUtils.isNotBlank(title)) {
                    content += title;
                } else if (StringUtils.isNotBlank(address)) {
                    content += address;
                }
            }
            else if (msgType == ChatRoomDBConst.MSG_TYPE_PUNCHCARD) {
                content = "[" + context.getString(R.string.chat_msg_type_punchcard) + "] ";
                if (StringUtils.isNotBlank(message.getContent())) {
                    content += message.getContent();
                }
            } else {
                // Plain content is shown as it is, unless EmoticonUtils recognises it as a
                // sticker, in which case only the sticker label is shown.
                content = message.getContent();
                if (EmoticonUtils.isStickerContent(context, content)) {
                    content = "[" + context.getString(R.string.chat_msg_type_sticker) + "]";
                }
            }
            // Set only for ordinary messages (files, audio, location, punch card, text), so fax,
            // recording, voicemail, system and call summaries never show a sender.
            showMsgSenderName = true;
        }
        LastMsg msgUtil = new LastMsg();
        msgUtil.setContent(content);
        msgUtil.setShowMsgSenderName(showMsgSenderName);
        return msgUtil;
    }

    /**
     * Tests the jid against each kind in order and returns at the first match. The old-style and
     * current phone forms return the trimmed number followed by a trailing space. A null jid, an
     * unmatched kind, or a customer or contact that is not found returns null.
     */
    public static String getFromName(Context context, String jid, Map<String, LiteContact> contactMap) {
        if (jid == null) {
            return null;
        }
        if (JidUtil.isPhoneNumberOld(jid)) {
            return JidUtil.trimPhoneNumberOld(jid) + " ";
        }
        else if (JidUtil.isPhoneNumberJid(jid)) {
            return JidUtil.trimPhoneNumber(jid) + " ";
        }
        // This form is "site_@@_number". Exactly two fields are formatted by getPhoneNumDisp, and
        // any other count returns the jid unchanged.
        if (JidUtil.isPhoneNumberJid2(jid)) {
            String[] split = jid.split("_@@_");
            if (split.length == 2) {
                return PhoneNoUtil.getPhoneNumDisp(context, split[0], split[1]);
            }
            return jid;
        }
        // The customer and external-contact branches fall through to the final null when their
        // lookup finds no record.
        if (JidUtil.isCustomerJid(jid)) {
            String id = JidUtil.convertKey(jid);
            LiteCustomer customer = CustomerManager.getCustomerInfo(context, id);
            if (customer != null) {
                return customer.getNickname();
            }
        }
        else if (JidUtil.isMyContactJid(jid)) {
            long id = JidUtil.trimExternalContactId(jid);
            LiteMyContact myContact = UCDBExternalContact.getExternalContactById(context, id);
            if (myContact != null) {
                return myContact.getName();
            }
        }
        else if (JidUtil.isAPIUserJid(jid)) {
            MessageChannel messageChannel = UCDBMessageChannel.getMessageChannelByJid(context, jid);
            return MessageChannelManager.getFullName(context, messageChannel, jid);
        }
        else if (JidUtil.isMobileContactJid(jid)) {
            long mobile = JidUtil.trimMobileContactId(jid);
            return MobileAddressBookUtil.getName(context, mobile);
        }
        else if (JidUtil.isEmployeeJid(jid)) {
            return ContactManager.getContactShortName(context, contactMap, jid);
        }
        else if (JidUtil.isLocationJid(jid)) {
            LiteContact contact = ContactManager.getContact(context, contactMap, jid);
            return ContactManager.getContactFullName(context, contact, jid);
        }
        return null;
    }

    // 系統訊息類型
    public static boolean isSystemMsg(int msgType) {

        // Types listed here are rendered by MessageContentUtil in getLastMsgUtil. That check runs
        // after the fax, recording and voicemail checks, so a type matched earlier never reaches
        // it.
        if (msgType == ChatRoomDBConst.MSG_TYPE_PROMPT
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_UNREGISTRATION
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_TIMEOUT
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_AGENT_CLOSED
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_ADMIN_CLOSED
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_SYS_REASSIGNED
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_AGENT_REASSIGNED
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_SYS_CLOSED
                || msgType == ChatRoomDBConst.MSG_TYPE_CUSTOMER_MSG_SEND_FAILED

                || msgType == ChatRoomDBConst.MSG_TYPE_JOINED_SELF
                || msgType == ChatRoomDBConst.MSG_TYPE_INVITED_OTHER
                || msgType == ChatRoomDBConst.MSG_TYPE_INVITED
                || msgType == ChatRoomDBConst.MSG_TYPE_INVITE_OK
                || msgType == ChatRoomDBConst.MSG_TYPE_LEFT
                || msgType == ChatRoomDBConst.MSG_TYPE_SELF_LEFT
                || msgType == ChatRoomDBConst.MSG_TYPE_KICKED

                || msgType == ChatRoomDBConst.MSG_TYPE_MEETME_JOIN
                || msgType == ChatRoomDBConst.MSG_TYPE_MEETME_JOIN_OTHER
                || msgType == ChatRoomDBConst.MSG_TYPE_MEETME_LEAVE
                || msgType == ChatRoomDBConst.MSG_TYPE_MEETME_LEAVE_OTHER

                || msgType == ChatRoomDBConst.MSG_TYPE_PROMPT_TIME

                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_UNKNOWN
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_SELF
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_OTHER
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_UNKNOWN
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_SELF
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_OTHER
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_OTHERS_JOIN_ACTOR_UNKNOWN
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_OTHERS_JOIN_ACTOR_SELF
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_OTHERS_JOIN_ACTOR_OTHER

                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_UNKNOWN
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_SELF
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_OTHER
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_UNKNOWN
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_SELF
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_OTHER
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_UNKNOWN
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_SELF
                || msgType == ChatRoomDBConst.MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_OTHER

                ) {
            return true;
        }
        return false;
    }
}
