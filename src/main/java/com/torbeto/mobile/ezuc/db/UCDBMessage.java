/*
 * Persists chat, file and notice messages in one SQLite table, and holds the reads, counts,
 * searches, updates and deletes built on that table. Writers turn a MsgBean, FileBean or
 * NoticeBean into ContentValues through the create*Values builders. They pick a serverTime, either
 * the supplied timestamp or the current clock, may run a duplicate count, and then insert. Readers
 * get a database from the UCDBHelper singleton, build a selection or raw SQL, and pass each cursor
 * row to ChatDataHelper.setMsgValue to fill a Message or MessageHeader. Many reads hide rows whose
 * isRecalled flag is set, and several join ChatRoom to separate type 3 rooms from the rest. Unread
 * means playstatus = 0, and the unread counts that take a myJid skip messages sent from that JID.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageFileInfo;
import com.torbeto.mobile.ezuc.bean.MessageHeader;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.MsgKey;
import com.torbeto.mobile.ezuc.bean.MsgState;
import com.torbeto.mobile.ezuc.bean.NoticeBean;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * A class of static methods only. The _log, jidsStrToQueryStr and jidsLongToQueryStr calls are
 * unqualified and not declared here, so they are inherited through UCDBBase.
 */
public class UCDBMessage extends UCDBBase {

    /**
     * Used in most statements here. Some raw SQL spells the table as the literal Message instead
     * (getLastMsgMap's outer FROM, getLastMsgId, findPosition and findContent), so a rename has to
     * touch those strings as well.
     */
    public static final String TABLE_MESSAGE = "Message";

