/*
 * Keeps the app's per-user local SQLite store behind one process-wide helper. It holds conference
 * roles per room, reusable phrases, symbols and stickers ranked by use count, notification and
 * general settings stored as code/value rows, a per-chat-room mute list and one pending message
 * per chat room. Callers get the shared helper from getInstance, and each method opens the
 * database lazily through SQLiteOpenHelper, which runs onCreate or onUpgrade on first open.
 * initialDataJob seeds the phrase, symbol and sticker tables once from a supplied array and app
 * assets, and queryAll reads them back most used first. Settings are upserted by counting rows for
 * a code and then updating or inserting, and cleanUp deletes the whole database file and drops the
 * shared helper.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Log;

import com.torbeto.mobile.ezuc.ServiceHelper;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UserDatabase extends SQLiteOpenHelper {
    /**
     * Shared helper, published through volatile so the double-checked locking in getInstance sees
     * a fully built object; cleanUp sets it back to null.
     */
    private static volatile UserDatabase instance;
    private static final Object lock = new Object();

    /**
     * Application context kept from the constructor; used for asset access, sticker file writing
     * and deleting the database file.
     */
    private final Context mCtx;

    /**
     * Returns the shared helper, creating it on first use. The unsynchronized null check keeps
     * later calls lock-free, and the second check inside the lock stops two threads that both saw
     * null from building two helpers. Only the first caller's context is used; contexts passed on
     * later calls are ignored.
     */
    public static UserDatabase getInstance(Context c) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    ServiceHelper.callerFinder();
                    // Creation also happens again after cleanUp, because cleanUp sets the field
                    // back to null.
                    Log.w("UserDatabase", "UserDatabase service instance is null, recreate now !");
                    instance = new UserDatabase(c);
                }
            }
        }

        return instance;
    }


    /**
     * Closes open connections, deletes the database file named in the constructor, then clears the
     * shared helper so the next getInstance builds a new one, whose first open runs onCreate on a
     * fresh file. Callers that kept a reference still hold the old object.
     */
    public void cleanUp() {
        close();
        mCtx.deleteDatabase("ucUserData");
        instance = null;
    }

    private UserDatabase(Context context) {
        // Database file name and schema version 3; a stored version lower than this makes
        // SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "ucUserData", null, 3);
        // Only the application context is kept, so the long-lived singleton does not hold on to a
        // passed activity or service context.
        mCtx = context.getApplicationContext();
    }

    /**
     * Called by SQLiteOpenHelper only when the database has no schema yet, and builds all eight
     * tables of version 3. The statements share one try, so if one fails the later ones are
     * skipped and the error is only logged.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(getClass().getSimpleName(), "onCreate");

        try {
            db.execSQL("create table uc_conferenceroom (_id integer primary key autoincrement, " +
                    "roomid NUMERIC , role text not null);");
            // The three content tables share one shape: text plus a hitrate counter starting at 0
            // that queryData sorts on and updateHitCountSticker increments.
            db.execSQL("create table uc_sentance (_id integer primary key autoincrement, " +
                    "content text not null, hitrate NUMERIC DEFAULT 0);");
            db.execSQL("create table uc_symbol(_id integer primary key autoincrement, " +
                    "content text not null, hitrate NUMERIC DEFAULT 0);");
            db.execSQL("create table uc_sticker(_id integer primary key autoincrement, " +
                    "content text not null, hitrate NUMERIC DEFAULT 0);");
            // Both settings tables key rows by a numeric code in setting with the value as text;
            // the upsert methods insert only when no row for the code exists yet.
            db.execSQL("create table notifications_settings(_id integer primary key autoincrement, " +
                    "setting NUMERIC DEFAULT 0, value text);");
            db.execSQL("create table notifications_disable_list(_id integer primary key autoincrement, " +
                    "chatroomid text not null);");
            db.execSQL("create table pending_message(_id integer primary key autoincrement, " +
                    "chatroomid text not null , message text);");
            db.execSQL("create table general_settings(_id integer primary key autoincrement, " +
                    "setting NUMERIC DEFAULT 0, value text);");

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "onCreate", e);
        }
    }

    /**
     * Only upgrades from versions 1 or 2 are handled. Those files lack general_settings, which is
     * created here with the same schema as in onCreate; any other stored version gets no changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(getClass().getSimpleName(), "onUpgrade " + oldVersion + " new " + newVersion);
        if (oldVersion <= 2) {
            // Any failure, such as the table already existing, is logged and the open still
            // completes.
            try {
                db.execSQL("create table general_settings(_id integer primary key autoincrement, " +
                        "setting NUMERIC DEFAULT 0, value text);");
            } catch (Throwable e) {
                Log.e("UserDatabase", "ERROR:" + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Adds one role row for a room and returns the new row id, or -1 when the insert fails.
     * Several rows for the same room can exist, and queryConferenceRoleInfo returns only the
     * first.
     */
    public long insertConferenceRoleInfo(String role, long roomID) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("role", role);
        initialValues.put("roomid", roomID);
        try {
            return getWritableDatabase().insertOrThrow("uc_conferenceroom", null, initialValues);
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "insertConference", e);
            return -1;
        }
    }

    /**
     * Returns the first row stored for the room as role, _id and roomid, or null when there is
     * none or the query fails.
     */
    public ContentValues queryConferenceRoleInfo(long roomID) {
        ContentValues cv = null;

        String[] selectionArgs = {String.valueOf(roomID)};

        SQLiteDatabase mDb = getReadableDatabase();
        try (Cursor cursor = mDb.query("uc_conferenceroom", null, "roomid=?", selectionArgs,
                null, null, null)) {
            int count = cursor.getCount();
            Log.i(getClass().getSimpleName(), "queryConference count:" + count);

            // With rows present the cursor starts before the first one, so isLast is false and a
            // single moveToNext lands on the first row.
            if (count > 0 && !cursor.isLast()) {
                cursor.moveToNext();
                int role_index = cursor.getColumnIndexOrThrow("role");
                int _id_index = cursor.getColumnIndexOrThrow("_id");
                int room_id_index = cursor.getColumnIndexOrThrow("roomid");
                cv = new ContentValues();
                cv.put("role", cursor.getString(role_index));
                cv.put("_id", cursor.getInt(_id_index));
                cv.put("roomid", cursor.getInt(room_id_index));
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "queryConference", e);
        }

        return cv;
    }

    /**
     * Removes every row for the room; a room with no rows deletes nothing and just logs a count of
     * 0.
     */
    public void deleteConferenceRoleInfo(long roomID) {
        String[] args = {String.valueOf(roomID)};
        try {
            int count = getWritableDatabase().delete("uc_conferenceroom", "roomid=?", args);
            Log.i(getClass().getSimpleName(), " deleteConference :" + count);
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "deleteConference", e);
        }
    }

    /**
     * Seeds the phrase, symbol and sticker tables once, running only while uc_sentance is empty,
     * so later calls return right after the count. All three imports share one transaction, which
     * commits only if each returns true; otherwise it rolls back, uc_sentance stays empty and the
     * next call tries again. For example, a null or empty sentanceData makes importSentanceData
     * return false, and nothing is kept.
     */
    public void initialDataJob(String[] sentanceData) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, "uc_sentance");
            if (count <= 0) {
                db.beginTransaction();
                boolean import2table = false;
                boolean querySuccess = false;
                boolean importSticker = false;

                // All three imports run even if an earlier one failed; the combined result only
                // decides between commit and rollback.
                import2table = importSentanceData(db, "uc_sentance", sentanceData);
                querySuccess = importAssertData(db, "symbol", "uc_symbol");
                importSticker = importSticker(db);

                if (import2table && querySuccess && importSticker) {

                    db.setTransactionSuccessful();
                    import2table = true;
                } else {
                    import2table = false;
                }
                // endTransaction commits only when setTransactionSuccessful was called before it,
                // and rolls back otherwise.
                db.endTransaction();
                // Sticker image files are written only after the rows are committed, and outside
                // the transaction because they do not touch the database.
                if (import2table) {
                    importStickerData();
                }
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "initialDataJob", e);
        }
    }

    /**
     * Decodes one image from the sticker asset folder and passes the bitmap with its asset file
     * name to FileUtil.writeSticker. If the asset cannot be opened, the error is logged and the
     * stream is still closed in finally.
     */
    private void writeFile(String fileName, AssetManager am) {

        InputStream is = null;
        try {
            is = am.open("sticker/" + fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            FileUtil.writeSticker(mCtx, fileName, bitmap);

        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "getBitmap", e);
        } finally {
            close(is);
        }

    }

    /**
     * Writes out every file listed in the sticker asset folder; each file is handled on its own,
     * so one that cannot be opened does not stop the rest.
     */
    private void importStickerData() {
        AssetManager am = mCtx.getAssets();

        try {
            String[] files = am.list("sticker");
            if (files != null) {
                for (String fileName : files) {
                    writeFile(fileName, am);
                }

            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "importSticker", e);
        }

    }

    /**
     * Inserts each sticker asset file name as a content row. Returns false when the folder is
     * empty, missing or cannot be listed, which makes initialDataJob roll back all seeding.
     */
    private boolean importSticker(SQLiteDatabase db) {
        AssetManager am = mCtx.getAssets();
        ArrayList<String> data = new ArrayList<>();
        try {
            String[] files = am.list("sticker");
            if (files != null) {
                data.addAll(Arrays.asList(files));
            }
            if (!data.isEmpty()) {
                return batchInsert(db, data, "uc_sticker");
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "importSticker", e);
        }
        return false;
    }

    /**
     * Inserts the given phrases into tableName; a null or empty array returns false, so the caller
     * treats having no data as a failed import.
     */
    private boolean importSentanceData(SQLiteDatabase db, String tableName, String[] sentences) {
        if (sentences != null && sentences.length > 0) {

            ArrayList<String> data = new ArrayList<>(Arrays.asList(sentences));
            if (!data.isEmpty()) {
                return batchInsert(db, data, tableName);
            }
        }

        return false;
    }

    /**
     * Reads the asset at filePath as UTF-8 and inserts each line as one row of tableName, so a
     * blank line becomes an empty content row. An asset that cannot be opened leaves the list
     * empty and returns false; lines read before a read error are still inserted.
     */
    private boolean importAssertData(SQLiteDatabase db, String filePath, String tableName) {

        AssetManager am = mCtx.getAssets();
        ArrayList<String> data = new ArrayList<>();

        InputStream input = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            input = am.open(filePath);
            isr = new InputStreamReader(input, "UTF-8");

            br = new BufferedReader(isr);
            String line = "";
            while ((line = br.readLine()) != null) {
                data.add(line);
            }
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "importFromFile", e);
        } finally {
            // Closed from the outermost wrapper inward; if construction fails partway, the later
            // wrappers are still null and their close calls skip them.
            close(br);
            close(isr);
            close(input);
        }

        if (!data.isEmpty()) {
            return batchInsert(db, data, tableName);
        }
        return false;

    }

    /**
     * Closes the stream if present and logs a close error instead of throwing, so cleanup in
     * finally blocks cannot throw.
     */
    private void close(InputStream is) {
        if (is != null)
            try {
                is.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "closeStream", e);
            }
    }

    /**
     * Reader counterpart of close(InputStream), with the same null skip and logging.
     */
    private void close(Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "closeStream", e);
            }

        }
    }

    /**
     * Inserts one row per string into tableName, leaving hitrate at its default of 0. Stops at the
     * first failing insert and returns false; rows inserted before it stay in the caller's open
     * transaction, which initialDataJob then rolls back.
     */
    private boolean batchInsert(SQLiteDatabase db, ArrayList<String> data, String tableName) {

        try {
            for (String temp : data) {
                ContentValues initialValues = new ContentValues();
                // One row per entry.
                initialValues.put("content", temp);
                db.insertOrThrow(tableName, null, initialValues);
            }
            return true;
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "batchInsert", e);
        }
        return false;
    }

    /**
     * Returns the three content tables keyed by table name, each list sorted most used first.
     * queryData catches its own errors and yields an empty list, so only a failure to open the
     * database reaches the catch here, and the map is then returned empty.
     */
    public HashMap<String, ArrayList<ContentValues>> queryAll() {


        HashMap<String, ArrayList<ContentValues>> results = new HashMap<>();
        try {
            SQLiteDatabase db = getReadableDatabase();

            ArrayList<ContentValues> symbols = queryData(db, "uc_symbol");
            ArrayList<ContentValues> files = queryData(db, "uc_sentance");
            ArrayList<ContentValues> stickers = queryData(db, "uc_sticker");

            results.put("uc_symbol", symbols);
            results.put("uc_sentance", files);
            results.put("uc_sticker", stickers);
            return results;
        } catch (SQLException e1) {
            Log.e(getClass().getSimpleName(), "queryAll", e1);

        }
        return results;
    }

    /**
     * Copies every row of tableName into ContentValues holding content, _id and hitrate, ordered
     * by hitrate descending so frequently used entries come first. tableName must have these three
     * columns, which holds for uc_symbol, uc_sentance and uc_sticker.
     */
    private ArrayList<ContentValues> queryData(SQLiteDatabase db, String tableName) {
        ArrayList<ContentValues> list = new ArrayList<>();
        try (Cursor cursor = db.query(tableName, null, null, null, null, null, "hitrate desc")) {

            int count = cursor.getCount();
            if (count > 0) {
                // Each pass moves forward one row and the loop ends once the last row is read, so
                // three rows give three passes.
                while (!cursor.isLast()) {
                    cursor.moveToNext();
                    int cat_index = cursor.getColumnIndexOrThrow("content");
                    int _id_index = cursor.getColumnIndexOrThrow("_id");
                    int hitRate = cursor.getColumnIndexOrThrow("hitrate");
                    ContentValues cv = new ContentValues();
                    cv.put("content", cursor.getString(cat_index));
                    cv.put("_id", cursor.getInt(_id_index));
                    cv.put("hitrate", cursor.getInt(hitRate));
                    list.add(cv);
                }
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "queryData", e);
        }

        return list;

    }

    /**
     * Replaces the text of the phrase with this _id and returns the whole phrase list re-read most
     * used first, or null if opening or updating fails. An unknown id changes no row but still
     * returns the list.
     */
    public ArrayList<ContentValues> updateSentance(String content, int id) {

        String[] args = {String.valueOf(id)};

        ContentValues cv = new ContentValues();
        cv.put("content", content);
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.update("uc_sentance", cv, "_id=?", args);
            return queryData(db, "uc_sentance");
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }
        return null;
    }

    /**
     * Adds one to the hitrate of the row with this _id, which moves it up in queryData's order.
     * tableName is placed into the SQL text directly, so it must name a table with _id and hitrate
     * columns. When no row has the id, longForQuery throws an SQLException subclass that the catch
     * logs, and nothing is updated.
     */
    public void updateHitCountSticker(int id, String tableName) {

        StringBuilder sb = new StringBuilder();
        sb.append("Select hitrate from ").append(tableName).append(" where _id=?");
        final String queryHitrate = sb.toString();
        String[] args = {String.valueOf(id)};
        String[] args1 = {String.valueOf(id)};
        ContentValues cv = new ContentValues();
        try {
            SQLiteDatabase db = getWritableDatabase();
            long hitrate = DatabaseUtils.longForQuery(db, queryHitrate, args);
            // Example: a stored hitrate of 4 is read and 5 is written back.
            cv.put("hitrate", hitrate + 1);
            db.update(tableName, cv, "_id=?", args1);
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }

    }

    /**
     * Returns the value text of the general_settings row with this code, or defaultValue when
     * there is no row or the query fails. A row whose value is SQL NULL gives null, not the
     * default.
     */
    private String queryGeneralSettings(int opCode, String defaultValue) {
        String[] args = {String.valueOf(opCode)};
        String[] columns = {"value"};
        String value = defaultValue;

        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("general_settings", columns, "setting=?", args, null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getString(0);
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }
        return value;
    }

    /**
     * Same lookup on notifications_settings but with no default: a missing row gives null, which
     * each caller maps to its own fallback.
     */
    private String querySettings(int opCode) {
        String[] args = {String.valueOf(opCode)};
        String[] columns = {"value"};
        String value = null;
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("notifications_settings", columns, "setting=?", args, null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                value = cursor.getString(0);
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }
        return value;
    }

    /**
     * Upserts one general_settings row per code. It counts rows with the code and updates them if
     * any exist; otherwise it inserts one row with both setting and value.
     */
    private void updateGeneralSettings(int opCode, String value) {

        String[] args = {String.valueOf(opCode)};

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("value", value);
            cv.put("setting", opCode);
            long count = DatabaseUtils.queryNumEntries(db, "general_settings", "setting=?", args);
            if (count > 0) {
                long updateCount = db.update("general_settings", cv, "setting=?", args);
                Log.i(getClass().getSimpleName(), "update settings index:" + updateCount);
            } else {
                long rowId = db.insert("general_settings", null, cv);
                Log.i(getClass().getSimpleName(), "insert settings rowid:" + rowId);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }

    }

    /**
     * Stores an integer in the text value column, where SQLite keeps it as text; for example, 128
     * reads back as "128" and the getters parse it.
     */
    private void updateSettings(int opCode, int settings) {
        String[] args = {String.valueOf(opCode)};

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("value", settings);
            cv.put("setting", opCode);
            long count = DatabaseUtils.queryNumEntries(db, "notifications_settings", "setting=?", args);
            if (count > 0) {
                long updateCount = db.update("notifications_settings", cv, "setting=?", args);
                Log.i(getClass().getSimpleName(), "update settings index:" + updateCount);
            } else {
                long rowId = db.insert("notifications_settings", null, cv);
                Log.i(getClass().getSimpleName(), "insert settings rowid:" + rowId);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }
    }

    /**
     * Stores a switch with inverted encoding: active writes "0" and inactive writes "1". Most
     * readers test only for "1", so a code with no row yet counts as on; isAutoLightUpOn instead
     * requires "0".
     */
    private void updateSettings(int opCode, boolean active) {

        String[] args = {String.valueOf(opCode)};

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("value", active ? "0" : "1");
            cv.put("setting", opCode);
            long count = DatabaseUtils.queryNumEntries(db, "notifications_settings", "setting=?", args);
            if (count > 0) {
                long updateCount = db.update("notifications_settings", cv, "setting=?", args);
                Log.i(getClass().getSimpleName(), "update settings index:" + updateCount);
            } else {
                long rowId = db.insert("notifications_settings", null, cv);
                Log.i(getClass().getSimpleName(), "insert settings rowid:" + rowId);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }

    }

    /**
     * Saves a time range under code 5. allDay stores an empty string; otherwise start and end are
     * joined by a dash, so "22:00" and "07:00" give "22:00-07:00". getNotifyTime turns the empty
     * string back into null.
     */
    public void updateNotifyTime(boolean allDay, String startTime, String endTime) {
        String[] args = {String.valueOf(5)};
        String value = allDay ? "" : startTime + "-" + endTime;

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("value", value);

            long count = DatabaseUtils.queryNumEntries(db, "notifications_settings", "setting=?", args);
            if (count > 0) {
                long updateCount = db.update("notifications_settings", cv, "setting=?", args);
                Log.i(getClass().getSimpleName(), "update settings index:" + updateCount);
            } else {
                // setting is added only for the insert; the update already finds the row by code.
                cv.put("setting", 5);
                long rowId = db.insert("notifications_settings", null, cv);
                Log.i(getClass().getSimpleName(), "insert settings rowid:" + rowId);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }
    }

    /**
     * Upserts the path under code 4 with the same count, then update or insert steps; a null path
     * stores SQL NULL, which getNotificationSound returns as null.
     */
    public void updateNotificationSound(String soundPath) {
        String[] args = {String.valueOf(4)};

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("value", soundPath);
            long count = DatabaseUtils.queryNumEntries(db, "notifications_settings", "setting=?", args);
            if (count > 0) {
                long updateCount = db.update("notifications_settings", cv, "setting=?", args);
                Log.i(getClass().getSimpleName(), "update settings index:" + updateCount);
            } else {
                cv.put("setting", 4);
                long rowId = db.insert("notifications_settings", null, cv);
                Log.i(getClass().getSimpleName(), "insert settings rowid:" + rowId);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }
    }

    /**
     * Same upsert for a path under code 10, read back by getRingSound.
     */
    public void updateRingSound(String soundPath) {
        String[] args = {String.valueOf(10)};

        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("value", soundPath);
            long count = DatabaseUtils.queryNumEntries(db, "notifications_settings", "setting=?", args);
            if (count > 0) {
                long updateCount = db.update("notifications_settings", cv, "setting=?", args);
                Log.i(getClass().getSimpleName(), "update settings index:" + updateCount);
            } else {
                cv.put("setting", 10);
                long rowId = db.insert("notifications_settings", null, cv);
                Log.i(getClass().getSimpleName(), "insert settings rowid:" + rowId);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }
    }

    public void setNotifyMessageOn(boolean active) {
        updateSettings(6, active);
    }

    /**
     * True unless the stored value is "1", so a switch that was never set reads as on.
     */
    public boolean isNotifyMessageOn() {
        String value = querySettings(6);
        return !"1".equals(value);
    }

    public void setSoundOn(boolean active) {
        updateSettings(2, active);
    }

    /**
     * Same inverted reading for code 2, which is on until setSoundOn(false) stores "1".
     */
    public boolean isSoundOn() {
        String value = querySettings(2);
        return !"1".equals(value);
    }

    public void setRingVibration(boolean active) {
        updateSettings(9, active);
    }

    /**
     * Same inverted reading for code 9; with no row yet it reads as on.
     */
    public boolean isRingVibrationOn() {
        String value = querySettings(9);
        return !"1".equals(value);
    }

    public void setAutoLightUp(boolean active) {
        updateSettings(20, active);
    }

    /**
     * Unlike the other switches, this needs an explicit "0", so with no row yet it reads as off;
     * after setAutoLightUp(true) it reads as on.
     */
    public boolean isAutoLightUpOn() {
        String value = querySettings(20);
        return "0".equals(value);
    }

    public void setOrgScreenBrightnessMode(int value) {
        updateSettings(21, value);
    }

    /**
     * Returns the mode stored under code 21, or SCREEN_BRIGHTNESS_MODE_AUTOMATIC when nothing was
     * saved or the text is blank or does not parse as an int.
     */
    public int getOrgScreenBrightnessMode() {
        String value = querySettings(21);
        if (StringUtils.isNotBlank(value)) {
            try {
                int ret = Integer.parseInt(value);
                return ret;
            } catch (Throwable e) {
                Log.e("UserDatabase", "ERROR:" + e.getMessage(), e);
            }
        }
        return
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

    }

    public void setOrgScreenBrightness(int value) {
        updateSettings(22, value);
    }

    /**
     * Returns the brightness stored under code 22, falling back to 200 for a missing, blank or
     * unparsable value; "abc", for example, is logged and gives 200.
     */
    public int getOrgScreenBrightness() {
        String value =
                querySettings(
                        22);
        if (StringUtils.isNotBlank(value)) {
            try {
                int ret = Integer.parseInt(value);
                return ret;
            } catch (Throwable e) {
                Log.e("UserDatabase", "ERROR:" + e.getMessage(), e);
            }
        }
        return 200;

    }

    /**
     * Video settings are kept in general_settings, each under its own code, as the caller's text
     * unchanged; each getter passes the caller's default through to queryGeneralSettings.
     */
    public void setVideoEncodingFPS(String value) {
        updateGeneralSettings(
                35, value);
    }

    public String getVideoEncodingFPS(String defaultVal) {
        return queryGeneralSettings(
                35, defaultVal);
    }

    public void setVideoEncodingAvgBitrate(String value) {
        updateGeneralSettings(
                36, value);
    }

    public String getVideoEncodingAvgBitrate(String defaultVal) {
        return queryGeneralSettings(
                36, defaultVal);
    }

    public void setVideoEncodingMaxBitrate(String value) {
        updateGeneralSettings(
                37, value);
    }

    public String getVideoEncodingMaxBitrate(String defaultVal) {
        return queryGeneralSettings(
                37, defaultVal);
    }

    public void setVideoEncodingWidth(String value) {
        updateGeneralSettings(
                39, value);
    }

    public String getVideoEncodingWidgh(String defaultVal) {
        return queryGeneralSettings(
                39, defaultVal);
    }

    public void setVideoEncodingHeight(String value) {
        updateGeneralSettings(
                40, value);
    }

    public String getVideoEncodingHeight(String defaultVal) {
        return queryGeneralSettings(
                40, defaultVal);
    }

    public void setVideoCameraPreviewSizeList(String value) {
        updateGeneralSettings(
                41, value);
    }

    /**
     * Unlike the other getters, this one takes no default and returns null when nothing is stored.
     */
    public String getVideoCameraPreviewSizeList() {
        return queryGeneralSettings(
                41, null);
    }

    public void setVideoDecodingResolution(String value) {
        updateGeneralSettings(
                38, value);
    }

    public String getVideoDecodingResolution(String defaultVal) {
        return queryGeneralSettings(
                38, defaultVal);
    }


    /**
     * Gain values under codes 30 and 31 are stored as plain text with the same upsert and default
     * rules as the video settings.
     */
    public void setPjsipPlayGain(String value) {
        updateGeneralSettings(30, value);
    }

    public String getPjsipPlayGain(String defaultVal) {
        return queryGeneralSettings(
                30, defaultVal);
    }

    public void setPjsipMicGain(String value) {
        updateGeneralSettings(31, value);
    }

    public String getPjsipMicGain(String defaultVal) {
        return queryGeneralSettings(
                31, defaultVal);
    }

    public void setNotficationVibration(boolean active) {
        updateSettings(8, active);
    }

    /**
     * Same inverted reading for code 8, written by setNotficationVibration.
     */
    public boolean isNotificationVibrationOn() {
        String value = querySettings(8);
        return !"1".equals(value);
    }

    public void setDisplayContent(boolean active) {
        updateSettings(3, active);
    }

    /**
     * Same inverted reading for code 3, written by setDisplayContent.
     */
    public boolean isShowContent() {
        String value = querySettings(3);
        return !"1".equals(value);
    }

    /**
     * Returns null both when code 5 was never set and when allDay saved an empty string, so
     * callers see the same result for both.
     */
    public String getNotifyTime() {
        String value = querySettings(5);
        return StringUtils.isBlank(value) ? null : value;
    }

    /**
     * Returns the stored path, or null when none was saved; no fallback is applied here or in
     * getRingSound.
     */
    public String getNotificationSound() {
        return querySettings(4);
    }

    public String getRingSound() {
        return querySettings(10);
    }

    /**
     * Deletes every row of the mute list, after which isDisableNotification returns false for
     * every id.
     */
    public void clearDisableNotificationData() {
        try {
            int ret = getWritableDatabase().delete("notifications_disable_list", null, null);
            Log.i(getClass().getSimpleName(), " clearDisableNotificationData :" + ret);
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "queryConference", e);
        }
    }

    /**
     * True when at least one mute row matches the id. String.valueOf turns a null id into the text
     * "null", so SQL NULL is never bound; a failed query counts as not muted.
     */
    public boolean isDisableNotification(String chatRoomId) {

        long count = 0;
        String[] args = {String.valueOf(chatRoomId)};
        try {
            count = DatabaseUtils.queryNumEntries(getReadableDatabase(), "notifications_disable_list", "chatroomid=?", args);
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "updateSentance", e);
        }

        return count > 0 ? true : false;
    }

    /**
     * Adds the chat room to the mute list only when no row exists yet, so calling it twice still
     * leaves a single row.
     */
    public void disableNotification(String chatRoomId) {

        String[] args = {String.valueOf(chatRoomId)};

        try {
            SQLiteDatabase db = getWritableDatabase();

            long count = DatabaseUtils.queryNumEntries(db, "notifications_disable_list", "chatroomid=?", args);

            if (count == 0) {
                ContentValues cv = new ContentValues();
                cv.put("chatroomid", chatRoomId);
                long rowId = db.insertOrThrow("notifications_disable_list", null, cv);
                Log.i(getClass().getSimpleName(), "insert diasble notification list id:" + rowId);
            } else {
                Log.i(getClass().getSimpleName(), "already in block list");
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "addDisableNotification", e);
        }

    }

    /**
     * Deletes every mute row for the id; an id not in the list deletes nothing and logs nothing.
     */
    public void enableNotification(String chatRoomId) {

        String[] args = {String.valueOf(chatRoomId)};

        try {
            int ret = getWritableDatabase().delete("notifications_disable_list", "chatroomid=?", args);

            if (ret != 0) {
                Log.i(getClass().getSimpleName(), "remove from diasble notification list [" + chatRoomId + "] row count:" + ret);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "addDisableNotification", e);
        }
    }


    /**
     * Removes the stored pending message for the chat room, if there is one.
     */
    public void deletePendingMessage(String chatRoomId) {

        String[] args = {String.valueOf(chatRoomId)};

        try {
            int ret = getWritableDatabase().delete("pending_message", "chatroomid=?", args);

            if (ret != 0) {
                Log.i(getClass().getSimpleName(), "remove from pending msg [" + chatRoomId + "] row count:" + ret);
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "deletePendingMessage", e);
        }


    }

    /**
     * Keeps one pending message per chat room: it inserts when none exists and otherwise
     * overwrites the message in the existing row, so a later save replaces the earlier text.
     */
    public void savePendingMessage(String chatRoomId, String message) {

        String[] args = {String.valueOf(chatRoomId)};

        try {
            SQLiteDatabase db = getWritableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, "pending_message", "chatroomid=?", args);
            if (count == 0) {
                Log.i(getClass().getSimpleName(), "insert pending message " + message);
                ContentValues cv = new ContentValues();
                cv.put("chatroomid", chatRoomId);
                cv.put("message", message);
                db.insert("pending_message", null, cv);

            } else {
                ContentValues cv = new ContentValues();
                cv.put("message", message);
                db.update("pending_message", cv, "chatroomid=?", args);
                Log.i(getClass().getSimpleName(), "update pending message");
            }

        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "addDisableNotification", e);
        }

    }

    /**
     * Maps each chat room id in the set that has a stored pending message to its message; ids
     * without one are absent from the result. jidsStrToQueryStr writes the ids into the IN list as
     * escaped literals, so no selection arguments are passed.
     */
    public Map<String, String> getPendingMessage(Set<String> chatRoomIds) {

        Map<String, String> map = new HashMap<>();

        String[] columns = {"chatroomid", "message"};
        String selection = "chatroomid IN (" + jidsStrToQueryStr(chatRoomIds) + ")";

        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("pending_message", columns, selection, null, null, null, null)) {

            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is chatroomid and column 1 is message, matching the columns array;
                    // if two rows shared an id, the later one read would win.
                    map.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "addDisableNotification", e);
        }
        return map;
    }

    // Builds a comma-separated list of quoted SQL literals for an IN clause.
    private String jidsStrToQueryStr(Collection<String> jids) {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (String jid : jids) {
            if (index != 0) {
                sb.append(",");
            }
            // sqlEscapeString wraps each id in single quotes and doubles any quote inside, so ids
            // a and b'c give 'a','b''c'. Order follows the collection's iteration, and a null id
            // becomes 'null'.
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(jid)));
            ++index;
        }

        return sb.toString();
    }

    /**
     * Returns the message of the first row for the chat room, or null when none is stored or the
     * query fails.
     */
    public String getPendingMessage(String chatroomId) {

        String message = null;
        String[] columns = {"message"};
        String[] args = {String.valueOf(chatroomId)};

        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query("pending_message", columns, "chatroomid=?", args, null, null, null)) {


            if (cursor.moveToNext()) {
                message = cursor.getString(0);

            }
        } catch (SQLException e) {
            Log.e(getClass().getSimpleName(), "addDisableNotification", e);
        }
        return message;

    }

}
