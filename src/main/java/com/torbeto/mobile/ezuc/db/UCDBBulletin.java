/*
 * Keeps bulletins in two SQLite tables: one row per bulletin holding header fields and, once
 * fetched, detail fields, plus zero or more attachment rows that share the bulletin's id. A header
 * is inserted first with detailLoad set to 0. Later, saveBulletinDetails fills content, readCount
 * and the photo URL on that row, sets detailLoad to 1 and replaces its attachment rows. Readers
 * rebuild beans through the BulletinDBConst column arrays and setters. Every method fetches its
 * database through UCDBHelper.getInstance, and none opens a transaction.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Static-only data access for bulletins; the two table-name constants are what every query below
 * targets.
 */
public class UCDBBulletin extends UCDBBase {
    public static final String TABLE_BULLETIN = "Bulletin";
    public static final String TABLE_BULLETIN_ATTACHMENT = "BulletinAttachment";

    /**
     * The attachment table has no primary key, and its id column repeats the owning bulletin's id,
     * so one bulletin can own many rows told apart by attachmentIndex.
     */
    public static void createBulletinTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_BULLETIN
                + "(id INTEGER PRIMARY KEY,typeName TEXT,subject TEXT,summary TEXT,content TEXT,timestamp INTEGER,read INTEGER,mark INTEGER,detailLoad INTEGER,readCount INTEGER,subjectPhotoUrl TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_BULLETIN_ATTACHMENT
                + "(id INTEGER,attachmentIndex INTEGER,attachmentName TEXT,attachmentUrl TEXT,attachmentSize INTEGER)");
    }

    /**
     * Writes header fields only, so content, readCount and subjectPhotoUrl stay NULL until details
     * are saved. On a duplicate id, SQLiteDatabase.insert returns -1 instead of throwing, so
     * existBulletinById can be used first to choose between this method and updateBulletinHeader.
     */
    public static void addBulletinHeader(Context context, LiteBulletinHeader header) {
        _log("UCDBBulletin", "addBulletinHeader...." + header);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", header.getId());
        values.put("typeName", header.getTypeName());
        values.put("subject", header.getSubject());
        values.put("summary", header.getSummary());
        // The header's start value is stored as timestamp, which every list query sorts by, newest
        // first.
        values.put("timestamp", header.getStart());
        values.put("read", header.isRead() ? 1 : 0);
        values.put("mark", header.isMark() ? 1 : 0);

        // Marks the row as lacking details; getBulletinListNotFullloaded and isBulletinLoadedById
        // read this flag.
        values.put("detailLoad", 0);

        db.insert(TABLE_BULLETIN, null, values);
    }

    /**
     * Leaves content, readCount, subjectPhotoUrl and detailLoad untouched, so refreshing a header
     * does not force its details to be fetched again.
     */
    public static void updateBulletinHeader(Context context, LiteBulletinHeader header) {
        _log("UCDBBulletin", "updateBulletinHeader...." + header);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("id", header.getId());
        values.put("typeName", header.getTypeName());
        values.put("subject", header.getSubject());
        values.put("summary", header.getSummary());
        values.put("timestamp", header.getStart());
        // Overwrites the local read and mark flags with the header's values, so a row read locally
        // becomes unread again if the header says unread.
        values.put("read", header.isRead() ? 1 : 0);
        values.put("mark", header.isMark() ? 1 : 0);

        db.update(TABLE_BULLETIN, values, "id = ?", new String[]{String.valueOf(header.getId())});
    }

    public static boolean existBulletinById(Context context, long bulletinId) {
        _log("UCDBBulletin", "existBulletinById...." + bulletinId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // queryNumEntries runs a COUNT(*) with the bound id, so no row data is loaded.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_BULLETIN, "id=?", new String[]{String.valueOf(bulletinId)});
        return count > 0;
    }

    /**
     * Returns false both when no row has this id and when the row exists with detailLoad 0.
     */
    public static boolean isBulletinLoadedById(Context context, long bulletinId) {
        _log("UCDBBulletin", "isBulletinLoadedById...." + bulletinId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_BULLETIN, new String[]{"detailLoad"}, "id=?", new String[]{String.valueOf(bulletinId)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) != 0;
            }
        }

        return false;
    }

    /**
     * Returns null when no row has this id; otherwise a header built from the header column set
     * only.
     */
    public static LiteBulletinHeader getBulletinHeader(Context context, long bulletinId) {
        _log("UCDBBulletin", "getBulletinHeader...." + bulletinId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, "id=?", new String[]{String.valueOf(bulletinId)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                LiteBulletinHeader header = new LiteBulletinHeader();
                BulletinDBConst.setBulletinHeaderValue(cursor, header);

                return header;
            }
        }

        return null;
    }

    public static LiteBulletinDetail getBulletinDetail(Context context, long bulletinId) {
        _log("UCDBBulletin", "getBulletinDetail...." + bulletinId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinSelectColumns, "id=?", new String[]{String.valueOf(bulletinId)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                LiteBulletinDetail detail = new LiteBulletinDetail();
                BulletinDBConst.setBulletinDetailValue(cursor, detail);

                // A second query pulls this bulletin's attachment rows. It has no ORDER BY, so the
                // list comes back in SQLite's own order, not necessarily sorted by
                // attachmentIndex.
                try (Cursor cursorA = db.query(TABLE_BULLETIN_ATTACHMENT, BulletinDBConst.bulletinAttachmentSelectColumns, "id=?", new String[]{String.valueOf(bulletinId)}, null, null, null, null)) {
                    if (cursorA.moveToFirst()) {
                        ArrayList<LiteBulletinAttachment> attachments = new ArrayList<>();

                        do {
                            LiteBulletinAttachment attachment = new LiteBulletinAttachment();
                            BulletinDBConst.setBulletinAttachmentValue(cursorA, attachment);

                            attachments.add(attachment);
                        } while (cursorA.moveToNext());

                        // setFiles runs only when at least one attachment row exists; with none,
                        // the detail keeps whatever files value it had when it was constructed.
                        detail.setFiles(attachments);
                    }
                }

                return detail;
            }
        }

        return null;
    }

    /**
     * index is matched against the stored attachmentIndex column, not a position in a list; null
     * when no row matches.
     */
    public static LiteBulletinAttachment getBulletinAttachment(Context context, long bulletinId, int index) {
        _log("UCDBBulletin", "getBulletinAttachment...." + bulletinId + ", " + index);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        try (Cursor cursorA = db.query(TABLE_BULLETIN_ATTACHMENT, BulletinDBConst.bulletinAttachmentSelectColumns, "id=? and attachmentIndex=?", new String[]{String.valueOf(bulletinId), String.valueOf(index)}, null, null, null, null)) {
            if (cursorA.moveToFirst()) {
                LiteBulletinAttachment attachment = new LiteBulletinAttachment();
                BulletinDBConst.setBulletinAttachmentValue(cursorA, attachment);

                return attachment;
            }
        }

        return null;
    }

    public static int countBulletinUnread(Context context) {
        _log("UCDBBulletin", "countBulletinUnread....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        // Only rows whose read column is 0 are counted; addBulletinHeader always writes 0 or 1
        // there.
        long unReadCount = DatabaseUtils.queryNumEntries(db, TABLE_BULLETIN, "read =?", new String[]{String.valueOf(0)});
        // Narrows the long count to int for callers.
        return (int) unReadCount;
    }

    public static List<LiteBulletinHeader> getBulletinList(Context context, String filter) {
        _log("UCDBBulletin", "getBulletinList....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        List<LiteBulletinHeader> bulletins = new ArrayList<>();
        String where = null;
        String[] values = null;
        // A null, empty or whitespace-only filter leaves where and values null, so the query
        // returns every bulletin.
        if (StringUtils.isNotBlank(filter)) {
            // Both the filter and the columns are upper-cased for a case-insensitive match. For
            // example, "news" becomes "%NEWS%" and matches a subject of "Daily News". Any % or _
            // the user types is not escaped, so it acts as a wildcard.
            filter = filter.toUpperCase(Locale.US);
            where = "UPPER(subject) LIKE ? OR UPPER(typeName) LIKE ? OR UPPER(content) LIKE ?";
            values = new String[]{"%" + filter + "%", "%" + filter + "%", "%" + filter + "%"};
        }

        // content is filled only after details are saved, so bulletins without details can match
        // only on subject or typeName.
        try (Cursor cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, where, values, null, null, " timestamp DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteBulletinHeader header = new LiteBulletinHeader();
                    BulletinDBConst.setBulletinHeaderValue(cursor, header);

                    //把所有的資料放到一個公告array裡面
                    bulletins.add(header);
                } while (cursor.moveToNext());
            }
        }

        return bulletins;
    }

    /**
     * Same cursor-to-header loop as getBulletinList, limited to rows with read 0, newest first.
     */
    public static List<LiteBulletinHeader> getBulletinListByUnread(Context context) {
        _log("UCDBBulletin", "getBulletinListByUnread....");

        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        List<LiteBulletinHeader> bulletins = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, "read=?", new String[]{String.valueOf(0)}, null, null, " timestamp DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteBulletinHeader header = new LiteBulletinHeader();
                    BulletinDBConst.setBulletinHeaderValue(cursor, header);

                    bulletins.add(header);
                } while (cursor.moveToNext());
            }
        }

        return bulletins;
    }

    /**
     * Lists only rows with mark 1, newest first.
     */
    public static List<LiteBulletinHeader> getBulletinListByMarked(Context context) {
        _log("UCDBBulletin", "getBulletinListByMarked....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        List<LiteBulletinHeader> bulletins = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, "mark=?", new String[]{String.valueOf(1)}, null, null, " timestamp DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteBulletinHeader header = new LiteBulletinHeader();
                    BulletinDBConst.setBulletinHeaderValue(cursor, header);

                    bulletins.add(header);
                } while (cursor.moveToNext());
            }
        }

        return bulletins;
    }

    /**
     * Lists headers whose details have not been saved yet (detailLoad 0), newest first.
     */
    public static List<LiteBulletinHeader> getBulletinListNotFullloaded(Context context) {
        _log("UCDBBulletin", "getBulletinListNotFullloaded....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        List<LiteBulletinHeader> bulletins = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE_BULLETIN, BulletinDBConst.bulletinHeaderSelectColumns, "detailLoad=?", new String[]{String.valueOf(0)}, null, null, " timestamp DESC", null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteBulletinHeader header = new LiteBulletinHeader();
                    BulletinDBConst.setBulletinHeaderValue(cursor, header);

                    bulletins.add(header);
                } while (cursor.moveToNext());
            }
        }

        return bulletins;
    }

    /**
     * Changes only the mark column; false writes 0, and an unknown id updates nothing.
     */
    public static void markBulletinAsMarked(Context context, long bulletinId, boolean mark) {
        _log("UCDBBulletin", "markBulletinAsMarked....bulletinId:" + bulletinId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("mark", mark ? 1 : 0);

        db.update(TABLE_BULLETIN, values, "id = ?", new String[]{String.valueOf(bulletinId)});
    }

    /**
     * Sets read to 1 for this id; no method here sets it back to 0 except updateBulletinHeader.
     */
    public static void markBulletinAsReaded(Context context, long bulletinId) {
        _log("UCDBBulletin", "markBulletinAsReaded....bulletinId:" + bulletinId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("read", 1);

        db.update(TABLE_BULLETIN, values, "id = ?", new String[]{String.valueOf(bulletinId)});
    }

    /**
     * Only ever raises the stored count. A missing row or a NULL readCount reads as 0 through
     * getInt, but the update then touches no row when the id is absent.
     */
    public static void saveBulletinReadcount(Context context, long bulletinId, int readCount) {
        _log("UCDBBulletin", "saveBulletinReadcount....bulletinId:" + bulletinId + ", readcount:" + readCount);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        int count = 0;
        try (Cursor cursor = db.query(TABLE_BULLETIN, new String[]{"readCount"}, "id = ?", new String[]{String.valueOf(bulletinId)}, null, null, null, null)) {

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        }
        // For example, if 5 is stored, a call with 3 writes nothing and a call with 8 writes 8.
        if (count < readCount) {
            ContentValues values = new ContentValues();
            values.put("readCount", readCount);

            db.update(TABLE_BULLETIN, values, "id = ?", new String[]{String.valueOf(bulletinId)});
        }
    }

    /**
     * A null bulletin does nothing. The update changes a row only if a header with this id was
     * already added.
     */
    public static void saveBulletinDetails(Context context, LiteBulletinDetail bulletin) {
        _log("UCDBBulletin", "saveBulletinDetails....bulletin:" + bulletin);
        if (bulletin != null) {
            UCDBHelper helper = UCDBHelper.getInstance(context);
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id", bulletin.getId());
            values.put("content", bulletin.getContent());
            // Unlike saveBulletinReadcount, this overwrites readCount even when the new value is
            // lower than the stored one.
            values.put("readCount", bulletin.getCount());
            values.put("subjectPhotoUrl", bulletin.getSubjectPhoto());
            // Setting detailLoad to 1 removes the row from getBulletinListNotFullloaded and makes
            // isBulletinLoadedById return true.
            values.put("detailLoad", 1);
            db.update(TABLE_BULLETIN, values, "id = ?", new String[]{String.valueOf(bulletin.getId())});

            // Old attachment rows are deleted before the new list is inserted, so saving twice
            // does not duplicate them. Without a transaction, a read between the two steps can see
            // no attachments.
            db.delete(TABLE_BULLETIN_ATTACHMENT, "id = ?", new String[]{String.valueOf(bulletin.getId())});
            List<LiteBulletinAttachment> attachments = bulletin.getFiles();
            // A null attachment list leaves the bulletin with no attachment rows after the delete
            // above.
            for (int index = 0; attachments != null && index < attachments.size(); index++) {
                LiteBulletinAttachment attachment = attachments.get(index);
                ContentValues valuesA = new ContentValues();
                valuesA.put("id", bulletin.getId());
                // Stores the attachment's own index, not the loop position; getBulletinAttachment
                // looks rows up by this value.
                valuesA.put("attachmentIndex", attachment.getIndex());
                valuesA.put("attachmentName", attachment.getFileName());
                valuesA.put("attachmentUrl", attachment.getUrl());
                valuesA.put("attachmentSize", attachment.getSize());

                db.insert(TABLE_BULLETIN_ATTACHMENT, null, valuesA);
            }
        }
    }

    /**
     * Removes the bulletin row and all its attachment rows; an unknown id deletes nothing.
     */
    public static void deleteBulletin(Context context, long bulletinId) {
        _log("UCDBBulletin", "deleteBulletin...." + bulletinId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete(TABLE_BULLETIN, "id = ?", new String[]{String.valueOf(bulletinId)});
        db.delete(TABLE_BULLETIN_ATTACHMENT, "id = ?", new String[]{String.valueOf(bulletinId)});
    }

    /**
     * A null where clause deletes every row in both tables, leaving the tables themselves in
     * place.
     */
    public static void deleteAllBulletin(Context context) {
        _log("UCDBBulletin", "deleteAllBulletin....");
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.delete(TABLE_BULLETIN, null, null);
        db.delete(TABLE_BULLETIN_ATTACHMENT, null, null);
    }
}
