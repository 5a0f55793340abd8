/*
 * Converts between chat database rows and chat bean objects. The column arrays serve as query
 * projections, and the setXxxValue methods copy a cursor's current row into a ChatRoomInfo,
 * Message or MessageHeader by position. The createUpdate methods build ContentValues holding only
 * the columns a given update changes. Column names come from ChatRoomDBConst through a static
 * import. Each reader relies on the cursor's projection being the matching array in the same
 * order, so adding or reordering a column means changing the array and its reader together.
 */
package com.torbeto.mobile.ezuc.db;

import static com.torbeto.mobile.ezuc.db.ChatRoomDBConst.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageHeader;

public class ChatDataHelper {

    // ----------------------- chat room -----------------------

    public static final String[] chatRoomSelectColumns = new String[] {
            KEY_CHAT_ROOM_ID,
            KEY_SUBJECT,
            KEY_SUBJECT_OWNER_ID,
            KEY_TYPE,
            KEY_CHAT_ROOM_NOTIFY_ID,
            KEY_CHAT_ROOM_ON_TOP
    };

    /**
     * Expects a cursor over chatRoomSelectColumns. The lastNotifyTime column
     * (KEY_CHAT_ROOM_NOTIFY_ID) is read as a long, and onTop is true only for a stored 1.
     */
    public static void setChatRoomValue(Cursor cursor, ChatRoomInfo info) {
        int columnIndex = 0;
        info.setChatRoomId(cursor.getString(columnIndex++));
        info.setSubject(cursor.getString(columnIndex++));
        info.setSubjectOwnerId(cursor.getString(columnIndex++));
        info.setType(cursor.getInt(columnIndex++));
        info.setLastNotifyTime(cursor.getLong(columnIndex++));
        info.setOnTop(cursor.getInt(columnIndex++) == 1);
    }

    /**
     * Builds a partial update that touches only the status column, so an update with it leaves
     * every other message column as stored.
     */
    public static ContentValues createUpdateMsgValues(String status) {
        ContentValues x = new ContentValues();
        x.put(KEY_MSG_STATUS, status);
        return x;
    }

    /**
     * Puts the read count and the reader list in one ContentValues so that a single update changes
     * both.
     */
    public static ContentValues createUpdateMsgReadCountValues(int readCount, String readerList) {
        ContentValues x = new ContentValues();
        x.put(KEY_MSG_READ_COUNT, readCount);
        x.put(KEY_MSG_READER_LIST, readerList);
        return x;
    }

