/*
 * Stores sites and their outbound prefix rules in two SQLite tables, Site and OutboundPrefix,
 * through static helpers that keep no instance state. The two create methods build the schema on a
 * database that is passed in. Every other method gets the shared helper from
 * UCDBHelper.getInstance, opens a readable or writable database and runs one insert, query, update
 * or delete. Rows are mapped to and from LiteSite and LiteOutboundPrefix by column position, so
 * the create statements, the projections and the cursor readers must list columns in the same
 * order. OutboundPrefix rows point at a site through siteId, and nothing in the schema enforces
 * that link.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;

import java.util.ArrayList;
import java.util.List;

public class UCDBSite extends UCDBBase {

    public static final String TABLE_SITE = "Site";
    public static final String TABLE_OUTBOUND_PREFIX = "OutboundPrefix";

    /**
     * Column order here (id, name, prefix, outboundPrefix) is what getAllSites relies on, since it
     * reads SELECT * by index 0 to 3. id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid and
     * cannot hold NULL, which lets the readers parse it with Long.parseLong.
     */
    public static void createSiteTable(SQLiteDatabase database) {
        String createTableSQL = "CREATE TABLE " + TABLE_SITE + "("
                + "id" + " INTEGER PRIMARY KEY,"
                + "name" + " TEXT,"
                + "prefix" + " TEXT,"
                + "outboundPrefix" + " TEXT)";
        database.execSQL(createTableSQL);
    }

    /**
     * Its fifteen columns must stay in step with outboundPrefixSelectColumns and with the indices
     * in setOutboundPrefixFromCursor. optionOrder and defaultRule default to 0, and defaultRule
     * holds a boolean as 1 or 0.
     */
    public static void createOutboundPrefixTable(SQLiteDatabase database) {
        String createTableSQL = "CREATE TABLE " + TABLE_OUTBOUND_PREFIX + "("
                + "id" + " INTEGER PRIMARY KEY,"
                + "name" + " TEXT,"
                + "siteId" + " INTEGER,"
                + "prefix" + " TEXT,"
                + "meetmePrefix" + " TEXT,"
                + "optionOrder" + " INTEGER DEFAULT 0,"
                + "defaultRule" + " INTEGER DEFAULT 0,"
                + "nameCn" + " TEXT,"
                + "nameTw" + " TEXT,"
                + "nameEn" + " TEXT,"
                + "countryNameCn" + " TEXT,"
                + "countryNameTw" + " TEXT,"
                + "countryNameEn" + " TEXT,"
                + "countryCode" + " TEXT,"
                + "cityCode" + " TEXT)";
        database.execSQL(createTableSQL);
    }

    /**
     * Inserts with the caller's id rather than letting SQLite assign one. SQLiteDatabase.insert
     * reports a constraint failure by returning -1 instead of throwing, and that result is dropped
     * here, so adding an id that already exists leaves the old row unchanged. existSiteById lets a
     * caller choose between addSite and updateSite.
     */
    public static void addSite(Context context, LiteSite site) {
        _log("UCDBSite", "addSite...." + site);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", site.getId());
        values.put("name", site.getName());
        values.put("prefix", site.getPrefix());
        values.put("outboundPrefix", site.getOutboundPrefix());

        db.insert(TABLE_SITE, null, values);
    }

    public static boolean existSiteById(Context context, long siteId) {
        _log("UCDBSite", "existSiteById...." + siteId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        // queryNumEntries runs a COUNT with the id bound as an argument, so no row data is read;
        // zero matching rows gives false.
        long count = DatabaseUtils.queryNumEntries(db, TABLE_SITE, "id" + "=?", new String[]{String.valueOf(siteId)});
        return count > 0;
    }

    public static LiteSite getSite(Context context, long siteId) {
        _log("UCDBSite", "getSite...." + siteId);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        String[] columns = {"id", "name", "prefix", "outboundPrefix"};
        SQLiteDatabase db = helper.getReadableDatabase();
        // try-with-resources closes the cursor on every return path, including the early null
        // return.
        try (Cursor cursor = db.query(TABLE_SITE, columns, "id" + "=?",
                new String[]{String.valueOf(siteId)}, null, null, null, null)) {

            // A missing id yields null rather than an empty LiteSite.
            if (!cursor.moveToFirst()) return null;

            LiteSite site = new LiteSite();
            // The id is read as text and parsed back; because the column is the integer primary
            // key, the text is always an integer's string form, e.g. 17 comes back as "17" and
            // parses to 17L.
            site.setId(Long.parseLong(cursor.getString(0)));
            site.setName(cursor.getString(1));
            site.setPrefix(cursor.getString(2));
            site.setOutboundPrefix(cursor.getString(3));
            return site;
        }
    }

    public static LiteSite getSiteByPrefix(Context context, String prefix) {
        _log("UCDBSite", "getSiteByPrefix...." + prefix);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        String[] columns = {"id", "name", "prefix", "outboundPrefix"};
        SQLiteDatabase db = helper.getReadableDatabase();
        // Matches the prefix column exactly. When several sites share a prefix, the first row
        // returned is used, and no ORDER BY fixes which one that is.
        try (Cursor cursor = db.query(TABLE_SITE, columns, "prefix" + "=?",
                new String[]{prefix}, null, null, null, null)) {

            if (!cursor.moveToFirst()) return null;

            LiteSite site = new LiteSite();
            site.setId(Long.parseLong(cursor.getString(0)));
            site.setName(cursor.getString(1));
            site.setPrefix(cursor.getString(2));
            site.setOutboundPrefix(cursor.getString(3));
            return site;
        }
    }

    public static List<LiteSite> getAllSites(Context context) {
        _log("UCDBSite", "getAllSites....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getReadableDatabase();
        List<LiteSite> sites = new ArrayList<>();
        // SELECT * returns columns in CREATE TABLE order, which is why fixed indices 0 to 3 map to
        // id, name, prefix and outboundPrefix below.
        String selectQuery = "SELECT  * FROM " + TABLE_SITE;
        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            // An empty table skips the loop and returns an empty list, never null.
            if (cursor.moveToFirst()) {
                do {
                    LiteSite site = new LiteSite();
                    site.setId(Long.parseLong(cursor.getString(0)));
                    site.setName(cursor.getString(1));
                    site.setPrefix(cursor.getString(2));
                    site.setOutboundPrefix(cursor.getString(3));
                    sites.add(site);
                } while (cursor.moveToNext());
            }
        }
        return sites;
    }

    public static long getSitesCount(Context context) {
        _log("UCDBSite", "getSitesCount....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_SITE;
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(selectQuery, null)) {

            // COUNT(*) always yields one row, holding 0 for an empty table, so this fallback
            // covers only a cursor with no row at all.
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        }
    }

    /**
     * Rewrites name, prefix and outboundPrefix of the row whose id equals site.getId(); the id
     * itself is never changed. If no row has that id, update touches nothing and no row is added.
     */
    public static void updateSite(Context context, LiteSite site) {
        _log("UCDBSite", "updateSite...." + site);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", site.getName());
        values.put("prefix", site.getPrefix());
        values.put("outboundPrefix", site.getOutboundPrefix());

        db.update(TABLE_SITE, values, "id" + " = ?", new String[]{String.valueOf(site.getId())});
    }

    public static void deleteSite(Context context, long siteId) {
        _log("UCDBSite", "deleteSite...." + siteId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Removes only the Site row; OutboundPrefix rows with this siteId stay until they are
        // deleted through the outbound prefix methods.
        db.delete(TABLE_SITE, "id" + " = ?", new String[]{String.valueOf(siteId)});
    }

    public static void deleteAllSites(Context context) {
        _log("UCDBSite", "deleteAllSites....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where clause with null arguments deletes every row in Site.
        db.delete(TABLE_SITE, null, null);
    }

    /**
     * Uses the same value builder as updateOutboundPrefix, so every column, id included, is
     * written. As in addSite, an id that already exists makes insert return -1, and the result is
     * ignored.
     */
    public static void addOutboundPrefix(Context context, LiteOutboundPrefix prefix) {
        _log("UCDBSite", "addOutboundPrefix...." + prefix);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getOutboundPrefixContentValues(prefix);

        db.insert(TABLE_OUTBOUND_PREFIX, null, values);
    }

    /**
     * Maps each bean field to its column: getOrder goes to optionOrder, and isDefaultRule is
     * stored as 1 or 0 (true becomes 1), which is the value getDefaultOutboundPrefix sorts on.
     */
    private static ContentValues getOutboundPrefixContentValues(LiteOutboundPrefix prefix) {
        ContentValues values = new ContentValues();
        values.put("id", prefix.getId());
        values.put("name", prefix.getName());
        values.put("siteId", prefix.getSiteId());
        values.put("prefix", prefix.getPrefix());
        values.put("meetmePrefix", prefix.getMeetmePrefix());
        values.put("optionOrder", prefix.getOrder());
        values.put("defaultRule", prefix.isDefaultRule() ? 1 : 0);
        values.put("nameCn", prefix.getNameCn());
        values.put("nameTw", prefix.getNameTw());
        values.put("nameEn", prefix.getNameEn());
        values.put("countryNameCn", prefix.getCountryNameCn());
        values.put("countryNameTw", prefix.getCountryNameTw());
        values.put("countryNameEn", prefix.getCountryNameEn());
        values.put("countryCode", prefix.getCountryCode());
        values.put("cityCode", prefix.getCityCode());
        return values;
    }

    /**
     * Reads positions 0 to 14, so the cursor must come from a query projected with
     * outboundPrefixSelectColumns; any other column order would put values into the wrong fields.
     * defaultRule becomes a boolean by treating any non-zero value as true.
     */
    private static void setOutboundPrefixFromCursor(Cursor cursor, LiteOutboundPrefix prefix) {
        prefix.setId(Long.parseLong(cursor.getString(0)));
        prefix.setName(cursor.getString(1));
        prefix.setSiteId(Long.parseLong(cursor.getString(2)));
        prefix.setPrefix(cursor.getString(3));
        prefix.setMeetmePrefix(cursor.getString(4));
        prefix.setOrder(cursor.getInt(5));
        prefix.setDefaultRule(cursor.getInt(6) != 0);
        prefix.setNameCn(cursor.getString(7));
        prefix.setNameTw(cursor.getString(8));
        prefix.setNameEn(cursor.getString(9));
        prefix.setCountryNameCn(cursor.getString(10));
        prefix.setCountryNameTw(cursor.getString(11));
        prefix.setCountryNameEn(cursor.getString(12));
        prefix.setCountryCode(cursor.getString(13));
        prefix.setCityCode(cursor.getString(14));
    }

    public static boolean existOutboundPrefixById(Context context, long prefixId) {
        _log("UCDBSite", "existOutboundPrefixById...." + prefixId);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        long count = DatabaseUtils.queryNumEntries(db, TABLE_OUTBOUND_PREFIX,
                "id" + "=?", new String[]{String.valueOf(prefixId)});
        return count > 0;
    }

    /**
     * Projection shared by every OutboundPrefix query; its order is the contract that
     * setOutboundPrefixFromCursor reads by index.
     */
    public static final String[] outboundPrefixSelectColumns = {
            "id", "name", "siteId",
            "prefix", "meetmePrefix", "optionOrder",
            "defaultRule", "nameCn", "nameTw",
            "nameEn", "countryNameCn", "countryNameTw",
            "countryNameEn", "countryCode", "cityCode"
    };

    public static LiteOutboundPrefix getDefaultOutboundPrefix(Context context, long siteId) {
        _log("UCDBSite", "getDefaultOutboundPRefix....siteId:" + siteId);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getReadableDatabase();
        // Sorting by defaultRule DESC puts rows flagged as default first, optionOrder ASC breaks
        // ties, and only the first row is kept. For example, rows (defaultRule 0, order 0), (1, 5)
        // and (1, 2) give the row with defaultRule 1 and order 2. If no row is flagged, the lowest
        // optionOrder wins, and a site with no prefixes yields null.
        try (Cursor cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns,
                "siteId" + "=?",
                new String[]{String.valueOf(siteId)}, null, null,
                "defaultRule" + " DESC, " + "optionOrder" + " ASC", null)) {

            if (!cursor.moveToFirst()) return null;

            LiteOutboundPrefix prefix = new LiteOutboundPrefix();
            setOutboundPrefixFromCursor(cursor, prefix);
            return prefix;
        }
    }

    public static List<LiteOutboundPrefix> getOutboundPrefixList(Context context, long siteId) {
        _log("UCDBSite", "getOutboundPrefixList....siteId:" + siteId);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getReadableDatabase();
        // Rows come back by optionOrder ascending, and rows with equal optionOrder values have no
        // fixed order among themselves.
        try (Cursor cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns,
                "siteId" + "=?",
                new String[]{String.valueOf(siteId)}, null, null, "optionOrder" + " ASC", null)) {

            // Unlike getAllOutboundPrefixs, a site with no prefixes returns null rather than an
            // empty list, so callers must check for null.
            if (!cursor.moveToFirst()) return null;

            List<LiteOutboundPrefix> outboundPrefixs = new ArrayList<>();
            do {
                LiteOutboundPrefix prefix = new LiteOutboundPrefix();
                setOutboundPrefixFromCursor(cursor, prefix);
                outboundPrefixs.add(prefix);
            } while (cursor.moveToNext());
            return outboundPrefixs;
        }
    }

    public static LiteOutboundPrefix getOutboundPrefix(Context context, long prefixId) {
        _log("UCDBSite", "getSite...." + prefixId);
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getReadableDatabase();
        // Looks up one prefix by its own id across all sites; returns null when no row matches.
        try (Cursor cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns,
                "id" + "=?",
                new String[]{String.valueOf(prefixId)}, null, null,
                null, null)) {

            if (!cursor.moveToFirst()) return null;

            LiteOutboundPrefix prefix = new LiteOutboundPrefix();
            setOutboundPrefixFromCursor(cursor, prefix);
            return prefix;
        }
    }

    public static long getOutboundPrefixCount(Context context) {
        _log("UCDBSite", "getOutboundPrefixCount....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_OUTBOUND_PREFIX;
        SQLiteDatabase db = helper.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(selectQuery, null)) {

            // As with the site count, COUNT(*) returns a row even when the table is empty.
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        }
    }

    public static List<LiteOutboundPrefix> getAllOutboundPrefixs(Context context) {
        _log("UCDBSite", "getAllOutboundPrefixs....");
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        // prefix is a TEXT column, so ASC sorts as strings: "10" comes before "9", and "01" before
        // "1".
        try (Cursor cursor = db.query(TABLE_OUTBOUND_PREFIX, outboundPrefixSelectColumns,
                null, null, null, null,
                "prefix" + " ASC")) {

            // The list is created before the emptiness check, so an empty table returns an empty
            // list, not null.
            List<LiteOutboundPrefix> outboundPrefixs = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    LiteOutboundPrefix prefix = new LiteOutboundPrefix();
                    setOutboundPrefixFromCursor(cursor, prefix);
                    outboundPrefixs.add(prefix);
                } while (cursor.moveToNext());
            }
            return outboundPrefixs;
        }
    }

    /**
     * Overwrites all fifteen columns, id included, of the row whose id equals prefix.getId(),
     * reusing the mapper from addOutboundPrefix. If no row has that id, nothing changes.
     */
    public static void updateOutboundPrefix(Context context, LiteOutboundPrefix prefix) {
        _log("UCDBSite", "updateSite...." + prefix);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = getOutboundPrefixContentValues(prefix);

        db.update(TABLE_OUTBOUND_PREFIX, values, "id" + " = ?",
                new String[]{String.valueOf(prefix.getId())});
    }

    public static void deleteOutboundPrefix(Context context, long prefixId) {
        _log("UCDBSite", "deleteOutboundPrefix...." + prefixId);
        UCDBHelper helper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // Deletes a single prefix by its id; other prefixes for the same site are kept.
        db.delete(TABLE_OUTBOUND_PREFIX, "id" + " = ?",
                new String[]{String.valueOf(prefixId)});
    }

    public static void deleteAllOutboundPrefixs(Context context) {
        _log("UCDBSite", "deleteAllOutboundPrefixs....");
        UCDBHelper helper = UCDBHelper.getInstance(context);

        SQLiteDatabase db = helper.getWritableDatabase();
        // Clears every prefix of every site; the Site table is left as it is.
        db.delete(TABLE_OUTBOUND_PREFIX, null, null);
    }
}
