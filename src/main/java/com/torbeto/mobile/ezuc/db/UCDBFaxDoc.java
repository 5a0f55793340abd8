/*
 * Keeps fax records in one SQLite table. Rows are written from JSON through createContentValues
 * and read back into LiteFaxDoc or FaxDoc objects through setFaxDocValue. Lists and counts are
 * built from a WHERE clause made of an option code plus optional time and phone-number filters.
 * Each method that touches stored rows gets the shared UCDBHelper for the given Context and opens
 * the database on that call. Every read path relies on selectColumns giving the fixed column order
 * that setFaxDocValue reads by position.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.mobile.ezuc.fax.FaxDoc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UCDBFaxDoc extends UCDBBase {

    public static final String TABLE_FAX_DOC = "FaxDoc";

    public static final String KEY_FAX_DOC_ID = "id";
    public static final String KEY_FAX_DOC_DIRECTION = "direction";
    public static final String KEY_FAX_DOC_PHONENUMBER = "phoneNumber";
    public static final String KEY_FAX_DOC_FILEPATH = "filePath";
    public static final String KEY_FAX_DOC_FILE_SIZE = "fileSize";
    public static final String KEY_FAX_DOC_PDF_FILEPATH = "pdfFilePath";
    public static final String KEY_FAX_DOC_PDF_FILE_SIZE = "pdfFileSize";
    public static final String KEY_FAX_DOC_CREATETIME = "createTimestamp";
    public static final String KEY_FAX_DOC_LASTUPDATETIME = "lastUpdateTimestamp";
    public static final String KEY_FAX_DOC_STATUS = "status";
    public static final String KEY_FAX_DOC_ERROR_CODE = "errorCode";
    public static final String KEY_FAX_DOC_SITE_ID = "siteId";
    public static final String KEY_FAX_DOC_READ_FLAG = "readFlag";

    public static final String KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH = "originalDownloadPath";
    public static final String KEY_FAX_DOC_ORIGINAL_FILE_NAME = "originalFileName";
    public static final String KEY_FAX_DOC_ORIGINAL_FILE_SIZE = "originalFileSize";
    public static final String KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE = "encodingType";
    public static final String KEY_FAX_DOC_ORIGINAL_FAX_PAGES = "faxPages";
    public static final String KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR = "faxErrorDescr";
    public static final String KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT = "faxTimeSpent";
    public static final String KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT = "faxRetryCount";

    /**
     * Column order here is the contract with setFaxDocValue, which reads each value by index (0 is
     * id, 20 is faxRetryCount). findFaxDocList also builds its SELECT list from this array. A new
     * column must therefore go here, in the CREATE TABLE text and at the matching index in
     * setFaxDocValue.
     */
    public static final String[] selectColumns= { /*0*/ KEY_FAX_DOC_ID
            , /*1*/ KEY_FAX_DOC_DIRECTION
            , /*2*/ KEY_FAX_DOC_PHONENUMBER
            , /*3*/ KEY_FAX_DOC_FILEPATH
            , /*4*/ KEY_FAX_DOC_FILE_SIZE
            , /*5*/ KEY_FAX_DOC_PDF_FILEPATH
            , /*6*/ KEY_FAX_DOC_PDF_FILE_SIZE
            , /*7*/ KEY_FAX_DOC_CREATETIME
            , /*8*/ KEY_FAX_DOC_LASTUPDATETIME
            , /*9*/ KEY_FAX_DOC_STATUS
            , /*10*/ KEY_FAX_DOC_ERROR_CODE
            , /*11*/ KEY_FAX_DOC_SITE_ID
            , /*12*/ KEY_FAX_DOC_READ_FLAG
            , /*13*/ KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH
            , /*14*/ KEY_FAX_DOC_ORIGINAL_FILE_NAME
            , /*15*/ KEY_FAX_DOC_ORIGINAL_FILE_SIZE
            , /*16*/ KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE
            , /*17*/ KEY_FAX_DOC_ORIGINAL_FAX_PAGES
            , /*18*/ KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR
            , /*19*/ KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT
            , /*20*/ KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT
    };


    /**
     * Drops any existing table first, so calling this on a populated database discards every
     * stored fax. Although id is AUTOINCREMENT, createContentValues always supplies it from the
     * JSON, so stored ids are the ones the JSON carried.
     */
    public static void createFaxDocTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAX_DOC);
        db.execSQL("CREATE TABLE " + TABLE_FAX_DOC
                + "(" + KEY_FAX_DOC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + "," + KEY_FAX_DOC_DIRECTION + " TINYINT DEFAULT 0"
                + "," + KEY_FAX_DOC_PHONENUMBER + " TEXT"
                + ", " + KEY_FAX_DOC_FILEPATH + " TEXT"
                + ", " + KEY_FAX_DOC_FILE_SIZE + " INTEGER"
                + ", " + KEY_FAX_DOC_PDF_FILEPATH + " TEXT"
                + ", " + KEY_FAX_DOC_PDF_FILE_SIZE + " INTEGER"
                + ", " + KEY_FAX_DOC_CREATETIME + " INTEGER"
                + ", " + KEY_FAX_DOC_LASTUPDATETIME + " INTEGER"
                + ", " + KEY_FAX_DOC_STATUS + " TINYINT"
                + ", " + KEY_FAX_DOC_ERROR_CODE + " INTEGER"
                + ", " + KEY_FAX_DOC_SITE_ID + " INTEGER"
                + ", " + KEY_FAX_DOC_READ_FLAG + " TINYINT DEFAULT 0"
                + ", " + KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH + " TEXT"
                + ", " + KEY_FAX_DOC_ORIGINAL_FILE_NAME + " TEXT"
                + ", " + KEY_FAX_DOC_ORIGINAL_FILE_SIZE + " INTEGER"
                + ", " + KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE + " TEXT"
                + ", " + KEY_FAX_DOC_ORIGINAL_FAX_PAGES + " INTEGER"
                + ", " + KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR + " TEXT"
                + ", " + KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT + " INTEGER"
                + ", " + KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT + " INTEGER"
                + " )");
    }

    /**
     * Inserts one row built by createContentValues, so the JSON must carry every required key or a
     * RuntimeException escapes. The primary key comes from the JSON id, so inserting an id already
     * stored makes SQLiteDatabase.insert return -1 rather than throw, and the existing row stays
     * as it was.
     */
    public static void addFaxDoc(Context context, JSONObject jsonObj) {
        _log("UCDBFaxDoc", "addFaxDoc....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert(TABLE_FAX_DOC, null, createContentValues(jsonObj));
    }

    /**
     * Rewrites the row whose id is faxId with every column present in the JSON. Optional keys left
     * out of the JSON keep their stored values, while the required ones, id itself included, are
     * always overwritten. No matching row means zero rows change and no error is raised.
     */
    public static void updateFaxDoc(Context context, long faxId, JSONObject jsonObj) {
        _log("UCDBFaxDoc", "addFaxDoc....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.update(TABLE_FAX_DOC, createContentValues(jsonObj)
                , KEY_FAX_DOC_ID + "=?"
                , new String[]{String.valueOf(faxId)});
    }

    /**
     * Sets readFlag to 1 and nothing else, so afterwards the row no longer counts in
     * lastFaxInUnread or under option 12. An unknown id changes nothing.
     */
    public static void markFaxDocReadFlag(Context context, long id) {
        _log("UCDBFaxDoc", "markFaxDocReadFlag....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_FAX_DOC_READ_FLAG, 1);
        db.update(TABLE_FAX_DOC, values, KEY_FAX_DOC_ID + "=?"
                , new String[]{String.valueOf(id)});
    }

    /**
     * Removes at most one row, since id is the primary key; an unknown id is a no-op.
     */
    public static void deleteFaxDoc(Context context, long id) {
        _log("UCDBFaxDoc", "deleteFaxDoc...." + id);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_FAX_DOC, KEY_FAX_DOC_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Counts matching rows rather than loading them; with id as primary key the count is 0 or 1.
     */
    public static boolean isFaxDocExist(Context context, long id) {
        _log("UCDBFaxDoc", "isFaxDocExist ..." + id);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        boolean result = DatabaseUtils.queryNumEntries(db, TABLE_FAX_DOC, KEY_FAX_DOC_ID + "=? ",
                new String[]{String.valueOf(id)}) > 0;
        return result;
    }

    /**
     * Maps the JSON onto column values. Keys read unconditionally (id, direction, phoneNumber,
     * createTime, lastUpdateTime, siteId, readFlag) are required. If one of them is missing or
     * cannot be read as its type, org.json throws JSONException, which is rethrown unchecked so
     * nothing is written. Every other key is copied only when has() finds it, so an absent key
     * leaves its column out of the values.
     */
    public static ContentValues createContentValues(JSONObject jsonObj) {
        try {
            ContentValues values = new ContentValues();

            values.put(KEY_FAX_DOC_ID, jsonObj.getLong("id"));
            values.put(KEY_FAX_DOC_DIRECTION, jsonObj.getInt("direction"));
            values.put(KEY_FAX_DOC_PHONENUMBER, jsonObj.getString("phoneNumber"));

            if (jsonObj.has("filePath")) {
                values.put(KEY_FAX_DOC_FILEPATH, jsonObj.getString("filePath"));
            }
            if (jsonObj.has("fileSize")) {
                values.put(KEY_FAX_DOC_FILE_SIZE, jsonObj.getLong("fileSize"));
            }
            if (jsonObj.has("pdfFilePath")) {
                values.put(KEY_FAX_DOC_PDF_FILEPATH, jsonObj.getString("pdfFilePath"));
            }
            if (jsonObj.has("pdfFileSize")) {
                values.put(KEY_FAX_DOC_PDF_FILE_SIZE, jsonObj.getLong("pdfFileSize"));
            }

            // The JSON names createTime and lastUpdateTime differ from the column names
            // createTimestamp and lastUpdateTimestamp.
            values.put(KEY_FAX_DOC_CREATETIME, jsonObj.getLong("createTime"));
            values.put(KEY_FAX_DOC_LASTUPDATETIME, jsonObj.getLong("lastUpdateTime"));

            if (jsonObj.has("status")) {
                values.put(KEY_FAX_DOC_STATUS, jsonObj.getInt("status"));
            }

            values.put(KEY_FAX_DOC_SITE_ID, jsonObj.getLong("siteId"));
            // SQLite has no boolean type, so true is stored as 1 and false as 0; setFaxDocValue
            // turns any nonzero value back into true.
            values.put(KEY_FAX_DOC_READ_FLAG, jsonObj.getBoolean("readFlag") ? 1 : 0);

            if (jsonObj.has("originalDownloadPath")) {
                values.put(KEY_FAX_DOC_ORIGINAL_DOWNLOAD_PATH, jsonObj.getString("originalDownloadPath"));
            }

            if (jsonObj.has("originalFileName")) {
                values.put(KEY_FAX_DOC_ORIGINAL_FILE_NAME, jsonObj.getString("originalFileName"));
            }

            if (jsonObj.has("originalFileSize")) {
                values.put(KEY_FAX_DOC_ORIGINAL_FILE_SIZE, jsonObj.getLong("originalFileSize"));
            }

            if (jsonObj.has("encodingType")) {
                values.put(KEY_FAX_DOC_ORIGINAL_ENCODING_TYPE, jsonObj.getString("encodingType"));
            }

            if (jsonObj.has("errorCode")) {
                values.put(KEY_FAX_DOC_ERROR_CODE, jsonObj.getInt("errorCode"));
            }

            if (jsonObj.has("faxPages")) {
                values.put(KEY_FAX_DOC_ORIGINAL_FAX_PAGES, jsonObj.getInt("faxPages"));
            }

            if (jsonObj.has("faxErrorDescr")) {
                values.put(KEY_FAX_DOC_ORIGINAL_FAX_ERROR_DESCR, jsonObj.getString("faxErrorDescr"));
            }

            if (jsonObj.has("faxTimeSpent")) {
                values.put(KEY_FAX_DOC_ORIGINAL_FAX_TIMESPENT, jsonObj.getLong("faxTimeSpent"));
            }

            if (jsonObj.has("faxRetryCount")) {
                values.put(KEY_FAX_DOC_ORIGINAL_FAX_RETRY_COUNT, jsonObj.getInt("faxRetryCount"));
            }

            return values;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a count, not a row: the number of faxes with direction 0 and readFlag 0, the same
     * rows option 12 selects in applyOption. The long from queryNumEntries is narrowed to int.
     */
    public static int lastFaxInUnread(Context context) {
        _log("UCDBFaxDoc", "lastFaxInUnread....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, TABLE_FAX_DOC
                , KEY_FAX_DOC_DIRECTION + "=? AND " + KEY_FAX_DOC_READ_FLAG + " =?"
                , new String[]{"0", "0"});
    }

    /**
     * Picks the single newest fax of either direction by sorting on createTimestamp descending
     * with a limit of "1"; an empty table gives null. When two rows share the newest timestamp,
     * the query does not fix which one comes back.
     */
    public static LiteFaxDoc getLastFaxDoc(Context context) {
        _log("UCDBFaxDoc", "getLastFaxDoc....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        LiteFaxDoc message;
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_FAX_DOC, selectColumns
                     , null
                     , null
                     , null, null
                     , KEY_FAX_DOC_CREATETIME + " DESC", "1")) {
            if (cursor.moveToFirst()) {
                message = new LiteFaxDoc();
                setFaxDocValue(cursor, message);
            } else {
                message = null;
            }
        }
        return message;
    }

    /**
     * Loads a new FaxDoc for the id, or returns null when no row has it. FaxDoc is accepted by
     * setFaxDocValue, so it is a LiteFaxDoc subtype and gets the same twenty-one fields.
     */
    public static FaxDoc getFaxDoc(Context context, long faxId) {
        _log("UCDBFaxDoc", "getFaxDoc....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        FaxDoc message;
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_FAX_DOC, selectColumns
                     , KEY_FAX_DOC_ID + "=?"
                     , new String[]{String.valueOf(faxId)}
                     , null, null, null, null)) {
            if (cursor.moveToFirst()) {
                message = new FaxDoc();
                setFaxDocValue(cursor, message);
            } else {
                message = null;
            }
        }
        return message;
    }

    /**
     * Refreshes the given object in place from its stored row, keyed by message.getId(). If the
     * row is gone, the object keeps its old values and nothing signals the miss.
     */
    public static void reloadFaxDoc(Context context, FaxDoc message) {
        _log("UCDBFaxDoc", "getFaxDoc....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_FAX_DOC, selectColumns
                     , KEY_FAX_DOC_ID + "=?"
                     , new String[]{String.valueOf(message.getId())}
                     , null, null, null, null)) {
            if (cursor.moveToFirst()) {
                setFaxDocValue(cursor, message);
            }
        }
    }

    /**
     * Copies the cursor's current row into the object by position, so the cursor must have been
     * queried with selectColumns in that exact order. A query with fewer or reordered columns
     * would fill the wrong fields or fail on a missing index.
     */
    private static void setFaxDocValue(Cursor cursor, LiteFaxDoc message) {
        message.setId(cursor.getLong(0));
        message.setDirection(cursor.getInt(1));
        message.setPhoneNumber(cursor.getString(2));
        message.setFilePath(cursor.getString(3));
        message.setFileSize(cursor.getLong(4));
        message.setPdfFilePath(cursor.getString(5));
        message.setPdfFileSize(cursor.getLong(6));
        message.setCreateTime(cursor.getLong(7));
        message.setLastUpdateTime(cursor.getLong(8));
        message.setStatus(cursor.getInt(9));
        message.setErrorCode(cursor.getInt(10));
        message.setSiteId(cursor.getLong(11));
        message.setReadFlag(cursor.getInt(12) != 0);

        message.setOriginalDownloadPath(cursor.getString(13));
        message.setOriginalFileName(cursor.getString(14));
        message.setOriginalFileSize(cursor.getLong(15));
        message.setEncodingType(cursor.getString(16));
        message.setFaxPages(cursor.getInt(17));
        message.setFaxErrorDescr(cursor.getString(18));
        message.setFaxTimeSpent(cursor.getLong(19));
        message.setFaxRetryCount(cursor.getInt(20));
    }

    /**
     * First page: no time bounds, at most maxSize of the newest rows.
     */
    public static List<FaxDoc> findFaxDocInit(Context context, int option, String phoneNumber, int maxSize) {
        _log("UCDBFaxDoc", "findFaxDocInit....");
        return findFaxDocList(context, option, phoneNumber, -1, -1, maxSize);
    }

    /**
     * Every row newer than afterTimestamp with no LIMIT, so the result can be as large as the
     * matching part of the table.
     */
    public static List<FaxDoc> findFaxDocAfter(Context context, int option, String phoneNumber,
                                               long afterTimestamp) {
        _log("UCDBFaxDoc", "findFaxDocAfter....");
        return findFaxDocList(context, option, phoneNumber, -1, afterTimestamp, -1);
    }

    /**
     * Older page: up to maxSize rows strictly older than beforeTimestamp, newest of those first.
     */
    public static List<FaxDoc> findFaxDocBefore(Context context, int option, String phoneNumber,
                                                long beforeTimestamp, int maxSize) {
        _log("UCDBFaxDoc", "findFaxDocBefore....");
        return findFaxDocList(context, option, phoneNumber, beforeTimestamp, -1, maxSize);
    }

    /**
     * Passing -1 for beforeId, afterId or maxSize leaves that limit out, and both bounds are
     * exclusive and compare createTimestamp. Results are ordered newest first by createTimestamp, and no match gives an empty
     * list, never null.
     */
    private static List<FaxDoc> findFaxDocList(Context context, int option, String phoneNumber,
                                               long beforeId, long afterId, int maxSize) {
        List<FaxDoc> messages = new ArrayList<>();
        UCDBHelper helper = UCDBHelper.getInstance(context);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        int length = selectColumns.length;
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(selectColumns[i]);
        }
        sb.append(" FROM ").append(TABLE_FAX_DOC).append(" WHERE ");
        // applyOption always appends a condition, so the WHERE is never left empty and every
        // filter below can start with AND.
        applyOption(option, sb);
        ArrayList<String> argList = new ArrayList<>();

        // Each block appends its placeholder and its argument together, which keeps argList in the
        // same order as the ? marks in the SQL text.
        if (afterId != -1) {
            sb.append(" AND ").append(KEY_FAX_DOC_CREATETIME).append(" > ? ");
            argList.add(String.valueOf(afterId));
        }
        if (beforeId != -1) {
            sb.append(" AND ").append(KEY_FAX_DOC_CREATETIME).append(" < ? ");
            argList.add(String.valueOf(beforeId));
        }

        // A blank or whitespace-only number adds no filter. Otherwise the trimmed text is wrapped
        // in % and matched with LIKE anywhere in phoneNumber, so " 555 " becomes "%555%". Any % or
        // _ in the input acts as a LIKE wildcard.
        if (StringUtils.isNotBlank(phoneNumber)) {
            sb.append(" AND ").append(KEY_FAX_DOC_PHONENUMBER).append(" like ? ");
            argList.add("%" + phoneNumber.trim() + "%");
        }

        sb.append(" ORDER BY ").append(KEY_FAX_DOC_CREATETIME).append(" DESC");
        // maxSize is appended as literal text rather than bound, which works because it is an int.
        // Example: findFaxDocBefore with option 11, beforeTimestamp 1000 and maxSize 20 yields
        // "... WHERE direction = 0 AND createTimestamp < ? ORDER BY createTimestamp DESC LIMIT 20"
        // with argument "1000".
        if (maxSize != -1) {
            sb.append(" LIMIT ").append(maxSize);
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sb.toString()
                     , argList.toArray(new String[0]))) {
            if (cursor.moveToFirst()) {
                do {
                    FaxDoc message = new FaxDoc();
                    setFaxDocValue(cursor, message);
                    messages.add(message);
                } while (cursor.moveToNext());
            }
        }
        return messages;
    }

    /**
     * Uses the same option and phone filters as findFaxDocList, but the time bounds here are
     * inclusive (>= and <=). They take Date.getTime(), epoch milliseconds, compared against
     * createTimestamp, and a null Date leaves that side open. count(*) always yields one row, so
     * the 0 branch is only a guard.
     */
    public static int countFaxDocList(Context context, int option, String phoneNumber,
                                      Date startTime, Date endTime) {
        StringBuilder sb = new StringBuilder("SELECT ");
        sb.append("count(*) ");
        sb.append(" FROM ").append(TABLE_FAX_DOC).append(" WHERE ");
        applyOption(option, sb);
        ArrayList<String> argList = new ArrayList<>();

        if (startTime != null) {
            sb.append(" AND ").append(KEY_FAX_DOC_CREATETIME).append(" >= ? ");
            argList.add(String.valueOf(startTime.getTime()));
        }

        if (endTime != null) {
            sb.append(" AND ").append(KEY_FAX_DOC_CREATETIME).append(" <= ? ");
            argList.add(String.valueOf(endTime.getTime()));
        }

        if (StringUtils.isNotBlank(phoneNumber)) {
            sb.append(" AND ").append(KEY_FAX_DOC_PHONENUMBER).append(" like ? ");
            argList.add("%" + phoneNumber.trim() + "%");
        }

        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(sb.toString()
                     , argList.toArray(new String[0]))) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        }
    }

    // Appends the WHERE condition for the given filter option code; unknown codes match both directions.
    private static void applyOption(int option, StringBuilder sb) {
        // Every branch appends one condition with no leading AND, which callers rely on when they
        // follow it with " AND ...". Example: option 22 appends "direction = 1 AND status IN
        // (0,1,2,4,7) ". Direction 0 is split only by readFlag, and direction 1 only by status.
        if (option == 11) {
            sb.append(KEY_FAX_DOC_DIRECTION).append(" = 0 ");
        } else if (option == 12) {
            sb.append(KEY_FAX_DOC_DIRECTION).append(" = 0 AND ")
                    .append(KEY_FAX_DOC_READ_FLAG).append(" = 0 ");
        } else if (option == 21) {
            sb.append(KEY_FAX_DOC_DIRECTION).append(" = 1 ");
        } else if (option == 22) {
            sb.append(KEY_FAX_DOC_DIRECTION).append(" = 1 AND ")
                    .append(KEY_FAX_DOC_STATUS).append(" IN (0,1,2,4,7) ");
        } else if (option == 23) {
            sb.append(KEY_FAX_DOC_DIRECTION).append(" = 1 AND ")
                    .append(KEY_FAX_DOC_STATUS).append(" IN (3,5) ");
        } else if (option == 24) {
            sb.append(KEY_FAX_DOC_DIRECTION).append(" = 1 AND ")
                    .append(KEY_FAX_DOC_STATUS).append(" = 8 ");
        } else if (option == 25) {
            sb.append(KEY_FAX_DOC_DIRECTION).append(" = 1 AND ")
                    .append(KEY_FAX_DOC_STATUS).append(" = 6 ");
        } else {
            // Code 0, negative codes and every other value end here. The IN (0,1) test also drops
            // rows whose direction is neither 0 nor 1.
            sb.append(KEY_FAX_DOC_DIRECTION).append(" IN (0,1) ");
        }
    }

    /**
     * Empties the table but keeps it, unlike createFaxDocTable, which drops and recreates it.
     */
    public static void deleteAllFaxes(Context context) {
        _log("UCDBFaxDoc", "deleteAllFaxes....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_FAX_DOC, null, null);
    }
}
