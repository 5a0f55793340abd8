/*
 * Keeps message channels in one SQLite table keyed by channel id, with a name, a jid and two photo
 * timestamps. MessageChannel objects are written through addMessageChannel or updateMessageChannel
 * and read back through setMessageChannelValue using the four columns in selectColumns. The fifth
 * column, currentPhotoTimestamp, is written only by updateCurrentPhotoTimestamp and read only by
 * getMessageChannelPhotoTimestamps. Each method that touches rows gets the shared UCDBHelper for
 * the Context and opens the database on that call.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.util.JidUtil;

public class UCDBMessageChannel extends UCDBBase {

    public static final String TABLE_MESSAGE_CHANNEL = "MessageChannel";

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_JID = "jid";
    public static final String FIELD_PHOTO_TIMESTAMP = "photoTimestamp";
    public static final String FIELD_CURRENT_PHOTO_TIMESTAMP = "currentPhotoTimestamp";
    /**
     *  No longer used.
     * */
    @Deprecated
    public static final String FIELD_PHOTO_FAILED_COUNT = "photoFailCount";

    /**
     * Order must match setMessageChannelValue's indexes 0 to 3; the channel's lastUpdateIcon maps
     * to photoTimestamp at index 3.
     */
    public static final String[] selectColumns = {
            FIELD_ID, FIELD_NAME, FIELD_JID, FIELD_PHOTO_TIMESTAMP
    };

    /**
     * Drops the table first, so existing channels are lost. id is a plain INTEGER PRIMARY KEY
     * supplied by callers, and no photoFailCount column is created.
     */
    public static void createMessageChannel(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE_CHANNEL);

        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(TABLE_MESSAGE_CHANNEL)
                .append("(")
                .append(FIELD_ID)
                .append(" INTEGER PRIMARY KEY")

                .append(",")
                .append(FIELD_NAME)
                .append(" TEXT")

                .append(",")
                .append(FIELD_JID)
                .append(" TEXT")

                .append(",")
                .append(FIELD_PHOTO_TIMESTAMP)
                .append(" INTEGER")

                .append(",")
                .append(FIELD_CURRENT_PHOTO_TIMESTAMP)
                .append(" INTEGER")
                .append(" )");
        db.execSQL(builder.toString());
    }

    /**
     * Counts rows rather than loading one; with id as primary key the result is true for exactly
     * one stored row.
     */
    public static boolean existChannelById(Context context, long id) {
        _log("UCDBMessageChannel", "existChannelById...." + id);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean result = DatabaseUtils.queryNumEntries(
                db, TABLE_MESSAGE_CHANNEL,
                FIELD_ID + "=?",
                new String[]{String.valueOf(id)}) > 0;
        return result;
    }

    /**
     * Reads by position, so the cursor must come from a query that uses selectColumns in its
     * order; being public, this holds for any caller passing its own cursor.
     */
    public static void setMessageChannelValue(Cursor cursor, MessageChannel channel) {
        channel.setId(cursor.getLong(0));
        channel.setName(cursor.getString(1));
        channel.setJid(cursor.getString(2));
        channel.setLastUpdateIcon(cursor.getLong(3));
    }

    /**
     * Inserts with the channel's own id as primary key, so a duplicate id makes insert return -1
     * and leaves the old row. currentPhotoTimestamp starts NULL until updateCurrentPhotoTimestamp
     * sets it.
     */
    public static void addMessageChannel(Context context, MessageChannel channel) {
        _log("UCDBMessageChannel", "addMessageChannel....(" + channel + ")");
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FIELD_ID, channel.getId());
        values.put(FIELD_NAME, channel.getName());
        values.put(FIELD_JID, channel.getJid());
        values.put(FIELD_PHOTO_TIMESTAMP, channel.getLastUpdateIcon());
        db.insert(TABLE_MESSAGE_CHANNEL, null, values);
    }

    /**
     * Matches on the channel id and rewrites only name, jid and photoTimestamp.
     * currentPhotoTimestamp keeps its stored value, and an id with no row changes nothing.
     */
    public static void updateMessageChannel(Context context, MessageChannel channel) {
        _log("UCDBBulletin", "updateMessageChannel...." + channel);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase writeDatabase = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(FIELD_NAME, channel.getName());
        values.put(FIELD_JID, channel.getJid());
        values.put(FIELD_PHOTO_TIMESTAMP, channel.getLastUpdateIcon());

        writeDatabase.update(TABLE_MESSAGE_CHANNEL, values
                , FIELD_ID + " = ?", new String[]{String.valueOf(channel.getId())});
    }

    public static void deleteMessageChannel(Context context, Long channelId) {
        _log("UCDBMessageChannel", "deleteMessageChannel....(" + channelId + ")");
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_MESSAGE_CHANNEL, FIELD_ID + " = ? ", new String[]{String.valueOf(channelId)});
    }

    /**
     * Removes every row but keeps the table; UCDBGlobal.cleanPersonalData calls this.
     */
    public static void deleteAllMessageChannels(Context context) {
        _log("UCDBMessageChannel", "deleteAllMessageChannels....");
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_MESSAGE_CHANNEL, null, null);
    }

    /**
     * Returns null when no row has the id.
     */
    public static MessageChannel getMessageChannelById(Context context, Long channelId) {
        _log("UCDBMessageChannel", "getMessageChannelById...." + channelId);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        MessageChannel channel;
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGE_CHANNEL, selectColumns
                     , FIELD_ID + "=?"
                     , new String[]{String.valueOf(channelId)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                channel = new MessageChannel();
                setMessageChannelValue(cursor, channel);
            } else {
                channel = null;
            }
        }
        return channel;
    }

    /**
     * jid must not be null, since endsWith is called on it.
     */
    public static MessageChannel getMessageChannelByJid(Context context, String jid) {
        _log("UCDBMessageChannel", "getMessageChannelByJid...." + jid);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        // Also match the same user under the other JID domain.
        String matchedJid = jid;
        if (jid.endsWith("@apiuser.chat.example")) {
            matchedJid = JidUtil.convertKey(jid) + "@chat.example";
        } else if (jid.endsWith("@chat.example")) {
            matchedJid = JidUtil.convertKey(jid) + "@apiuser.chat.example";
        }
        MessageChannel channel;

        SQLiteDatabase db = helper.getReadableDatabase();
        // There is no ORDER BY, so if rows exist under both forms, the one returned is whichever
        // SQLite yields first.
        try (Cursor cursor = db.query(TABLE_MESSAGE_CHANNEL, selectColumns
                     , FIELD_JID + "=? OR " + FIELD_JID + "=?"
                     , new String[]{jid, matchedJid}
                     , null, null, null, null)) {
            if (cursor.moveToFirst()) {
                channel = new MessageChannel();
                setMessageChannelValue(cursor, channel);
            } else {
                channel = null;
            }
        }
        return channel;
    }

    /**
     * Returns {photoTimestamp, currentPhotoTimestamp} for the channel; both stay -1 when no row
     * has the id.
     */
    public static long[] getMessageChannelPhotoTimestamps(Context context, long channelId) {
        _log("UCDBMessageChannel", "getMessageChannelPhotoTimestamps...." + channelId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        long[] result = new long[]{-1, -1};
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGE_CHANNEL
                     , new String[]{FIELD_PHOTO_TIMESTAMP, FIELD_CURRENT_PHOTO_TIMESTAMP}
                     , FIELD_ID + " = ?"
                     , new String[]{String.valueOf(channelId)}
                     , null, null, null)) {
            if (cursor.moveToFirst()) {
                result[0] = cursor.getLong(0);
                result[1] = cursor.getLong(1);
            }
        }
        return result;
    }

    /**
     * Same lookup as index 0 of getMessageChannelPhotoTimestamps, reading only photoTimestamp; -1
     * means no row.
     */
    public static long getPhotoTimestamp(Context context, long channelId) {
        _log("UCDBMessageChannel", "getPhotoTimestamp...." + channelId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        long result = -1;
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_MESSAGE_CHANNEL
                     , new String[]{FIELD_PHOTO_TIMESTAMP}
                     , FIELD_ID + " = ?"
                     , new String[]{String.valueOf(channelId)}
                     , null, null, null)) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        }
        return result;
    }

    /**
     * The only writer of currentPhotoTimestamp. It touches no other column, and an unknown
     * channelId updates nothing.
     */
    public static void updateCurrentPhotoTimestamp(Context context, long channelId,
                                                   long currentPhotoTimestamp) {
        _log("UCDBMessageChannel", "updateCurrentPhotoTimestamp...." + channelId + "," + currentPhotoTimestamp);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(FIELD_CURRENT_PHOTO_TIMESTAMP, currentPhotoTimestamp);

        db.update(TABLE_MESSAGE_CHANNEL, values, FIELD_ID + " = ?"
                , new String[]{String.valueOf(channelId)});
    }
}
