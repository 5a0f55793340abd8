/*
 * Keeps a SQLite table of contact jids, optionally with name parts, plus an in-memory set that
 * caches jids already known to be in the table. existDeletedJidContact answers from the cache
 * first and falls back to a count query, caching only positive results. The add methods write the
 * row and then add the jid to the cache. The remove methods delete rows and cache entries together
 * while holding the set's lock, and getDeletedJidContact reads names back through setContactValue.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.mobile.ezuc.bean.DeletedContact;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UCDBDeletedJidContact extends UCDBBase {

    public final static String TABLE_DELETED_JID_CONTACT = "DeletedJidContact";

    public final static String FIELD_ID = "id";
    public final static String FIELD_JID = "jid";
    public final static String FIELD_OTHER_NAME = "otherName";
    public final static String FIELD_SUR_NAME = "surName";
    public final static String FIELD_GIVEN_NAME = "givenName";

    /**
     * This is the projection used by getDeletedJidContact, and setContactValue reads by these
     * positions, so the two must change together. The autoincrement id is not selected.
     */
    public static final String[] selectJidColumns = {
            FIELD_JID,
            FIELD_OTHER_NAME,
            FIELD_SUR_NAME,
            FIELD_GIVEN_NAME
    };

    /**
     * Caches jids confirmed present in the table. Absent jids are never stored, so a lookup for a
     * missing jid queries the database every time. Compound steps lock on this set, which is the
     * same monitor the synchronized wrapper uses for its single calls.
     */
    private static final Set<String> existHashSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Drops any existing table before creating it, so every stored row is lost. The jid column has
     * no unique constraint, so uniqueness relies on the count checks in the add methods.
     */
    public static void createDeletedContact(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DELETED_JID_CONTACT);
        db.execSQL("CREATE TABLE " + TABLE_DELETED_JID_CONTACT + "(" +
                FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                FIELD_JID + " TEXT, " +
                FIELD_OTHER_NAME + " TEXT, " +
                FIELD_SUR_NAME + " TEXT, " +
                FIELD_GIVEN_NAME + " TEXT" +
                ")");
    }

    public static boolean existDeletedJidContact(Context ctx, String jid) {
        String tag = "existDelectedContact";
        _log("UCDBDeletedJidContact", tag + "...." + jid);

        if (existHashSet.contains(jid)) {
            return true;
        }

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        boolean result;
        // The count and the cache insert run under the same lock that removeDeletedJidContact
        // holds, so a removal cannot fall between them. Without this, a jid counted just before
        // its deletion could be cached after its removal and then reported as present.
        synchronized (existHashSet) {
            result = DatabaseUtils.queryNumEntries(db,
                    TABLE_DELETED_JID_CONTACT,
                    FIELD_JID + "=?", new String[]{jid}) > 0;

            if (result) {
                existHashSet.add(jid);
            }
        }

        return result;
    }

    /**
     * Returns the first row for the jid as a DeletedContact, or null when none exists. It neither
     * reads nor updates the cache.
     */
    public static DeletedContact getDeletedJidContact(Context ctx, String jid) {
        String tag = "getDeletedJidContact";
        _log("UCDBDeletedJidContact", tag + "...." + jid);

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_DELETED_JID_CONTACT,
                selectJidColumns,
                FIELD_JID + "=?",
                new String[]{jid},
                null,
                null,
                null,
                null)) {

            DeletedContact deletedContact = null;
            if (cursor.moveToFirst()) {
                deletedContact = new DeletedContact();
                setContactValue(cursor, deletedContact);
            }

            return deletedContact;
        }
    }

    private static void setContactValue(Cursor cursor, DeletedContact contact) {
        contact.setJid(cursor.getString(0));
        contact.setOtherName(cursor.getString(1));
        contact.setSurName(cursor.getString(2));
        contact.setGivenName(cursor.getString(3));
    }

    /**
     * Upserts by jid. If any row has this jid, the three name columns of every such row are
     * overwritten, and null arguments write NULL. Otherwise a new row is inserted. The jid is then
     * cached, so existDeletedJidContact can answer without a query.
     */
    public static void addOrUpdateDeletedJidContact(Context ctx, String jid, String otherName
            , String surName, String givenName) {
        String tag = "addDeletedJidContact";
        _log("UCDBDeletedJidContact", tag + jid + ")");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean result = DatabaseUtils.queryNumEntries(db,
                TABLE_DELETED_JID_CONTACT,
                FIELD_JID + "=?", new String[]{jid}) > 0;

        if (result) {
            ContentValues updateValues = new ContentValues();
            updateValues.put(FIELD_OTHER_NAME, otherName);
            updateValues.put(FIELD_SUR_NAME, surName);
            updateValues.put(FIELD_GIVEN_NAME, givenName);

            db.update(TABLE_DELETED_JID_CONTACT,
                    updateValues,
                    FIELD_JID + "=?", new String[]{jid});
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put(FIELD_JID, jid);
            initialValues.put(FIELD_OTHER_NAME, otherName);
            initialValues.put(FIELD_SUR_NAME, surName);
            initialValues.put(FIELD_GIVEN_NAME, givenName);

            db.insert(TABLE_DELETED_JID_CONTACT, null, initialValues);
        }

        existHashSet.add(jid);
    }

    /**
     * Marks a jid without names: a row holding only the jid is inserted when none exists, and an
     * existing row keeps its stored names.
     */
    public static void addOrUpdateDeletedJidContact(Context ctx, String jid) {
        String tag = "addDeletedJidContact";
        _log("UCDBDeletedJidContact", tag + jid + ")");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long count = DatabaseUtils.queryNumEntries(db,
                TABLE_DELETED_JID_CONTACT,
                FIELD_JID + "=?", new String[]{jid});

        if (count == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(FIELD_JID, jid);

            db.insert(TABLE_DELETED_JID_CONTACT, null, initialValues);
        }

        existHashSet.add(jid);
    }

    public static void removeDeletedJidContact(Context ctx, String jid) {
        String tag = "removeDeletedJidContact";
        _log("UCDBDeletedJidContact", tag + jid + ")");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        synchronized (existHashSet) {
            db.delete(TABLE_DELETED_JID_CONTACT, FIELD_JID + "=?", new String[] { jid });
            existHashSet.remove(jid);
        }
    }

    /**
     * Empties the table and the cache together under the lock, for the same reason as in
     * existDeletedJidContact. The table itself remains.
     */
    public static void deleteAllDeletedJidContacts(Context ctx) {
        String tag = "deleteAllDeletedJidContacts";
        _log("UCDBDeletedJidContact", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        synchronized (existHashSet) {
            db.delete(TABLE_DELETED_JID_CONTACT, null, null);
            existHashSet.clear();
        }
    }
}
