/*
 * Keeps the local chat store in step for the signed-in account. It creates chat-room rows on
 * demand and records chat messages, call-recording entries and room membership changes as stored
 * messages. It also clears or recalls messages together with their cached files. Most writers
 * first ensure the room row through checkAndGenerateChatRoomData or a prepare method, then build a
 * MsgBean for UCDBMessage, then post EventBus events so listeners refresh. Room creation and
 * membership handlers serialize on one shared lock and participant inserts on a second; a room new
 * to the device gets a sync remote mark and a server fetch, and message deletions report the
 * resulting oldest event id to WebAgent.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.chat.RoomMember;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.UCMobileConstants;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageFileInfo;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.NoticeBean;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgStatusChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatRemoveFromChatRoomEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.event.NotificationPopUpEvent;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PopupMsg;
import com.torbeto.mobile.ezuc.util.PopupMsgUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. Apart from the two lock objects, all shared state lives in the
 * databases, preferences and agents the methods call.
 */
public class ChatRoomManager {

    /**
     * Log tag used by most log calls; the membership handlers log under ChatEventManager's class
     * name instead.
     */
    private static final String tag = "ChatRoomManager";
    /**
     * Guards each check-then-insert of chat-room rows, and whole membership-event handlers, so two
     * threads in this class cannot both see a room as missing and insert it twice. Java monitors
     * are reentrant, so a handler already holding it can still call the prepare methods that lock
     * it again.
     */
    private static final Object chatRoomLock = new Object();

    /**
     * Packet ids built here identify locally created messages; findMsgByPacketId, updateMsgStatus
     * and the popup conversion later find the stored row by this value. The result is the fixed
     * prefix followed by the output of CommonUtil.randomString(15).
     */
    public static String genNewPacketId() {
        return "BLMSG-" + CommonUtil.randomString(15);
    }

    /**
     * Separate monitor for participant rows only. Callers that hold chatRoomLock take this one
     * second, and no code here takes the two in the reverse order.
     */
    private static final Object chatRoomParticipantLock = new Object();

