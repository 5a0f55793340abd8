/*
 * Stores chat rooms and their member lists in two SQLite tables, ChatRoom and ChatRoomParticipant,
 * linked only by the text chatRoomId with no key or constraint between them. The two create
 * methods take the database directly and build the tables; every other method gets its database
 * from UCDBHelper through the Context and runs one query, insert, update or delete. Room rows
 * carry subject, type, pin flag and a member timestamp, while participant rows carry role and jid
 * per room. Removing a room row leaves its participant rows until deleteChatRoomParticipants is
 * called, and deleteAllChatRooms empties both tables. A phone number can be matched against the
 * endings of room ids through existPhoneHistoryByNumber and tryToMatchPhone.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UCDBChatRoom extends UCDBBase {

    /**
     * The table names are also written out literally in the raw SQL of findThreeWayCallingChatRoom
     * and hasParticipantChatRoomIds, so renaming a table means changing those strings as well.
     */
    public static final String TABLE_CHAT_ROOM = "ChatRoom";
    public static final String TABLE_CHAT_ROOM_PARTICIPANT = "ChatRoomParticipant";

    /**
     * No primary key or unique constraint is declared, so the same chatRoomId can be inserted
     * twice; getChatRoom then reads only the first match. memberTimestamp defaults to -1, the same
     * value getMemberTimestamp returns when no row exists.
     */
    public static void createChatRoomTable(SQLiteDatabase db) {
        StringBuilder createChatRoom = new StringBuilder();
        createChatRoom.append("CREATE TABLE ").append(TABLE_CHAT_ROOM).append("(")
                .append("chatRoomId").append(" TEXT,")
                .append("subject").append(" TEXT,")
                .append("subjectOwnerId").append(" TEXT,")
                .append("type").append(" INTEGER,")
                .append("errorMsg").append(" TEXT,")
                .append("lastNotifyTime").append(" INTEGER DEFAULT 0,")
                .append("memberTimestamp").append(" INTEGER DEFAULT -1,")
                .append("onTop").append(" TINYINT DEFAULT 0")
                .append(")");
        db.execSQL(createChatRoom.toString());
    }

    /**
     * No uniqueness is declared on chatRoomId plus jid. No method here writes status, so rows
     * added by addChatRoomParticipant leave it NULL.
     */
    public static void createChatRoomParticipantTable(SQLiteDatabase db) {
        StringBuilder createChatRoomParticipant = new StringBuilder();
        createChatRoomParticipant.append("CREATE TABLE ").append(TABLE_CHAT_ROOM_PARTICIPANT).append("(")
                .append("chatRoomId").append(" TEXT,")
                .append("role").append(" INTEGER,")
                .append("jid").append(" TEXT,")
                .append("status").append(" INTEGER")
                .append(")");
        db.execSQL(createChatRoomParticipant.toString());
    }

    /**
     * The boolean is stored as 1 or 0; if no room has this id, the update changes nothing.
     */
    public static void updateChatRoomOnTopFlag(Context ctx, String chatRoomId, boolean onTop) {
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("onTop", onTop ? 1 : 0);
        db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
    }

    public static boolean existChatRoomParticipantById(Context ctx, String chatRoomId, String jid) {
        _log("UCDBChatRoom", "existChatRoomParticipantById...." + chatRoomId + "," + jid);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Counts the matching rows, so a jid stored twice for one room still gives true.
        long cnt = DatabaseUtils.queryNumEntries(db, TABLE_CHAT_ROOM_PARTICIPANT, "chatRoomId=? and jid=?",
                new String[]{chatRoomId, jid});
        return cnt > 0;
    }

    /**
     * Inserts without checking for an existing row, so calling this twice for the same room and
     * jid stores two rows, which raises the per-room counts that findThreeWayCallingChatRoom
     * compares against.
     */
    public static void addChatRoomParticipant(Context ctx, String chatRoomId, int role, String jid) {
        _log("UCDBChatRoom", "addChatRoomParticipant...." + chatRoomId + "," + jid);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chatRoomId", chatRoomId);
        values.put("role", role);
        values.put("jid", jid);
        db.insert(TABLE_CHAT_ROOM_PARTICIPANT, null, values);
    }

    /**
     * Groups the jids by room in one query; rooms with no participant rows are simply absent from
     * the map, and jid order follows the cursor, which has no ORDER BY.
     */
    public static Map<String, List<String>> findChatRoomParticipants(Context ctx, Set<String> chatRoomIds) {
        _log("UCDBChatRoom", "findChatRoomParticipants...." + chatRoomIds);
        Map<String, List<String>> chatRoomParticipantsMap = new HashMap<>();
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The ids are spliced into the SQL text through jidsStrToQueryStr rather than bound, which
        // is why selectionArgs below is null.
        String sql = "chatRoomId IN (" + jidsStrToQueryStr(chatRoomIds) + ")";
        try (Cursor cursor = db.query(TABLE_CHAT_ROOM_PARTICIPANT, new String[]{"chatRoomId", "jid"}, sql, null, null,
                null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    String chatRoomId = cursor.getString(0);
                    // Creates a room's list on first sight, e.g. rows (r1,a), (r2,b), (r1,c) give
                    // {r1:[a,c], r2:[b]}.
                    List<String> participants = chatRoomParticipantsMap.get(chatRoomId);
                    if (participants == null) {
                        participants = new ArrayList<>();
                        chatRoomParticipantsMap.put(chatRoomId, participants);
                    }
                    participants.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        }
        return chatRoomParticipantsMap;
    }

    /**
     * 根據參數jid，找到同時包含jid的群組ID
     */
    public static String findThreeWayCallingChatRoom(Context ctx, Set<String> chatRoomIds) {
        _log("UCDBChatRoom", "findThreeWayCallingChatRoom...." + chatRoomIds);
        ArrayList<String> list = new ArrayList<>();
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The set size is used as the exact member count a room must have, both in total and among
        // the given jids.
        int cCount = chatRoomIds.size();
        String chatRoomId;
        // The inner query keeps rooms with exactly cCount participant rows; the outer one keeps
        // rooms where all cCount rows have a jid from the set. For {a,b,c}: a room with a,b,c
        // passes, one with a,b,d has only two matches, and one with a,b,c,d has four rows in
        // total, so both fail.
        String sql = "select chatRoomId from ChatRoomParticipant where jid in (" + jidsStrToQueryStr(chatRoomIds)
                + ") and chatRoomId in (select chatRoomId from ChatRoomParticipant group by chatRoomId having count(chatRoomId)="
                + cCount + ") group by chatRoomId having count(chatRoomId)=" + cCount + "";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Log.i("UCDBChatRoom", "chatRoomId:" + cursor.getString(0));
                    chatRoomId = cursor.getString(0);
                    // Blank ids are dropped so getChatRoom is only called for real ids.
                    if (StringUtils.isNotBlank(chatRoomId)) {
                        list.add(chatRoomId);
                    }
                } while (cursor.moveToNext());
            }
        }
        // Each candidate is loaded separately and the first with type 1 wins; candidate order is
        // whatever GROUP BY yields, and null is returned when none has type 1 or none matched.
        for (String rmId : list) {
            ChatRoomInfo chatRoomInfo = getChatRoom(ctx, rmId);
            if (chatRoomInfo != null) {
                if (chatRoomInfo.getType() == 1) {
                    chatRoomId = rmId;
                    return chatRoomId;
                }
            }
        }
        return null;
    }

    /**
     * Single-room form of the lookup; returns an empty list when the room has no participant rows.
     */
    public static ArrayList<String> findChatRoomParticipants(Context ctx, String chatRoomId) {
        _log("UCDBChatRoom", "findChatRoomParticipants...." + chatRoomId);
        ArrayList<String> chatRoomParticipants = new ArrayList<>();
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_CHAT_ROOM_PARTICIPANT, new String[]{"jid"}, "chatRoomId=?",
                new String[]{chatRoomId}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    chatRoomParticipants.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        return chatRoomParticipants;
    }

    /**
     * Joins Contact (A) with participants (B) on jid, so participants with no Contact row are left
     * out. jids and ids are output lists, cleared and refilled so that index i in each matches the
     * i-th returned contact.
     */
    public static List<LiteContact> findChatRoomParticipantsWithoutNumber(Context ctx, String chatRoomId,
                                                                          List<String> jids, List<Long> ids) {
        _log("UCDBChatRoom", "findChatRoomParticipantsWithoutNumber ......... " + chatRoomId);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        for (String column : ContactDataHelper.contactSelectColumns) {
            sql.append(" ").append("A.").append(column).append(",");
        }
        // Overwrites the comma after the last column with a space, e.g. "SELECT  A.x, A.y,"
        // becomes "SELECT  A.x, A.y ".
        sql.replace(sql.length() - 1, sql.length(), " ");
        sql.append(" FROM ").append("Contact").append(" A,").append(TABLE_CHAT_ROOM_PARTICIPANT).append(" B WHERE ");
        sql.append("B.").append("chatRoomId").append("=? AND A.").append("jid").append("=B.").append("jid");
        List<LiteContact> contacts;
        try (Cursor cursor = db.rawQuery(sql.toString(), new String[]{chatRoomId})) {
            contacts = new ArrayList<>(cursor.getCount());
            // The output lists are cleared only after the query has run, so if rawQuery throws
            // they keep their old contents.
            jids.clear();
            ids.clear();
            if (cursor.moveToFirst()) {
                do {
                    LiteContact contact = new LiteContact();
                    ContactDataHelper.setContactValue(cursor, contact);
                    contacts.add(contact);
                    jids.add(contact.getJid());
                    // -1 stands in for a missing id so ids stays the same length as jids and
                    // contacts.
                    if (contact.getId() != null) {
                        ids.add(contact.getId());
                    } else {
                        ids.add(-1L);
                    }
                } while (cursor.moveToNext());
            }
        }
        return contacts;
    }

    /**
     * Removes every participant row of the room but leaves the ChatRoom row itself.
     */
    public static void deleteChatRoomParticipants(Context ctx, String chatRoomId) {
        _log("UCDBChatRoom", "deleteChatRoomParticipants...." + chatRoomId);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "chatRoomId=?";
        db.delete(TABLE_CHAT_ROOM_PARTICIPANT, sql, new String[]{chatRoomId});
    }

    /**
     * Deletes all rows matching the pair, including duplicates left by repeated adds.
     */
    public static void deleteChatRoomParticipant(Context ctx, String chatRoomId, String jid) {
        _log("UCDBChatRoom", "deleteChatRoomParticipant...." + chatRoomId + "," + jid);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "chatRoomId=? and jid=?";
        db.delete(TABLE_CHAT_ROOM_PARTICIPANT, sql, new String[]{chatRoomId, jid});
    }

    /**
     * onTop and memberTimestamp are not set, so they take their column defaults of 0 and -1;
     * lastNotifyTime is written as 0 explicitly. There is no existence check, so adding an
     * existing id creates a second row.
     */
    public static void addChatRoom(Context ctx, ChatRoomInfo chatRoom) {
        _log("UCDBChatRoom", "addChatRoom...." + chatRoom);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("chatRoomId", chatRoom.getChatRoomId());
        values.put("subject", chatRoom.getSubject());
        values.put("type", chatRoom.getType());
        values.put("errorMsg", chatRoom.getErrorMsg());
        values.put("subjectOwnerId", chatRoom.getSubjectOwnerId());
        values.put("lastNotifyTime", 0);
        db.insert(TABLE_CHAT_ROOM, null, values);
    }

    public static ChatRoomInfo getChatRoom(Context ctx, String chatRoomId) {
        _log("UCDBChatRoom", "getChatRoom...." + chatRoomId);
        ChatRoomInfo chatRoomInfo = null;
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only the first matching row is mapped; null is returned when the id is unknown.
        try (Cursor cursor = db.query(TABLE_CHAT_ROOM, ChatDataHelper.chatRoomSelectColumns, "chatRoomId=?",
                new String[]{chatRoomId}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                chatRoomInfo = new ChatRoomInfo();
                ChatDataHelper.setChatRoomValue(cursor, chatRoomInfo);
            }
        }
        return chatRoomInfo;
    }

    public static long getMemberTimestamp(Context context, String chatRoomId) {
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Returns -1 both for an unknown room and for a room whose timestamp was never set, since
        // -1 is also the column default.
        try (Cursor cursor = db.query(true, TABLE_CHAT_ROOM, new String[]{"memberTimestamp"}, "chatRoomId=?",
                new String[]{chatRoomId}, null, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getLong(0);
        }
    }

    /**
     * If the room row does not exist nothing is written, and getMemberTimestamp keeps returning
     * -1.
     */
    public static void setMemberTimestamp(Context context, String chatRoomId, long memberTimestamp) {
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("memberTimestamp", memberTimestamp);
        db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
    }

    /**
     * Returns rooms of type 1 or 2; the types are bound as text, and the INTEGER column's affinity
     * makes "1" compare equal to 1.
     */
    public static List<ChatRoomInfo> getMultiChatRooms(Context ctx) {
        _log("UCDBChatRoom", "getMultiChatRooms....");
        List<ChatRoomInfo> list = new ArrayList<>();
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "type=? or type=?";
        try (Cursor cursor = db.query(TABLE_CHAT_ROOM, ChatDataHelper.chatRoomSelectColumns, sql,
                new String[]{String.valueOf(1), String.valueOf(2)}, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    ChatRoomInfo chatRoom = new ChatRoomInfo();
                    ChatDataHelper.setChatRoomValue(cursor, chatRoom);
                    list.add(chatRoom);
                } while (cursor.moveToNext());
            }
        }
        return list;
    }

    /**
     * Despite the parameter name, the values are matched against ChatRoom.chatRoomId, not the
     * participant table, so they must be room ids. A null or empty set returns an empty list
     * without touching the database.
     */
    public static List<ChatRoomInfo> getChatRoomsByContactJids(Context ctx, Set<String> participants) {
        List<ChatRoomInfo> list = new ArrayList<>();
        if (participants != null && !participants.isEmpty()) {
            UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "chatRoomId IN (" + jidsStrToQueryStr(participants) + ")";
            try (Cursor cursor = db.query(TABLE_CHAT_ROOM, ChatDataHelper.chatRoomSelectColumns, sql, null, null, null,
                    null, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        ChatRoomInfo chatRoom = new ChatRoomInfo();
                        ChatDataHelper.setChatRoomValue(cursor, chatRoom);
                        list.add(chatRoom);
                    } while (cursor.moveToNext());
                }
            }
        }
        return list;
    }

    /**
     * Sets the subject and its owner together; the overload below changes the subject and leaves
     * subjectOwnerId as stored.
     */
    public static void updateChatRoomSubject(Context ctx, String chatRoomId, String subject, String subjectOwnerId) {
        _log("UCDBChatRoom", "updateChatRoomSubject...." + chatRoomId + "," + subject + "," + subjectOwnerId);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        values.put("subjectOwnerId", subjectOwnerId);
        db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
    }

    public static void updateChatRoomSubject(Context ctx, String chatRoomId, String subject) {
        _log("UCDBChatRoom", "updateChatRoomSubject...." + chatRoomId + "," + subject);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("subject", subject);
        db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{chatRoomId});
    }

    /**
     * Only the room row is removed; call deleteChatRoomParticipants to drop its members too.
     */
    public static void deleteChatRoom(Context ctx, String chatRoomId) {
        _log("UCDBChatRoom", "deleteChatRoom...." + chatRoomId);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "chatRoomId =?";
        db.delete(TABLE_CHAT_ROOM, sql, new String[]{chatRoomId});
    }

    /**
     * The type decides inclusion in getMultiChatRooms (types 1 and 2) and in the result of
     * findThreeWayCallingChatRoom (type 1 only).
     */
    public static void updateChatRoomType(Context ctx, String rmId, int type) {
        _log("UCDBChatRoom", "updateChatRoomType single...." + rmId + "," + type);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("type", type);
        db.update(TABLE_CHAT_ROOM, values, "chatRoomId=?", new String[]{rmId});
    }

    /**
     * The two deletes run as separate statements with no transaction, so a failure after the first
     * leaves participant rows without rooms.
     */
    public static void deleteAllChatRooms(Context ctx) {
        _log("UCDBChatRoom", "deleteAllChatRooms ......... ");
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_CHAT_ROOM, null, null);
        db.delete(TABLE_CHAT_ROOM_PARTICIPANT, null, null);
    }

    public static String existPhoneHistoryByNumber(Context ctx, String number) {
        _log("UCDBChatRoom", "existPhoneHistoryByNumber...." + number);
        String pureNumber = PhoneNoUtil.cleanPhoneNo(number);
        if (StringUtils.isBlank(pureNumber)) {
            return null;
        }
        // A cleaned number of 8 digits or fewer is tried once, as is.
        if (pureNumber.length() <= 8) {
            return tryToMatchPhone(ctx, pureNumber);
        } else {
            // try progressively shorter trailing digits, down to 8
            int length = pureNumber.length();
            // The length passed to PhoneNoUtil.getLastDigit falls from the full length down to 8,
            // and the first match wins, so longer endings are preferred; a 10-digit number gives
            // at most three lookups with lengths 10, 9 and 8.
            while (length >= 8) {
                String guessNumber = PhoneNoUtil.getLastDigit(pureNumber, length);
                String rmId = tryToMatchPhone(ctx, guessNumber);
                if (null != rmId) {
                    return rmId;
                } else {
                    length--;
                }
            }

        }
        return null;
    }

    /**
     * Only the first row the suffix match returns is used; with no ORDER BY, which room that is
     * when several match is not fixed.
     */
    public static String tryToMatchPhone(Context ctx, String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Suffix match, so this finds a room whose id ends with the number.
        try (Cursor cursor = db.query(TABLE_CHAT_ROOM, new String[]{"chatRoomId"}, "chatRoomId like ?",
                new String[]{"%" + number}, null, null, null, null)) {
            String ret;
            if (cursor.moveToFirst()) {
                ret = cursor.getString(0);
                // Ids holding the "_@@_" marker are cut to their last segment, e.g. "x_@@_0912"
                // gives "0912"; other ids are returned whole.
                if (ret.contains("_@@_")) {
                    String[] split = ret.split("_@@_");
                    ret = split[split.length - 1];
                }
            } else
                return null;
            return ret;
        }
    }

    public static boolean existChatRoomById(Context ctx, String chatRoomId) {
        _log("UCDBChatRoom", "existChatRoomById...." + chatRoomId);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // True when at least one room row has this id, duplicates included.
        long cnt = DatabaseUtils.queryNumEntries(db, TABLE_CHAT_ROOM, "chatRoomId=?", new String[]{chatRoomId});
        return cnt > 0;
    }

    public static boolean hasParticipants(Context ctx, String chatRoomId) {
        _log("UCDBChatRoom", "isJoinChatRoomNow...." + chatRoomId);
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Counts participant rows only, so a room row with no members gives false.
        long cnt = DatabaseUtils.queryNumEntries(db, TABLE_CHAT_ROOM_PARTICIPANT,
                "chatRoomId=?", new String[]{chatRoomId});
        return cnt > 0;
    }

    public static Set<String> hasParticipantChatRoomIds(Context ctx) {
        _log("UCDBChatRoom", "isJoinChatRoomNow....");
        Set<String> conferencePjids = new HashSet<>();
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Every group has at least one row, so the HAVING clause keeps them all and the result is
        // each distinct non-blank chatRoomId in the participant table.
        String sql = "select chatRoomId from ChatRoomParticipant group by chatRoomId having count(chatRoomId)>0";
        String chatRoomId;
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                do {
                    chatRoomId = cursor.getString(0);
                    if (StringUtils.isNotBlank(chatRoomId)) {
                        conferencePjids.add(chatRoomId);
                    }
                } while (cursor.moveToNext());
            }
        }
        return conferencePjids;
    }

    public static List<String> findPhoneAddressBookChatRoomJids(Context ctx) {
        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        List<String> list = new ArrayList<>();
        // A distinct query on room ids ending in "@mobilecontact"; the leading % makes it a suffix
        // match, and the ids come back unchanged.
        try (Cursor cursor = dbHelper.getReadableDatabase()
                .query(true, TABLE_CHAT_ROOM, new String[]{"chatRoomId"},
                        "chatRoomId like ?", new String[]{"%@mobilecontact"},
                        null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }
        return list;
    }
}