    public static ContentValues createUpdateMsgChatEventValues(long chatEventId){
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MSG_CHAT_EVENT_ID, chatEventId);
        return contentValues;
    }
    
    /**
     * Stores the argument in the sync event column, not the chat event column, despite the
     * parameter name.
     */
    public static ContentValues createUpdateMsgSyncEventValues(long chatEventId){
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_MSG_SYNC_EVENT_ID, chatEventId);
        return contentValues;
    }

    /**
     * Overload of the status update that also records the download URL; a null URL is put as a
     * null value and so clears the column.
     */
    public static ContentValues createUpdateMsgValues(String status, String fileDownloadUrl) {
        ContentValues x = new ContentValues();
        x.put(KEY_MSG_STATUS, status);
        x.put(KEY_MSG_FILE_DOWNLOAD_URL, fileDownloadUrl);
        return x;
    }

    // ----------------------- message -----------------------

    public static final String[] msgSelectColumns = new String[] {
            KEY_MSG_ID,
            KEY_MSG_CHAT_MSG_ID,
            KEY_MSG_STATUS,
            KEY_MSG_FROM_JID,
            KEY_MSG_TO_JID,
            KEY_MSG_CONTENT,
            KEY_MSG_CONTENT_TYPE,
            KEY_MSG_FILE_NAME,
            KEY_MSG_FILE_SIZE,

            KEY_MSG_FILE_LOCAL_PATH,
            KEY_MSG_FILE_DOWNLOAD_URL,
            KEY_MSG_TIMEZONE,
            KEY_MSG_CREATE_TIMESTAMP,
            KEY_MSG_SERVER_TIMESTAMP,
            KEY_MSG_TYPE,
            KEY_MSG_PLAY_STATUS,
            KEY_MSG_IS_LISTEN,
            KEY_MSG_DURATION,
            KEY_MSG_NOTICE_CONTENT,
            KEY_MSG_NOTICE_THUMBNAIL,
            KEY_MSG_CHAT_EVENT_ID,
            KEY_MSG_SYNC_EVENT_ID,
            KEY_MSG_READ_COUNT,
            KEY_MSG_READER_LIST,
            KEY_MSG_CHAT_ROOM_ID,
            KEY_EXTRA_PROPS,
            KEY_MSG_LAZY_CONTENT,
            KEY_MSG_PHONE_NUMBER,
            KEY_MSG_IS_RECALLED,
            KEY_MSG_IS_OUTBOUND_TRUNK,
            KEY_MSG_MIME_TYPE,
            KEY_MSG_EXTRA_TEXT,
            KEY_MSG_CONTACT_RECORD_ID,
            KEY_MSG_TITLE
    };

    /**
     * Lighter projection for setMsgValue(Cursor, MessageHeader). It omits content and paths, and
     * its last column, playstatus, becomes the header's read flag.
     */
    public static final String[] msgHeaderSelectColumns = new String[] {
            KEY_MSG_ID,
            KEY_MSG_CHAT_MSG_ID,
            KEY_MSG_STATUS,
            KEY_MSG_FROM_JID,
            KEY_MSG_SERVER_TIMESTAMP,
            KEY_MSG_TYPE,
            KEY_MSG_CONTENT_TYPE,
            KEY_MSG_FILE_NAME,
            KEY_MSG_FILE_SIZE,
            KEY_MSG_IS_LISTEN,
            KEY_MSG_LAZY_CONTENT,
            KEY_MSG_IS_RECALLED,
            KEY_MSG_MIME_TYPE,
            KEY_MSG_PLAY_STATUS
    };

    /**
     * Reads the 34 columns of msgSelectColumns by position. Some columns land in differently named
     * fields: chatRoomId goes to setChatRoomJid, extraProps to setProps, extraText to
     * setExtraMsgInfo, and chatMsgId to setPacketId. playstatus becomes the read flag and isListen
     * the played flag, each true only for 1.
     */
    public static void setMsgValue(Cursor cursor, Message msg) {
        int columnIndex = 0;
        msg.setId(cursor.getLong(columnIndex++));
        msg.setPacketId(cursor.getString(columnIndex++));
        msg.setStatus(cursor.getString(columnIndex++));
        msg.setFromJid(cursor.getString(columnIndex++));
        msg.setToJid(cursor.getString(columnIndex++));
        msg.setContent(cursor.getString(columnIndex++));
        msg.setContentType(cursor.getString(columnIndex++));
        msg.setFileName(cursor.getString(columnIndex++));
        msg.setFileSize(cursor.getLong(columnIndex++));
        msg.setFileLocalPath(cursor.getString(columnIndex++));
        msg.setFileDownloadURL(cursor.getString(columnIndex++));
        msg.setTimeZone(cursor.getString(columnIndex++));
        msg.setCreateTime(cursor.getLong(columnIndex++));
        msg.setServerTime(cursor.getLong(columnIndex++));
        msg.setMsgType(cursor.getInt(columnIndex++));
        msg.setRead(cursor.getInt(columnIndex++) == 1);
        msg.setPlayed(cursor.getInt(columnIndex++) == 1);
        msg.setDuration(cursor.getLong(columnIndex++));
        msg.setNoticeContent(cursor.getString(columnIndex++));
        msg.setNoticeThumbnail(cursor.getString(columnIndex++));
        msg.setChatEventId(cursor.getLong(columnIndex++));
        msg.setSyncEventId(cursor.getLong(columnIndex++));
        msg.setReadCount(cursor.getInt(columnIndex++));
        msg.setReaderList(cursor.getString(columnIndex++));
        msg.setChatRoomJid(cursor.getString(columnIndex++));
        msg.setProps(cursor.getString(columnIndex++));
        msg.setLazyContent(cursor.getInt(columnIndex++) == 1);
        msg.setPhoneNumber(cursor.getString(columnIndex++));
        msg.setRecalled(cursor.getInt(columnIndex++) == 1);
        msg.setOutboundTrunk(cursor.getInt(columnIndex++) == 1);
        msg.setMimeType(cursor.getString(columnIndex++));
        msg.setExtraMsgInfo(cursor.getString(columnIndex++));
        msg.setContactRecordId(cursor.getLong(columnIndex++));
        msg.setTitle(cursor.getString(columnIndex++));
    }

    /**
     * Reads the 14 columns of msgHeaderSelectColumns. Position 4 is serverTime, stored as the
     * header's time. isListen, lazyContent and isRecalled are passed on as raw ints, while
     * position 13, playstatus, is turned into a boolean read flag.
     */
    public static void setMsgValue(Cursor cursor, MessageHeader header) {
        int index = 0;
        header.setId(cursor.getLong(index++));
        header.setPacketId(cursor.getString(index++));
        header.setStatus(cursor.getString(index++));
        header.setFromJid(cursor.getString(index++));
        header.setTime(cursor.getLong(index++));
        header.setMsgType(cursor.getInt(index++));
        header.setContentType(cursor.getString(index++));
        header.setFileName(cursor.getString(index++));
        header.setFileSize(cursor.getLong(index++));
        header.setIsListen(cursor.getInt(index++));
        header.setIsLazy(cursor.getInt(index++));
        header.setIsRecalled(cursor.getInt(index++));
        header.setMimeType(cursor.getString(index++));
        header.setRead(cursor.getInt(index++) == 1);
    }

    /**
     * Marks a message read by setting playstatus to 1, the column that setMsgValue reads back as
     * the read flag.
     */
    public static ContentValues createUpdateMsgReadValues() {
        ContentValues x = new ContentValues();
        x.put(KEY_MSG_PLAY_STATUS, 1);
        return x;
    }

    /**
     * Marks a message played by setting isListen to 1.
     */
    public static ContentValues createUpdateMsgPlayedValues() {
        ContentValues x = new ContentValues();
        x.put(KEY_MSG_IS_LISTEN, 1);
        return x;
    }

    /**
     * Writes both flags as 0 or 1, so unlike the two one-flag builders it can also clear them. For
     * isRead=true and isPlayed=false it puts playstatus=1 and isListen=0.
     */
    public static ContentValues createUpdateMsgReadPlayedValues(boolean isRead, boolean isPlayed) {
        ContentValues x = new ContentValues();
        x.put(KEY_MSG_PLAY_STATUS, isRead ? 1 : 0);
        x.put(KEY_MSG_IS_LISTEN, isPlayed ? 1 : 0);
        return x;
    }

    /**
     * Sets isRecalled to 1; no builder here resets it to 0.
     */
    public static ContentValues createUpdateMsgRecalledValues() {
        ContentValues x = new ContentValues();
        x.put(KEY_MSG_IS_RECALLED, 1);
        return x;
    }
}