    /**
     * Stores an inbound call recording in the shared external-trunk room and returns the new
     * packet id. The room is created first if absent. The message is written with the room id as
     * sender and the account as receiver, then list and history listeners are told. A notification
     * popup follows only when is_read is false, and its old-event flag follows isOldEvent.
     */
    public static String newInboundNumRecordMsg(Context context, long recordingSecond, String phoneNumber, String trunkId, long now, boolean is_read, boolean is_played, int msgType, JSONObject props, boolean isOldEvent) {
        String chatRoomJid = prepareExternalPhoneRoom(context);

        String packetId = genNewPacketId();

        String accountJid = PreferencesUtil.getUserJid(context);

        MsgBean newMsg = new MsgBean();
        // Event ids of -1 mark a row that did not come from a server chat event; markMsgAsRead and
        // markMsgAsPlayed make no server call for ids that are not positive, so these rows stay
        // local.
        newMsg.setChatEventId(-1);
        newMsg.setSyncEventId(-1);
        newMsg.setChatRoomId(chatRoomJid);
        newMsg.setPacketId(packetId);
        newMsg.setStatus("R");
        newMsg.setFromJid(chatRoomJid);
        newMsg.setToJid(accountJid);
        newMsg.setContent(null);
        newMsg.setMsgType(msgType);
        newMsg.setDuration(recordingSecond);
        newMsg.setRead(is_read);
        newMsg.setPlayed(is_played);
        newMsg.setReadCount(0);
        newMsg.setReaderList(null);
        newMsg.setLazy(false);
        newMsg.setPhoneNumber(phoneNumber);
        // Props are stored as JSON text; a null JSONObject stores null rather than a string form.
        newMsg.setProps(props != null ? props.toString() : null);
        // The creation time comes from the caller's now argument rather than the clock, and
        // isOldEvent is forwarded unchanged.
        UCDBMessage.addMessage(context, newMsg, now, isOldEvent);

        // The changed-room event names the fixed external room id, the same value
        // prepareExternalPhoneRoom returned above.
        EventBus.getDefault().post(new ChatMsgChangedEvent("__EXTERNAL_TRUNK_CALL_GROUP__"));
        EventBus.getDefault().post(new ContactHistoryChangedEvent());

        // convertPopupMsg receives the room and the packet id of the row added above, so this step
        // follows the insert.
        if (!is_read) {
            PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId);
            NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
            event.setOldChatEvent(isOldEvent);
            EventBus.getDefault().post(event);
        }
        return packetId;
    }

    /**
     * Outbound counterpart of newInboundNumRecordMsg. The account is the sender and the room the
     * receiver, the row is always stored as read, the outbound-trunk flag is kept, and no popup is
     * posted. Returns the new packet id.
     */
    public static String newOutboundNumRecordMsg(Context context, long recordingSecond, String phoneNumber, boolean useOutboundTrunk, String trunkId, long now, boolean is_played, int msgType, JSONObject props, boolean isOldEvent) {
        String chatRoomJid = prepareExternalPhoneRoom(context);

        String packetId = genNewPacketId();

        String accountJid = PreferencesUtil.getUserJid(context);

        MsgBean newMsg = new MsgBean();
        newMsg.setChatEventId(-1);
        newMsg.setSyncEventId(-1);
        newMsg.setChatRoomId(chatRoomJid);
        newMsg.setPacketId(packetId);
        newMsg.setStatus("V");
        newMsg.setFromJid(accountJid);
        newMsg.setToJid(chatRoomJid);
        newMsg.setContent(null);
        newMsg.setMsgType(msgType);
        newMsg.setDuration(recordingSecond);
        // Outbound entries are stored read for the account whatever the caller passes.
        newMsg.setRead(true);
        newMsg.setPlayed(is_played);
        newMsg.setReadCount(0);
        newMsg.setReaderList(null);
        newMsg.setLazy(false);
        newMsg.setPhoneNumber(phoneNumber);
        newMsg.setOutboundTrunk(useOutboundTrunk);
        newMsg.setProps(props != null ? props.toString() : null);
        UCDBMessage.addMessage(context, newMsg, now, isOldEvent);

        EventBus.getDefault().post(new ChatMsgChangedEvent("__EXTERNAL_TRUNK_CALL_GROUP__"));
        EventBus.getDefault().post(new ContactHistoryChangedEvent());

        return packetId;
    }

    /**
     * Stores an inbound recording in the room of the given jid rather than the external room.
     * checkAndGenerateChatRoomData runs first with syncToRemote true, so the row exists and an
     * employee jid may be queued for address-book sync. recordName is only the fallback subject:
     * whether it is used depends on the jid kind and on whether the room already has a subject.
     */
    public static String newInboundRecordMsg(Context context, long recordingSecond, String phoneNumber, String recordName, String chatRoomJid, String from, long now, boolean is_read, boolean is_played, int msgType, JSONObject props, boolean isOldEvent) {
        checkAndGenerateChatRoomData(context, chatRoomJid, recordName, true);

        String packetId = genNewPacketId();

        String accountJid = PreferencesUtil.getUserJid(context);

        MsgBean newMsg = new MsgBean();
        newMsg.setChatEventId(-1);
        newMsg.setSyncEventId(-1);
        newMsg.setChatRoomId(chatRoomJid);
        newMsg.setPacketId(packetId);
        newMsg.setStatus("R");
        newMsg.setFromJid(from);
        newMsg.setToJid(accountJid);
        newMsg.setContent(null);
        newMsg.setMsgType(msgType);
        newMsg.setDuration(recordingSecond);
        newMsg.setRead(is_read);
        newMsg.setPlayed(is_played);
        newMsg.setReadCount(0);
        newMsg.setReaderList(null);
        newMsg.setLazy(false);
        newMsg.setPhoneNumber(phoneNumber);
        newMsg.setProps(props != null ? props.toString() : null);
        UCDBMessage.addMessage(context, newMsg, now, isOldEvent);

        // Listeners are told about this room id, unlike the number-based variants, which always
        // name the external room.
        EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomJid));
        EventBus.getDefault().post(new ContactHistoryChangedEvent());

        // Unread entries raise a popup, posted here with the old-event flag set to false.
        if (!is_read) {
            PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId);
            NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
            event.setOldChatEvent(false);
            EventBus.getDefault().post(event);
        }

        return packetId;
    }

    /**
     * Outbound counterpart of newInboundRecordMsg. The message is sent from the account to the
     * given to jid, stored as read, and never raises a popup.
     */
    public static String newOutboundRecordMsg(Context context, long recordingSecond, String phoneNumber, String recordName, String chatRoomJid, String to, long now, boolean is_played, int msgType, JSONObject props, boolean isOldEvent) {
        checkAndGenerateChatRoomData(context, chatRoomJid, recordName, true);

        String packetId = genNewPacketId();

        String accountJid = PreferencesUtil.getUserJid(context);

        MsgBean newMsg = new MsgBean();
        newMsg.setChatEventId(-1);
        newMsg.setSyncEventId(-1);
        newMsg.setChatRoomId(chatRoomJid);
        newMsg.setPacketId(packetId);
        newMsg.setStatus("V");
        newMsg.setFromJid(accountJid);
        newMsg.setToJid(to);
        newMsg.setContent(null);
        newMsg.setMsgType(msgType);
        newMsg.setDuration(recordingSecond);
        newMsg.setRead(true);
        newMsg.setPlayed(is_played);
        newMsg.setReadCount(0);
        newMsg.setReaderList(null);
        newMsg.setLazy(false);
        newMsg.setPhoneNumber(phoneNumber);
        newMsg.setProps(props != null ? props.toString() : null);
        UCDBMessage.addMessage(context, newMsg, now, isOldEvent);

        EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomJid));
        EventBus.getDefault().post(new ContactHistoryChangedEvent());

        return packetId;
    }

    /**
     * Makes sure a local room row exists for jid, choosing the room kind from the first JidUtil
     * check that matches. A jid that matches none of them gets no room, and a null jid is logged
     * and skipped. Only the employee branch reads syncToRemote.
     */
    public static void checkAndGenerateChatRoomData(Context context, String jid, String roomSubject, boolean syncToRemote) {
        if (null == jid) {
            Log.w(tag, "checkAndGenerateChatRoomData chatRoomJid is null, skip!");
            return;
        }

        // Employee jids may also be added to the server-side extra address book. A known contact
        // is queued when its id is not in the stored extra list and its jid is not in the
        // deleted-contact list; an unknown contact is queued unless deleted. Example: a contact
        // with id 7 and extra list {7} is not queued but still gets its room.
        if (JidUtil.isEmployeeJid(jid)) {
            Set<Long> extraList = PreferencesUtil.getAddressBookExtraEmpList(context);
            HashSet<String> needSyncJids = new HashSet<>();

            LiteContact contact = UCDBContact.getContactByJid(context, jid);
            if (contact != null) {
                if (!extraList.contains(contact.getId())
                        && !DeletedContactManager.existDeletedContact(context, jid)) {
                    needSyncJids.add(jid);
                }

                // A known contact's short name is offered as the subject; prepareOne2OneRoom keeps
                // any non-blank subject the room already has.
                prepareOne2OneRoom(context, jid, ContactManager.getContactShortName(context, contact));
            } else {
                if (!DeletedContactManager.existDeletedContact(context, jid)) {
                    needSyncJids.add(jid);
                }

                prepareOne2OneRoom(context, jid, roomSubject);
            }

            // The set holds at most this one jid. Nothing is sent when it is empty or the caller
            // asked for local-only work.
            if (syncToRemote && !needSyncJids.isEmpty()) {
                WebAgent.getInstance(context).addExtraAddressBookByJids(needSyncJids);
            }
        } else if (JidUtil.isLocationJid(jid)) {
            LiteContact contact = UCDBContact.getContactByJid(context, jid);
            if (contact != null) {
                prepareLocationRoom(context, jid, ContactManager.getContactFullName(contact));
            } else {
                prepareLocationRoom(context, jid, roomSubject);
            }
        } else if (JidUtil.isCustomerJid(jid)) {
            // Customer rows are looked up by the converted jid, not by the jid itself.
            LiteCustomer contact = UCDBCustomer.getCustomer(context, JidUtil.convertKey(jid));
            if (contact != null) {
                prepareCustomerRoom(context, jid, contact.getNickname());
            } else {
                prepareCustomerRoom(context, jid, roomSubject);
            }
        } else if (JidUtil.isMyContactJid(jid)) {
            prepareMyContactRoom(context, jid, roomSubject);
        } else if (JidUtil.isAPIUserJid(jid)) {
            prepareApiUserRoom(context, jid, roomSubject);
        } else if (JidUtil.isMobileContactJid(jid)) {
            prepareMobileContactRoom(context, jid, roomSubject);
        } else if (JidUtil.isBcAnnouncerJid(jid)) {
            prepareOne2OneRoom(context, jid, roomSubject);
        } else if (JidUtil.isChatConfJid(jid)) {
            boolean rtn = prepareChatRoom(context, jid);

            if (rtn) {
                UCDBRemoteMark.addSyncChatRoomRemoteMark(context, jid);
                WebAgent.getInstance(context).getOneRoomNew(jid, true);
            }
        }
    }

    /**
     * Delegates all four keys as given; which of them the match uses is decided in UCDBMessage.
     */
    public static boolean isMessageExist(Context context, String chatEventId, String readerJid, String fromJid, String packetId) {
        return UCDBMessage.isMessageExist(context, chatEventId, readerJid, fromJid, packetId);
    }

    /**
     * Ensures the room exists, with address-book sync allowed, then stores the message as current.
     * The store call sits inside the log argument and is evaluated whenever this line runs, so
     * deleting the log line would also drop the insert.
     */
    public static void newChatMsg(Context context, String chatRoomJid, MsgBean msg) {
        checkAndGenerateChatRoomData(context, chatRoomJid, null, true);
        Log.d(tag, "newCurrentMessage:" + UCDBMessage.newCurrentMessage(context, msg));
    }

    /**
     * Same room preparation, but the message is stored with a caller-given creation time and
     * old-event flag instead of as a current message.
     */
    public static void newChatMsg(Context context, String chatRoomJid, MsgBean msg, long creationDate, boolean isOldEvent) {
        checkAndGenerateChatRoomData(context, chatRoomJid, null, true);
        Log.d(tag, "newChatMsg:" + UCDBMessage.addMessage(context, msg, creationDate, isOldEvent));
    }

    /**
     * Outgoing messages take the same path as the three-argument newChatMsg: the room is prepared,
     * then the message is stored as current.
     */
    public static void newOutChatMsg(Context context, String chatRoomJid, MsgBean msg) {
        checkAndGenerateChatRoomData(context, chatRoomJid, null, true);
        Log.d(tag, "newCurrentMessage:" + UCDBMessage.newCurrentMessage(context, msg));
    }

    /**
     * File messages follow the message pattern: room first, then UCDBMessage.addFile, whose result
     * is only logged.
     */
    public static void newChatFile(Context context, String chatRoomJid, FileBean fileBean) {
        checkAndGenerateChatRoomData(context, chatRoomJid, null, true);
        Log.d(tag, "newChatFile:" + UCDBMessage.addFile(context, fileBean));
    }

    public static void newChatFile(Context context, String chatRoomJid, FileBean fileBean, long creationDate, boolean isOldEvent) {
        checkAndGenerateChatRoomData(context, chatRoomJid, null, true);
        Log.d(tag, "newChatFile:" + UCDBMessage.addFile(context, fileBean, creationDate, isOldEvent));
    }

    /**
     * Notices always go to one fixed announcer jid. syncToRemote is false, so preparing that room
     * never requests an address-book sync.
     */
    public static void newNoticeMsg(Context context, NoticeBean noticeBean, long creationDate, boolean isOldEvent) {
        checkAndGenerateChatRoomData(context, "bc_announcer@announcer.example", null, false);
        Log.d(tag, "newNoticeMsg:" + UCDBMessage.addNoticeMessage(context, noticeBean, creationDate, isOldEvent));
    }

    /**
     * Incoming messages use the separate incoming store method; room preparation is the same as
     * for the other writers.
     */
    public static void newIncomingChatMsg(Context context, String chatRoomJid, MsgBean msg, long creationDate, boolean isOldEvent) {
        checkAndGenerateChatRoomData(context, chatRoomJid, null, true);
        Log.d(tag, "newIncomingChatMsg:" + UCDBMessage.addIncomingMessage(context, msg, creationDate, isOldEvent));
    }

    /**
     * Unlike the other writers, the store result here is not logged.
     */
    public static void newIncomingChatFile(Context context, String chatRoomJid, FileBean fileBean, long creationDate, boolean isOldEvent) {
        checkAndGenerateChatRoomData(context, chatRoomJid, null, true);
        UCDBMessage.addIncomingFile(context, fileBean, creationDate, isOldEvent);
    }

    /**
     * The three overloads forward the status alone, the status with a file url, or both plus a
     * played value to the matching store call. None of them posts an event;
     * updateMessageStatusWithEvent does that.
     */
    public static void updateMsgStatus(Context context, String packetId, String msgStatus) {
        UCDBMessage.updateChatMsgStatus(context, packetId, msgStatus);
    }

    public static void updateMsgStatus(Context context, String packetId, String msgStatus, String fileUrl) {
        UCDBMessage.updateChatMsgStatus(context, packetId, msgStatus, fileUrl);
    }

    public static void updateMsgStatus(Context context, String packetId, String msgStatus, String fileUrl, long playedStatus) {
        UCDBMessage.updateChatMsgStatus(context, packetId, msgStatus, fileUrl, playedStatus);
    }

    /**
     * Counts unread messages across all rooms for the signed-in jid.
     */
    public static int getNoReadMsgCount(Context context) {
        return UCDBMessage.countNoReadMsg(context, PreferencesUtil.getUserJid(context));
    }

    /**
     * A null room jid widens the count to all rooms instead of failing.
     */
    public static int getNoReadMsgCount(Context context, String chatRoomJid) {
        String userJid = PreferencesUtil.getUserJid(context);
        if (null != chatRoomJid) {
            return UCDBMessage.countNoReadMsg(context, userJid, chatRoomJid);
        } else {
            return UCDBMessage.countNoReadMsg(context, userJid);
        }
    }

    /**
     * Counts unread messages for the signed-in jid relative to the given chat event id; the
     * comparison itself is done in UCDBMessage.
     */
    public static int getNoReadMsgCountAfter(Context context, long chatEventId) {
        return UCDBMessage.getNoReadMsgCountAfter(context, chatEventId, PreferencesUtil.getUserJid(context));
    }

    /**
     * The three page loaders pass room, anchor event id and page size straight to UCDBMessage and
     * return its list unchanged.
     */
    public static List<Message> getChatMsgsInit(Context context, String chatRoomJid, int count) {
        List<Message> allList = UCDBMessage.findMsgsInit(context, chatRoomJid, count);
        return allList;
    }

    public static List<Message> getChatMsgsAfter(Context context, String chatRoomJid, long chatEventId, int count) {
        List<Message> allList = UCDBMessage.findMsgsAfter(context, chatRoomJid, chatEventId, count);
        return allList;
    }

    public static List<Message> getChatMsgsBefore(Context context, String chatRoomJid, long chatEventId, int count) {
        List<Message> allList = UCDBMessage.findMsgsBefore(context, chatRoomJid, chatEventId, count);
        return allList;
    }

    public static Message findLastMsg(Context context, String chatRoomJid, long chatEvenetId) {
        return UCDBMessage.findLastMsg(context, chatRoomJid, chatEvenetId);
    }

    public static Message findMsgByPacketId(Context context, String packetId) {
        return UCDBMessage.findMsgByPacketId(context, packetId);
    }

    /**
     * The unread finders return store results as they are. Element shapes differ (Long arrays,
     * Object arrays, or whole Message objects) and are defined by UCDBMessage.
     */
    public static List<Long[]> findUnreadMsgIds(Context context, String chatRoomJid) {
        return UCDBMessage.findUnreadMsgIds(context, chatRoomJid);
    }

    public static List<Object[]> findUnreadPhoneMsgIds(Context context, String chatRoomJid) {
        return UCDBMessage.findUnreadPhoneMsgIds(context, chatRoomJid);
    }

    public static List<Message> findUnreadVociemailMsgIds(Context context, String chatRoomJid) {
        return UCDBMessage.findUnreadVociemailMsgIds(context, chatRoomJid);
    }

    public static List<Message> findUnreadPersonalRecordMsgIds(Context context, String chatRoomJid) {
        return UCDBMessage.findUnreadPersonalRecordMsgIds(context, chatRoomJid);
    }

    public static ChatRoomInfo getChatRoom(Context context, String chatRoomJid) {
        return UCDBChatRoom.getChatRoom(context, chatRoomJid);
    }

    /**
     * Queues a background fetch of an employee's data. An unknown jid is queued by jid without a
     * scope check; a known contact is queued as the stored contact.
     */
    private static void checkLoadDataRequired(Context context, String employeeJid) {
        LiteContact existEmployee = ContactManager.getContact(context, employeeJid);

        if (null == existEmployee) {
            FetchEmpTaskController.getInstance(context).addTaskNoScopeCheck(employeeJid);
        } else {
            FetchEmpTaskController.getInstance(context).addTask(existEmployee);
        }
    }

    /**
     * Sets the subject and the jid that changed it in one store call; no event is posted here.
     */
    public static void updateChatSubject(Context context, String chatRoomJid, String chatRoomSubject, String updatedBy) {
        UCDBChatRoom.updateChatRoomSubject(context, chatRoomJid, chatRoomSubject, updatedBy);
    }

    /**
     * Creates or corrects a one-to-one room under chatRoomLock. A new row gets type 0 and the
     * given subject. An existing row is forced back to type 0, and takes the subject only if its
     * own is blank and the new one is not. Example: stored subject empty and subject Bob gives
     * Bob, while stored Ann keeps Ann.
     */
    public static void prepareOne2OneRoom(Context context, String jid, String subject) {
        if (jid == null) {
            Log.w(tag, "direct chat jid is null, ignore !");
            return;
        }

        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, jid)) {
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId(jid);
                chatRoom.setSubject(subject);
                chatRoom.setType(0);
                UCDBChatRoom.addChatRoom(context, chatRoom);
                Log.i(tag, "create chatroom " + jid + " now .....................");
            } else {
                // Reading the row inside the lock means no other creator in this class can change
                // it between the existence check and these updates.
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(context, jid);
                if (info.getType() != 0) {
                    UCDBChatRoom.updateChatRoomType(context, jid, 0);
                }
                if (StringUtils.isBlank(info.getSubject()) && StringUtils.isNotBlank(subject)) {
                    UCDBChatRoom.updateChatRoomSubject(context, jid, subject);
                }
            }
        }
    }

    /**
     * Same create-or-correct pattern as prepareOne2OneRoom with the same type 0, reached for
     * customer jids.
     */
    public static void prepareCustomerRoom(Context context, String jid, String subject) {
        if (jid == null) {
            Log.w(tag, "direct chat jid is null, ignore !");
            return;
        }

        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, jid)) {
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId(jid);
                chatRoom.setSubject(subject);
                chatRoom.setType(0);
                UCDBChatRoom.addChatRoom(context, chatRoom);
                Log.i(tag, "create chatroom " + jid + " now .....................");
            } else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(context, jid);
                if (info.getType() != 0) {
                    UCDBChatRoom.updateChatRoomType(context, jid, 0);
                }
                if (StringUtils.isBlank(info.getSubject()) && StringUtils.isNotBlank(subject)) {
                    UCDBChatRoom.updateChatRoomSubject(context, jid, subject);
                }
            }
        }
    }

    /**
     * Same create-or-correct pattern, with room type 7 for both new rows and corrections.
     */
    public static void prepareApiUserRoom(Context context, String jid, String subject) {
        if (jid == null) {
            Log.w(tag, "direct chat jid is null, ignore !");
            return;
        }

        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, jid)) {
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId(jid);
                chatRoom.setSubject(subject);
                chatRoom.setType(7);
                UCDBChatRoom.addChatRoom(context, chatRoom);
                Log.i(tag, "create chatroom " + jid + " now .....................");
            } else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(context, jid);
                if (info.getType() != 7) {
                    UCDBChatRoom.updateChatRoomType(context, jid, 7);
                }
                if (StringUtils.isBlank(info.getSubject()) && StringUtils.isNotBlank(subject)) {
                    UCDBChatRoom.updateChatRoomSubject(context, jid, subject);
                }
            }
        }
    }

    /**
     * Same create-or-correct pattern, with room type 5.
     */
    public static void prepareMyContactRoom(Context context, String jid, String subject) {
        if (jid == null) {
            Log.w(tag, "direct chat jid is null, ignore !");
            return;
        }

        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, jid)) {
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId(jid);
                chatRoom.setSubject(subject);
                chatRoom.setType(5);
                UCDBChatRoom.addChatRoom(context, chatRoom);
                Log.i(tag, "create chatroom " + jid + " now .....................");
            } else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(context, jid);
                if (info.getType() != 5) {
                    UCDBChatRoom.updateChatRoomType(context, jid, 5);
                }
                if (StringUtils.isBlank(info.getSubject()) && StringUtils.isNotBlank(subject)) {
                    UCDBChatRoom.updateChatRoomSubject(context, jid, subject);
                }
            }
        }
    }

    /**
     * Same create-or-correct pattern, with room type 6.
     */
    public static void prepareMobileContactRoom(Context context, String jid, String subject) {
        if (jid == null) {
            Log.w(tag, "direct chat jid is null, ignore !");
            return;
        }

        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, jid)) {
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId(jid);
                chatRoom.setSubject(subject);
                chatRoom.setType(6);
                UCDBChatRoom.addChatRoom(context, chatRoom);
                Log.i(tag, "create chatroom " + jid + " now .....................");
            } else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(context, jid);
                if (info.getType() != 6) {
                    UCDBChatRoom.updateChatRoomType(context, jid, 6);
                }
                if (StringUtils.isBlank(info.getSubject()) && StringUtils.isNotBlank(subject)) {
                    UCDBChatRoom.updateChatRoomSubject(context, jid, subject);
                }
            }
        }
    }

    /**
     * Same create-or-correct pattern, with room type 4; a known contact's full name is what
     * checkAndGenerateChatRoomData passes as subject.
     */
    public static void prepareLocationRoom(Context context, String jid, String subject) {
        if (jid == null) {
            Log.w(tag, "direct chat jid is null, ignore !");
            return;
        }

        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, jid)) {
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId(jid);
                chatRoom.setSubject(subject);
                chatRoom.setType(4);
                UCDBChatRoom.addChatRoom(context, chatRoom);
                Log.i(tag, "create chatroom " + jid + " now .....................");
            } else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(context, jid);
                if (info.getType() != 4) {
                    UCDBChatRoom.updateChatRoomType(context, jid, 4);
                }
                if (StringUtils.isBlank(info.getSubject()) && StringUtils.isNotBlank(subject)) {
                    UCDBChatRoom.updateChatRoomSubject(context, jid, subject);
                }
            }
        }
    }

    /**
     * Convenience overload that creates the room with a null subject.
     */
    public static boolean prepareChatRoom(Context context, String jid) {
        return prepareChatRoom(context, jid, null);
    }

    /**
     * Creates a group or conference room row only if none exists and returns true just in that
     * case. An existing row is never changed, whatever its type or subject, and a null jid returns
     * false. Callers use a true result to add a sync remote mark and fetch the room from the
     * server.
     */
    public static boolean prepareChatRoom(Context context, String jid, String subject) {
        if (jid == null) {
            Log.w(tag, "direct chat jid is null, ignore !");
            return false;
        }

        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, jid)) {
                //create chat room
                Log.i(tag, "==>not exist " + jid);
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId(jid);
                chatRoom.setSubject(subject);
                // Type is chosen by prefix: a jid starting with conferenceroom gets 2, any other
                // gets 1. Example: conferenceroom_12 gives 2 and group_12 gives 1.
                if (jid.startsWith("conferenceroom")) {
                    chatRoom.setType(2);
                } else {
                    chatRoom.setType(1);
                }
                UCDBChatRoom.addChatRoom(context, chatRoom);
                return true;
            }
        }

        return false;
    }

    /**
     * Creates the one shared room for number-based recordings on first use, with type 3 and its
     * own id as subject. The same fixed id is returned on every call.
     */
    public static String prepareExternalPhoneRoom(Context context) {
        synchronized (chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(context, "__EXTERNAL_TRUNK_CALL_GROUP__")) {
                ChatRoomInfo chatRoom = new ChatRoomInfo();
                chatRoom.setChatRoomId("__EXTERNAL_TRUNK_CALL_GROUP__");
                chatRoom.setType(3);
                chatRoom.setSubject("__EXTERNAL_TRUNK_CALL_GROUP__");
                UCDBChatRoom.addChatRoom(context, chatRoom);
            }

            return "__EXTERNAL_TRUNK_CALL_GROUP__";
        }
    }

    /**
     * Handles a room the account created. The row is ensured and synced when new; then the subject
     * is set with the creator as updater, and the creator is added as participant. The subject
     * update runs even when the row already existed.
     */
    public static void selfCreateChatRoom(Context context, String subject, String fromJid, String chatRoomJid) {
        boolean isNewChatRoom = prepareChatRoom(context, chatRoomJid);

        if (isNewChatRoom) {
            UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
            WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
        }

        UCDBChatRoom.updateChatRoomSubject(context, chatRoomJid, subject, fromJid);
        checkAndAddParticipant(context, chatRoomJid, fromJid);
    }

    /**
     * Posts event 8504 carrying the room jid for listeners.
     */
    public static void notifySelfCreateChatRoomDone(Context context, String roomJid, String requestId) {
        EventBus.getDefault().post(new EventBusMessage(8504, roomJid));
    }

    /**
     * Rolls back a room the account tried to create. The row is deleted under chatRoomLock, then
     * event 8505 is posted with the room jid. Messages and participants of the room are not
     * touched here.
     */
    public static void notifySelfCreateChatRoomFailed(Context context, String roomJid, String errorMsg) {
        Log.i(tag, "notifySelfCreateChatRoomFailed roomJid:" + roomJid + ",errorMsg:" + errorMsg);

        synchronized (chatRoomLock) {
            UCDBChatRoom.deleteChatRoom(context, roomJid);
        }
        EventBus.getDefault().post(new EventBusMessage(8505, roomJid));
    }

    /**
     * Adds each listed member as a participant, completing bare names with the host part of
     * fromJid, which is the text after its last @, or the whole string if it has none. Example:
     * fromJid a@h and member b gives b@h, and member b@h is kept. Event 8202 is posted once, and
     * only when at least one participant was newly added.
     */
    public static void initializeRoomMember(Context context, String chatRoomJid, String fromJid, JSONArray member) {
        int n = fromJid.lastIndexOf("@");
        String host = fromJid.substring(n + 1);

        boolean isChanged = false;

        for (int i = 0; i < member.length(); i++) {
            String nickJid = member.optString(i);

            // The test is a plain suffix check, so any member already ending in the host text is
            // kept unchanged.
            if (!nickJid.endsWith(host)) {
                nickJid += "@" + host;
            }

            if (checkAndAddParticipant(context, chatRoomJid, nickJid)) {
                isChanged = true;
            }
        }

        if (isChanged) {
            EventBus.getDefault().post(new EventBusMessage(8202, chatRoomJid));
        }
    }

    /**
     * Handles the account joining a room. Every key but roomSubject is read with a throwing
     * getter, so a missing key raises JSONException before anything is stored; roomSubject
     * defaults to empty. Returns true when the stored join notice was marked read automatically,
     * that is when the server or the account itself was the actor.
     */
    public static boolean userAdd(Context context, long chatEventId, JSONObject jobj, boolean is_read, boolean is_played, boolean isOldEvent) throws JSONException {
        boolean autoRead = false;

        synchronized (chatRoomLock) {
            String subject = jobj.optString("roomSubject", "");
            String chatRoomJid = jobj.getString("roomJid");
            String affiliation = jobj.getString("affiliation");
            boolean bByServer = jobj.getBoolean("byServer");
            JSONArray jArray = jobj.getJSONArray("roomMemberJids");
            String fromJid = jobj.getString("actorJid");
            long timestamp = jobj.getLong("timestamp");

            Log.d(ChatEventManager.class.getName(), "notifyRoomUserAdded roomJID:" + chatRoomJid + ", affiliation:" + affiliation + ", byServer:" + bByServer + "]");

            String accountJid = PreferencesUtil.getUserJid(context);

            // A new room takes the event's subject; an existing room keeps its own, since
            // prepareChatRoom never updates.
            boolean isNewChatRoom = prepareChatRoom(context, chatRoomJid, subject);

            if (isNewChatRoom) {
                UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
                WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
            }

            // Participant rows are only touched for live events. Replays of old events leave
            // membership alone here and in initializeRoomMember below.
            if (!isOldEvent) {
                checkAndAddParticipant(context, chatRoomJid, accountJid);
            }

            String packetId = genNewPacketId();

            MsgBean newMsg = new MsgBean();
            // The notice carries the server chat event id, so marking it read later is reported to
            // the server when that id is positive.
            newMsg.setChatEventId(chatEventId);
            newMsg.setSyncEventId(-1);
            newMsg.setChatRoomId(chatRoomJid);
            newMsg.setPacketId(packetId);
            newMsg.setStatus("R");
            newMsg.setFromJid(fromJid);
            newMsg.setToJid(accountJid);
            newMsg.setContent(null);
            newMsg.setDuration(0);
            newMsg.setReadCount(0);
            newMsg.setReaderList(null);
            newMsg.setLazy(false);

            // The actor decides type and read state. Joins driven by the server or by the account
            // are stored read and played and set autoRead. A join by another member queues that
            // member's data fetch, keeps the caller's read and played flags, and may raise a
            // popup.
            if (bByServer) {
                newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_UNKNOWN);
                newMsg.setRead(true);
                newMsg.setPlayed(true);
                autoRead = true;
            } else if (!fromJid.equals(accountJid)) {   // from admin
                checkLoadDataRequired(context, fromJid);
                newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_OTHER);
                newMsg.setRead(is_read);
                newMsg.setPlayed(is_played);
            } else {                                         // from self
                newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_SELF);
                newMsg.setRead(true);
                newMsg.setPlayed(true);
                autoRead = true;
            }

            // newChatMsg runs checkAndGenerateChatRoomData again; if that routes the jid to
            // prepareChatRoom, the row prepared above already exists, so no second sync is
            // requested.
            newChatMsg(context, chatRoomJid, newMsg, timestamp, isOldEvent);

            // Three events follow the insert: contact history, event 8202 with the room, and a
            // changed-message event for the room.
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new EventBusMessage(8202, chatRoomJid));
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomJid));

            if (!isOldEvent) {
                initializeRoomMember(context, chatRoomJid, fromJid, jArray);
            }

            // A popup needs global and per-room notifications on and an unread notice, so
            // auto-read joins never pop up.
            if (isNotificationEnabled(context, chatRoomJid) && !newMsg.isRead()) {
                PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId);
                NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
                event.setOldChatEvent(isOldEvent);
                EventBus.getDefault().post(event);
            }
        }

        return autoRead;
    }

    /**
     * Handles members being added to a room, which may include the account. The account's own jid
     * sets positiveInvite; every other jid queues a data fetch and is joined into the
     * comma-separated toJid. Example: members [self, b, c] give positiveInvite true and toJid b,c.
     * Returns true when the notice was stored read.
     */
    public static boolean memberAdd(Context context, long chatEventId, JSONObject jobj, boolean is_read, boolean is_played, boolean isOldEvent) throws JSONException {
        boolean autoRead = false;

        synchronized (chatRoomLock) {
            String chatRoomJid = jobj.getString("roomJid");
            String affiliation = jobj.getString("affiliation");
            boolean bByServer = jobj.getBoolean("byServer");
            JSONArray jArray = jobj.getJSONArray("memberJids");
            String fromJid = jobj.getString("actorJid");
            long timestamp = jobj.getLong("timestamp");

            Log.d(ChatEventManager.class.getName(), "notifyRoomMembersAdded roomJid:" + chatRoomJid + ", memberJIDs:" + jArray + ", affiliation:" + affiliation + ", by:" + (bByServer ? "server" : false));

            String accountJid = PreferencesUtil.getUserJid(context);

            boolean positiveInvite = false;
            StringBuilder sb = new StringBuilder();
            int participantCount = 0;
            for (int i = 0; i < jArray.length(); i++) {
                String _jid = (String) jArray.get(i);
                if (accountJid.equals(_jid)) {
                    positiveInvite = true;
                } else {
                    checkLoadDataRequired(context, _jid);
                    if (participantCount != 0) {
                        sb.append(",");
                    }
                    sb.append(_jid);
                    participantCount++;
                }

                // For live events each member, the account included, is added as participant
                // before the room row is ensured below.
                if (!isOldEvent) {
                    checkAndAddParticipant(context, chatRoomJid, _jid);
                }
            }
            String toJid = sb.toString();

            boolean isNewChatRoom = prepareChatRoom(context, chatRoomJid);

            if (isNewChatRoom) {
                UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
                WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
            }

            String packetId = genNewPacketId();

            MsgBean newMsg = new MsgBean();
            newMsg.setChatEventId(chatEventId);
            newMsg.setSyncEventId(-1);
            newMsg.setChatRoomId(chatRoomJid);
            newMsg.setPacketId(packetId);
            newMsg.setStatus("R");
            newMsg.setContent(null);
            newMsg.setDuration(0);
            newMsg.setReadCount(0);
            newMsg.setReaderList(null);
            newMsg.setToJid(toJid);

            // The single-or-many test counts the account too: a length of 1 means only the account
            // joined, and a length of 3 including the account selects the with-others types.
            // Within each, server and self actors give a read notice and autoRead, and another
            // actor keeps the caller's flags.
            if (positiveInvite) {
                if (jArray.length() <= 1) { //single user
                    if (bByServer) {
                        newMsg.setFromJid(null);
                        newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_UNKNOWN);
                        newMsg.setRead(true);
                        newMsg.setPlayed(true);
                        autoRead = true;
                    } else if (!fromJid.equals(accountJid)) {   // from admin
                        newMsg.setFromJid(fromJid);
                        newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_OTHER);
                        newMsg.setRead(is_read);
                        newMsg.setPlayed(is_played);
                    } else {                                         // from self
                        newMsg.setFromJid(accountJid);
                        newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_ACTOR_SELF);
                        newMsg.setRead(true);
                        newMsg.setPlayed(true);
                        autoRead = true;
                    }
                } else { // users
                    if (bByServer) {
                        newMsg.setFromJid(null);
                        newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_UNKNOWN);
                        newMsg.setRead(true);
                        newMsg.setPlayed(true);
                        autoRead = true;
                    } else if (!fromJid.equals(accountJid)) {   // from admin
                        newMsg.setFromJid(fromJid);
                        newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_OTHER);
                        newMsg.setRead(is_read);
                        newMsg.setPlayed(is_played);
                    } else {                                         // from self
                        newMsg.setFromJid(accountJid);
                        newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_SELF);
                        newMsg.setRead(true);
                        newMsg.setPlayed(true);
                        autoRead = true;
                    }
                }
            } else { //users
                // When the account is not among the new members, the notice is stored read and
                // played whoever acted, so no popup can follow.
                if (bByServer) {
                    newMsg.setFromJid(null);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_OTHERS_JOIN_ACTOR_UNKNOWN);
                } else if (fromJid.equals(accountJid)) {
                    newMsg.setFromJid(accountJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_OTHERS_JOIN_ACTOR_SELF);
                } else {
                    newMsg.setFromJid(fromJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_OTHERS_JOIN_ACTOR_OTHER);
                }
                newMsg.setRead(true);
                newMsg.setPlayed(true);
                autoRead = true;
            }

            newChatMsg(context, chatRoomJid, newMsg, timestamp, isOldEvent);

            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new EventBusMessage(8202, chatRoomJid));
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomJid));
            // Besides the events userAdd posts, member additions also post event 4023 with no
            // payload.
            EventBus.getDefault().post(new EventBusMessage(4023));

            if (!isOldEvent) {
                initializeRoomMember(context, chatRoomJid, fromJid, jArray);
            }

            if (isNotificationEnabled(context, chatRoomJid) && !newMsg.isRead()) {
                PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId);
                NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
                event.setOldChatEvent(isOldEvent);
                EventBus.getDefault().post(event);
            }
        }

        return autoRead;
    }

    /**
     * Handles the account leaving or being removed from a room. JidUtil.isChatJid picks between
     * two branches that store the same kind of leave notice but clean up differently.
     * removedFromList is true only when the account itself acted, and travels in the closing
     * ChatRemoveFromChatRoomEvent. Returns true when the notice was stored read.
     */
    public static boolean userRemoved(Context context, long chatEventId, JSONObject jobj, boolean is_read, boolean is_played, boolean isOldEvent) throws JSONException {
        boolean autoRead = false;
        boolean removedFromList = false;

        synchronized (chatRoomLock) {
            String fromJid = jobj.getString("actorJid");
            String chatRoomJid = jobj.getString("roomJid");
            String reason = jobj.getString("reason");
            long timestamp = jobj.getLong("timestamp");
            boolean bByServer = jobj.getBoolean("byServer");

            Log.i(ChatEventManager.class.getName(), "notifyRoomUserRemoved roomJID:" + chatRoomJid + ", reason:" + reason);

            String accountJid = PreferencesUtil.getUserJid(context);

            // Chat-jid branch: after the notice is stored and any popup posted, selfLeaveChatRoom
            // deletes the room's messages, cached files, participants and row, so the popup is
            // built before that removal.
            if (JidUtil.isChatJid(chatRoomJid)) {
                boolean isNewChatRoom = prepareChatRoom(context, chatRoomJid);

                if (isNewChatRoom) {
                    UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
                    WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
                }

                String packetId = genNewPacketId();

                MsgBean newMsg = new MsgBean();
                newMsg.setChatEventId(chatEventId);
                newMsg.setSyncEventId(-1);
                newMsg.setChatRoomId(chatRoomJid);
                newMsg.setPacketId(packetId);
                newMsg.setStatus("R");
                newMsg.setToJid(accountJid);
                newMsg.setContent(null);
                newMsg.setDuration(0);
                newMsg.setReadCount(0);
                newMsg.setReaderList(null);
                newMsg.setLazy(false);

                if (bByServer) {
                    newMsg.setFromJid(null);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_UNKNOWN);
                    newMsg.setRead(true);
                    newMsg.setPlayed(true);
                    autoRead = true;
                } else if (fromJid.equals(accountJid)) { // from self
                    newMsg.setFromJid(accountJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_SELF);
                    newMsg.setRead(true);
                    newMsg.setPlayed(true);
                    autoRead = true;
                    removedFromList = true;
                } else {
                    newMsg.setFromJid(fromJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_OTHER);
                    newMsg.setRead(is_read);
                    newMsg.setPlayed(is_played);
                }

                newChatMsg(context, chatRoomJid, newMsg, timestamp, isOldEvent);

                if (isNotificationEnabled(context, chatRoomJid) && !newMsg.isRead()) {
                    // This branch uses the four-argument convertPopupMsg and posts only when it
                    // returns non-null.
                    PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId, false);
                    if (popupMsg != null) {
                        NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
                        event.setOldChatEvent(isOldEvent);
                        EventBus.getDefault().post(event);
                    }
                }

                selfLeaveChatRoom(context, chatRoomJid);
            } else {
                // Other rooms keep their row and messages. selfLeaveConfRoom receives isOldEvent
                // as keepParticipants, so a replayed old event leaves participant rows in place.
                boolean isNewChatRoom = prepareChatRoom(context, chatRoomJid);

                if (isNewChatRoom) {
                    UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
                    WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
                }

                String packetId = genNewPacketId();

                MsgBean newMsg = new MsgBean();
                newMsg.setChatEventId(chatEventId);
                newMsg.setSyncEventId(-1);
                newMsg.setChatRoomId(chatRoomJid);
                newMsg.setPacketId(packetId);
                newMsg.setStatus("R");
                newMsg.setToJid(accountJid);
                newMsg.setContent(null);
                newMsg.setDuration(0);
                newMsg.setReadCount(0);
                newMsg.setReaderList(null);
                newMsg.setLazy(false);

                if (bByServer) {
                    newMsg.setFromJid(null);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_UNKNOWN);
                    newMsg.setRead(true);
                    newMsg.setPlayed(true);
                    autoRead = true;
                } else if (fromJid.equals(accountJid)) { // from self
                    newMsg.setFromJid(accountJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_SELF);
                    newMsg.setRead(true);
                    newMsg.setPlayed(true);
                    autoRead = true;
                    removedFromList = true;
                } else {
                    newMsg.setFromJid(fromJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_OTHER);
                    newMsg.setRead(is_read);
                    newMsg.setPlayed(is_played);
                }

                newChatMsg(context, chatRoomJid, newMsg, timestamp, isOldEvent);

                selfLeaveConfRoom(context, chatRoomJid, isOldEvent);

                if (isNotificationEnabled(context, chatRoomJid) && !newMsg.isRead()) {
                    PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId);
                    NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
                    event.setOldChatEvent(isOldEvent);
                    EventBus.getDefault().post(event);
                }
            }

            // These events go out on both branches, after any room removal.
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new EventBusMessage(8202, chatRoomJid));
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomJid));

            ChatRemoveFromChatRoomEvent chatRemoveFromChatRoomEvent = new ChatRemoveFromChatRoomEvent();
            chatRemoveFromChatRoomEvent.setChatRoomJid(chatRoomJid);
            chatRemoveFromChatRoomEvent.setSelfLeave(removedFromList);
            EventBus.getDefault().post(chatRemoveFromChatRoomEvent);
        }

        return autoRead;
    }

    /**
     * Handles one or more members being removed. The list is split as in memberAdd: the account's
     * jid sets doRemove, and others queue a data fetch and form toJid. Three paths follow: the
     * account removed from a chat-jid room, the account removed from another room, and only others
     * removed.
     */
    public static boolean memberRemoved(Context context, long chatEventId, JSONObject jobj, boolean is_read, boolean isPlayed, boolean isOldEvent) throws JSONException {
        boolean autoRead = false;

        synchronized (chatRoomLock) {
            String fromJid = jobj.getString("actorJid");
            String chatRoomJid = jobj.getString("roomJid");
            JSONArray memberJids = jobj.getJSONArray("memberJids");
            String reason = jobj.getString("reason");
            long timestamp = jobj.getLong("timestamp");
            boolean bByServer = jobj.getBoolean("byServer");

            Log.d(ChatEventManager.class.getName(), "notifyRoomMembersRemoved roomJID:" + chatRoomJid + ", memberJIDs:" + memberJids + ", reason:" + reason);

            String accountJid = PreferencesUtil.getUserJid(context);

            StringBuilder sb = new StringBuilder();
            int count = 0;
            boolean doRemove = false;
            for (int i = 0; i < memberJids.length(); i++) {
                String _jid = (String) memberJids.get(i);
                if (accountJid.equals(_jid)) {
                    doRemove = true;
                } else {
                    checkLoadDataRequired(context, _jid);
                    if (count != 0) {
                        sb.append(",");
                    }
                    sb.append(_jid);
                    count++;
                }
            }
            String toJid = sb.toString();

            if (doRemove) { //remove self
                boolean selfLeave;
                // long chat-room not remove record
                if (JidUtil.isChatJid(chatRoomJid)) {
                    // For chat-jid rooms no notice is stored and the room goes through
                    // selfLeaveChatRoom. selfLeave is true only when the account acted and the
                    // server did not, by the same rule for one or many members, and autoRead is
                    // true.
                    if (memberJids.length() <= 1) { //single user
                        if (bByServer) { //remove by server
                            selfLeave = false;
                        } else {
                            selfLeave = fromJid.equals(accountJid);
                        }
                    } else { // users
                        if (bByServer) { //remove by server
                            selfLeave = false;
                        } else {
                            selfLeave = fromJid.equals(accountJid);
                        }
                    }
                    autoRead = true;

                    selfLeaveChatRoom(context, chatRoomJid);
                } else {
                    // Non-chat rooms: the row is ensured, a leave notice is stored with toJid
                    // listing the other removed members, then the conference cleanup runs with
                    // isOldEvent as keepParticipants.
                    boolean isNewChatRoom = prepareChatRoom(context, chatRoomJid);

                    if (isNewChatRoom) {
                        UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
                        WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
                    }

                    String packetId = genNewPacketId();

                    MsgBean newMsg = new MsgBean();
                    newMsg.setChatEventId(chatEventId);
                    newMsg.setSyncEventId(-1);
                    newMsg.setChatRoomId(chatRoomJid);
                    newMsg.setPacketId(packetId);
                    newMsg.setStatus("R");
                    newMsg.setContent(null);
                    newMsg.setDuration(0);
                    newMsg.setReadCount(0);
                    newMsg.setReaderList(null);
                    newMsg.setLazy(false);
                    newMsg.setToJid(toJid);

                    // Length counts the account, so 1 means only the account was removed. Server
                    // actor gives read, autoRead and no self leave; another actor keeps the
                    // caller's flags and may pop up; the account as actor gives read, autoRead and
                    // self leave.
                    if (memberJids.length() <= 1) { //single user
                        if (bByServer) { //remove by server
                            newMsg.setFromJid(null);
                            newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_UNKNOWN);
                            newMsg.setRead(true);
                            newMsg.setPlayed(true);
                            autoRead = true;
                            selfLeave = false;
                        } else if (!fromJid.equals(accountJid)) { // from admin
                            newMsg.setFromJid(fromJid);
                            newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_OTHER);
                            newMsg.setRead(is_read);
                            newMsg.setPlayed(isPlayed);
                            autoRead = false;
                            selfLeave = false;
                        } else { // from self
                            newMsg.setFromJid(accountJid);
                            newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_ACTOR_SELF);
                            newMsg.setRead(true);
                            newMsg.setPlayed(true);
                            autoRead = true;
                            selfLeave = true;
                        }
                    } else { // users
                        if (bByServer) { //remove by server
                            newMsg.setFromJid(null);
                            newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_UNKNOWN);
                            newMsg.setRead(true);
                            newMsg.setPlayed(true);
                            autoRead = true;
                            selfLeave = false;
                        } else if (!fromJid.equals(accountJid)) { // from admin
                            newMsg.setFromJid(fromJid);
                            newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_OTHER);
                            newMsg.setRead(is_read);
                            newMsg.setPlayed(isPlayed);
                            autoRead = false;
                            selfLeave = false;
                        } else { // from self
                            newMsg.setFromJid(accountJid);
                            newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_SELF);
                            newMsg.setRead(true);
                            newMsg.setPlayed(true);
                            autoRead = true;
                            selfLeave = true;
                        }
                    }

                    newChatMsg(context, chatRoomJid, newMsg, timestamp, isOldEvent);

                    selfLeaveConfRoom(context, chatRoomJid, isOldEvent);

                    if (isNotificationEnabled(context, chatRoomJid) && !newMsg.isRead()) {
                        PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId);
                        NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
                        event.setOldChatEvent(isOldEvent);
                        EventBus.getDefault().post(event);
                    }
                }

                // Posted on both self-removal paths, carrying whether the account removed itself.
                ChatRemoveFromChatRoomEvent chatRemoveFromChatRoomEvent = new ChatRemoveFromChatRoomEvent();
                chatRemoveFromChatRoomEvent.setChatRoomJid(chatRoomJid);
                chatRemoveFromChatRoomEvent.setSelfLeave(selfLeave);
                EventBus.getDefault().post(chatRemoveFromChatRoomEvent);
            } else { //not remove self
                // Only others were removed. For live events each listed jid's participant row is
                // deleted, and the notice is always stored read, so the popup check below finds it
                // read.
                boolean isNewChatRoom = prepareChatRoom(context, chatRoomJid);

                if (isNewChatRoom) {
                    UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
                    WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
                }

                if (!isOldEvent) {
                    for (int i = 0; i < memberJids.length(); i++) {
                        UCDBChatRoom.deleteChatRoomParticipant(context, chatRoomJid, (String) memberJids.get(i));
                    }
                }

                String packetId = genNewPacketId();

                MsgBean newMsg = new MsgBean();
                newMsg.setChatEventId(chatEventId);
                newMsg.setSyncEventId(-1);
                newMsg.setChatRoomId(chatRoomJid);
                newMsg.setPacketId(packetId);
                newMsg.setStatus("R");
                newMsg.setContent(null);
                newMsg.setDuration(0);
                newMsg.setReadCount(0);
                newMsg.setReaderList(null);
                newMsg.setLazy(false);
                newMsg.setToJid(toJid);

                if (bByServer) { //remove by server
                    newMsg.setFromJid(null);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_UNKNOWN);
                } else if (fromJid.equals(accountJid)) { // from self
                    newMsg.setFromJid(fromJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_SELF);
                } else { // from admin
                    newMsg.setFromJid(fromJid);
                    newMsg.setMsgType(ChatRoomDBConst.MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_OTHER);
                }
                newMsg.setRead(true);
                newMsg.setPlayed(true);
                autoRead = true;

                newChatMsg(context, chatRoomJid, newMsg, timestamp, isOldEvent);

                if (isNotificationEnabled(context, chatRoomJid) && !newMsg.isRead()) {
                    PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, chatRoomJid, packetId);
                    NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
                    event.setOldChatEvent(isOldEvent);
                    EventBus.getDefault().post(event);
                }
            }

            EventBus.getDefault().post(new ContactHistoryChangedEvent());
            EventBus.getDefault().post(new EventBusMessage(8202, chatRoomJid));
            EventBus.getDefault().post(new ChatMsgChangedEvent(chatRoomJid));
            EventBus.getDefault().post(new EventBusMessage(4023));
        }

        return autoRead;
    }

    /**
     * Ensures a room row exists for a room the account joins, adding a sync mark and a server
     * fetch only when the row is new.
     */
    public static void createRoomForSelfJoin(Context context, String chatRoomJid) {
        boolean isNewChatTrue = prepareChatRoom(context, chatRoomJid);

        if (isNewChatTrue) {
            UCDBRemoteMark.addSyncChatRoomRemoteMark(context, chatRoomJid);
            WebAgent.getInstance(context).getOneRoomNew(chatRoomJid, true);
        }
    }

    /**
     * The global message-notification switch is checked first; only when it is on does the
     * per-room disable flag matter.
     */
    public static boolean isNotificationEnabled(Context context, String chatRoomJid) {
        if (!UserDatabaseManager.isNotifyMessageOn(context)) {
            return false;
        } else {
            return !UserDatabaseManager.isDisableNotification(context, chatRoomJid);
        }
    }

    /**
     * True when the room's subject passes validateName.
     */
    public static boolean nameExist(ChatRoomInfo chatRoom) {
        return validateName(chatRoom.getSubject());
    }

    /**
     * Rejects null, empty and two placeholder subjects, compared ignoring case. Example: -SUBJECT-
     * is rejected, while a subject of only spaces is accepted.
     */
    public static boolean validateName(String name) {
        if (name != null
                && !"".equalsIgnoreCase(name)
                && !name.equalsIgnoreCase("-subject-")
                && !name.equalsIgnoreCase("i18n.multi.conference"))
            return true;
        else
            return false;
    }

    /**
     * Bulk change of messages still in a sending state to error, done entirely in UCDBMessage.
     */
    public static void markSendinMsgAsError(Context context) {
        UCDBMessage.updateSendingMsgsAsError(context);
    }

    /**
     * Persists the status first and posts the event after, so a listener that reloads the message
     * sees the new status; errorMsg travels only in the event.
     */
    public static void updateMessageStatusWithEvent(Context context, String chatRoomJid, String packetId, String errorMsg, String msgStatus) {
        ChatRoomManager.updateMsgStatus(context, packetId, msgStatus);

        ChatMsgStatusChangedEvent event = new ChatMsgStatusChangedEvent();
        event.setChatRoomJid(chatRoomJid);
        event.setPacketId(packetId);
        event.setMsgStatus(msgStatus);
        event.setErrorMsg(errorMsg);

        EventBus.getDefault().post(event);
    }

    /**
     * Fixed client prefix followed by UCMobileConstants.getBuildSerial().
     */
    public static String getResource() {
        return "ucChatClient_Android_" + UCMobileConstants.getBuildSerial();
    }

    /**
     * Builds an id from the current time in milliseconds followed by the user id left-padded with
     * zeros to at least 10 digits. Example: user id 42 at time 123 gives 1230000000042. An id
     * longer than 10 digits is kept whole.
     */
    public static String getRequestId(Context context) {
        long uid = PreferencesUtil.getUserId(context);
        StringBuilder sb = new StringBuilder(String.valueOf(uid));

        while (sb.length() < 10) {
            // insert(0, 0) inserts the int 0, one '0' character per pass.
            sb.insert(0, 0);
        }
        sb.insert(0, System.currentTimeMillis());

        return sb.toString();
    }

    /**
     * Removes every local trace of a room, in order: server notice setting re-enabled if the room
     * was muted locally, messages and cached files cleared, participants then the row deleted, a
     * matching conference room's role info, users and row dropped, and the pending message
     * removed. The room is then taken off the server-side favorites, passing type 3, and the
     * my-chat-room list when present. A null jid does nothing.
     */
    public static void selfLeaveChatRoom(Context context, String chatRoomJid) {
        if (chatRoomJid != null) {
            if (UserDatabaseManager.isDisableNotification(context, chatRoomJid)) {
                WebAgent.getInstance(context).enableChatRoomNotice(chatRoomJid, true);
            }

            // clearChatMsg looks up the room's file messages before deleting them, so it runs
            // ahead of other removals; it also reports the resulting oldest event id to the
            // server.
            clearChatMsg(context, chatRoomJid);

            UCDBChatRoom.deleteChatRoomParticipants(context, chatRoomJid);
            UCDBChatRoom.deleteChatRoom(context, chatRoomJid);

            // The conference room is found by the chat jid, and its role info, users and row are
            // deleted by the conference room id.
            LiteConferenceRoom confRoom = MeetmeManager.getMeetme(context, chatRoomJid);
            if (confRoom != null) {
                UserDatabaseManager.deleteConferenceRoleInfo(context, confRoom.getRoomId());

                MeetmeManager.deleteAllConfRoomUsers(context, confRoom.getRoomId());
                MeetmeManager.deleteConfRoomById(context, confRoom.getRoomId());
            }

            UserDatabaseManager.deletePendingMessage(context, chatRoomJid);

            if (ContactManager.isInMyFavorite(context, chatRoomJid, 3)) {
                WebAgent.getInstance(context).removeFavorite(chatRoomJid, 3);
            }

            if (ContactManager.isInMyChatRoom(context, chatRoomJid)) {
                WebAgent.getInstance(context).removeMyChatRoom(chatRoomJid);
            }
        }
    }

    /**
     * Partial cleanup for rooms that are not chat jids. The room row and messages stay, and
     * participant rows go unless keepParticipants is true. The pending message is deleted, and
     * users of a matching conference room are removed while that conference room stays.
     */
    public static void selfLeaveConfRoom(Context context, String chatRoomJid, boolean keepParticipants) {
        if (chatRoomJid != null) {

            if (!keepParticipants) {
                UCDBChatRoom.deleteChatRoomParticipants(context, chatRoomJid);
            }

            UserDatabaseManager.deletePendingMessage(context, chatRoomJid);

            LiteConferenceRoom confRoom = MeetmeManager.getMeetme(context, chatRoomJid);
            if (confRoom != null) {
                MeetmeManager.deleteAllConfRoomUsers(context, confRoom.getRoomId());
            }
        }
    }

    /**
     * Picks the cleanup by jid kind: full removal for chat jids, partial for others with
     * isOldEvent passed as keepParticipants. A null jid returns at once.
     */
    public static void cleanChatRoom(Context context, String chatRoomJid, boolean isOldEvent) {
        if (chatRoomJid == null) {
            return;
        }

        if (JidUtil.isChatJid(chatRoomJid)) {
            selfLeaveChatRoom(context, chatRoomJid);
        } else {
            selfLeaveConfRoom(context, chatRoomJid, isOldEvent);
        }
    }

    /**
     * Parses the array into RoomMember objects with Gson and returns false as soon as one member's
     * jid equals the login jid, ignoring case. A null or empty list, or no match, returns true,
     * and a member with a null jid never matches.
     */
    public static boolean checkLoginUserIsNotOwner(Context context, JSONArray jsonArray) {
        Gson gson = new Gson();
        List<RoomMember> members = gson.fromJson(jsonArray.toString(),
                new TypeToken<List<RoomMember>>() {
                }.getType());
        String loginJid = PreferencesUtil.getUserJid(context);
        boolean isNotOwner = true;
        if (members != null && !members.isEmpty()) {
            for (RoomMember member : members) {
                if (loginJid.equalsIgnoreCase(member.getJid())) {
                    isNotOwner = false;
                    break;
                }
            }
        }
        return isNotOwner;
    }

    /**
     * Reconciles local participants with a server member array. The local list is loaded,
     * syncChatRoomParticipantInfo adds missing members and strikes each server jid from that list,
     * and whatever remains is deleted. Example: local [a, b] and server [b, c] add c, delete a,
     * and return true. False comes back only when nothing was added and no local row was left
     * over.
     */
    public static boolean parseChatRoomParticipant(Context context, JSONArray jsonArray, String chatRoomJid) {
        List<String> chatRoomParticipants = UCDBChatRoom.findChatRoomParticipants(context, chatRoomJid);
        boolean isChanged = syncChatRoomParticipantInfo(context, jsonArray, chatRoomParticipants, chatRoomJid);
        boolean isParticipantDeleted = false;

        if (!chatRoomParticipants.isEmpty()) {
            for (String jid : chatRoomParticipants) {
                UCDBChatRoom.deleteChatRoomParticipant(context, chatRoomJid, jid);
            }
            isParticipantDeleted = true;
        }

        return isChanged || isParticipantDeleted;
    }


    /**
     * sync chat room participant information.
     *
     * @param context              Application Context.
     * @param jsonArray            json data return from server.
     * @param m_chatRoomParticipan existing chat room participants, used to remove invalid participants.
     * @param chatRoomJid          chat room jid.
     */
    public static boolean syncChatRoomParticipantInfo(Context context, JSONArray jsonArray, List<String> m_chatRoomParticipan, String chatRoomJid) {
        // Each server member not found as a contact is queued for fetching, added as participant
        // when missing, and removed from the passed list. A null or empty parse result adds
        // nothing and returns false.
        Gson gson = new Gson();
        List<RoomMember> tmpChatFriendsList = gson.fromJson(jsonArray.toString(), new TypeToken<List<RoomMember>>() {
        }.getType());
        boolean isChanged = false;
        if (tmpChatFriendsList != null && !tmpChatFriendsList.isEmpty()) {
            for (RoomMember ef : tmpChatFriendsList) {
                String jid = ef.getJid();
                LiteContact employee = ContactManager.getContact(context, jid);

                if (employee == null) {
                    FetchEmpTaskController.getInstance(context).addTaskNoScopeCheck(jid);
                }
                if (checkAndAddParticipant(context, chatRoomJid, jid)) {
                    isChanged = true;
                }

                // Removing the jid from the passed list is what keeps it from being deleted as
                // stale in parseChatRoomParticipant.
                m_chatRoomParticipan.remove(jid);
            }
        }
        return isChanged;
    }


    /**
     * Inserts a participant row, passing 2 as the third argument, only if none exists for this
     * room and jid, and returns true just then; a null participant returns false. Check and insert
     * share chatRoomParticipantLock, so callers in this class cannot insert the same pair twice.
     */
    public static boolean checkAndAddParticipant(Context context, String chatRoomJid, String participantJid) {
        if (participantJid == null) {
            return false;
        }

        boolean added = false;

        synchronized (chatRoomParticipantLock) {
            if (!UCDBChatRoom.existChatRoomParticipantById(context, chatRoomJid, participantJid)) {
                UCDBChatRoom.addChatRoomParticipant(context, chatRoomJid, 2, participantJid);
                added = true;
            }
        }

        return added;
    }

    /**
     * Marks a message read in memory and in the local store. Only messages with a positive chat
     * event id are reported: remote mark 3 for that id is deleted and the server is told, while
     * rows built locally with -1 stay local. Null or already-read messages are ignored.
     */
    public static void markMsgAsRead(Context context, Message msgBean) {
        if (msgBean != null && !msgBean.isRead()) {
            msgBean.setRead(true);
            UCDBMessage.updateChatRoomMsgReadStatus(context, msgBean.getId());

            if (msgBean.getChatEventId() > 0) {
                UCDBRemoteMark.deleteRemoteMark(context, 3, msgBean.getChatEventId());
                WebAgent.getInstance(context).markChatEventAsRead(msgBean.getChatEventId());
            }
        }
    }

    /**
     * Same pattern as markMsgAsRead for the played flag, using remote mark 9 and the played call
     * on the server.
     */
    public static void markMsgAsPlayed(Context context, Message msgBean) {
        if (msgBean != null && !msgBean.isPlayed()) {
            msgBean.setPlayed(true);
            UCDBMessage.updateChatRoomMsgPlayedStatus(context, msgBean.getId());

            if (msgBean.getChatEventId() > 0) {
                UCDBRemoteMark.deleteRemoteMark(context, 9, msgBean.getChatEventId());
                WebAgent.getInstance(context).markChatEventAsPlayed(msgBean.getChatEventId());
            }
        }
    }

    /**
     * Loads a message by chat event id and queues any lazy content download before returning it; a
     * missing message is returned as null.
     */
    public static Message getMsg(Context context, long chatEventId) {
        Message msgBean = UCDBMessage.getMsg(context, chatEventId);
        checkLazyLoad(context, msgBean);
        return msgBean;
    }

    public static void checkLazyLoad(Context context, long chatEventId) {
        Message msgBean = UCDBMessage.getMsg(context, chatEventId);
        checkLazyLoad(context, msgBean);
    }

    /**
     * Queues a download for lazily stored content. Image, video and audio messages qualify when
     * their content is blank. Documents qualify only when their content is blank and the display
     * file name ends with .tiff, matched case-sensitively. Notices qualify when the thumbnail
     * equals the <LAZY> marker. Other types, and messages not flagged lazy, are left alone.
     */
    public static void checkLazyLoad(Context context, Message msgBean) {
        if (msgBean != null && msgBean.isLazyContent()) {
            int msgTyp = msgBean.getMsgType();

            if (msgTyp == ChatRoomDBConst.MSG_TYPE_IMAGE || msgTyp == ChatRoomDBConst.MSG_TYPE_VIDEO || msgTyp == ChatRoomDBConst.MSG_TYPE_AUDIO || msgTyp == ChatRoomDBConst.MSG_TYPE_AUDIO_MP3) {
                if (StringUtils.isBlank(msgBean.getContent())) {
                    ChatEventDownloadController.getInstance(context).addTask(msgBean.getChatEventId());
                }
            } else if (msgTyp == ChatRoomDBConst.MSG_TYPE_DOCUMENT) {
                if (StringUtils.isBlank(msgBean.getContent())) {
                    String fileName = msgBean.getFileNameForDisp();
                    if (fileName != null && (fileName.endsWith(".tiff"))) {
                        ChatEventDownloadController.getInstance(context).addTask(msgBean.getChatEventId());
                    }
                }
            } else if (msgTyp == ChatRoomDBConst.MSG_TYPE_NOTICE) { // notice whose thumbnail is loaded lazily
                if (msgBean.getNoticeThumbnail() != null && "<LAZY>".equals(msgBean.getNoticeThumbnail())) {
                    ChatEventDownloadController.getInstance(context).addTask(msgBean.getChatEventId());
                }
            }
        }
    }

    /**
     * Deletes a room's messages and cached files, then keeps the server's oldest-event pointer in
     * step. The oldest id is read before and after: if none remains or none existed before, the
     * pointer is reset to current; otherwise it is sent only when changed. Example: before 100 and
     * after 150 sends 150, and before and after 100 sends nothing.
     */
    public static void clearChatMsg(Context context, String chatRoomJid) {
        Long chkEventId1 = UCDBMessage.getOldestEventId(context);

        List<MessageFileInfo> msgFiles = UCDBMessage.findMsgFileInfoList(context, chatRoomJid);
        for (MessageFileInfo fileInfo : msgFiles) {
            cleanCacheFile(context, chatRoomJid, fileInfo);
        }

        UCDBMessage.deleteMessages(context, chatRoomJid);

        Long chkEventId2 = UCDBMessage.getOldestEventId(context);

        // The null test comes first so unboxing never sees null, and the Long compared with 0
        // unboxes, so a zero id is treated like no id.
        if (chkEventId2 == null || chkEventId2 == 0 || chkEventId1 == null) {
            WebAgent.getInstance(context).updateOldestChatEventIdToCurrent();
        } else {
            if (!chkEventId1.equals(chkEventId2)) {
                WebAgent.getInstance(context).updateOldestChatEventId(chkEventId2);
            }
        }
    }

    /**
     * Same as clearChatMsg but limited to messages selected by the timestamp; which side of the
     * timestamp is removed is decided in UCDBMessage.
     */
    public static void clearChatMsgByTimestamp(Context context, String chatRoomJid, long timestamp) {
        Long chkEventId1 = UCDBMessage.getOldestEventId(context);

        List<MessageFileInfo> msgFiles = UCDBMessage.findMsgFileInfoList(context, chatRoomJid, timestamp);
        for (MessageFileInfo fileInfo : msgFiles) {
            cleanCacheFile(context, chatRoomJid, fileInfo);
        }

        UCDBMessage.deleteMessages(context, chatRoomJid, timestamp);

        Long chkEventId2 = UCDBMessage.getOldestEventId(context);

        if (chkEventId2 == null || chkEventId2 == 0 || chkEventId1 == null) {
            WebAgent.getInstance(context).updateOldestChatEventIdToCurrent();
        } else {
            if (!chkEventId1.equals(chkEventId2)) {
                WebAgent.getInstance(context).updateOldestChatEventId(chkEventId2);
            }
        }
    }

    /**
     * Deletes one message by its local id, passed to deleteMessage under the name chatEventId.
     * Cached files are removed unless isClearMsgOnly is true, with the file info built from the
     * message itself. The oldest-event pointer is then updated as in clearChatMsg.
     */
    public static void clearSpecificChatMsg(Context context, Message msgBean, boolean isClearMsgOnly) {
        long chatEventId = msgBean.getId();

        Long chkEventId1 = UCDBMessage.getOldestEventId(context);

        if (!isClearMsgOnly) {
            MessageFileInfo fileInfo = new MessageFileInfo();
            fileInfo.setId(msgBean.getId());
            fileInfo.setPacketId(msgBean.getPacketId());
            fileInfo.setMsgType(msgBean.getMsgType());
            fileInfo.setFileName(msgBean.getFileNameForDisp());
            fileInfo.setFileDownloadURL(msgBean.getFileDownloadURL());
            cleanCacheFile(context, msgBean.getChatRoomJid(), fileInfo);
        }

        UCDBMessage.deleteMessage(context, chatEventId);

        Long chkEventId2 = UCDBMessage.getOldestEventId(context);

        if (chkEventId2 == null || chkEventId2 == 0 || chkEventId1 == null) {
            WebAgent.getInstance(context).updateOldestChatEventIdToCurrent();
        } else {
            if (!chkEventId1.equals(chkEventId2)) {
                WebAgent.getInstance(context).updateOldestChatEventId(chkEventId2);
            }
        }
    }

    /**
     * Wipes all messages and resets the server-side oldest pointer to current; cached files are
     * not removed here.
     */
    public static void clearAllChatMsg(Context context) {
        UCDBMessage.deleteAllMessages(context);
        WebAgent.getInstance(context).updateOldestChatEventIdToCurrent();
    }

    /**
     * Deletes cached files only for video, image, file and document messages, so other types,
     * audio included, are skipped. The display file from MediaFileUtil and the path held in the
     * file name are each deleted when present, followed by removal of their folder if it is left
     * empty. Any Throwable is caught and ignored, so a failure ends the cleanup without reaching
     * the caller.
     */
    private static void cleanCacheFile(Context context, String chatRoomJid, MessageFileInfo fileInfo) {
        try {
            if (fileInfo.getMsgType() == ChatRoomDBConst.MSG_TYPE_VIDEO || fileInfo.getMsgType() == ChatRoomDBConst.MSG_TYPE_IMAGE
                    || fileInfo.getMsgType() == ChatRoomDBConst.MSG_TYPE_FILE || fileInfo.getMsgType() == ChatRoomDBConst.MSG_TYPE_DOCUMENT) {
                File fileToView = MediaFileUtil.getFileToDisplay(context, chatRoomJid, fileInfo.getMainType(),
                        fileInfo.getId(), fileInfo.getFileDownloadURL(), fileInfo.getFileName());

                if (fileToView.exists()) {
                    File parent = fileToView.getParentFile();
                    fileToView.delete();
                    if (parent != null) {
                        String[] files = parent.list();
                        if (files != null && files.length == 0) {
                            parent.delete();
                        }
                    }
                }

                // The stored file name is also tried as a path in its own right.
                File file = new File(fileInfo.getFileName());
                if (file.exists()) {
                    File parent = file.getParentFile();
                    file.delete();
                    if (parent != null) {
                        String[] files = parent.list();
                        if (files != null && files.length == 0) {
                            parent.delete();
                        }
                    }
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Recalls by packet id; an unknown packet id does nothing.
     */
    public static void recallMsg(Context context, String packetId) {
        Message msg = UCDBMessage.findMsgByPacketId(context, packetId);
        if (msg == null) {
            return;
        }

        recallMsg(context, msg);
    }

    /**
     * Removes the message's cached files, marks it recalled in the store, then refreshes the room
     * notification. With notifications on, the room's latest unread message, if any, is posted as
     * a recall popup; otherwise, or when none is unread, event 8514 is posted with the room jid.
     */
    public static void recallMsg(Context context, Message msg) {
        MessageFileInfo fileInfo = new MessageFileInfo();
        fileInfo.setId(msg.getId());
        fileInfo.setPacketId(msg.getPacketId());
        fileInfo.setMsgType(msg.getMsgType());
        fileInfo.setFileName(msg.getFileNameForDisp());
        fileInfo.setFileDownloadURL(msg.getFileDownloadURL());
        cleanCacheFile(context, msg.getChatRoomJid(), fileInfo);

        UCDBMessage.recallChatRoomMsg(context, msg.getPacketId());

        if (isNotificationEnabled(context, msg.getChatRoomJid())) {
            Message msgBean = UCDBMessage.getLastUnreadMsg(context, msg.getChatRoomJid());
            if (msgBean != null) {
                PopupMsg popupMsg = PopupMsgUtil.convertPopupMsg(context, msg.getChatRoomJid(), msgBean, true);
                NotificationPopUpEvent event = new NotificationPopUpEvent(popupMsg);
                event.setOldChatEvent(false);
                event.setRecall(true);
                EventBus.getDefault().post(event);
            } else {
                EventBus.getDefault().post(new EventBusMessage(8514, msg.getChatRoomJid()));
            }
        } else {
            EventBus.getDefault().post(new EventBusMessage(8514, msg.getChatRoomJid()));
        }
    }
}
