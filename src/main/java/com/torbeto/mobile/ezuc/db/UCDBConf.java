/*
 * Reads and writes two SQLite tables, one of conference rooms and one of the users in each room,
 * through static methods with no state of their own. Each call gets its database from the
 * UCDBHelper instance for the given Context, builds a where clause, and leaves all mapping between
 * rows and objects, and between objects and ContentValues, to MeetmeDataHelper, so column lists
 * and conversions live there. Rooms are found by roomId, chatRoomId or roomNo; user rows point to
 * their room through a roomId column and are matched by userNo or by caller fields. Calls are
 * independent, with no required order and no transactions, so a method that issues two statements
 * runs them as separate writes.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The _log, jidsStrToQueryStr and jidsLongToQueryStr calls used throughout are not declared here
 * and come through UCDBBase.
 */
public class UCDBConf extends UCDBBase {
    /**
     * Holds one row per room; lookups key on roomId, chatRoomId or roomNo, and filters also use
     * the type and initDone columns.
     */
    public static final String TABLE_CONFERENCE_ROOM = "ConferenceRoom";
    /**
     * Holds room members; each row carries the roomId of its room, so deleting a room here does
     * not remove its users unless one of the user delete methods is also called.
     */
    public static final String TABLE_CONFERENCE_ROOM_USER = "ConferenceRoomUser";

    /**
     * 增加 LiteConferenceRoom
     *
     * @param ctx
     * @param liteConferenceRoom
     */
    public static void addConfRoom(Context ctx, LiteConferenceRoom liteConferenceRoom) {
        _log("UCDBConf", "addConfRoom...." + liteConferenceRoom);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        // MeetmeDataHelper decides which room fields become columns; the row id that insert
        // returns, or -1 on error, is discarded, so callers cannot tell whether the row was
        // written.
        ContentValues cv = MeetmeDataHelper.createConfRoomAddValues(liteConferenceRoom);
        db.insert(TABLE_CONFERENCE_ROOM, null, cv);
    }

