/*
 * Keeps a queue of pending remote actions. Each row pairs a type code with either a numeric id or
 * a string id, and carries status 1 for "not finished". addRemoteMark queues an entry,
 * deleteRemoteMark removes it by type and id, and getRemoteMarkNotFinishList returns the status-1
 * entries of one type, mapped by RemoteMarkDBConst. The chat-room sync helpers wrap these calls
 * with a private type code. Every method fetches the shared database from
 * UCDBHelper.getInstance(context).
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.mobile.ezuc.bean.RemoteMark;

import java.util.ArrayList;
import java.util.List;

public class UCDBRemoteMark extends UCDBBase {
    public final static String TABLE_REMOTE_MARK = "RemoteMark";

    /**
     * These codes go into the type column. Queries and deletes always filter on type, so entries
     * of different kinds never interfere even when they share an id.
     */
    public final static int TYPE_BULLETIN = 0;
    public final static int TYPE_PERSONAL_RECORD_READ = 1;
    public final static int TYPE_VOICE_MESSAGE_READ = 2;
    public final static int TYPE_CHAT_EVENT_READ = 3;
    public final static int TYPE_MARK_EVENT = 4;
    public final static int TYPE_UNMARK_EVENT = 5;
    public final static int TYPE_DELETE_ROOM_JID_EVENT = 6;
    public final static int TYPE_DELETE_USER_JID_EVENT = 7;
    public final static int TYPE_DELETE_EVENT_ID_EVENT = 8;
    public final static int TYPE_CHAT_EVENT_PLAYED = 9;
    public final static int TYPE_PERSONAL_RECORD_DELETED = 10;
    public final static int TYPE_VOICE_MESSAGE_DELETED = 11;
    // add for sync chatroom status
    private final static int TYPE_SYNC_CHATROOM_INFO = 12;
    public final static int TYPE_FAX_DOC_READ = 13;
    public final static int TYPE_FAX_DOC_DELETED = 14;

    /**
     * There is no key or unique constraint, so the same type and id can be queued many times.
     * There is no DROP or IF NOT EXISTS, so this must only run while the table is absent.
     */
    public static void createRemoteMarkTable(SQLiteDatabase db) {
        final String CREATE_REMOTE_MARK = "CREATE TABLE " + TABLE_REMOTE_MARK + "(" +
                "type INTEGER," +
                "id INTEGER," +
                "strId TEXT," +
                "status INTEGER " +
                ")";
        db.execSQL(CREATE_REMOTE_MARK);
    }

    /**
     * Numeric-id variant: strId is left NULL. Repeating the call adds another identical row.
     */
    public static void addRemoteMark(Context context, int type, long remoteId) {
        _log("UCDBRemoteMark", "addRemoteMark....(" + type + "," + remoteId + ")");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("id", remoteId);
        // status 1: not finished
        values.put("status", 1);

        db.insert(TABLE_REMOTE_MARK, null, values);
    }

    /**
     * String-id variant: the numeric id column is left NULL, so only the String overload of
     * deleteRemoteMark can remove this row.
     */
    public static void addRemoteMark(Context context, int type, String remoteId) {
        _log("UCDBRemoteMark", "addRemoteMark....(" + type + "," + remoteId + ")");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("strId", remoteId);
        // status 1: not finished
        values.put("status", 1);

        db.insert(TABLE_REMOTE_MARK, null, values);
    }

    /**
     * Removes every row with this type and numeric id, including duplicates. Rows queued with a
     * string id have a NULL id and never match here.
     */
    public static void deleteRemoteMark(Context context, int type, long remoteId) {
        _log("UCDBRemoteMark", "deleteItem....(" + type + "," + remoteId + ")");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_REMOTE_MARK,
                "type = ? and " +
                        "id = ? ",
                new String[]{String.valueOf(type), String.valueOf(remoteId)});
    }

    /**
     * Matches on strId, so it removes only rows queued through the String overload of
     * addRemoteMark.
     */
    public static void deleteRemoteMark(Context context, int type, String id) {
        _log("UCDBRemoteMark", "deleteItem....(" + type + "," + id + ")");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(TABLE_REMOTE_MARK,
                "type = ? and " +
                        "strId = ? ",
                new String[]{String.valueOf(type), id});
    }

    /**
     * Returns all status-1 rows of one type, in no guaranteed order, or an empty list when there
     * are none. The column list and the row-to-bean mapping both come from RemoteMarkDBConst, so
     * the two must agree with this table's columns.
     */
    public static List<RemoteMark> getRemoteMarkNotFinishList(Context context, int type) {
        _log("UCDBRemoteMark", "getRemoteMarkNotFinishList....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        List<RemoteMark> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_REMOTE_MARK, RemoteMarkDBConst.selectColumns,
                "status=? and " +
                        "type=?",
                new String[]{String.valueOf(1), String.valueOf(type)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    RemoteMark remoteMark = new RemoteMark();
                    RemoteMarkDBConst.setRemoteMarkValue(cursor, remoteMark);
                    list.add(remoteMark);
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    public static void deleteAllRemoteMarks(Context context) {
        _log("UCDBRemoteMark", "deleteAllRemoteMarks....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_REMOTE_MARK,
                null,
                null);
    }

    /**
     * Queues a chat-room sync keyed by the chat room id string.
     */
    public static void addSyncChatRoomRemoteMark(Context context, String chatRoomId) {
        addRemoteMark(context, TYPE_SYNC_CHATROOM_INFO, chatRoomId);
    }

    /**
     * Removes every queued sync for this chat room, duplicates included.
     */
    public static void deleteSyncChatRoomRemoteMark(Context context, String chatRoomId) {
        deleteRemoteMark(context, TYPE_SYNC_CHATROOM_INFO, chatRoomId);
    }

    /**
     * Lists the unfinished chat-room sync entries.
     */
    public static List<RemoteMark> getSyncChatRoomRemoteMarkList(Context context) {
        return UCDBRemoteMark.getRemoteMarkNotFinishList(context, TYPE_SYNC_CHATROOM_INFO);
    }
}
