/*
 * Keeps voice message records in one SQLite table, VoiceMessage, through static methods that each
 * fetch the shared UCDBHelper database and run a single statement. Field mapping is delegated to
 * ContactDataHelper: createVocieValues builds the insert values, and setVoiceValue fills a
 * VoiceItem from a cursor. Most lookups key rows by the pair of id and type, while some updates
 * and deletes match on id alone or on chatPocketId. listen and read hold 0 or 1 flags, and the
 * unread counts test listen.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.mobile.ezuc.bean.VoiceItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UCDBVoiceMsg extends UCDBBase {
    public static final String TABLE_VOICE = "VoiceMessage";

    /**
     * The table has no primary key or unique constraint, so the same id can appear in several
     * rows, e.g. once per type. id is TEXT and is compared against the string form of a number.
     */
    public static void createVoiceTable(SQLiteDatabase database) {
        String createTableSQL = "CREATE TABLE " + TABLE_VOICE + "("
                + "id" + " TEXT,"
                + "callerType" + " TEXT,"
                + "startTime" + " INTEGER,"
                + "endTime" + " INTEGER,"
                + "callerDbId" + " TEXT,"
                + "listen" + " INTEGER DEFAULT 0,"
                + "read" + " INTEGER DEFAULT 0,"
                + "callerIdName" + " TEXT,"
                + "callerIdNumber" + " TEXT,"
                + "callerSite" + " TEXT,"
                + "type" + " TEXT,"
                + "url" + " TEXT,"
                + "chatPocketId" + " TEXT,"
                + "outboundTrunk" + " INTEGER DEFAULT 0)";
        database.execSQL(createTableSQL);
    }

    /**
     * Lists every column in CREATE TABLE order, so a cursor from this projection and one from a
     * null projection (all columns) give setVoiceValue the same positions.
     */
    public static final String[] voiceSelectColumns = {
            "id", "callerType", "startTime",
            "endTime", "callerDbId", "listen",
            "read", "callerIdName", "callerIdNumber",
            "callerSite", "type", "url",
            "chatPocketId", "outboundTrunk"};

    public static VoiceItem getVoiceItemByPacketId(Context context, String pktId) {
        _log("UCDBVoiceMsg", "getVoiceItemByPacketId...." + pktId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // String.valueOf turns a null pktId into the text "null", so a null argument matches rows
        // holding that text, not rows whose chatPocketId is SQL NULL.
        try (Cursor cursor = db.query(TABLE_VOICE, voiceSelectColumns,
                "chatPocketId" + "=?",
                new String[]{String.valueOf(pktId)}, null, null, null, null)) {

            if (!cursor.moveToFirst()) {
                return null;
            }

            VoiceItem item = new VoiceItem();
            ContactDataHelper.setVoiceValue(cursor, item);
            return item;
        }
    }

    public static VoiceItem getVoiceItem(Context context, Long vmId, int vmType) {
        _log("UCDBVoiceMsg", "getVoiceItem...." + vmId);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getReadableDatabase();
        // Both id and type are bound as strings, e.g. vmId 42 and vmType 1 become "42" and "1".
        // The first matching row is returned, or null if none matches.
        try (Cursor cursor = db.query(TABLE_VOICE, voiceSelectColumns,
                "id" + "=? And " + "type" + "=?",
                new String[]{String.valueOf(vmId), String.valueOf(vmType)}, null, null, null, null)) {

            if (!cursor.moveToFirst()) {
                return null;
            }

            VoiceItem item = new VoiceItem();
            ContactDataHelper.setVoiceValue(cursor, item);
            return item;
        }
    }

    /**
     * Always adds a new row; since the table has no key, adding the same message twice stores two
     * rows.
     */
    public static void addVoiceItem(Context context, VoiceItem voice) {
        _log("UCDBVoiceMsg", "addVoiceItem....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = ContactDataHelper.createVocieValues(voice);
        db.insert(TABLE_VOICE, null, values);
    }

    public static void deleteVoiceItem(Context context, String idStr, int vmType) {
        _log("UCDBVoiceMsg", "deleteVoiceItem....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Splits idStr on commas, trims each piece and drops duplicates, e.g. "12, 15,12" becomes
        // the set {"12", "15"}.
        Set<String> idSets = new HashSet<>();
        for (String s : idStr.split(",")) {
            idSets.add(s.trim());
        }
        // The id set goes into the IN list through jidsStrToQueryStr, and only the type is a bound
        // argument; a row is removed only when both its id and its type match.
        db.delete(TABLE_VOICE, "id" + " IN ( " +
                        jidsStrToQueryStr(idSets) + " ) And " + "type" + "=?",
                new String[]{String.valueOf(vmType)});
    }

    public static void deleteVoiceItem(Context context, long vmId, int vmType) {
        _log("UCDBVoiceMsg", "deleteVoiceItem....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Single-id form of the delete above; rows with the same id but another type are left
        // alone.
        db.delete(TABLE_VOICE, "id" + "=? And " + "type" + "=?",
                new String[]{String.valueOf(vmId), String.valueOf(vmType)});
    }

    public static void updateVoiceItem(Context context, String idStr, int vmType, boolean read, boolean listen) {
        _log("UCDBVoiceMsg", "updateVoiceItem....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Same comma split and de-duplication as in deleteVoiceItem.
        Set<String> idSets = new HashSet<>();
        for (String s : idStr.split(",")) {
            idSets.add(s.trim());
        }
        String whereClause = "id" + " IN ( " + jidsStrToQueryStr(idSets) + " ) And " + "type" + "=?";
        String[] whereArgs = new String[]{String.valueOf(vmType)};
        ContentValues values = new ContentValues();
        // Both flags are written on each matching row of this type, e.g. read true and listen
        // false store 1 and 0.
        values.put("read", read ? 1 : 0);
        values.put("listen", listen ? 1 : 0);
        db.update(TABLE_VOICE, values, whereClause, whereArgs);
    }

    public static long getMaxVoiceRecordTimestamp(Context context) {
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        // Returns the largest startTime across all types; MAX yields one row, so -1 comes back
        // only if the cursor has none.
        String rawQuery = "SELECT MAX(" + "startTime" + ") FROM " + TABLE_VOICE;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(rawQuery, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        }
    }

    public static int getVoiceUnreadCount(Context context, int vmType) {
        _log("UCDBVoiceMsg", "getVoiceUnreadCount....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Counts messages of one type whose listen flag is still 0; the read column plays no part.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_VOICE,
                "type" + " =? And " + "listen" + " = ?",
                new String[]{String.valueOf(vmType), String.valueOf(0)});
    }

    public static int getVoiceUnreadCount(Context context) {
        _log("UCDBVoiceMsg", "getVoiceUnreadCount....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Same count over types 0, 1 and 2 together; those type values are written into the SQL,
        // and only the listen value is bound.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_VOICE,
                "type" + " in (0,1,2) And " + "listen" + " = ?",
                new String[]{String.valueOf(0)});
    }

    public static int getVoiceUnreadCount(Context context, int vmType, long time) {
        _log("UCDBVoiceMsg", "getVoiceUnreadCount....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Adds a strict startTime > time filter, so a message whose startTime equals time is not
        // counted.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_VOICE,
                "type" + " =? And "
                        + "listen" + " = ? And "
                        + "startTime" + "> ?",
                new String[]{String.valueOf(vmType), String.valueOf(0), String.valueOf(time)});
    }

    public static List<VoiceItem> getVoiceRecordList(Context context, int vmType) {
        _log("UCDBVoiceMsg", "getVoiceRecordList...." + vmType);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getReadableDatabase();
        // A null column list selects every column. Rows come newest first by startTime, and an
        // empty result gives an empty list.
        try (Cursor cursor = db.query(TABLE_VOICE, null,
                "type" + "=?",
                new String[]{String.valueOf(vmType)}, null,
                null, "startTime" + " DESC")) {

            List<VoiceItem> list = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    VoiceItem item = new VoiceItem();
                    ContactDataHelper.setVoiceValue(cursor, item);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            return list;
        }
    }

    public static List<VoiceItem> getVoiceRecordList(Context context, int[] vmTypeArray) {
        _log("UCDBVoiceMsg", "getVoiceRecordList...." + Arrays.toString(vmTypeArray));
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // The types are placed into the IN list by prepareInSql instead of being bound, so the
        // selection arguments are null.
        try (Cursor cursor = db.query(TABLE_VOICE, null,
                "type" + " in (" + prepareInSql(vmTypeArray) + ")",
                null, null, null, "startTime" + " DESC")) {

            List<VoiceItem> list = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    VoiceItem item = new VoiceItem();
                    ContactDataHelper.setVoiceValue(cursor, item);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            return list;
        }
    }

    public static void deleteAllVoiceData(Context context) {
        _log("UCDBVoiceMsg", "deleteAllVoiceData....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_VOICE, null, null);
    }

    public static void updateVoiceMsgReadStatus(Context context, long vmId) {
        _log("UCDBVoiceMsg", "updateVoiceMsgReadStatus...." + vmId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Marks read on every row with this id, whatever its type.
        db.update(TABLE_VOICE, values, "id" + "=?", new String[]{String.valueOf(vmId)});
    }

    public static void updateVoiceMsgPlayedStatus(Context context, long vmId, String pktId) {
        _log("UCDBVoiceMsg", "updateVoiceMsgListenStatus...." + vmId + ", " + pktId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("listen", 1);
        // Sets listen on rows that match either the id or the packet id, so one call flags a
        // message stored under either key.
        db.update(TABLE_VOICE, values, "id" + "=? or " + "chatPocketId" + "=?",
                new String[]{String.valueOf(vmId), pktId});
    }

    public static void deleteVoiceMsg(Context context, long vmId) {
        _log("UCDBVoiceMsg", "deleteVoiceMsg...." + vmId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes all rows with this id regardless of type, unlike the two-argument
        // deleteVoiceItem.
        db.delete(TABLE_VOICE, "id" + "=?", new String[]{String.valueOf(vmId)});
    }

    public static void deleteVoiceMsgByPacketId(Context context, String pktId) {
        _log("UCDBVoiceMsg", "deleteVoiceMsgByPacketId...." + pktId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Matches chatPocketId alone, so every row carrying this packet id is removed.
        db.delete(TABLE_VOICE, "chatPocketId" + "=?", new String[]{pktId});
    }
}
