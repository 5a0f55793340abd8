/*
 * Stores punch records in a local SQLite table and reads them back as PunchRecord beans. Every
 * method gets the shared database from UCDBHelper.getInstance(context). Writes go through
 * createContentValues, and reads map rows through loadItem, which depends on the column order of
 * selectColumns. Most queries sort by punchTime descending, so index 0 of a result is the newest
 * punch. getLastPunchRecordPairForDisp uses the two newest rows to decide which punch-in and
 * punch-out to show. createPunchRecordTable drops the table before creating it, so calling it
 * discards every stored record.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.PunchRecord;
import com.torbeto.mobile.ezuc.bean.PunchRecordPair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UCDBPunchRecord extends UCDBBase {
    public static final String TABLE_PUNCH_RECORD = "PunchRecord";

    public static final String KEY_PUNCH_RECORD_ID = "id";
    public static final String KEY_PUNCH_RECORD_PUNCH_TYPE = "punchType";
    public static final String KEY_PUNCH_RECORD_AREA_ID = "areaId";
    public static final String KEY_PUNCH_RECORD_AREA_CODE = "areaCode";
    public static final String KEY_PUNCH_RECORD_LATITUDE = "latitude";
    public static final String KEY_PUNCH_RECORD_LONGITUDE = "longitude";
    public static final String KEY_PUNCH_RECORD_WIFI_SSID = "wifiSSID";
    public static final String KEY_PUNCH_RECORD_WIFI_MAC_ADDRESS = "wifiMacAddress";
    public static final String KEY_PUNCH_RECORD_PUNCH_TIME = "punchTime";

    /**
     * The order here must match the positional reads in loadItem (0 = id through 8 = punchTime);
     * reordering or inserting a column shifts every field loadItem sets.
     */
    public static final String[] selectColumns = {
            KEY_PUNCH_RECORD_ID,
            KEY_PUNCH_RECORD_PUNCH_TYPE,
            KEY_PUNCH_RECORD_AREA_ID,
            KEY_PUNCH_RECORD_AREA_CODE,
            KEY_PUNCH_RECORD_LATITUDE,
            KEY_PUNCH_RECORD_LONGITUDE,
            KEY_PUNCH_RECORD_WIFI_SSID,
            KEY_PUNCH_RECORD_WIFI_MAC_ADDRESS,
            KEY_PUNCH_RECORD_PUNCH_TIME
    };

    /**
     * Drops any existing table first, so it serves as both create and reset. Because id is INTEGER
     * PRIMARY KEY, it aliases the SQLite rowid. punchTime is stored as an INTEGER so it can be
     * compared with Calendar millisecond values.
     */
    public static void createPunchRecordTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUNCH_RECORD);

        final String CREATE_TABLE =
                "CREATE TABLE " + TABLE_PUNCH_RECORD
                        + "(" + KEY_PUNCH_RECORD_ID + " INTEGER PRIMARY KEY, "
                        + KEY_PUNCH_RECORD_PUNCH_TYPE + " INTEGER, "
                        + KEY_PUNCH_RECORD_AREA_ID + " INTEGER, "
                        + KEY_PUNCH_RECORD_AREA_CODE + " TEXT, "
                        + KEY_PUNCH_RECORD_LATITUDE + " REAL, "
                        + KEY_PUNCH_RECORD_LONGITUDE + " REAL, "
                        + KEY_PUNCH_RECORD_WIFI_SSID + " TEXT, "
                        + KEY_PUNCH_RECORD_WIFI_MAC_ADDRESS + " TEXT, "
                        + KEY_PUNCH_RECORD_PUNCH_TIME + " INTEGER "
                        + ")";
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Any Throwable, such as a NullPointerException from a null record inside createContentValues,
     * is caught and logged, and the caller gets no signal that nothing was stored.
     */
    public static void addPunchRecord(Context context, PunchRecord record) {
        _log("UCDBPunchRecord", "addPunchRecord");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // SQLiteDatabase.insert returns -1 instead of throwing on constraint errors, and that
            // result is ignored here. A record whose id already exists is therefore dropped
            // without notice.
            db.insert(TABLE_PUNCH_RECORD, null, createContentValues(record));
        } catch (Throwable e) {
            Log.w("UCDBPunchRecord", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Writes all nine columns, including the id taken from the bean, so the stored key is whatever
     * the caller set.
     */
    public static ContentValues createContentValues(PunchRecord record) {
        ContentValues values = new ContentValues();

        values.put(KEY_PUNCH_RECORD_ID, record.getId());
        values.put(KEY_PUNCH_RECORD_PUNCH_TYPE, record.getPunchType());
        values.put(KEY_PUNCH_RECORD_AREA_ID, record.getAreaId());
        values.put(KEY_PUNCH_RECORD_AREA_CODE, record.getAreaCode());
        values.put(KEY_PUNCH_RECORD_LATITUDE, record.getLatitude());
        values.put(KEY_PUNCH_RECORD_LONGITUDE, record.getLongitude());
        values.put(KEY_PUNCH_RECORD_WIFI_SSID, record.getWifiSSID());
        values.put(KEY_PUNCH_RECORD_WIFI_MAC_ADDRESS, record.getWifiMacAddress());
        values.put(KEY_PUNCH_RECORD_PUNCH_TIME, record.getPunchTime());

        return values;
    }

    /**
     * Reads by position, so the cursor must come from a query that uses selectColumns. A NULL
     * column comes back as 0, 0.0 or null, depending on the getter.
     */
    private static PunchRecord loadItem(Cursor cursor) {
        PunchRecord item = new PunchRecord();

        item.setId(cursor.getLong(0));
        item.setPunchType(cursor.getInt(1));
        item.setAreaId(cursor.getInt(2));
        item.setAreaCode(cursor.getString(3));
        item.setLatitude(cursor.getDouble(4));
        item.setLongitude(cursor.getDouble(5));
        item.setWifiSSID(cursor.getString(6));
        item.setWifiMacAddress(cursor.getString(7));
        item.setPunchTime(cursor.getLong(8));

        return item;
    }

    /**
     * Returns the row with the greatest punchTime, or null when the table is empty. The "1" is the
     * LIMIT.
     */
    public static PunchRecord getLastPunchRecord(Context context) {
        PunchRecord record = null;

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_PUNCH_RECORD, selectColumns, null, null, null, null, KEY_PUNCH_RECORD_PUNCH_TIME + " DESC", "1")) {
            if (cursor.moveToFirst())
                record = loadItem(cursor);
        }
        return record;
    }

    /**
     * Picks the punches to display from the two newest rows. If the newest is type 0, it becomes
     * the punch-in and punch-out stays unset. If the newest is type 1, it becomes the punch-out
     * only when it falls on today's local date, and the second row becomes the punch-in when that
     * row is type 0, whatever its date. Any other type gives an empty pair. Example: the newest
     * row is type 1 at 09:00 today and the next is type 0 at 08:00 yesterday, so in = yesterday
     * 08:00 and out = today 09:00.
     */
    public static PunchRecordPair getLastPunchRecordPairForDisp(Context context) {
        _log("UCDBPunchRecord", "getLastPunchRecordPairForDisp....");

        PunchRecordPair retval = new PunchRecordPair();

        // Read punch record
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<PunchRecord> records = new ArrayList<>();

        // The LIMIT "2" gives records at most two entries, newest first.
        try (Cursor cursor = db.query(TABLE_PUNCH_RECORD, selectColumns, null, null, null, null, KEY_PUNCH_RECORD_PUNCH_TIME + " DESC", "2")) {
            if (cursor.moveToFirst()) {
                do {
                    PunchRecord item = loadItem(cursor);
                    records.add(item);

                } while (cursor.moveToNext());
            }
        }

        // With an empty table the pair is returned with neither side set.
        if (records.size() != 0) {
            // Build pair
            PunchRecord last = records.get(0);

            // punch type 0: punch in, 1: punch out
            if (last.getPunchType() == 0) {
                retval.setPunchIn(last);

            } else if (last.getPunchType() == 1) {
                // dayStart becomes today's local midnight, taken from the device's current time
                // and default time zone.
                Calendar dayStart = Calendar.getInstance();
                dayStart.set(Calendar.HOUR_OF_DAY, 0);
                dayStart.set(Calendar.MINUTE, 0);
                dayStart.set(Calendar.SECOND, 0);
                dayStart.set(Calendar.MILLISECOND, 0);

                Calendar dayEnd = Calendar.getInstance();
                dayEnd.set(Calendar.HOUR_OF_DAY, 0);
                dayEnd.set(Calendar.MINUTE, 0);
                dayEnd.set(Calendar.SECOND, 0);
                dayEnd.set(Calendar.MILLISECOND, 0);
                // dayEnd is the next local midnight. add(DATE, 1) carries over month and year
                // ends, for example 31 Dec to 1 Jan.
                dayEnd.add(Calendar.DATE, 1);

                // Both bounds are inclusive, so a punch exactly at the next midnight still counts
                // as today. Example: a type 1 punch at 23:59 yesterday is below dayStart, so
                // punch-out stays unset.
                if ((last.getPunchTime() > dayEnd.getTimeInMillis()) || (last.getPunchTime() < dayStart.getTimeInMillis())) {
                    // do nothing
                } else {
                    retval.setPunchOut(last);
                }

                // This runs even when the newest punch-out was rejected as not today, so an older
                // punch-in can still be shown alone.
                if (records.size() > 1) {
                    PunchRecord last2 = records.get(1);
                    if (last2.getPunchType() == 0) {
                        retval.setPunchIn(last2);
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Returns null when no row has this id. The id is bound as text, and a null id becomes the
     * text "null", which cannot equal an integer key.
     */
    public static PunchRecord fetchOne(Context context, Long id) {
        _log("UCDBPunchRecord", "fetchOne....");

        PunchRecord record = null;

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_PUNCH_RECORD, selectColumns, KEY_PUNCH_RECORD_ID + "= ?", new String[]{String.valueOf(id)}, null, null, null, null)) {
            if (cursor.moveToFirst())
                record = loadItem(cursor);
        }
        return record;
    }

    /**
     * Returns every row, newest punchTime first, or an empty list for an empty table.
     */
    public static List<PunchRecord> fetchAll(Context context) {
        _log("UCDBPunchRecord", "fetchAll....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<PunchRecord> records = new ArrayList<>();

        try (Cursor cursor = db.query(TABLE_PUNCH_RECORD, selectColumns, null, null, null, null, KEY_PUNCH_RECORD_PUNCH_TIME + " DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    PunchRecord item = loadItem(cursor);
                    records.add(item);

                } while (cursor.moveToNext());
            }
        }
        return records;
    }

    /**
     * Returns ids only, in the same newest-first order as fetchAll.
     */
    public static List<Long> fetchAllId(Context context) {
        _log("UCDBPunchRecord", "fetchAllId....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<Long> records = new ArrayList<>();

        try (Cursor cursor = db.query(TABLE_PUNCH_RECORD, new String[]{KEY_PUNCH_RECORD_ID}, null, null, null, null, KEY_PUNCH_RECORD_PUNCH_TIME + " DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    Long id = cursor.getLong(0);
                    records.add(id);

                } while (cursor.moveToNext());
            }
        }
        return records;
    }

    /**
     * Returns rows from the first day of the previous month at 00:00 local time onward, newest
     * first. Example: on 15 March the cutoff is 1 February 00:00. On 31 March, add(MONTH, -1)
     * gives the end of February, and setting DATE to 1 still lands on 1 February.
     */
    public static List<PunchRecord> getRecentPunchRecordList(Context context) {
        _log("UCDBPunchRecord", "getRecentPunchRecordList....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<PunchRecord> records = new ArrayList<>();

        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.MONTH, -1);
        endCal.set(Calendar.DATE, 1);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);

        // The cutoff is bound as a string. SQLite applies the column's INTEGER affinity to it, so
        // the comparison is numeric.
        try (Cursor cursor = db.query(TABLE_PUNCH_RECORD, selectColumns, KEY_PUNCH_RECORD_PUNCH_TIME + " >= ?", new String[]{String.valueOf(endCal.getTimeInMillis())}, null, null, KEY_PUNCH_RECORD_PUNCH_TIME + " DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    PunchRecord item = loadItem(cursor);
                    records.add(item);

                } while (cursor.moveToNext());
            }
        }
        return records;
    }

    /**
     * Clears all rows but keeps the table.
     */
    public static void deleteAllPunchRecords(Context context) {
        _log("UCDBPunchRecord", "deleteAllPunchRecords....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(TABLE_PUNCH_RECORD,
                null,
                null);
    }

    /**
     * Deleting an id that does not exist changes nothing and raises no error.
     */
    public static void deletePunchRecord(Context context, long id) {
        _log("UCDBPunchRecord", "deletePunchRecord....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(TABLE_PUNCH_RECORD,
                KEY_PUNCH_RECORD_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Returns the earliest punchTime. On an empty table, MIN yields one row holding NULL, which
     * getLong reads as 0, so the result is 0 in that case as well as when no row is read.
     */
    public static long getMinPunchTime(Context context) {
        _log("UCDBPunchRecord", "getMinPunchTime....");

        long punchTime = 0;

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String sql = "select min(" + KEY_PUNCH_RECORD_PUNCH_TIME + ") from " + TABLE_PUNCH_RECORD;
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor.moveToFirst()) {
                punchTime = cursor.getLong(0);
            }
        }
        return punchTime;
    }
}