    /**
     * 依roomId, 查 liteConferenceRoom
     *
     * @param ctx
     * @param roomId
     * @return
     */
    public static LiteConferenceRoom getConfRoom(Context ctx, long roomId) {
        _log("UCDBConf", "getConfRoom...." + roomId);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        String where = "roomId=?";
        String[] whereArgs = {String.valueOf(roomId)};
        // try-with-resources closes the cursor on every path, including the early return inside
        // the block.
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, MeetmeDataHelper.confSelectColumns, where, whereArgs,
                null, null, null, null);) {
            // Only the first matching row is read; without an ORDER BY, the row chosen when
            // several share a roomId is left to SQLite, and no match falls through to return null.
            if (cursor.moveToFirst()) {
                LiteConferenceRoom liteConferenceRoom = new LiteConferenceRoom();
                MeetmeDataHelper.setConfRoomValue(cursor, liteConferenceRoom);
                return liteConferenceRoom;
            }
        }
        return null;
    }

    /**
     * 依chatRoomId, 查 liteConferenceRoom
     *
     * @param ctx
     * @param chatRoomId
     * @return
     */
    public static LiteConferenceRoom getConfRoomByChatRoomId(Context ctx, String chatRoomId) {
        _log("UCDBConf", "getConfRoomByChatroomId...." + chatRoomId);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        String where = "chatRoomId=?";
        // The id is bound as an argument, so any characters in it are compared literally and never
        // parsed as SQL.
        String[] whereArgs = {String.valueOf(chatRoomId)};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, MeetmeDataHelper.confSelectColumns, where, whereArgs,
                null, null, null, null);) {
            // Same first-row rule as getConfRoom: one object or null, never a list.
            if (cursor.moveToFirst()) {
                LiteConferenceRoom liteConferenceRoom = new LiteConferenceRoom();
                MeetmeDataHelper.setConfRoomValue(cursor, liteConferenceRoom);
                return liteConferenceRoom;
            }
        }
        return null;
    }

    /**
     * 依roomNo, 查 liteConferenceRoom
     *
     * @param ctx
     * @param roomNo
     * @return
     */
    public static LiteConferenceRoom getConfRoomByRoomNo(Context ctx, String roomNo) {
        _log("UCDBConf", "getConfRoomByRoomNo...." + roomNo);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        String where = "roomNo=?";
        String[] whereArgs = {String.valueOf(roomNo)};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, MeetmeDataHelper.confSelectColumns, where, whereArgs,
                null, null, null, null);) {
            // Returns the first room whose roomNo equals the argument, or null when none matches.
            if (cursor.moveToFirst()) {
                LiteConferenceRoom liteConferenceRoom = new LiteConferenceRoom();
                MeetmeDataHelper.setConfRoomValue(cursor, liteConferenceRoom);
                return liteConferenceRoom;
            }
        }
        return null;
    }

    /**
     * 依 jid,查詢 static 形式的會議室資料
     *
     * @param ctx
     * @param jid
     * @return
     */
    public static LiteConferenceRoom getStaticConfRoomByChatRoomId(Context ctx, String jid) {
        _log("UCDBConf", "getStaticConfRoomByChatRoomId...." + jid);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        // Both conditions must hold, so a room with this chatRoomId that is of some other type
        // yields null here even though getConfRoomByChatRoomId would find it.
        String where = "chatRoomId =? and type =?";
        // The type column is compared against the numeric id of LiteConferenceRoomType.STATIC,
        // rendered as text for binding.
        String[] whereArgs = {String.valueOf(jid), String.valueOf(LiteConferenceRoomType.STATIC.getId())};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, MeetmeDataHelper.confSelectColumns, where, whereArgs,
                null, null, null, null);) {
            if (cursor.moveToFirst()) {
                LiteConferenceRoom conferenceRoom = new LiteConferenceRoom();
                MeetmeDataHelper.setConfRoomValue(cursor, conferenceRoom);
                return conferenceRoom;
            }
        }
        return null;
    }

    /**
     * 依據 jids，查詢 static 形式的會議室資料
     *
     * @param ctx
     * @param jids
     * @return
     */
    public static Map<String, LiteConferenceRoom> getStaticConfRoomMapByJidSet(Context ctx, Set<String> jids) {
        _log("UCDBConf", "getStaticConfRoomMapByJidSet...." + jids);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        Map<String, LiteConferenceRoom> maps = new HashMap<String, LiteConferenceRoom>();
        // The id list is inserted straight into the SQL text from the UCDBBase helper, so only the
        // type value is a bound argument; the form of the IN list depends entirely on that helper.
        String where = "chatRoomId IN (" + jidsStrToQueryStr(jids) + ") AND type =?";
        String[] whereArgs = {String.valueOf(LiteConferenceRoomType.STATIC.getId())};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, MeetmeDataHelper.confSelectColumns, where, whereArgs,
                null, null, null, null);) {
            if (cursor.moveToFirst()) {
                do {
                    LiteConferenceRoom conferenceRoom = new LiteConferenceRoom();
                    MeetmeDataHelper.setConfRoomValue(cursor, conferenceRoom);
                    // Keyed by chatRoomId, so if two rows share one, the later row in cursor order
                    // replaces the earlier; ids from the set with no static room simply have no
                    // key in the result.
                    maps.put(conferenceRoom.getChatRoomId(), conferenceRoom);
                } while (cursor.moveToNext());
            }
        }
        return maps;
    }

    /**
     * 查出所有會議室，回傳 MapChatRoomId
     *
     * @return
     */
    public static Map<String, LiteConferenceRoom> getAllConfRoomMapByJidSet(Context ctx) {
        _log("UCDBConf", "getAllConfRoomMapByJidSet....");
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        Map<String, LiteConferenceRoom> maps = new HashMap<String, LiteConferenceRoom>();
        // No where clause: every room row is read, whatever its type or initDone flag.
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, MeetmeDataHelper.confSelectColumns, null, null, null,
                null, null, null);) {
            if (cursor.moveToFirst()) {
                do {
                    LiteConferenceRoom conferenceRoom = new LiteConferenceRoom();
                    MeetmeDataHelper.setConfRoomValue(cursor, conferenceRoom);
                    // isNotBlank skips rooms whose chatRoomId is null, empty or whitespace only,
                    // so the result never holds a blank key; duplicate ids keep the last row read.
                    if (StringUtils.isNotBlank(conferenceRoom.getChatRoomId())) {
                        maps.put(conferenceRoom.getChatRoomId(), conferenceRoom);
                    }
                } while (cursor.moveToNext());
            }
        }
        return maps;
    }

    /**
     * 查詢所有 static 形式 && 加入聊天室完成的會議室 list
     *
     * @param ctx
     * @return
     */
    public static List<LiteConferenceRoom> getAllStaticConfRooms(Context ctx) {
        _log("UCDBConf", "getAllStaticConfRooms....");
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        List<LiteConferenceRoom> maps = new ArrayList<LiteConferenceRoom>();
        // initDone is compared to the literal 1, so only rooms marked done by
        // updateConfRoomInitDoneState with true are listed; rooms still joining are left out.
        String where = "type=? AND initDone= 1";
        String[] whereArgs = {String.valueOf(LiteConferenceRoomType.STATIC.getId())};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, MeetmeDataHelper.confSelectColumns, where, whereArgs,
                null, null, "name ASC", null);) {
            if (cursor.moveToFirst()) {
                do {
                    LiteConferenceRoom conferenceRoom = new LiteConferenceRoom();
                    MeetmeDataHelper.setConfRoomValue(cursor, conferenceRoom);
                    maps.add(conferenceRoom);
                } while (cursor.moveToNext());
            }
        }
        // Returns an empty list, not null, when no room qualifies.
        return maps;
    }

    /**
     * 更新 LiteConferenceRoom
     *
     * @param ctx
     * @param liteConferenceRoom
     */
    public static void updateConfRoom(Context ctx, LiteConferenceRoom liteConferenceRoom) {
        _log("UCDBConf", "updateConfRoom...." + liteConferenceRoom);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        String where = "roomId = ?";
        // The row is found by the object's own roomId; if no row has that id, nothing is changed
        // and no row is inserted, and the update count is discarded.
        String[] whereArgs = {String.valueOf(liteConferenceRoom.getRoomId())};
        // Update values come from a separate MeetmeDataHelper builder, so the columns written here
        // may differ from those written by addConfRoom.
        ContentValues cv = MeetmeDataHelper.createConfRoomUpdateValues(liteConferenceRoom);
        db.update(TABLE_CONFERENCE_ROOM, cv, where, whereArgs);
    }

    /**
     * 更新 會議室為鎖定／解鎖狀態
     *
     * @param ctx
     * @param status true:為鎖定, false:為解鎖
     */
    public static void updateConfRoomLockState(Context ctx, long roomId, boolean status) {
        _log("UCDBConf", "updateConfRoomLockState...." + "roomId:" + roomId + ", status:" + status);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        String where = "roomId = ?";
        String[] whereArgs = {String.valueOf(roomId)};
        // Only the lock column set by MeetmeDataHelper is written, leaving the rest of the room
        // row as it was.
        ContentValues cv = MeetmeDataHelper.createConfRoomLockStateUpdateValues(status);
        db.update(TABLE_CONFERENCE_ROOM, cv, where, whereArgs);
    }

    /**
     * 更新 會議加入狀態
     *
     * @param ctx
     * @param isDone true:為加入完成
     */
    public static void updateConfRoomInitDoneState(Context ctx, long roomId, boolean isDone) {
        _log("UCDBConf", "updateConfRoomInitDoneState...." + "roomId:" + roomId + ", isDone:" + isDone);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        String where = "roomId = ?";
        String[] whereArgs = {String.valueOf(roomId)};
        // Writes the flag that getAllStaticConfRooms filters on with initDone = 1 and that
        // isConfInitDone reads back.
        ContentValues cv = MeetmeDataHelper.createConfRoomIsDoneUpdateValues(isDone);
        db.update(TABLE_CONFERENCE_ROOM, cv, where, whereArgs);
    }

    /**
     * 確認會議是否加入完成
     *
     * @param ctx
     * @param liteConferenceRoom
     */
    public static boolean isConfInitDone(Context ctx, LiteConferenceRoom liteConferenceRoom) {
        _log("UCDBConf", "updateConfRoom...." + liteConferenceRoom);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        String where = "roomId = ?";
        String[] whereArgs = {String.valueOf(liteConferenceRoom.getRoomId())};
        // Only the initDone column is fetched, so the cursor holds one column at index 0.
        String[] confColumns = {"initDone"};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM, confColumns, where, whereArgs, null, null, null, null);) {
            if (cursor.moveToFirst()) {
                // Any nonzero value counts as done; for example 1 gives true and 0 gives false.
                return cursor.getInt(0) != 0;
            }
        }
        // A room with no row is reported as not done rather than raising an error.
        return false;
    }

    /**
     * 刪除 LiteConferenceRoom
     *
     * @param ctx
     * @param roomId
     */
    public static void deleteConfRoom(Context ctx, Long roomId) {
        _log("UCDBConf", "deleteConfRoom...." + roomId);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        String where = "roomId = ?";
        String[] whereArgs = {String.valueOf(roomId)};
        // Removes only the room row; the room's users stay in the user table until
        // deleteAllConfRoomUsers(ctx, roomId) runs.
        db.delete(TABLE_CONFERENCE_ROOM, where, whereArgs);
    }

    /**
     * 刪除 所有 LiteConferenceRoom 及 LiteConferenceRoomUser
     *
     * @param ctx
     */
    public static void deleteAllConfRooms(Context ctx) {
        _log("UCDBConf", "deleteAllConfRooms....");
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        // Rooms are cleared first and users second, as two separate statements; if the second
        // fails, the room table is already empty.
        db.delete(TABLE_CONFERENCE_ROOM, null, null);
        db.delete(TABLE_CONFERENCE_ROOM_USER, null, null);
    }

    /**
     * 刪除 所有 LiteConferenceRoomUser
     *
     * @param ctx
     */
    public static void deleteAllConfRoomUsers(Context ctx) {
        _log("UCDBConf", "deleteAllConfRoomUsers....");
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        // Clears every user of every room but leaves the room rows in place.
        db.delete(TABLE_CONFERENCE_ROOM_USER, null, null);
    }

    /**
     * 刪除 指定 roomId 下的 LiteConferenceRoomUser
     *
     * @param ctx
     * @param roomId
     */
    public static void deleteAllConfRoomUsers(Context ctx, long roomId) {
        _log("UCDBConf", "deleteAllConfRoomUsers...." + roomId);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        String where = "roomId=?";
        String[] whereArgs = {String.valueOf(roomId)};
        // Removes only the users of the given room; other rooms' members and the room row itself
        // are kept.
        db.delete(TABLE_CONFERENCE_ROOM_USER, where, whereArgs);
    }

    /**
     * 依roomId, 判断是否有这笔会议资料
     *
     * @param ctx
     * @param roomId
     * @return
     */
    public static boolean existMeetmeById(Context ctx, Long roomId) {
        _log("UCDBConf", "existMeetmeById...." + roomId);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        String where = "roomId=?";
        String[] whereArgs = {String.valueOf(roomId)};
        // queryNumEntries counts matching rows without building objects, so any count of one or
        // more gives true.
        return DatabaseUtils.queryNumEntries(db, TABLE_CONFERENCE_ROOM, where, whereArgs) > 0;
    }

    /**
     * insert LiteConferenceRoomUser
     *
     * @param ctx
     * @param roomId
     * @param liteConferenceUserStatus
     */
    public static void addConfRoomUser(Context ctx, Long roomId,
                                       LiteConferenceUserStatus liteConferenceUserStatus) {
        _log("UCDBConf", "addConfRoomUser...." + roomId + "," + liteConferenceUserStatus);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        // The roomId is passed separately because the user status object itself is not where this
        // row gets its room link.
        ContentValues cv = MeetmeDataHelper.createConfRoomUserAddValues(roomId, liteConferenceUserStatus);
        db.insert(TABLE_CONFERENCE_ROOM_USER, null, cv);
    }

    /**
     * 依roomId&userNo, 查 LiteConferenceUserStatus
     *
     * @param ctx
     * @param roomId
     * @param userNo
     * @return
     */
    public static LiteConferenceUserStatus getConfRoomUser(Context ctx, long roomId, String userNo) {
        _log("UCDBConf", "getConfRoomUser...." + roomId + "," + userNo);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        // A user row is identified by the pair of userNo and roomId, so the same userNo may appear
        // once in each of several rooms.
        String where = "userNo=? and roomId =?";
        String[] whereArgs = {userNo, String.valueOf(roomId)};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM_USER, MeetmeDataHelper.confUsersSelectColumns, where,
                whereArgs, null, null, null, null);) {
            // First matching row only, or null when this user is not in this room.
            if (cursor.moveToFirst()) {
                LiteConferenceUserStatus liteConferenceUserStatus = new LiteConferenceUserStatus();
                MeetmeDataHelper.setConfUserStatusValue(cursor, liteConferenceUserStatus);
                return liteConferenceUserStatus;
            }
        }
        return null;
    }

    /**
     * update LiteConferenceRoomUser
     *
     * @param ctx
     * @param roomId
     * @param liteConferenceUserStatus
     */
    public static void updateConfRoomUser(Context ctx, Long roomId,
                                          LiteConferenceUserStatus liteConferenceUserStatus) {
        _log("UCDBConf", "updateConfRoomUser...." + roomId + "," + liteConferenceUserStatus);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        String where = "userNo=? and roomId =?";
        // The userNo is taken from the status object, not passed in, so that object must already
        // carry the user number of the row to change.
        String[] whereArgs = {liteConferenceUserStatus.getUserNo(), String.valueOf(roomId)};
        ContentValues cv = MeetmeDataHelper.createConfRoomUserUpdateValues(liteConferenceUserStatus);
        db.update(TABLE_CONFERENCE_ROOM_USER, cv, where, whereArgs);
    }

    /**
     * 依userNo, 刪除 LiteConferenceRoomUser
     *
     * @param ctx
     * @param roomId
     * @param userNos
     */
    public static void leaveConfRoomUser(Context ctx, Long roomId, Set<String> userNos) {
        _log("UCDBConf", "leaveConfRoomUser...." + "roomId: " + roomId + ", userNum: " + userNos);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        // Every listed userNo in the given room is deleted in one statement; the IN list text
        // comes from the UCDBBase helper and only roomId is bound.
        String where = "userNo IN (" + jidsStrToQueryStr(userNos) + ")" + " and roomId =?";
        String[] whereArgs = {String.valueOf(roomId)};
        db.delete(TABLE_CONFERENCE_ROOM_USER, where, whereArgs);
    }

    /**
     * 依 employeeDbId, 刪除 LiteConferenceRoomUser
     *
     * @param ctx
     * @param roomId
     * @param employeeDbId
     */
    public static void leaveConfRoomByEmployeeId(Context ctx, Long roomId, long employeeDbId) {
        _log("UCDBConf", "leaveConfRoomByEmployeeId...." + "roomId: " + roomId);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        String where = "callerType =? and callerDbId =? and roomId =?";
        // Matches only rows whose callerType is the literal EMPLOYEE, so rows of the same
        // callerDbId under another caller type are kept.
        String[] whereArgs = {"EMPLOYEE", String.valueOf(employeeDbId), String.valueOf(roomId)};
        db.delete(TABLE_CONFERENCE_ROOM_USER, where, whereArgs);
    }

    /**
     * 依userNo, 切換 LiteConferenceRoomUser 麥克風狀態
     *
     * @param ctx
     * @param roomId
     * @param userNos
     * @param muted
     */
    public static void muteConfRoomUser(Context ctx, Long roomId, Set<String> userNos, boolean muted) {
        _log("UCDBConf", "muteConfRoomUser...." + "roomId: " + roomId + ", userNum: " + userNos);
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getWritableDatabase();
        // One update covers every listed user in the room, matched the same way as in
        // leaveConfRoomUser.
        String where = "userNo IN (" + jidsStrToQueryStr(userNos) + ")" + " and roomId =?";
        String[] whereArgs = {String.valueOf(roomId)};
        ContentValues values = new ContentValues();
        // The muted flag picks which text value goes into the muted column; how that value is read
        // back is up to MeetmeDataHelper.setConfUserStatusValue.
        if (muted) {
            values.put("muted", "1");
        } else {
            values.put("muted", "");
        }
        db.update(TABLE_CONFERENCE_ROOM_USER, values, where, whereArgs);
    }

    /**
     * 依 roomId, 查詢所有 LiteConferenceUserStatus
     *
     * @param ctx
     * @param roomIds = "IN (1234,1235,1236)"
     * @return
     */
    public static Map<Long, List<LiteConferenceUserStatus>> getConfRoomUsersByRoomIdSet(Context ctx, Set<Long> roomIds) {
        _log("UCDBConf", "getConfRoomUsersByRoomIdSet...." + roomIds);
        Map<Long, List<LiteConferenceUserStatus>> confRoomUsersMap = new HashMap<Long, List<LiteConferenceUserStatus>>();
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        // All room ids are inserted into the SQL text by jidsLongToQueryStr, so the query has no
        // bound arguments and whereArgs is null.
        String where = "roomId IN (" + jidsLongToQueryStr(roomIds) + ")";
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM_USER, MeetmeDataHelper.confUsersSelectColumns, where,
                null, null, null, null, null);) {
            if (cursor.moveToFirst()) {
                do {
                    LiteConferenceUserStatus liteConferenceUserStatus = new LiteConferenceUserStatus();
                    // The mapper fills the status object and returns the row's roomId, which
                    // serves as the grouping key.
                    Long roomId = MeetmeDataHelper.setConfUserStatusValue(cursor, liteConferenceUserStatus);
                    // Rows are grouped into one list per room; for example rows with roomIds 7, 7
                    // and 9 give {7: [first, second], 9: [third]}, and a requested room with no
                    // users gets no key at all rather than an empty list.
                    List<LiteConferenceUserStatus> list = confRoomUsersMap.get(roomId);
                    if (list == null) {
                        list = new ArrayList<LiteConferenceUserStatus>();
                        confRoomUsersMap.put(roomId, list);
                    }
                    list.add(liteConferenceUserStatus);
                } while (cursor.moveToNext());
            }
        }
        return confRoomUsersMap;
    }

    /**
     * 依 roomId, 查詢所有 LiteConferenceUserStatus
     *
     * @param ctx
     * @param roomId
     * @return
     */
    public static List<LiteConferenceUserStatus> getConfRoomUsers(Context ctx, Long roomId) {
        _log("UCDBConf", "getConfRoomUsers...." + roomId);
        List<LiteConferenceUserStatus> confRoomUsers = new ArrayList<LiteConferenceUserStatus>();
        SQLiteDatabase db = UCDBHelper.getInstance(ctx).getReadableDatabase();
        String where = "roomId=?";
        String[] whereArgs = {String.valueOf(roomId)};
        try (Cursor cursor = db.query(TABLE_CONFERENCE_ROOM_USER, MeetmeDataHelper.confUsersSelectColumns, where,
                whereArgs, null, null, null, null);) {
            // Collects every user of the room in cursor order; a room with no users yields an
            // empty list, never null.
            if (cursor.moveToFirst()) {
                do {
                    LiteConferenceUserStatus liteConferenceUserStatus = new LiteConferenceUserStatus();
                    MeetmeDataHelper.setConfUserStatusValue(cursor, liteConferenceUserStatus);
                    confRoomUsers.add(liteConferenceUserStatus);
                } while (cursor.moveToNext());
            }
        }
        return confRoomUsers;
    }
}