    /**
     * The AUTOINCREMENT id is the row key used by getMsg, the id-based updates and deletes, and
     * the "id > ?" test in getNoReadMsgCountAfter. No unique constraint or index is declared on
     * chatMsgId, so duplicate packet ids are prevented only by the count checks in
     * addNoticeMessage and the addIncoming* methods.
     */
    public static void createChatMessageTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + TABLE_MESSAGE + "(");
        sb.append("id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sb.append("chatRoomId TEXT,");
        sb.append("chatMsgId TEXT,");
        // Text status codes. This class itself writes or matches "UPLOADING", "UPLOAD_FAILED",
        // "UPLOAD_SUCCEED", "N" and "E"; every other value comes from the beans' getStatus.
        sb.append("status TEXT,");
        sb.append("fromJid TEXT,");
        sb.append("toJid TEXT,");
        sb.append("content TEXT,");
        sb.append("contentType TEXT,");
        sb.append("timeZone TEXT,");
        sb.append("fileName TEXT,");
        sb.append("fileSize INTEGER DEFAULT 0,");// 文件大小
        sb.append("fileLocalPath TEXT,");
        sb.append("fileDownloadURL TEXT,");
        sb.append("createTime INTEGER,");// client timestamp time
        sb.append("serverTime INTEGER,");// msg timestamp for server
        // An integer type code. Queries here filter on literal values (0, 2, 4, 5, 8, 9, 11, the
        // getCallTypeList codes and others), so changing a code means finding every literal that
        // uses it.
        sb.append("msg_type INTEGER,");// msg type
        // Every unread query in this class tests playstatus = 0. The builders store 1 when the
        // bean reports itself read.
        sb.append("playstatus INTEGER DEFAULT 0,");// the record is not read
        // findNextNoPlayedAudioMsg looks for isListen = 0. createAddMsgValues fills it from
        // isListen(), while createAddFileValues and createNoticeValues use isPlayed().
        sb.append("isListen INTEGER DEFAULT 0,");// the record is not listen
        // Notice rows reuse this column for the notice's file size (see createNoticeValues).
        sb.append("duration NUMERIC DEFAULT 0, "); // media message duration
        sb.append("noticeContent TEXT, ");// notice content
        sb.append("noticeThumbnail TEXT,");// notice thumbnail
        // An event id counts as present only when it is greater than 0. Notice rows store -1 in
        // syncEventId, so lookups by event id exclude non-positive values.
        sb.append("chatEventId INTEGER,"); // Chat message event id
        sb.append("syncEventId INTEGER,"); // Sync message event id
        sb.append("readCount INTEGER DEFAULT 0,"); // How many member read this message
        sb.append("readerList TEXT,"); // The member list that read this message
        sb.append("atMe INTEGER DEFAULT 0,"); // The message contain @me
        sb.append("extraProps TEXT,"); // The message Extra Props
        sb.append("lazyContent INTEGER DEFAULT 0, ");
        sb.append("phoneNumber TEXT, ");
        // No method in this class writes phoneMergeFlag, so every row inserted here keeps the
        // default 1.
        sb.append("phoneMergeFlag INTEGER DEFAULT 1, ");
        // recallChatRoomMsg updates the row through ChatDataHelper values and does not delete it.
        // Many reads therefore add isRecalled = 0.
        sb.append("isRecalled INTEGER DEFAULT 0, ");
        sb.append("isOutboundTrunk INTEGER DEFAULT 0,");// 如果话务中是外呼的，标记为1
        sb.append("mimeType TEXT,");
        sb.append("extraText TEXT,");
        // Only createAddMsgValues writes this column, from the bean's getContactLogId.
        sb.append("contactRecordId NUMERIC DEFAULT 0, ");
        sb.append("title TEXT )");
        db.execSQL(sb.toString());
    }

    /**
     * Maps a MsgBean to a complete insert row. msgTimestamp becomes serverTime, the column that
     * every ORDER BY here sorts on. createTime always holds the device clock at the moment the
     * values are built. contentType is fixed to TEXT, and boolean flags are stored as 1 or 0.
     */
    public static ContentValues createAddMsgValues(MsgBean chatMsg, long msgTimestamp) {
        ContentValues values = new ContentValues();
        values.put("chatRoomId", chatMsg.getChatRoomId());
        // A null or whitespace-only packet id or recipient is left out, so chatMsgId or toJid
        // stays NULL. An SQL "=" test never matches NULL, so lookups such as isMessageExist and
        // the duplicate checks cannot find those rows by these columns.
        if (chatMsg.getPacketId() != null && !(chatMsg.getPacketId()).trim().isEmpty()) {
            values.put("chatMsgId", chatMsg.getPacketId());
        }
        values.put("status", chatMsg.getStatus());
        values.put("fromJid", chatMsg.getFromJid());
        if (chatMsg.getToJid() != null && !chatMsg.getToJid().trim().isEmpty()) {
            values.put("toJid", chatMsg.getToJid());
        }
        values.put("content", chatMsg.getContent());
        values.put("contentType", Message.ContentType.TEXT.name());
        // Stores the zone id the device had when the row was built, next to the two millisecond
        // timestamps.
        TimeZone tz = TimeZone.getDefault();
        values.put("timeZone", tz.getID());
        values.put("createTime", System.currentTimeMillis());
        values.put("serverTime", msgTimestamp);
        values.put("msg_type", chatMsg.getMsgType());
        values.put("playstatus", chatMsg.isRead() ? 1 : 0);
        values.put("isListen", chatMsg.isListen() ? 1 : 0);
        values.put("duration", chatMsg.getDuration());
        values.put("chatEventId", chatMsg.getChatEventId());
        values.put("syncEventId", chatMsg.getSyncEventId());
        values.put("readCount", chatMsg.getReadCount());
        values.put("readerList", chatMsg.getReaderList());
        values.put("atMe", chatMsg.isAtMe() ? 1 : 0);
        values.put("extraProps", chatMsg.getProps());
        values.put("lazyContent", chatMsg.isLazy() ? 1 : 0);
        values.put("phoneNumber", chatMsg.getPhoneNumber());
        values.put("isOutboundTrunk", chatMsg.isOutboundTrunk() ? 1 : 0);
        values.put("contactRecordId", chatMsg.getContactLogId());
        values.put("title", chatMsg.getTitle());
        return values;
    }

    /**
     * Same layout as createAddMsgValues, but for a FileBean. contentType is FILE and content is
     * the bean's file content, and the file name, size, local path, download URL, mime type and
     * extra text are filled in. isListen comes from isPlayed and atMe is always 0. phoneNumber,
     * isOutboundTrunk, contactRecordId and title are not set, so they keep their column defaults
     * or NULL.
     */
    public static ContentValues createAddFileValues(FileBean chatFile, long msgTimestamp) {
        ContentValues values = new ContentValues();
        values.put("chatRoomId", chatFile.getChatRoomId());
        if (chatFile.getPacketId() != null && !(chatFile.getPacketId()).trim().isEmpty()) {
            values.put("chatMsgId", chatFile.getPacketId());
        }
        values.put("status", chatFile.getStatus());
        values.put("fromJid", chatFile.getFromJid());
        if (chatFile.getToJid() != null && !chatFile.getToJid().trim().isEmpty()) {
            values.put("toJid", chatFile.getToJid());
        }
        values.put("content", chatFile.getFileContent());
        values.put("contentType", Message.ContentType.FILE.name());
        values.put("fileName", chatFile.getFileName());
        values.put("fileSize", chatFile.getFileSize());
        values.put("fileLocalPath", chatFile.getFileLocalPath());
        values.put("fileDownloadURL", chatFile.getFileDownloadURL());
        TimeZone tz = TimeZone.getDefault();
        values.put("timeZone", tz.getID());
        values.put("createTime", System.currentTimeMillis());
        values.put("serverTime", msgTimestamp);
        values.put("msg_type", chatFile.getMsgType());
        values.put("playstatus", chatFile.isRead() ? 1 : 0);
        values.put("isListen", chatFile.isPlayed() ? 1 : 0);
        values.put("duration", chatFile.getDuration());
        values.put("chatEventId", chatFile.getChatEventId());
        values.put("syncEventId", chatFile.getSyncEventId());
        values.put("readCount", chatFile.getReadCount());
        values.put("readerList", chatFile.getReaderList());
        values.put("atMe", 0);
        values.put("extraProps", chatFile.getProps());
        values.put("lazyContent", chatFile.isLazy() ? 1 : 0);
        values.put("mimeType", chatFile.getMimeType());
        values.put("extraText", chatFile.getExtraText());
        return values;
    }

    /**
     * Builds a notice row under one fixed JID literal, used as both chatRoomId and fromJid. All
     * notices therefore share one room, and addNoticeMessage checks duplicates against that same
     * literal. The subject goes to content and the body to noticeContent. msg_type is
     * ChatRoomDBConst.MSG_TYPE_NOTICE, syncEventId is -1, readCount and atMe are 0, and toJid is
     * never set.
     */
    public static ContentValues createNoticeValues(NoticeBean notice, long msgTimestamp) {

        ContentValues values = new ContentValues();
        values.put("chatRoomId", "bc_announcer_torbeto@torbeto.com");
        if (notice.getPacketId() != null && !(notice.getPacketId()).trim().isEmpty()) {
            values.put("chatMsgId", notice.getPacketId());
        }
        values.put("status", notice.getStatus());
        values.put("fromJid", "bc_announcer_torbeto@torbeto.com");
        values.put("content", notice.getSubject());
        values.put("lazyContent", notice.isLazy() ? 1 : 0);
        values.put("contentType", Message.ContentType.TEXT.name());
        TimeZone tz = TimeZone.getDefault();
        values.put("timeZone", tz.getID());
        values.put("createTime", System.currentTimeMillis());
        values.put("serverTime", msgTimestamp);
        values.put("msg_type", ChatRoomDBConst.MSG_TYPE_NOTICE);
        // The fileSize column stays at its default 0 for notices, so a notice's size has to be
        // read from duration.
        values.put("duration", notice.getFileSize()); // file size
        values.put("fileName", notice.getFileName());
        values.put("fileDownloadURL", notice.getFileDownloadURL());
        values.put("noticeContent", notice.getContent());
        values.put("noticeThumbnail", notice.getThumbnail());
        values.put("chatEventId", notice.getChatEventId());
        values.put("syncEventId", -1);
        values.put("playstatus", notice.isRead() ? 1 : 0);
        values.put("isListen", notice.isPlayed() ? 1 : 0);
        values.put("readCount", 0);
        values.put("atMe", 0);
        return values;
    }

    /**
     * Converts timestamp to current TimeZone time.
     */
    public static long convertTimestampToLocal(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(timeStamp);
        TimeZone tz = TimeZone.getDefault();
        calendar.setTimeZone(tz);
        return calendar.getTimeInMillis();
    }

    // ============================= Add =======================================

    private static long calculateMsgTime(long msgTimestamp, boolean isOrder) {
        long msgTime = 0;
        // With isOrder true the caller's timestamp is kept as serverTime. With isOrder false the
        // current clock replaces it, so the message sorts as the newest in its room whatever time
        // it carried. For example, a timestamp from an hour ago stored with isOrder false gets the
        // current millis.
        if (isOrder) {
            msgTime = msgTimestamp;
        } else {
            msgTime = System.currentTimeMillis();
        }
        return msgTime;

    }

    /**
     * Inserts a message stamped with the current time as serverTime. A blank chatRoomId returns -1
     * without touching the database. SQLiteDatabase.insert also returns -1 when an insert fails,
     * so the result alone does not tell the two cases apart.
     */
    public static long newCurrentMessage(Context context, MsgBean msg) {
        _log("UCDBMessage", "addMessage...." + msg);
        if (StringUtils.isBlank(msg.getChatRoomId())) {
            return -1;
        }
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        // Need to get new time.
        return db.insert(TABLE_MESSAGE, null,
                createAddMsgValues(msg, System.currentTimeMillis()));
    }

    /**
     * Inserts with no blank-room check and no duplicate check. serverTime comes from
     * calculateMsgTime after the timestamp passes through convertTimestampToLocal. Returns the new
     * row id, or -1 if the insert fails.
     */
    public static long addMessage(Context context, MsgBean msg, long msgTimestamp, boolean isOrder) {
        _log("UCDBMessage", "addMessage...." + msg + "," + msgTimestamp);
        long utcTime = convertTimestampToLocal(msgTimestamp);
        long msgTime = calculateMsgTime(utcTime, isOrder);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        return db.insert(TABLE_MESSAGE, null, createAddMsgValues(msg, msgTime));

    }

    /**
     * File counterpart of newCurrentMessage, stamping serverTime with the current clock, but with
     * no blank-room guard.
     */
    public static long addFile(Context context, FileBean msg) {
        _log("UCDBMessage", "addFile...." + msg);

        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        // Need to get new time.
        return db.insert(TABLE_MESSAGE, null,
                createAddFileValues(msg, System.currentTimeMillis()));
    }

    /**
     * File counterpart of addMessage: the timestamp is chosen through calculateMsgTime, and no
     * duplicate check runs before the insert.
     */
    public static long addFile(Context context, FileBean msg, long msgTimestamp, boolean isOrder) {
        _log("UCDBMessage", "addFile...." + msg + "," + msgTimestamp + "," + isOrder);
        long utcTime = convertTimestampToLocal(msgTimestamp);
        long msgTime = calculateMsgTime(utcTime, isOrder);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        return db.insert(TABLE_MESSAGE, null, createAddFileValues(msg, msgTime));
    }

    /**
     * True when any row in any room has this packet id. queryNumEntries runs a COUNT, so no rows
     * are loaded.
     */
    public static boolean isMessageExist(Context context, String packetId) {
        _log("UCDBMessage", "isMessageExist 1 ..." + packetId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE, "chatMsgId =?", new String[]{packetId}) > 0;
    }

    /**
     * All four columns must match exactly. A row stored without a recipient has toJid NULL and is
     * never reported as existing by this overload.
     */
    public static boolean isMessageExist(Context context, String chatRoomId, String packetId, String fromJid, String toJid) {
        _log("UCDBMessage", "isMessageExist 2 ..." + chatRoomId + "," + packetId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        String selection = "chatMsgId=? AND chatRoomId=? AND fromJid=? AND toJid=?";
        String[] selectionArgs = new String[]{packetId, chatRoomId, fromJid, toJid};
        return DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE, selection, selectionArgs) > 0;
    }

    /**
     * Writes content into every row carrying this chatEventId and resets lazyContent to 0 so the
     * row no longer counts as lazy. If no row has the id, nothing changes and no error is raised.
     */
    public static void updateMessageContent(Context context, long chatEventId, String content) {
        _log("UCDBMessage", "updateMessageContent...." + chatEventId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("lazyContent", 0);
        String where = "chatEventId=?";
        String[] whereValue = new String[]{String.valueOf(chatEventId)};
        db.update(TABLE_MESSAGE, values, where, whereValue);
    }

    /**
     * Same pattern as updateMessageContent, but it fills noticeThumbnail. It also clears
     * lazyContent on every row carrying this chatEventId.
     */
    public static void updateNoticeThumbnail(Context context, long chatEventId, String thumbnail) {
        _log("UCDBMessage", "updateNoticeThumbnail...." + chatEventId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("noticeThumbnail", thumbnail);
        values.put("lazyContent", 0);
        String where = "chatEventId=?";
        String[] whereValue = new String[]{String.valueOf(chatEventId)};
        db.update(TABLE_MESSAGE, values, where, whereValue);
    }

    /**
     * Returns -1 when a row with the same packet id and status already exists under the fixed
     * notice JID; otherwise returns the new row id. Status is part of the key, so the same packet
     * id arriving with a different status is stored as a second row.
     */
    public static long addNoticeMessage(Context context, NoticeBean msg, long msgTimestamp, boolean isOrder) {
        _log("UCDBMessage", "addNoticeMessage...." + msg + "," + msgTimestamp);
        long utcTime = convertTimestampToLocal(msgTimestamp);
        long msgTime = calculateMsgTime(utcTime, isOrder);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();

        // Check the duplication message
        long count = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                "chatMsgId=? AND chatRoomId=? AND status=? AND fromJid=? ".toString(),
                new String[]{msg.getPacketId(), "bc_announcer_torbeto@torbeto.com", msg.getStatus(),
                        "bc_announcer_torbeto@torbeto.com"});
        if (count > 0) {
            return -1;
        }
        return db.insert(TABLE_MESSAGE, null, createNoticeValues(msg, msgTime));
    }

    /**
     * The duplicate key is packet id, room, status, sender and recipient. Any match returns -1
     * before the insert; otherwise the new row id, or -1 on insert failure, is returned. As with
     * notices, a changed status makes the message count as new.
     */
    public static long addIncomingMessage(Context context, MsgBean msg, long msgTimestamp, boolean isOrder) {
        _log("UCDBMessage", "addIncomingMessage...." + msg + "," + msgTimestamp + "," + isOrder);
        long utcTime = convertTimestampToLocal(msgTimestamp);
        long msgTime = calculateMsgTime(utcTime, isOrder);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();

        // Check the duplication message
        long count = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                "chatMsgId=? AND chatRoomId=? AND status=? AND fromJid=? AND toJid=?".toString(),
                new String[]{msg.getPacketId(), msg.getChatRoomId(), msg.getStatus(), msg.getFromJid(),
                        msg.getToJid()});
        if (count > 0) {
            return -1;
        }
        return db.insert(TABLE_MESSAGE, null, createAddMsgValues(msg, msgTime));
    }

    /**
     * Same duplicate key as addIncomingMessage. A duplicate is dropped silently, and the insert's
     * row id is discarded, so callers get no signal either way.
     */
    public static void addIncomingFile(Context context, FileBean file, long msgTimestamp, boolean isOrder) {
        _log("UCDBMessage", "addIncomingFile...." + file + "," + msgTimestamp + "," + isOrder);
        long utcTime = convertTimestampToLocal(msgTimestamp);
        long msgTime = calculateMsgTime(utcTime, isOrder);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();

        // Check the duplication message
        long count = DatabaseUtils.queryNumEntries(db, TABLE_MESSAGE,
                "chatMsgId=? AND chatRoomId=? AND status=? AND fromJid=? AND toJid=?".toString(),
                new String[]{file.getPacketId(), file.getChatRoomId(), file.getStatus(), file.getFromJid(),
                        file.getToJid()});
        if (count > 0) {
            return;
        }

        db.insert(TABLE_MESSAGE, null, createAddFileValues(file, msgTime));
    }

    // =========================== Update Message =========================

    public static void updateChatMsgReadCountInfo(Context context, String packetId, int readCount, String readerList) {
        _log("UCDBMessage", "updateChatMsgReadCountInfo...." + packetId + "," + readCount + "," + readerList);

        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        String[] columns = new String[]{"readCount"};
        String selection = "chatMsgId=?";
        String[] selectionArgs = new String[]{packetId};
        // Reads the stored readCount of the first row with this packet id. Stored 5 and incoming 3
        // leaves both readCount and readerList untouched; incoming 7 writes 7 together with the
        // new readerList. When no row exists the update still runs but matches nothing.
        try (Cursor cursor = db.query(TABLE_MESSAGE, columns, selection, selectionArgs, null, null, null)) {
            // Only raise the stored read count
            if (!cursor.moveToFirst() || cursor.getInt(0) < readCount) {
                ContentValues values = ChatDataHelper.createUpdateMsgReadCountValues(readCount, readerList);
                db.update(TABLE_MESSAGE, values, selection, selectionArgs);
            }
        }
    }

    /**
     * Returns the chatRoomId of the first row carrying this packet id, or null when none does. No
     * ORDER BY decides which row comes first when several share the id.
     */
    public static String findChatRoomJidByPacketId(Context context, String packetId) {
        _log("UCDBMessage", "findChatRoomJidByPacketId...." + packetId);

        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        String[] columns = new String[]{"chatRoomId"};
        String selection = "chatMsgId =?";
        String[] selectionArgs = new String[]{packetId};
        try (Cursor cursor = db.query(TABLE_MESSAGE, columns, selection, selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Update chat message status by message packet id.
     *
     * @param packetId   Message packet id.
     * @param status     {@link Message#getStatus()}
     * @see Message#getStatus()
     */
    public static void updateChatMsgStatus(Context context, String chatRoomId, String packetId,
                                           String status, long timestamp) {
        _log("UCDBMessage", "updateChatMsgStatus 1 ...." + packetId + "," + status);
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgValues(status), "chatMsgId=?", new String[]{packetId});
    }

    /**
     * Updates every row with this packet id, in any room, using the values ChatDataHelper builds
     * from the status.
     */
    public static void updateChatMsgStatus(Context context, String packetId, String status) {
        _log("UCDBMessage", "updateChatMsgStatus 2 ...." + packetId + "," + status);
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgValues(status), "chatMsgId=?", new String[]{packetId});
    }

    /**
     * Like the two-argument overload, but ChatDataHelper also receives mediaUrl when building the
     * values.
     */
    public static void updateChatMsgStatus(Context context, String packetId, String status,
                                           String mediaUrl) {
        _log("UCDBMessage", "updateChatMsgStatus 3 ...." + packetId + "," + status);
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgValues(status, mediaUrl), "chatMsgId=?",
                new String[]{packetId});
    }

    /**
     * Lists rooms that have at least one non-recalled message and a ChatRoom entry whose type is
     * not 3. GROUP BY returns each room once. The SQL has no placeholders, so an empty argument
     * array is passed.
     */
    public static List<String> findHasMsgChatRoomIds(Context context) {
        _log("UCDBMessage", "findHasMsgChatRoomIds....");

        String[] selectionArgs = new String[]{};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.chatRoomId FROM " + TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId ");
        sql.append("AND R.type != 3 AND M.isRecalled = 0 ");
        sql.append(" GROUP BY M.chatRoomId");

        List<String> chatIdList = new ArrayList<String>();

        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    chatIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        return chatIdList;
    }

    /**
     * Sets the chat event id on every row with this packet id, through ChatDataHelper values.
     */
    public static void updateChatMsgChatEventId(Context context, String packetId,
                                                long chatEventId) {
        _log("UCDBMessage", "updateChatMsgChatEventId...." + packetId + "," + chatEventId);
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgChatEventValues(chatEventId), "chatMsgId=?",
                new String[]{packetId});
    }

    /**
     * Sets the sync event id in the same way; it is the second column findMsgByEventId and
     * findMsgsEventIdList consult.
     */
    public static void updateChatMsgSyncEventId(Context context, String packetId, long syncEventId) {
        _log("UCDBMessage", "updateChatMsgSyncEventId...." + packetId + "," + syncEventId);
        UCDBHelper.getInstance(context).getWritableDatabase()
                .update(TABLE_MESSAGE, ChatDataHelper.createUpdateMsgSyncEventValues(syncEventId),
                        "chatMsgId=?", new String[]{packetId});
    }

    /**
     * Find has message chat room ids.
     */
    public static List<String> findHasMsgChatRoomIds(Context context, String searchKey) {
        _log("UCDBMessage", "findHasMsgChatRoomIds....searchKey:" + searchKey);
        // The prefix is placed inside quotes and concatenated in front of roomNo. With prefix "8"
        // and room number 123, the compared value is "8123", so a search for the dialled form can
        // match a conference room.
        String meetmeOutBoundNumber = OutboundPrefixManager.getMeetmePrefix(context);

        List<String> chatRoomIds = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();
        // A room qualifies when it has a non-recalled message, its ChatRoom type is not 3, and its
        // id comes from one of five UNION branches: matching contacts, matching deleted contacts,
        // conference rooms by name or prefixed number, chat rooms by subject, or rooms with a
        // participant whose contact fields match.
        sql.append("SELECT M.chatRoomId FROM " + TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId AND M.isRecalled = 0 ");
        sql.append(" AND R.type != 3 AND M.chatRoomId IN (");
        sql.append("SELECT jid ID FROM Contact WHERE ");
        sql.append("(");
        // When traditional Chinese is active, dispNameForPinYin is left out of both contact
        // matches; otherwise it is searched as well. The same check is repeated for the
        // participant branch.
        if (CommonUtil.isTraditionalChinese(context)) {
            sql.append("UPPER(dispName) like ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1");
        } else {
            sql.append("UPPER(dispName) like ?1 OR UPPER(dispNameForPinYin) like ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1");
        }
        sql.append(") ");
        sql.append("UNION SELECT jid ID FROM DeletedJidContact");
        sql.append(" WHERE (UPPER(otherName) like ?1 OR UPPER(surName) like ?1 OR UPPER(givenName) like ?1) ");
        sql.append("UNION SELECT chatRoomId ID FROM ConferenceRoom");
        sql.append(" WHERE ( UPPER(name) like ?1 ");
        sql.append(" OR ('" + meetmeOutBoundNumber + "' || roomNo) LIKE ?1) ");
        sql.append("UNION SELECT chatRoomId ID FROM ChatRoom");
        sql.append(" WHERE ( UPPER(subject) like ?1 ) ");
        sql.append("UNION SELECT A.chatRoomId ID FROM ChatRoom A, ChatRoomParticipant B, Contact C ");
        sql.append(" WHERE (");
        if (CommonUtil.isTraditionalChinese(context)) {
            sql.append("UPPER(C.dispName) like ?1 OR UPPER(C.deptForSearch) LIKE ?1 OR UPPER(C.extForSearch) LIKE ?1");
        } else {
            sql.append("UPPER(C.dispName) like ?1 OR UPPER(C.dispNameForPinYin) like ?1 OR UPPER(C.deptForSearch) LIKE ?1 OR UPPER(C.extForSearch) LIKE ?1");
        }
        sql.append(") AND B.jid = C.jid ");
        sql.append("AND A.chatRoomId = B.chatRoomId");
        // This GROUP BY removes repeats from the participant branch, and the outer GROUP BY makes
        // each result room appear once.
        sql.append(" GROUP BY A.chatRoomId)");
        sql.append(" GROUP BY M.chatRoomId");

        // ?1 is a numbered parameter, so this one argument binds every ?1 in the statement. The
        // key is upper-cased with Locale.US and wrapped in %, so "ann" becomes "%ANN%" and matches
        // UPPER(column) anywhere in the value.
        String[] selectionArgs = new String[]{'%' + searchKey.toUpperCase(Locale.US) + '%'};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    chatRoomIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        return chatRoomIds;
    }

    /**
     * Find has message chat room ids.
     */
    public static List<String> findHasMsgExternalIds(Context context, String searchKey) {
        // An external contact id is turned into a room id by appending "@externalcontact"; id 42
        // becomes "42@externalcontact". Grouping by chatRoomId with HAVING COUNT(*)>0 returns each
        // room with messages once. This search does not filter recalled rows.
        _log("UCDBMessage", "findHasMsgExternalIds....searchKey:" + searchKey);

        List<String> chatRoomIds = new ArrayList<String>();
        StringBuilder where = new StringBuilder();
        where.append("chatRoomId IN (");
        where.append("SELECT (id || '@externalcontact') FROM ExternalContact WHERE ");
        where.append("(");
        // The same language switch as the room search: dispNameForPinYin is replaced here by
        // nameForPinYin, which is skipped under traditional Chinese.
        if (CommonUtil.isTraditionalChinese(context)) {
            where.append("UPPER(name) like ?1 OR UPPER(comapnytel) LIKE ?1 OR UPPER(organization) LIKE ?1");
        } else {
            where.append("UPPER(name) like ?1 OR UPPER(nameForPinYin) like ?1 OR UPPER(comapnytel) LIKE ?1 OR UPPER(organization) LIKE ?1");
        }
        where.append("))");
        String[] selectionArgs = new String[]{'%' + searchKey.toUpperCase(Locale.US) + '%'};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGE,
                new String[]{"chatRoomId"}, where.toString(), selectionArgs, "chatRoomId",
                "COUNT(*)>0", null)) {
            if (cursor.moveToFirst()) {
                do {
                    chatRoomIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        return chatRoomIds;
    }

    /**
     * Counts unread, non-recalled messages in one room that were not sent by myJid. Returns 0 if
     * the cursor is empty.
     */
    public static int countNotReadMsg(Context context, String chatRoomId, String myJid) {
        _log("UCDBMessage", "countNotReadMsg...." + chatRoomId);
        String[] selectionArgs = new String[]{chatRoomId, "0", myJid};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_MESSAGE
                + " WHERE chatRoomId = ? AND playstatus = ? AND isRecalled = 0 AND fromJid != ? ", selectionArgs)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    /**
     * Room ids are spliced into the IN list as text by jidsStrToQueryStr, while the flag and myJid
     * are bound. A room with no unread messages forms no group, so it is missing from the map
     * rather than mapped to 0; read a missing key as zero.
     */
    public static Map<String, Integer> countNotReadMsgForAllRooms(Context context, Set<String> roomIds, String myJid) {
        _log("UCDBMessage", "countNotReadMsgForAllRooms....");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT chatRoomId, count(*) FROM " + TABLE_MESSAGE + " WHERE playstatus = ? AND fromJid != ? ");
        sql.append("AND isRecalled = 0 AND chatRoomId IN (" + jidsStrToQueryStr(roomIds) + ")  GROUP BY chatRoomId");
        String[] selectionArgs = new String[]{"0", myJid};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        Map<String, Integer> resultMap = new HashMap<String, Integer>();
        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    String chatRoomId = cursor.getString(0);
                    int count = cursor.getInt(1);
                    resultMap.put(chatRoomId, count);
                } while (cursor.moveToNext());
            }
        }
        return resultMap;
    }

    /**
     * The same grouping as countNotReadMsgForAllRooms, limited to atMe = 1. Rooms without unread
     * mentions are missing from the map.
     */
    public static Map<String, Integer> hasMeCountForAllRooms(Context context, Set<String> roomIds,
                                                             String myJid) {
        _log("UCDBMessage", "countNotReadMsgForAllRooms....");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT chatRoomId, count(*) FROM " + TABLE_MESSAGE + " WHERE playstatus = ? AND fromJid != ? AND atMe = ? ");
        sql.append("AND chatRoomId IN (" + jidsStrToQueryStr(roomIds) + ") ");
        sql.append(" AND isRecalled = 0  GROUP BY chatRoomId");
        String[] selectionArgs = new String[]{"0", myJid, "1"};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        Map<String, Integer> resultMap = new HashMap<String, Integer>();
        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    String chatRoomId = cursor.getString(0);
                    int count = cursor.getInt(1);
                    resultMap.put(chatRoomId, count);
                } while (cursor.moveToNext());
            }
        }
        return resultMap;
    }

    /**
     * Total of unread, non-recalled messages not sent by myJid, over every room and every room
     * type.
     */
    public static int countNoReadMsg(Context context, String myJid) {
        _log("UCDBMessage", "countNoReadMsg....");
        String[] selectionArgs = new String[]{"0", myJid};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_MESSAGE + " WHERE playstatus = ? AND isRecalled = 0 AND " +
                "fromJid != ?", selectionArgs)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    /**
     * Same total, except that rows of excludeChatRoomId are left out.
     */
    public static int countNoReadMsg(Context context, String myJid, String excludeChatRoomId) {
        _log("UCDBMessage", "countNoReadMsg....");
        String[] selectionArgs = new String[]{"0", myJid, excludeChatRoomId};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_MESSAGE + " WHERE " +
                "playstatus = ? AND isRecalled = 0 AND fromJid != ? AND chatRoomId != ? ", selectionArgs)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    /**
     * Compares the AUTOINCREMENT id, not serverTime, so it counts unread rows inserted after row
     * id in any room. A message stored later with an older serverTime is still counted.
     */
    public static int getNoReadMsgCountAfter(Context context, long id, String myJid) {
        _log("UCDBMessage", "getNoReadMsgCountAfter " + id + "....");
        String[] selectionArgs = new String[]{"0", String.valueOf(id), myJid};
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT count(*) FROM " + TABLE_MESSAGE + " WHERE " +
                "playstatus = ? AND id > ? AND isRecalled = 0 AND fromJid != ? ", selectionArgs)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    public static Message findLastMsg(Context context, String chatRoomId, long timestamp) {
        _log("UCDBMessage", "findLastMsg...." + chatRoomId + ", timestamp:" + timestamp);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // The four types 231 to 234 are hidden unless PreferencesUtil enables them for this room.
        // getLastUnreadMsg, findMsgsInit and findMsgs apply the same switch, so a change here
        // belongs in all four methods.
        String where = " AND msg_type not in (231,232,233,234)";
        if (PreferencesUtil.isMeetmeShowEnabled(context, chatRoomId)) {
            where = "";
        }
        // Strictly greater than timestamp, newest first, limit 1. Returns the latest visible
        // message after timestamp, or null when there is none.
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                "chatRoomId = ? AND serverTime > ? AND isRecalled = 0 ".concat(where), new String[]{String.valueOf(chatRoomId), String.valueOf(timestamp)}, null, null,
                "serverTime DESC", "1")) {
            if (cursor.moveToFirst()) {
                Message message = new Message();
                ChatDataHelper.setMsgValue(cursor, message);
                return message;
            }
        }
        return null;
    }

    /**
     * Newest unread, non-recalled message of the room, with the same type filter as findLastMsg.
     * No fromJid filter is applied here.
     */
    public static Message getLastUnreadMsg(Context context, String chatRoomId) {
        _log("UCDBMessage", "getLastUnreadMsg...." + chatRoomId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        String where = " AND msg_type not in (231,232,233,234)";
        if (PreferencesUtil.isMeetmeShowEnabled(context, chatRoomId)) {
            where = "";
        }
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                "chatRoomId = ? AND playstatus = 0 AND isRecalled = 0 ".concat(where), new String[]{String.valueOf(chatRoomId)}, null, null,
                "serverTime DESC", "1")) {
            if (cursor.moveToFirst()) {
                Message message = new Message();
                ChatDataHelper.setMsgValue(cursor, message);
                return message;
            }
        }
        return null;
    }

    /**
     * Smallest positive chatEventId across all rooms. NULL and non-positive ids are excluded by
     * the WHERE clause.
     */
    public static Long getOldestEventId(Context context) {
        _log("UCDBMessage", "getOldestEventId....");
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        StringBuilder sql = new StringBuilder("SELECT MIN(chatEventId) FROM " + TABLE_MESSAGE);
        sql.append(" WHERE chatEventId NOT NULL AND chatEventId > 0");
        try (Cursor cursor = db.rawQuery(sql.toString(), null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return null;
    }

    /**
     * Counts unread messages with a getCallTypeList code in type 3 rooms that were not sent by
     * myJid. The type codes are written into the SQL as literals, while playstatus and myJid are
     * bound.
     */
    public static int lastExternalCallUnread(Context context, String myJid) {
        ArrayList<Integer> callTypeList = getCallTypeList();
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM ");
        sql.append(TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId ");
        sql.append("AND M.playstatus = ? AND M.fromJid != ?");
        sql.append(" AND R.type = 3 AND M.msg_type IN (");
        for (int i = 0; i < callTypeList.size(); i++) {
            int type = callTypeList.get(i);
            if (i != 0) {
                sql.append(",");
            }
            sql.append(type);
        }
        sql.append(")");

        String[] selectionArgs = new String[]{"0", myJid};

        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    /**
     * No time bounds. Returns the newest limit matching call messages, newest first.
     */
    public static List<Message> findExternalCallMsgInit(Context context, List<Integer> msgTypes, String num, int limit) {
        _log("UCDBMessage", "findExternalCallMsgInit....");
        return findExternalCallMsgList(context, msgTypes, num, -1, -1, limit);
    }

    /**
     * Every matching call message after serverTime, with no limit, newest first.
     */
    public static List<Message> findExternalCallMsgAfter(Context context, List<Integer> msgTypes, String num, long serverTime) {
        _log("UCDBMessage", "findExternalCallMsgAfter....");
        return findExternalCallMsgList(context, msgTypes, num, -1, serverTime, -1);
    }

    /**
     * Up to limit matching call messages older than serverTime, newest first.
     */
    public static List<Message> findExternalCallMsgBefore(Context context, List<Integer> msgTypes, String num,
                                                          long serverTime, int limit) {
        _log("UCDBMessage", "findExternalCallMsgBefore....");
        return findExternalCallMsgList(context, msgTypes, num, serverTime, -1, limit);
    }

    /**
     * -1 switches off either time bound or the limit, and both time bounds are exclusive. A
     * non-blank num makes handleDataTypeFuzzy narrow the types and adds a LIKE '%num%' filter on
     * phoneNumber. Arguments are collected in the same order as their placeholders are appended,
     * and the two must stay aligned.
     */
    private static List<Message> findExternalCallMsgList(Context context, List<Integer> types, String num,
                                                         long beforeServerTime, long afterServerTime, int limit) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        int count = 0;
        // Columns are prefixed with M. because ChatRoom also has columns such as chatRoomId, which
        // would be ambiguous in the join. The order follows msgSelectColumns, which setMsgValue
        // reads.
        for (String column : ChatDataHelper.msgSelectColumns) {
            if (count != 0) {
                sql.append(",");
            }
            sql.append("M.");
            sql.append(column);
            count++;
        }
        sql.append(" FROM " + TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId AND R.type = 3");

        handleDataTypeFuzzy(context, types, num, sql);

        List<String> args = new ArrayList<>();

        if (afterServerTime != -1) {
            sql.append(" AND M.serverTime > ? ");
            args.add(String.valueOf(afterServerTime));
        }

        if (beforeServerTime != -1) {
            sql.append(" AND M.serverTime < ? ");
            args.add(String.valueOf(beforeServerTime));
        }

        if (StringUtils.isNotBlank(num)) {
            sql.append(" AND M.phoneNumber like ? ");
            args.add('%' + num.trim() + '%');
        }

        sql.append(" ORDER BY M.serverTime DESC");
        if (limit != -1) {
            sql.append(" LIMIT ").append(limit);
        }

        List<Message> messages = new ArrayList<Message>();
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            if (cursor.moveToFirst()) {
                do {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    messages.add(message);
                } while (cursor.moveToNext());
            }
        }
        return messages;
    }

    /**
     * Returns distinct non-empty phone numbers of call messages in type 3 rooms, using the same
     * type and num filters as findExternalCallMsgList. -1 means no limit.
     */
    public static List<String> findExternalCallMsgList2(Context context, List<Integer> types, String num, int limit) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT M.phoneNumber FROM " + TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId AND R.type = 3 AND M.phoneNumber IS NOT NULL " +
                "AND M.phoneNumber != ''");
        handleDataTypeFuzzy(context, types, num, sql);
        List<String> args = new ArrayList<>();

        if (StringUtils.isNotBlank(num)) {
            sql.append(" AND M.phoneNumber like ? ");
            args.add('%' + num.trim() + '%');
        }

        sql.append(" ORDER BY M.serverTime DESC");
        if (limit != -1) {
            sql.append(" LIMIT ").append(limit);
        }

        List<String> phoneNumbers = new ArrayList<String>();
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            if (cursor.moveToFirst()) {
                do {
                    phoneNumbers.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        return phoneNumbers;
    }

    /**
     * Counts matching call messages. Both Date bounds are inclusive and compared as epoch millis;
     * a null Date drops its bound.
     */
    public static int countExternalCallMsgList(Context context, List<Integer> types, String num,
                                               Date startTime, Date endTime) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM " + TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId AND R.type = 3");
        handleDataTypeFuzzy(context, types, num, sql);

        List<String> args = new ArrayList<>();

        if (startTime != null) {
            sql.append(" AND M.serverTime >= ? ");
            args.add(String.valueOf(startTime.getTime()));
        }

        if (endTime != null) {
            sql.append(" AND M.serverTime <= ? ");
            args.add(String.valueOf(endTime.getTime()));
        }

        if (StringUtils.isNotBlank(num)) {
            sql.append(" AND M.phoneNumber like ? ");
            args.add('%' + num.trim() + '%');
        }

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    /**
     * Appends the msg_type filter for the call queries. A blank num gives a plain IN list of every
     * requested type. A non-blank num gives an OR group that keeps only certain types, depending
     * on the fuzzy-outbound preference.
     */
    private static void handleDataTypeFuzzy(Context context, List<Integer> types, String num,
                                            StringBuilder sql) {
        boolean dataTypeFuzzy = StringUtils.isBlank(num);

        // Example: types [221, 223] with a blank num append " AND M.msg_type IN (221,223)".
        if (dataTypeFuzzy) {
            sql.append(" AND M.");
            sql.append("msg_type IN (");
            for (int i = 0; i < types.size(); i++) {
                int type = types.get(i);
                if (i != 0) {
                    sql.append(",");
                }
                sql.append(type);
            }
            sql.append(")");
        } else {
            // Each requested type is checked on its own. Types not named in the branches below are
            // dropped from the group.
            sql.append(" AND (");
            // When this is on, outbound talk and cancel types are left out, and personal-record
            // types are limited to rows with isOutboundTrunk = 0.
            boolean isFuzzyOutbound = PreferencesUtil.isFuzzyOutboundNumber(context);
            boolean first = true;
            for (int i = 0; i < types.size(); i++) {
                int msgType = types.get(i);
                if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK
                        || msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL
                        || msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER
                        || msgType == ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE) {
                    // An " OR " goes before every clause except the first appended one, which the
                    // first flag tracks.
                    if (!first) {
                        sql.append(" OR ");
                    }
                    sql.append("(");
                    sql.append("M.");
                    sql.append("msg_type");
                    sql.append("=");
                    sql.append(msgType);
                    sql.append(")");

                } else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK
                        || msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL) {
                    // The continue skips the line that sets first to false, so the next kept type
                    // still opens the group without a leading OR.
                    if (isFuzzyOutbound) {
                        continue;
                    }
                    if (!first) {
                        sql.append(" OR ");
                    }
                    sql.append("(");
                    sql.append("M.");
                    sql.append("msg_type");
                    sql.append("=");
                    sql.append(msgType);
                    sql.append(")");
                } else if (msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER
                        || msgType == ChatRoomDBConst.MSG_TYPE_PERSONALRECORD) {
                    // Without fuzzy outbound, a personal-record type matches on msg_type alone.
                    if (!isFuzzyOutbound) {
                        if (!first) {
                            sql.append(" OR ");
                        }
                        sql.append("(");
                        sql.append("M.");
                        sql.append("msg_type");
                        sql.append("=");
                        sql.append(msgType);
                        sql.append(")");
                    } else {
                        // With fuzzy outbound, a personal-record type also needs
                        // isOutboundTrunk=0. Rows marked as outbound-trunk calls are then
                        // excluded.
                        if (!first) {
                            sql.append(" OR ");
                        }
                        sql.append("(");
                        sql.append("M.");
                        sql.append("msg_type");
                        sql.append("=");
                        sql.append(msgType);
                        sql.append(" AND M.");
                        sql.append("isOutboundTrunk");
                        sql.append("=0");
                        sql.append(")");
                    }
                } else {
                    // Any other type adds nothing, and the first flag stays unchanged.
                    continue;
                }
                first = false;
            }
            // If no type survived, "0" turns the group into " AND (0)", which is false, so the
            // query returns nothing instead of every type. Example: only an outbound type
            // requested while fuzzy outbound is on.
            if (first) {
                sql.append("0");
            }
            sql.append(")");
        }
    }

    /**
     * Newest message of a getCallTypeList code in any type 3 room, whether read or recalled.
     * Returns null when there is none.
     */
    public static Message lastExternalCallMsg(Context context) {
        ArrayList<Integer> callTypeList = getCallTypeList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        int count = 0;
        for (String column : ChatDataHelper.msgSelectColumns) {
            if (count != 0) {
                sql.append(",");
            }
            sql.append("M.");
            sql.append(column);
            count++;
        }
        sql.append(" FROM " + TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId AND R.type = 3");
        sql.append(" AND M.msg_type IN (");
        for (int i = 0; i < callTypeList.size(); i++) {
            int type = callTypeList.get(i);
            if (i != 0) {
                sql.append(",");
            }
            sql.append(type);
        }
        sql.append(") ORDER BY M.serverTime DESC LIMIT 1");
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sql.toString(), null)) {
            if (cursor.moveToFirst()) {
                Message message = new Message();
                ChatDataHelper.setMsgValue(cursor, message);
                return message;
            }
        }
        return null;
    }

    /**
     * Builds a new list on each call with eight fixed type codes. The order only affects the
     * generated SQL text, not which rows an IN list matches.
     */
    private static ArrayList<Integer> getCallTypeList() {
        ArrayList<Integer> callTypeList = new ArrayList<>();
        callTypeList.add(221);
        callTypeList.add(223);
        callTypeList.add(222);
        callTypeList.add(225);
        callTypeList.add(1005);
        callTypeList.add(1006);
        callTypeList.add(12);
        callTypeList.add(13);
        return callTypeList;
    }

    /**
     * Maps each listed room to its newest non-recalled message, found as the row whose serverTime
     * equals that room's MAX(serverTime). Rooms with no such message are missing from the map.
     */
    public static Map<String, Message> getLastMsgMap(Context context, Set<String> roomIds) {
        long startTime = System.currentTimeMillis();
        _log("UCDBMessage", "getLastMsgMap...." + roomIds);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        int count = 0;
        for (String column : ChatDataHelper.msgSelectColumns) {
            if (count != 0) {
                sql.append(",");
            }
            sql.append("m.");
            sql.append(column);
            count++;
        }
        // The subquery yields one (chatRoomId, MaxTime) pair per room, and the join pulls the full
        // rows at that time.
        sql.append(" FROM Message m INNER JOIN ");
        sql.append("(SELECT chatRoomId, MAX(serverTime) AS MaxTime  ");
        sql.append("FROM " + TABLE_MESSAGE + " WHERE isRecalled = 0 ");
        sql.append(" AND chatRoomId IN (" + jidsStrToQueryStr(roomIds) + ") ");
        sql.append(" GROUP BY chatRoomId) groupedm ");
        sql.append("ON m.chatRoomId = groupedm.chatRoomId AND ");
        sql.append("m.serverTime = groupedm.MaxTime");

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        Map<String, Message> roomMostTimeMsg = new HashMap<String, Message>();
        try (Cursor cursor = db.rawQuery(sql.toString(), null)) {
            if (cursor.moveToFirst()) {
                do {
                    Message message = new Message();
                    ChatDataHelper.setMsgValue(cursor, message);
                    // Keyed by getChatRoomJid. If two rows share a room's latest serverTime, both
                    // come back and the one read last replaces the other.
                    roomMostTimeMsg.put(message.getChatRoomJid(), message);
                } while (cursor.moveToNext());
            }
        }
        return roomMostTimeMsg;
    }

    // Get most last msg value (include is recalled)
    public static long getLastMsgId(Context context) {
        _log("UCDBMessage", "getLastMsg....");
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        // Orders by serverTime, not id. The result is the id of the row with the latest server
        // time, which need not be the last one inserted. Returns -1 when the table is empty.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT id FROM Message mi ");
        sql.append(" ORDER BY mi.serverTime DESC ");
        sql.append(" LIMIT 1 ");

        try (Cursor cursor = db.rawQuery(sql.toString(), null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return -1;
    }

    /**
     * Resets statuses left over from unfinished sends inside one transaction, so the three updates
     * apply together or not at all.
     */
    public static void updateSendingMsgsAsError(Context context) {
        _log("UCDBMessage", "updateSendingMsgsAsError....");
        // Declared outside the try so the finally block can tell whether a database was ever
        // obtained before calling endTransaction.
        SQLiteDatabase db = null;
        try {
            db = UCDBHelper.getInstance(context).getWritableDatabase();
            db.beginTransaction();
            ContentValues values;
            values = new ContentValues();
            values.put("status", "UPLOAD_FAILED");
            // In-progress uploads become UPLOAD_FAILED. Each of the three updates matches a status
            // that no earlier update produces, so their order does not change the result.
            db.update(TABLE_MESSAGE, values, "status = ?", new String[]{"UPLOADING"});
            // Set uploaded media messages as failed.
            values = new ContentValues();
            values.put("status", "E");
            db.update(TABLE_MESSAGE, values, "status = ?",
                    new String[]{"UPLOAD_SUCCEED"});
            // Set not send messages as failed.
            values = new ContentValues();
            values.put("status", "E");
            db.update(TABLE_MESSAGE, values, "status = ?", new String[]{"N"});
            // If this line is not reached, endTransaction rolls back, and an exception in any
            // update leaves every status as it was.
            db.setTransactionSuccessful();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }

    // =========================== Get Message =========================

    public static Message getMsg(Context context, long id) {
        _log("UCDBMessage", "getMsg...." + id);
        // Loads the full column set for one row id. Recalled rows are returned too, and the result
        // is null when the id is unknown.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGE,
                ChatDataHelper.msgSelectColumns, "id=?", new String[]{String.valueOf(id)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                Message msg = new Message();
                ChatDataHelper.setMsgValue(cursor, msg);
                return msg;
            }
        }
        return null;
    }

    public static MessageHeader getMsgHeader(Context context, long id) {
        _log("UCDBMessage", "getMsg...." + id);
        // Same lookup as getMsg, but reads only ChatDataHelper.msgHeaderSelectColumns into a
        // MessageHeader.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns, "id=?",
                new String[]{String.valueOf(id)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                MessageHeader msg = new MessageHeader();
                ChatDataHelper.setMsgValue(cursor, msg);
                return msg;
            }
        }
        return null;
    }

    public static MessageHeader findNextNoPlayedAudioMsg(Context context, String chatRoomId,
                                                         long msgTimestamp, String remoteJid) {
        _log("UCDBMessage", "findNextNoPlayedAudioMsg....msgTimestamp:" + msgTimestamp);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // This finds the earliest unplayed message of type 1 or 6 later than msgTimestamp and not
        // sent by remoteJid.
        String where = "chatRoomId=? AND serverTime > ? AND msg_type in (1,6) AND " +
                "fromJid != ? AND isListen = 0";
        // The serverTime test is strict, so the message stamped exactly msgTimestamp is not
        // returned again. Null means nothing later is unplayed.
        String[] selectionArgs = new String[]{chatRoomId, String.valueOf(msgTimestamp), remoteJid};
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns, where,
                selectionArgs, null, null, "serverTime ASC", "1")) {
            if (cursor.moveToFirst()) {
                MessageHeader msg = new MessageHeader();
                ChatDataHelper.setMsgValue(cursor, msg);
                return msg;
            }
        }
        return null;
    }

    /**
     * 如果获得的message为空，则当前没有这条数据
     */
    public static Message findMsgByPacketId(Context context, String packetId) {
        _log("UCDBMessage", "findMsgByPacketId....packetId:" + packetId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // With duplicate packet ids, the first row the cursor yields is used. No ORDER BY decides
        // which one that is, and recalled rows are not excluded.
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, "chatMsgId =?",
                new String[]{packetId}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                Message msg = new Message();
                ChatDataHelper.setMsgValue(cursor, msg);
                return msg;
            }
        }
        return null;
    }

    public static MessageHeader findMsgHeaderByPacketId(Context context, String packetId) {
        _log("UCDBMessage", "findMsgHeaderByPacketId:" + packetId);
        // Header-only counterpart of findMsgByPacketId, with the same first-row rule.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgHeaderSelectColumns,
                "chatMsgId =?", new String[]{packetId}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                MessageHeader msg = new MessageHeader();
                ChatDataHelper.setMsgValue(cursor, msg);
                return msg;
            }
        }
        return null;
    }

    public static List<Message> findSendingUploadingMsgByPacketIdList(Context context, List<String> packetIdList) {
        _log("UCDBMessage", "findSendingMsgByPacketIdList....packetIdList:" + packetIdList);
        // Packet ids are spliced into the IN list by jidsStrToQueryStr. Only rows still in the
        // UPLOADING or N status are returned, in no fixed order.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Message> messages = new ArrayList<Message>();
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                "chatMsgId in (" + jidsStrToQueryStr(packetIdList) + ")" +
                        " AND status in ('UPLOADING','N')", null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    messages.add(msg);
                } while (cursor.moveToNext());
            }
        }
        return messages;
    }

    public static Message findMsgByEventId(Context context, long eventId) {
        _log("UCDBMessage", "findMsgByEventId....eventId:" + eventId);
        // Notice rows store -1 in syncEventId and many rows may have no positive event id. This
        // guard returns null before a non-positive id could match such rows.
        if (eventId <= 0) {
            return null;
        }
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // An id may match either column. The first matching row is returned.
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns,
                "chatEventId =? OR syncEventId =?",
                new String[]{String.valueOf(eventId), String.valueOf(eventId)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                Message msg = new Message();
                ChatDataHelper.setMsgValue(cursor, msg);
                return msg;
            }
        }
        return null;
    }

    public static Set<Long> findMsgsEventIdList(Context context, String chatRoomId) {
        _log("UCDBMessage", "findMsgsEventIdList....chatRoomId:" + chatRoomId);
        // Collects the positive ids from both chatEventId and syncEventId of one room into one
        // set. An id present in both columns appears once.
        Set<Long> eventIdSet = new HashSet<Long>();
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        String where = "chatRoomId=? AND chatEventId NOT NULL AND chatEventId > 0";
        String[] selectionArgs = new String[]{chatRoomId};
        try (Cursor cursor = db.query(TABLE_MESSAGE, new String[]{"chatEventId"}, where, selectionArgs, null, null, null,
                null)) {
            if (cursor.moveToFirst()) {
                do {
                    long eventId = cursor.getLong(0);
                    if (eventId > 0) {
                        eventIdSet.add(eventId);
                    }
                } while (cursor.moveToNext());
            }
        }
        where = "chatRoomId=? AND syncEventId NOT NULL AND syncEventId > 0";
        try (Cursor cursor = db.query(TABLE_MESSAGE, new String[]{"syncEventId"}, where, selectionArgs, null, null, null,
                null)) {
            if (cursor.moveToFirst()) {
                do {
                    eventIdSet.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        }
        return eventIdSet;
    }

    public static Set<MsgState> findAllChatEventIds(Context context, Set<Long> chatEventIds) {
        _log("UCDBMessage", "findAllMsgIds....");
        // Event ids are spliced into the IN list by jidsLongToQueryStr. Each row becomes a
        // MsgState carrying its chatEventId and playstatus.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        Set<MsgState> eventIdSet = new HashSet<MsgState>();
        String where = "chatEventId in (" + jidsLongToQueryStr(chatEventIds) + ")";
        String[] selectionArgs = null;
        try (Cursor cursor = db.query(TABLE_MESSAGE, new String[]{"chatEventId", "playstatus"}, where,
                selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    long eventId = cursor.getLong(0);
                    Integer playStatus = cursor.getInt(1);
                    if (eventId > 0) {
                        MsgState msgState = new MsgState();
                        msgState.setId(eventId);
                        msgState.setPlayStatus(playStatus);
                        eventIdSet.add(msgState);
                    }
                } while (cursor.moveToNext());
            }
        }
        return eventIdSet;
    }

    public static List<Long[]> findUnreadMsgIds(Context context) {
        _log("UCDBMessage", "findUnreadMsgIds....");
        // Each entry is {row id, chatEventId} for an unread row with a positive chatEventId,
        // across all rooms.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Long[]> idList = new ArrayList<Long[]>();
        String where = "playstatus =? AND chatEventId NOT NULL AND chatEventId > 0";
        String[] selectionArgs = new String[]{"0"};
        try (Cursor cursor = db.query(TABLE_MESSAGE,
                new String[]{"id", "chatEventId"}, where, selectionArgs, null, null, null,
                null)) {
            if (cursor.moveToFirst()) {
                do {
                    Long[] ids = new Long[2];
                    ids[0] = cursor.getLong(0);
                    ids[1] = cursor.getLong(1);
                    idList.add(ids);
                } while (cursor.moveToNext());
            }
        }
        return idList;
    }

    public static List<Object[]> findUnreadMsgIds2(Context context) {
        _log("UCDBMessage", "findUnreadMsgIds2....");
        // Same rows as findUnreadMsgIds, but each Object[] holds Long id, Long chatEventId and
        // String chatRoomId, in that order.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Object[]> idList = new ArrayList<Object[]>();
        String where = "playstatus =? AND chatEventId NOT NULL AND chatEventId > 0";
        String[] selectionArgs = new String[]{"0"};
        try (Cursor cursor = db.query(TABLE_MESSAGE,
                new String[]{"id", "chatEventId", "chatRoomId"}, where, selectionArgs, null, null, null,
                null)) {
            if (cursor.moveToFirst()) {
                do {
                    Object[] ids = new Object[3];
                    ids[0] = cursor.getLong(0);
                    ids[1] = cursor.getLong(1);
                    ids[2] = cursor.getString(2);
                    idList.add(ids);
                } while (cursor.moveToNext());
            }
        }
        return idList;
    }

    public static List<Object[]> findUnreadPhoneMsgIds(Context context, String myJid) {
        _log("UCDBMessage", "findUnreadPhoneMsgIds....");
        // Like findUnreadMsgIds2, but limited to getCallTypeList codes in type 3 rooms and to
        // messages not sent by myJid.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Object[]> idList = new ArrayList<Object[]>();
        ArrayList<Integer> callTypeList = getCallTypeList();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT M.id, M.chatEventId, M.chatRoomId FROM ");
        sql.append(TABLE_MESSAGE + " M, ChatRoom R ");
        sql.append("WHERE M.chatRoomId = R.chatRoomId ");
        sql.append("AND M.playstatus = ? AND M.fromJid != ?");
        sql.append(" AND R.type = 3 AND M.msg_type IN (");
        for (int i = 0; i < callTypeList.size(); i++) {
            int type = callTypeList.get(i);
            if (i != 0) {
                sql.append(",");
            }
            sql.append(type);
        }
        sql.append(") AND M.chatEventId IS NOT NULL AND M.chatEventId > 0");

        String[] selectionArgs = new String[]{"0", myJid};

        try (Cursor cursor = db.rawQuery(sql.toString(), selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    Object[] ids = new Object[3];
                    ids[0] = cursor.getLong(0);
                    ids[1] = cursor.getLong(1);
                    ids[2] = cursor.getString(2);
                    idList.add(ids);
                } while (cursor.moveToNext());
            }
        }
        return idList;
    }

    public static List<Long[]> findUnreadMsgIds(Context context, String chatRoomId) {
        _log("UCDBMessage", "findUnreadMsgIds....chatRoomId:" + chatRoomId);
        // Per-room version of findUnreadMsgIds, returning the same {row id, chatEventId} pairs.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Long[]> idList = new ArrayList<Long[]>();
        String where = "chatRoomId=? AND playstatus=? AND chatEventId NOT NULL AND chatEventId > 0";
        String[] selectionArgs = new String[]{chatRoomId, "0"};
        try (Cursor cursor = db.query(TABLE_MESSAGE,
                new String[]{"id", "chatEventId"}, where, selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Long[] ids = new Long[2];
                    ids[0] = cursor.getLong(0);
                    ids[1] = cursor.getLong(1);
                    idList.add(ids);
                } while (cursor.moveToNext());
            }
        }
        return idList;
    }

    public static List<Message> findUnreadVociemailMsgIds(Context context, String chatRoomId) {
        _log("UCDBMessage", "findUnreadVocieMsgIds....chatRoomId:" + chatRoomId);
        // Unread rows of msg_type 12 or 1005 in the room, as full Message objects in no fixed
        // order.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Message> msgList = new ArrayList<Message>();
        String where = "chatRoomId=? AND playstatus=? AND msg_type in (12,1005)";
        String[] selectionArgs = new String[]{chatRoomId, "0"};
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, where,
                selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    msgList.add(msg);
                } while (cursor.moveToNext());
            }
        }
        return msgList;
    }

    public static List<Message> findUnreadPersonalRecordMsgIds(Context context, String chatRoomId) {
        _log("UCDBMessage", "findUnreadRecordMsgIds....chatRoomId:" + chatRoomId);
        // Unread rows of msg_type 13 or 1006 in the room, as full Message objects in no fixed
        // order.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Message> msgList = new ArrayList<Message>();
        String where = "chatRoomId=? AND playstatus=? AND msg_type in (13,1006)";
        String[] selectionArgs = new String[]{chatRoomId, "0"};
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, where,
                selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    msgList.add(msg);
                } while (cursor.moveToNext());
            }
        }
        return msgList;
    }

    public static List<Message> findRecordingVoicemail(Context context, String roomId) {
        _log("UCDBMessage", "findRecordingVoicemail....chatRoomId:" + roomId);
        // Every non-recalled row of the four types 12, 13, 1005 and 1006 in the room, newest
        // first, read or not.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Message> msgList = new ArrayList<Message>();
        String where = "chatRoomId = ? AND isRecalled = 0  AND msg_type in (13,1006,12,1005) ";
        String[] selectionArgs = new String[]{roomId};
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, where,
                selectionArgs, null, null, "serverTime DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    msgList.add(msg);
                } while (cursor.moveToNext());
            }
        }
        return msgList;
    }

    public static List<Message> findMsgsAfter(Context context, String chatRoomId, long serverTime, int msgLimit) {
        _log("UCDBMessage", "findMsgsAfter....chatRoomId:" + chatRoomId + " timestamp:" + serverTime);
        // Passes -1 as the before bound, so findMsgs takes its after branch.
        return findMsgs(context, chatRoomId, -1, serverTime, msgLimit);
    }

    public static List<Message> findMsgsBefore(Context context, String chatRoomId, long serverTime, int msgLimit) {
        _log("UCDBMessage", "findMsgsBefore....chatRoomId:" + chatRoomId + " timestamp:" + serverTime);
        // Passes -1 as the after bound, so findMsgs takes its before branch.
        return findMsgs(context, chatRoomId, serverTime, -1, msgLimit);
    }

    public static Message findOldestUnreadMsg(Context context, String chatRoomId) {
        _log("UCDBMessage", "findOldestUnreadMsg....chatRoomId:" + chatRoomId);
        // Earliest unread row of the room by serverTime. No recall, sender or type filter is
        // applied.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        String where = "chatRoomId = ? AND playstatus = 0 ";
        String[] selectionArgs = new String[]{chatRoomId};
        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, where,
                selectionArgs, null, null, "serverTime ASC ", "1")) {
            if (cursor.moveToFirst()) {
                Message msg = new Message();
                ChatDataHelper.setMsgValue(cursor, msg);
                return msg;
            }
        }
        return null;
    }

    public static List<Message> findMsgsInit(Context context, String chatRoomId, int msgLimit) {
        _log("UCDBMessage", "findMsgsInit....chatRoomId:" + chatRoomId);
        // Newest msgLimit visible messages of the room, newest first. A limit of -1 passes null,
        // which means no LIMIT.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Message> msgList = new ArrayList<>();

        String selection = null;
        if (!PreferencesUtil.isMeetmeShowEnabled(context, chatRoomId)) {
            selection = "msg_type not in (231,232,233,234) ";
        }

        if (selection != null) {
            selection = "chatRoomId = ? AND isRecalled = 0  AND " + selection;
        } else {
            selection = "chatRoomId = ? AND isRecalled = 0 ";
        }

        String[] selectionArgs = new String[]{chatRoomId};

        try (Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, selection,
                selectionArgs, null, null, "serverTime DESC ",
                msgLimit != -1 ? String.valueOf(msgLimit) : null)) {
            if (cursor.moveToFirst()) {
                do {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    msgList.add(msg);
                } while (cursor.moveToNext());
            }
        }
        return msgList;
    }

    private static List<Message> findMsgs(Context context, String chatRoomId,
                                          long serverTimeBefore, long serverTimeAfter, int msgLimit) {

        // Pages a room's visible messages around a serverTime. Results are always returned newest
        // first; only the SQL direction changes between branches.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<Message> msgList = new ArrayList<>();

        String[] selectionArgs;

        String selection = null;
        if (!PreferencesUtil.isMeetmeShowEnabled(context, chatRoomId)) {
            selection = "msg_type not in (231,232,233,234) ";
        }

        if (selection != null) {
            selection = "chatRoomId = ? AND isRecalled = 0  AND " + selection;
        } else {
            selection = "chatRoomId = ? AND isRecalled = 0 ";
        }


        boolean reverseList = false;
        // Before branch: rows older than serverTimeBefore, fetched newest first, so LIMIT keeps
        // the ones closest to the anchor.
        if (serverTimeBefore != -1l && serverTimeAfter == -1l) {
            selection += " AND serverTime < ?";
            reverseList = false;
            selectionArgs = new String[]{chatRoomId, String.valueOf(serverTimeBefore)};
        } else if (serverTimeBefore == -1l && serverTimeAfter != -1l) {
            selection += " AND serverTime > ?";
            // After branch: rows are fetched oldest first so that LIMIT keeps the ones closest to
            // the anchor, and they are reversed afterwards.
            reverseList = true;
            selectionArgs = new String[]{chatRoomId, String.valueOf(serverTimeAfter)};
        } else if (serverTimeBefore == -1l && serverTimeAfter == -1l) {
            // All messages
            selection += " AND serverTime > ?";
            // With serverTimeAfter = -1 the clause becomes "serverTime > -1", which keeps every
            // row with a non-negative serverTime. Ascending order with the limit then takes the
            // oldest msgLimit rows before they are reversed.
            reverseList = true;
            selectionArgs = new String[]{chatRoomId, String.valueOf(serverTimeAfter)};
        } else {
            // Setting both bounds is not supported and yields an empty list without querying.
            return msgList;
        }

        Cursor cursor = db.query(TABLE_MESSAGE, ChatDataHelper.msgSelectColumns, selection,
                selectionArgs, null, null, "serverTime" + (reverseList ? " ASC" : " DESC"),
                msgLimit != -1 ? String.valueOf(msgLimit) : null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    msgList.add(msg);
                } while (cursor.moveToNext());
            }
            // Example: anchor 100, limit 2, rows at 110, 120 and 130. The query fetches 110 and
            // 120, and the reversal gives 120, 110, the same newest-first order as the before
            // branch.
            if (reverseList) {
                // Reverse list
                Collections.reverse(msgList);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return msgList;
    }

    /**
     * Get media message ids.
     */
    public static List<MsgKey> findMediaMsgIds(Context context, String chatRoomId) {
        _log("UCDBMessage", "findMediaMsgIds....chatRoomId:" + chatRoomId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // Ids of every msg_type 5 row in the room, oldest first, each wrapped as MsgKey(0, id).
        List<MsgKey> fileList = new ArrayList<MsgKey>();
        String where = "chatRoomId =? AND msg_type =?";
        String[] selectionArgs = new String[]{chatRoomId, String.valueOf(5)};
        try (Cursor cursor = db.query(TABLE_MESSAGE,
                new String[]{"id"}, where, selectionArgs, null, null, "serverTime ASC")) {
            if (cursor.moveToFirst()) {
                do {
                    MsgKey msgKey = new MsgKey(0, cursor.getLong(0));
                    fileList.add(msgKey);
                } while (cursor.moveToNext());
            }
        }
        return fileList;
    }

    public static void updateChatRoomMsgReadStatus(Context context, long id) {
        _log("UCDBMessage", "updateChatRoomMsgReadStatus...." + id);
        // Marks one row read by id, using ChatDataHelper's read values.
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgReadValues(), "id=?",
                new String[]{String.valueOf(id)});
    }

    public static void updateChatRoomMsgReadStatus(Context context, String chatRoomId) {
        _log("UCDBMessage", "updateChatRoomMsgReadStatus...." + chatRoomId);
        // Only rows still at playstatus 0 are rewritten; rows already read stay as they are.
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgReadValues(), "chatRoomId=? AND playstatus=?",
                new String[]{chatRoomId, "0"});
    }

    public static void updateChatRoomMsgReadStatusByChatEventId(Context context, long chatEventId) {
        _log("UCDBMessage", "updateChatRoomMsgReadStatusByChatEventId...." + chatEventId);
        // Marks read every row whose chatEventId equals the given id.
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgReadValues(), "chatEventId=?",
                new String[]{String.valueOf(chatEventId)});
    }

    public static void updateChatRoomMsgPlayedStatusByChatEventId(Context context, long chatEventId) {
        _log("UCDBMessage", "updateChatRoomMsgPlayedStatusByChatEventId...." + chatEventId);
        // Applies ChatDataHelper's played values to every row with this chatEventId.
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgPlayedValues(), "chatEventId=?",
                new String[]{String.valueOf(chatEventId)});
    }

    public static void updateChatRoomMsgPlayedStatus(Context context, long id) {
        _log("UCDBMessage", "updateChatRoomMsgIsListen...." + id);
        // Played values for a single row id.
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgPlayedValues(), "id=?",
                new String[]{String.valueOf(id)});
    }

    public static void updateChatRoomMsgReadPlayedStatusByPacketId(Context context,
                                                                   String packetId, boolean readedStatus, boolean playedStatus) {
        _log("UCDBMessage", "updateChatRoomMsgReadPlayedStatusByPacketId...." + "packetId:" + packetId
                + ", isRead:" + readedStatus + ", isPlayed:" + playedStatus);

        // Both flags are passed to ChatDataHelper, which builds the values, and the result is
        // applied to every row with this packet id.
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgReadPlayedValues(readedStatus, playedStatus),
                "chatMsgId=?", new String[]{String.valueOf(packetId)});
    }

    public static void deleteChatRoomMsg(Context context, String packetId) {
        _log("UCDBMessage", "deleteChatRoomVoiceMsgPlayStatus...." + packetId);
        // Removes the rows outright, unlike recallChatRoomMsg, which keeps them with a flag.
        UCDBHelper.getInstance(context).getWritableDatabase().delete(TABLE_MESSAGE, "chatMsgId=?",
                new String[]{packetId});
    }

    /**
     * Delete messages from specific chat room id.
     */
    public static void deleteMessages(Context context, String chatRoomId) {
        _log("UCDBMessage", "deleteMessages...." + chatRoomId);
        // Deletes every row of the room, recalled ones included.
        UCDBHelper.getInstance(context).getWritableDatabase().delete(TABLE_MESSAGE,
                "chatRoomId = ?", new String[]{chatRoomId});
    }

    public static void deleteMessages(Context context, String chatRoomId, long lastTime) {
        _log("UCDBMessage", "deleteMessages...." + chatRoomId);
        // Deletes rows at or before lastTime (inclusive) in one room; later rows stay.
        UCDBHelper.getInstance(context).getWritableDatabase().delete(TABLE_MESSAGE,
                "chatRoomId = ? AND serverTime <= ?",
                new String[]{chatRoomId, String.valueOf(lastTime)});
    }

    public static void deleteMessage(Context context, Long id) {
        _log("UCDBMessage", "deleteMessage...." + id);
        // Deletes a single row by its AUTOINCREMENT id.
        UCDBHelper.getInstance(context).getWritableDatabase().delete(TABLE_MESSAGE, "id = ?",
                new String[]{String.valueOf(id)});
    }

    public static void deleteAllMessages(Context context) {
        _log("UCDBMessage", "deleteAllMessages....");
        // A null where clause deletes every row in the table.
        UCDBHelper.getInstance(context).getWritableDatabase().delete(TABLE_MESSAGE, null, null);
    }

    public static List<MessageFileInfo> findMsgFileInfoList(Context context, String chatRoomId) {
        _log("UCDBMessage", "findMsgFileInfoList....");
        // Returns id, packet id, type, file name and URL for rows of msg_type 4, 5, 2 or 11 that
        // have a download URL, in no fixed order.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<MessageFileInfo> infoList = new ArrayList<>();
        String[] columns = new String[]{"id", "chatMsgId", "msg_type", "fileName",
                "fileDownloadURL"};
        String selection = "chatRoomId = ? and msg_type IN (4,5,2,11) and fileDownloadURL IS NOT NULL";
        String[] selectionArgs = new String[]{chatRoomId};
        try (Cursor cursor = db.query(TABLE_MESSAGE, columns, selection, selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    MessageFileInfo msgInfo = new MessageFileInfo();
                    msgInfo.setId(cursor.getLong(0));
                    msgInfo.setPacketId(cursor.getString(1));
                    msgInfo.setMsgType(cursor.getInt(2));
                    msgInfo.setFileName(cursor.getString(3));
                    msgInfo.setFileDownloadURL(cursor.getString(4));
                    infoList.add(msgInfo);
                } while (cursor.moveToNext());
            }
        }
        return infoList;
    }

    public static List<MessageFileInfo> findMsgFileInfoList(Context context, String chatRoomId,
                                                            long serverTime) {
        // Same as the one-room overload, limited to rows at or before serverTime (inclusive).
        _log("UCDBMessage", "findMsgFileInfoList....");
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        List<MessageFileInfo> infoList = new ArrayList<>();
        String[] columns = new String[]{"id", "chatMsgId", "msg_type", "fileName",
                "fileDownloadURL"};
        String selection = "chatRoomId = ? and msg_type IN (4,5,2,11) and fileDownloadURL IS NOT NULL and serverTime <= ?";
        String[] selectionArgs = new String[]{chatRoomId, String.valueOf(serverTime)};
        try (Cursor cursor = db.query(TABLE_MESSAGE, columns, selection, selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    MessageFileInfo msgInfo = new MessageFileInfo();
                    msgInfo.setId(cursor.getLong(0));
                    msgInfo.setPacketId(cursor.getString(1));
                    msgInfo.setMsgType(cursor.getInt(2));
                    msgInfo.setFileName(cursor.getString(3));
                    msgInfo.setFileDownloadURL(cursor.getString(4));
                    infoList.add(msgInfo);
                } while (cursor.moveToNext());
            }
        }
        return infoList;
    }

    public static void recallChatRoomMsg(Context context, String packetId) {
        _log("UCDBMessage", "recallChatRoomMsg...." + packetId);
        // Keeps the row and applies ChatDataHelper's recalled values, so queries filtering
        // isRecalled = 0 stop showing it.
        UCDBHelper.getInstance(context).getWritableDatabase().update(TABLE_MESSAGE,
                ChatDataHelper.createUpdateMsgRecalledValues(), "chatMsgId=?",
                new String[]{packetId});
    }

    public static void updateChatMsgType(Context context, String packetId, int msgType) {
        _log("UCDBMessage", "updateChatMsgType...." + packetId);
        // Overwrites msg_type on every row with this packet id.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg_type", msgType);
        String where = "chatMsgId=?";
        String[] whereValue = new String[]{String.valueOf(packetId)};
        db.update(TABLE_MESSAGE, values, where, whereValue);
    }

    public static Map<String, Integer> findPosition(Context context, String keyword) {
        _log("UCDBMessage", "findPosition....searchCond:" + keyword);
        // Counts keyword occurrences per room in msg_type 0 content, using a recursive CTE that
        // walks each message from one hit to the next. INSTR is case-sensitive here.
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        int keywordLen = keyword.length();
        // 递归CTE查找关键词在内容中的所有位置
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("WITH RECURSIVE Positions (id,chatRoomId,content, position, depth) AS ");
        // Anchor row: the first position of the keyword in each matching message, at depth 1.
        sqlSb.append(" (  SELECT m.id, m.chatRoomId, m.content, INSTR(m.content, ?), 1   ");
        sqlSb.append(" FROM Message m  WHERE INSTR(m.content, ?) > 0 and m.msg_type=? ");
        sqlSb.append(" UNION ALL  SELECT p.id, p.chatRoomId, p.content, ");
        sqlSb.append(" INSTR(SUBSTRING(p.content, p.position + ");
        // Each step searches the text after the previous hit and converts the hit back to an
        // absolute position. For content "abab" and keyword "ab" (length 2): the anchor gives 1,
        // SUBSTRING from 3 is "ab" and INSTR is 1, so the new position is 1+1+2-1 = 3. SUBSTRING
        // from 5 has no hit, so the walk stops with a count of 2.
        sqlSb.append(keywordLen).append("), ?) + p.position + ").append(keywordLen).append(" -1, p.depth + 1 ");
        // The walk stops when no further hit exists or at depth 100, so one message adds at most
        // 100 to its room's count. Hits cannot overlap because each search starts after the whole
        // keyword.
        sqlSb.append("  FROM Positions p  WHERE INSTR(SUBSTRING(content, p.position + ").append(keywordLen).append(
                "), ?) > 0 and p.depth < 100 ) ");
        // 按聊天室统计出现次数
        sqlSb.append("SELECT chatRoomId, count(position) FROM Positions WHERE position > 0 GROUP BY chatRoomId");

        // Bound in placeholder order: the keyword twice for the anchor, "0" for msg_type, then the
        // keyword twice for the recursive step.
        String[] selectionArgs = new String[]{keyword, keyword, String.valueOf(0), keyword, keyword};

        Map<String, Integer> result;
        try (Cursor cursor = db.rawQuery(sqlSb.toString(), selectionArgs)) {
            result = new HashMap<String, Integer>();
            if (cursor.moveToFirst()) {
                do {
                    String chatRoomId = cursor.getString(0);
                    int count = cursor.getInt(1);
                    result.put(chatRoomId, count);
                } while (cursor.moveToNext());
            }
        }
        return result;
    }

    public static Map<String, Integer> findContent(Context context, String searchKey) {
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // Counts matching messages per room using getContentCond. count(chatMsgId) skips rows
        // whose packet id is NULL.
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append(" SELECT chatRoomId, count(chatMsgId) ");
        sqlSb.append(" FROM Message WHERE ").append(getContentCond()).append(" GROUP BY chatRoomId");
        String[] selectionArgs = new String[]{searchKey};
        Map<String, Integer> result;
        try (Cursor cursor = db.rawQuery(sqlSb.toString(), selectionArgs)) {
            result = new HashMap<String, Integer>();
            if (cursor.moveToFirst()) {
                do {
                    String chatRoomId = cursor.getString(0);
                    int count = cursor.getInt(1);
                    result.put(chatRoomId, count);
                } while (cursor.moveToNext());
            }
        }
        return result;
    }

    public static List<Message> findContent(Context context, String chatRoomId, String key) {
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // Lists the matching messages of one room, newest first. The column names are not prefixed
        // because there is no join here.
        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("SELECT ");
        int count = 0;
        for (String column : ChatDataHelper.msgSelectColumns) {
            if (count != 0) {
                sqlSb.append(",");
            }
            sqlSb.append(column);
            count++;
        }
        sqlSb.append(" FROM Message WHERE ").append(getContentCond()).append(" AND chatRoomId = ?2").
                append(" ORDER BY serverTime DESC");
        // Bound by position: key fills ?1 wherever getContentCond uses it, and chatRoomId fills
        // ?2.
        String[] selectionArgs = new String[]{key, chatRoomId};
        try (Cursor cursor = db.rawQuery(sqlSb.toString(), selectionArgs)) {
            List<Message> result = new ArrayList<Message>();
            if (cursor.moveToFirst()) {
                do {
                    Message msg = new Message();
                    ChatDataHelper.setMsgValue(cursor, msg);
                    result.add(msg);
                } while (cursor.moveToNext());
            }
            return result;
        }
    }

    private static String getContentCond() {
        // Builds a case-insensitive substring test that checks a different column for each group
        // of types, all under isRecalled = 0. Each INSTR uses ?1, so one argument serves every
        // branch.
        StringBuilder sb = new StringBuilder();
        String selectionArg = "?1";
        sb.append("isRecalled = 0 and (");
        // AND binds tighter than OR, so each "INSTR ... AND msg_type ..." pair is one alternative.
        // Type 11 matches on fileName or extraText, and types 8 and 9 on content or title.
        sb.append("INSTR(LOWER(content), LOWER(").append(selectionArg).append(")) > 0 AND msg_type = 0").append(" or ");
        sb.append("INSTR(LOWER(fileName), LOWER(").append(selectionArg).append(")) > 0").append(" AND msg_type in (2,11)").append(" or ");
        sb.append("INSTR(LOWER(extraText), LOWER(").append(selectionArg).append(")) > 0 AND msg_type in (5,4,11)").append(" or ");
        sb.append("INSTR(LOWER(content), LOWER(").append(selectionArg).append(")) > 0 AND msg_type in (8,9)").append(" or ");
        sb.append("INSTR(LOWER(title), LOWER(").append(selectionArg).append(")) > 0 AND msg_type in (8,9)").append(")");
        return sb.toString();
    }

}
