/*
 * Records who read which message and when, in a ReaderLog table keyed by id and looked up by
 * packetId. Rows are written with addReaderLog, changed in place by updateReaderLog matching on
 * id, checked with isLogExist, and read back per packetId as MsgReaderTime lists or as their
 * highest id. Each method fetches the shared database from UCDBHelper.getInstance(context).
 * createReaderLogTable drops the table before creating it.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.mobile.ezuc.bean.MsgReaderTime;

import java.util.ArrayList;
import java.util.List;

public class UCDBReaderLog extends UCDBBase {
    public final static String TABLE_READER_LOG = "ReaderLog";
    public final static String KEY_READER_LOG_ID = "id";
    public final static String KEY_READER_LOG_PACKETID = "packetId";
    public final static String KEY_READER_LOG_CHATEVENTID = "chatEventId";
    public final static String KEY_READER_LOG_READER_EMP_ID = "readerEmpId";
    public final static String KEY_READER_LOG_READER_TIMESTAMP = "readerTimestamp";

    /**
     * Drops any existing table, so every stored reader entry is lost. AUTOINCREMENT only assigns
     * an id when an insert supplies none.
     */
    public static void createReaderLogTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_READER_LOG);

        final String CREATE_READER_LOG = "CREATE TABLE " + TABLE_READER_LOG + "(" +
                KEY_READER_LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_READER_LOG_PACKETID + " TEXT," +
                KEY_READER_LOG_CHATEVENTID + " INTEGER, " +
                KEY_READER_LOG_READER_EMP_ID + " INTEGER, " +
                KEY_READER_LOG_READER_TIMESTAMP + " INTEGER " +
                ")";
        db.execSQL(CREATE_READER_LOG);
    }

    /**
     * Counts rows with this id and returns true when there is at least one. The id is the primary
     * key, so the count is 0 or 1.
     */
    public static boolean isLogExist(Context context, long readLogId) {
        _log("UCDBMessage", "isLogExist ..." + readLogId);

        boolean retval = false;

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, TABLE_READER_LOG,
                KEY_READER_LOG_ID + "=?", new String[]{String.valueOf(readLogId)});

        if (count > 0) {
            retval = true;
        }

        return retval;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, for example when the bean's
     * id already exists.
     */
    public static long addReaderLog(Context context, MsgReaderTime msgReaderTime) {
        _log("UCDBReaderLog", "addReaderLog....");

        long retval = -1;

        // Conn
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Set
        ContentValues values = new ContentValues();
        // The id is taken from the bean, so callers can check isLogExist first and choose between
        // this method and updateReaderLog.
        values.put(KEY_READER_LOG_ID, msgReaderTime.getId());
        values.put(KEY_READER_LOG_PACKETID, msgReaderTime.getPacketId());
        values.put(KEY_READER_LOG_CHATEVENTID, msgReaderTime.getChatEventId());
        values.put(KEY_READER_LOG_READER_EMP_ID, msgReaderTime.getReaderEmpId());
        values.put(KEY_READER_LOG_READER_TIMESTAMP, msgReaderTime.getReaderTimestamp());

        // Insert
        retval = db.insert(TABLE_READER_LOG, null, values);

        return retval;
    }


    /**
     * Overwrites every column except id on the row whose id matches the bean. If no row matches,
     * nothing is inserted and the call changes nothing.
     */
    public static void updateReaderLog(Context context, MsgReaderTime msgReaderTime) {
        _log("UCDBMessage", "updateReaderLog...." + msgReaderTime);

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(KEY_READER_LOG_PACKETID, msgReaderTime.getPacketId());
        cv.put(KEY_READER_LOG_CHATEVENTID, msgReaderTime.getChatEventId());
        cv.put(KEY_READER_LOG_READER_EMP_ID, msgReaderTime.getReaderEmpId());
        cv.put(KEY_READER_LOG_READER_TIMESTAMP, msgReaderTime.getReaderTimestamp());

        db.update(TABLE_READER_LOG, cv, KEY_READER_LOG_ID + "=?", new String[]{String.valueOf(msgReaderTime.getId())});
    }

    /**
     * Returns the largest id for the packet. MAX over no matching rows still yields one row
     * holding NULL, which getLong reads as 0, so a packet with no entries gives 0, not -1.
     */
    public static long getLastReaderLogId(Context context, String packetId) {
        long retval = -1;

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "SELECT MAX(id) FROM ReaderLog WHERE packetId = ?";

        try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(packetId)})) {
            if (cursor.moveToFirst()) {
                retval = cursor.getLong(0);
            }
        }
        return retval;
    }

    /**
     * Lists every reader entry for one packet, ordered by readerTimestamp, ascending when asc is
     * true and descending otherwise. Returns an empty list when there are none.
     */
    public static List<MsgReaderTime> getMsgReaderTimeList(Context context, String packetId, boolean asc) {
        _log("UCDBSite", "getMsgReaderTimes....");

        List<MsgReaderTime> msgReaderTimeList = new ArrayList<>();

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The column order in this SELECT fixes the cursor indexes 0 to 4 used below.
        String sql = "SELECT id,packetId, chatEventId, readerEmpId, readerTimestamp FROM ReaderLog" +
                " WHERE packetId = ?" +
                " order by readerTimestamp " + (asc ? "ASC" : "DESC");

        try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(packetId)})) {
            if (cursor.moveToFirst()) {
                do {
                    MsgReaderTime msgReaderTime = new MsgReaderTime();
                    msgReaderTime.setId(cursor.getLong(0));
                    msgReaderTime.setPacketId(cursor.getString(1));
                    msgReaderTime.setChatEventId(cursor.getLong(2));
                    msgReaderTime.setReaderEmpId(cursor.getLong(3));
                    msgReaderTime.setReaderTimestamp(cursor.getLong(4));

                    msgReaderTimeList.add(msgReaderTime);
                } while (cursor.moveToNext());
            }
        }
        return msgReaderTimeList;
    }
}
