/*
 * Stores call-recording metadata received as JSON in a Recording table keyed by contactLogId, one
 * row per contact log entry. addRecording converts the JSON through createContentValues and
 * inserts it. Any missing or mistyped field means no row is stored. getRecordingInfoByContactLogId
 * reads four of the stored columns back into a SysRecordingItem, and deleteAllRecording empties
 * the table. Every method fetches the shared database from UCDBHelper.getInstance(context).
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.SysRecordingItem;

import org.json.JSONException;
import org.json.JSONObject;

public class UCDBRecording extends UCDBBase {
    public static final String TABLE_RECORDING_DOC = "Recording";

    // contact log Id
    public static final String KEY_RECORDING_CONTACT_LOG_ID = "contactLogId";
    public static final String KEY_RECORDING_RECORD_ID = "recordId";
    public static final String KEY_RECORDING_RECORD_SITE_ID = "recordSiteId";
    public static final String KEY_RECORDING_UNIQUE_ID = "uniqueId";
    public final static String KEY_RECORDING_ENCODED_RECORD_KEY = "encodedRecordKey";
    public static final String KEY_RECORDING_START = "callStart";
    public static final String KEY_RECORDING_ANSWER = "callAnswer";
    public static final String KEY_RECORDING_END = "callEnd";
    public final static String KEY_RECORDING_DIAL_RESULT = "dialResult";
    public static final String KEY_RECORDING_CALL_TYPE = "callType";
    public static final String KEY_RECORDING_FILE_SIZE = "fileSize";
    public static final String KEY_RECORDING_SRC_TYPE = "srcType";
    public static final String KEY_RECORDING_SRC_EXT = "srcExt";
    public static final String KEY_RECORDING_SRC_DB_ID = "srcDbid";
    public static final String KEY_RECORDING_DST_TYPE = "dstType";
    public static final String KEY_RECORDING_DST_EXT = "dstExt";
    public static final String KEY_RECORDING_DST_DB_ID = "dstDbid";

    /**
     * Lists every stored column, ending with encodedRecordKey.
     */
    public static final String[] selectColumns = {
            KEY_RECORDING_CONTACT_LOG_ID,
            KEY_RECORDING_RECORD_ID,
            KEY_RECORDING_RECORD_SITE_ID,
            KEY_RECORDING_UNIQUE_ID,
            KEY_RECORDING_START,
            KEY_RECORDING_ANSWER,
            KEY_RECORDING_END,
            KEY_RECORDING_DIAL_RESULT,
            KEY_RECORDING_CALL_TYPE,
            KEY_RECORDING_FILE_SIZE,
            KEY_RECORDING_SRC_TYPE,
            KEY_RECORDING_SRC_EXT,
            KEY_RECORDING_SRC_DB_ID,
            KEY_RECORDING_DST_TYPE,
            KEY_RECORDING_DST_EXT,
            KEY_RECORDING_DST_DB_ID,
            KEY_RECORDING_ENCODED_RECORD_KEY
    };

    /**
     * Drops any existing table first, so stored recordings are lost. The three call times are kept
     * as TEXT exactly as the JSON supplies them, not as numbers.
     */
    public static void createRecordingTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDING_DOC);

        final String CREATE_RECORDING =
                "CREATE TABLE " + TABLE_RECORDING_DOC
                        + "(" + KEY_RECORDING_CONTACT_LOG_ID + " INTEGER PRIMARY KEY, "
                        + KEY_RECORDING_RECORD_ID + " INTEGER, "
                        + KEY_RECORDING_RECORD_SITE_ID + " INTEGER, "
                        + KEY_RECORDING_UNIQUE_ID + " TEXT, "
                        + KEY_RECORDING_START + " TEXT, "
                        + KEY_RECORDING_ANSWER + " TEXT, "
                        + KEY_RECORDING_END + " TEXT, "
                        + KEY_RECORDING_DIAL_RESULT + " INTEGER, "
                        + KEY_RECORDING_CALL_TYPE + " INTEGER, "
                        + KEY_RECORDING_FILE_SIZE + " INTEGER, "
                        + KEY_RECORDING_SRC_TYPE + " TEXT, "
                        + KEY_RECORDING_SRC_EXT + " TEXT, "
                        + KEY_RECORDING_SRC_DB_ID + " INTEGER, "
                        + KEY_RECORDING_DST_TYPE + " TEXT, "
                        + KEY_RECORDING_DST_EXT + " TEXT, "
                        + KEY_RECORDING_DST_DB_ID + " INTEGER, "
                        + KEY_RECORDING_ENCODED_RECORD_KEY + " TEXT)";
        db.execSQL(CREATE_RECORDING);
    }

    /**
     * JSONException from a missing or mistyped field, and any other Throwable, is caught and
     * logged, so the caller cannot tell whether a row was written. SQLiteDatabase.insert also
     * returns -1 without throwing when the contactLogId already exists, and that result is
     * ignored.
     */
    public static void addRecording(Context context, JSONObject json) {
        _log("UCDBRecording", "addRecording");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.insert(TABLE_RECORDING_DOC, null, createContentValues(json));
        } catch (Throwable e) {
            Log.w("UCDBRecording", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    @SuppressWarnings("UnnecessaryBoxing")
    public static ContentValues createContentValues(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues();

        values.put(KEY_RECORDING_CONTACT_LOG_ID, Long.valueOf(json.getLong(KEY_RECORDING_CONTACT_LOG_ID)));
        values.put(KEY_RECORDING_RECORD_ID, Long.valueOf(json.getLong(KEY_RECORDING_RECORD_ID)));
        values.put(KEY_RECORDING_RECORD_SITE_ID, Long.valueOf(json.getLong(KEY_RECORDING_RECORD_SITE_ID)));
        values.put(KEY_RECORDING_UNIQUE_ID, json.getString(KEY_RECORDING_UNIQUE_ID));
        values.put(KEY_RECORDING_ENCODED_RECORD_KEY, json.getString(KEY_RECORDING_ENCODED_RECORD_KEY));

        // The JSON names startTime, answerTime and endTime are stored in the columns callStart,
        // callAnswer and callEnd.
        values.put(KEY_RECORDING_START, json.getString("startTime"));
        values.put(KEY_RECORDING_ANSWER, json.getString("answerTime"));
        values.put(KEY_RECORDING_END, json.getString("endTime"));
        values.put(KEY_RECORDING_DIAL_RESULT, Integer.valueOf(json.getInt(KEY_RECORDING_DIAL_RESULT)));
        values.put(KEY_RECORDING_CALL_TYPE, Integer.valueOf(json.getInt(KEY_RECORDING_CALL_TYPE)));
        values.put(KEY_RECORDING_FILE_SIZE, Long.valueOf(json.getLong(KEY_RECORDING_FILE_SIZE)));
        values.put(KEY_RECORDING_SRC_TYPE, json.getString(KEY_RECORDING_SRC_TYPE));
        values.put(KEY_RECORDING_SRC_EXT, json.getString(KEY_RECORDING_SRC_EXT));
        values.put(KEY_RECORDING_SRC_DB_ID, Integer.valueOf(json.getInt(KEY_RECORDING_SRC_DB_ID)));
        values.put(KEY_RECORDING_DST_TYPE, json.getString(KEY_RECORDING_DST_TYPE));
        values.put(KEY_RECORDING_DST_EXT, json.getString(KEY_RECORDING_DST_EXT));
        values.put(KEY_RECORDING_DST_DB_ID, Integer.valueOf(json.getInt(KEY_RECORDING_DST_DB_ID)));

        return values;
    }

    /**
     * Returns the contact log id, encoded record key, site id and file size for one contact log
     * entry, or null when no row matches. contactLogId must be non-null, because toString is
     * called on it to bind the argument.
     */
    public static SysRecordingItem getRecordingInfoByContactLogId(Context context, Long contactLogId) {
        _log("UCDBRecording", "getRecordingInfoByContactLogId....");
        SysRecordingItem recordingItem;

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_RECORDING_DOC, new String[]{KEY_RECORDING_CONTACT_LOG_ID,
                        KEY_RECORDING_ENCODED_RECORD_KEY, KEY_RECORDING_RECORD_SITE_ID, KEY_RECORDING_FILE_SIZE},
                KEY_RECORDING_CONTACT_LOG_ID + "=?", new String[]{contactLogId.toString()}, null, null, null, null)) {

            // Returning from inside the try-with-resources block still closes the cursor.
            if (!cursor.moveToFirst()) return null;

            recordingItem = new SysRecordingItem();
            recordingItem.setContactRecordId(cursor.getLong(0));
            recordingItem.setEncodedRecordKey(cursor.getString(1));
            recordingItem.setRecordSiteId(cursor.getLong(2));
            recordingItem.setFileSize(cursor.getLong(3));
        }

        return recordingItem;
    }

    /**
     * Removes every recording row but keeps the table.
     */
    public static void deleteAllRecording(Context context) {
        _log("UCDBRecording", "deleteAllRecording....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(TABLE_RECORDING_DOC, null, null);
    }
}
