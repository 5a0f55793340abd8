/*
 * Stores and reads customer records in one SQLite table, where the account text acts as the row
 * key in practice, through static methods that each fetch the database from
 * UCDBHelper.getInstance. createCustomerTable builds the table, and addCustomer and
 * addCustomerTemp insert rows. The update methods rewrite chosen columns of every row whose
 * account equals the given one and never insert. Reads turn a row into a LiteCustomer through
 * setCustomerValue, collect sets of accounts or ids, or, in findCustomerIds, turn a nickname
 * search into account strings with a suffix appended. The table declares no key, so callers must
 * choose between insert and update to keep one row per account.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.util.ApiVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UCDBCustomer extends UCDBBase {

    public static final String TABLE_CUSTOMER = "Customer";

    /**
     * Creates 27 columns with no primary key, UNIQUE or NOT NULL constraint, so any column may be
     * NULL and one account or id may sit on several rows. No DROP or IF NOT EXISTS is used, so
     * running this when the table already exists makes execSQL throw an SQLiteException.
     */
    public static void createCustomerTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CUSTOMER + "("
                + "id INTEGER,"
                + "openId TEXT,"
                + "servCode TEXT,"
                + "servName TEXT,"
                + "nickname TEXT,"
                + "sex INTEGER,"
                + "city TEXT,"
                + "country TEXT,"
                + "province TEXT,"
                + "language TEXT,"
                + "personalPhoto INTEGER,"
                + "personalPhotoTime INTEGER,"
                + "account TEXT,"
                + "createTime TEXT,"
                + "lastUpdateTime TEXT,"
                + "lastAccessTime TEXT,"
                + "status INTEGER,"
                + "type INTEGER,"
                + "level INTEGER,"
                + "expireTime INTEGER,"
                + "name TEXT,"
                + "email TEXT,"
                + "mobile TEXT,"
                + "sessionId TEXT,"
                + "sessionClose INTEGER,"
                + "transferred INTEGER,"
                + "assigner TEXT" + ")");
    }

    /**
     * Inserts a partial row holding only account, expireTime, sessionId and transferred (stored as
     * 1 or 0). Every other column stays NULL, including id and nickname, so getCustomerById and
     * the nickname search cannot find this row until a later update fills those columns. It does
     * not check for an existing row with the same account.
     */
    public static void addCustomerTemp(Context ctx, String account, Long expireTime, String sessionId, boolean transferred) {
        String tag = "addCustomerTemp";
        _log("UCDBCustomer", tag + "...." + account);

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("account", account);
        initialValues.put("expireTime", expireTime);
        initialValues.put("sessionId", sessionId);
        initialValues.put("transferred", transferred ? 1 : 0);

        db.insert(TABLE_CUSTOMER, null, initialValues);
    }

    /**
     * Inserts a full row, writing all 27 columns from the LiteCustomer. Booleans are stored as 1
     * or 0 so setCustomerValue can read them back with getInt != 0. No existence check is made, so
     * adding an account that is already stored leaves two rows, and later updates by account
     * change both.
     */
    public static void addCustomer(Context ctx, LiteCustomer customer) {
        String tag = "addCustomer";
        _log("UCDBCustomer", tag + "...." + customer.getAccount());

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("id", customer.getId());
        initialValues.put("openId", customer.getOpenId());
        initialValues.put("servCode", customer.getServCode());
        initialValues.put("servName", customer.getServName());
        initialValues.put("nickname", customer.getNickname());
        initialValues.put("sex", customer.getSex());
        initialValues.put("city", customer.getCity());
        initialValues.put("country", customer.getCountry());
        initialValues.put("province", customer.getProvince());
        initialValues.put("language", customer.getLanguage());
        initialValues.put("personalPhoto", customer.isPersonalPhoto() ? 1 : 0);
        initialValues.put("personalPhotoTime", customer.getPersonalPhotoTime());
        initialValues.put("createTime", customer.getCreateTime());
        initialValues.put("lastUpdateTime", customer.getLastUpdateTime());
        initialValues.put("lastAccessTime", customer.getLastAccessTime());
        initialValues.put("status", customer.getStatus());
        initialValues.put("type", customer.getType());
        // A level of zero or below is stored as 5: getLevel() of 0 or -2 gives 5, while 3 stays 3.
        // updateCustomer and updateCustomerStatusInfo apply the same default.
        initialValues.put("level", customer.getLevel() > 0 ? customer.getLevel() : 5);
        initialValues.put("name", customer.getName());
        initialValues.put("email", customer.getEmail());
        initialValues.put("mobile", customer.getMobile());
        initialValues.put("account", customer.getAccount());
        initialValues.put("sessionId", customer.getSessionId());
        initialValues.put("expireTime", customer.getExpireTime());
        initialValues.put("transferred", customer.isTransferred() ? 1 : 0);
        initialValues.put("sessionClose", customer.isSessionClose() ? 1 : 0);
        initialValues.put("assigner", customer.getAssigner());

        db.insert(TABLE_CUSTOMER, null, initialValues);
    }

    /**
     * Rewrites the rows whose account equals customer.getAccount(). The account column is not
     * among the values, so it never changes here. When no row matches, nothing is written and no
     * row is added.
     */
    public static void updateCustomer(Context ctx, LiteCustomer customer) {
        String tag = "updateCustomer";
        _log("UCDBCustomer", tag + "...." + customer.getAccount());

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("id", customer.getId());
        initialValues.put("openId", customer.getOpenId());
        initialValues.put("servCode", customer.getServCode());
        initialValues.put("servName", customer.getServName());
        initialValues.put("nickname", customer.getNickname());
        initialValues.put("sex", customer.getSex());
        initialValues.put("city", customer.getCity());
        initialValues.put("country", customer.getCountry());
        initialValues.put("province", customer.getProvince());
        initialValues.put("language", customer.getLanguage());
        initialValues.put("personalPhoto", customer.isPersonalPhoto() ? 1 : 0);
        initialValues.put("personalPhotoTime", customer.getPersonalPhotoTime());
        initialValues.put("createTime", customer.getCreateTime());
        initialValues.put("lastUpdateTime", customer.getLastUpdateTime());
        initialValues.put("lastAccessTime", customer.getLastAccessTime());
        initialValues.put("status", customer.getStatus());
        initialValues.put("type", customer.getType());
        initialValues.put("level", customer.getLevel() > 0 ? customer.getLevel() : 5);
        initialValues.put("name", customer.getName());
        initialValues.put("email", customer.getEmail());
        initialValues.put("mobile", customer.getMobile());
        // The five session-related columns are written only when ApiVersion.isApi7Later(ctx)
        // returns true; otherwise the stored values of those columns are kept.
        if (ApiVersion.isApi7Later(ctx)) {
            initialValues.put("sessionId", customer.getSessionId());
            initialValues.put("sessionClose", customer.isSessionClose() ? 1 : 0);
            initialValues.put("transferred", customer.isTransferred() ? 1 : 0);
            initialValues.put("expireTime", customer.getExpireTime());
            initialValues.put("assigner", customer.getAssigner());
        }

        db.update(TABLE_CUSTOMER, initialValues, "account = ?", new String[]{String.valueOf(customer.getAccount())});
    }

    /**
     * Gathers the account of each row into a HashSet, so duplicate accounts collapse into one
     * entry. An empty table gives null rather than an empty set, so callers must check for null.
     */
    public static Set<String> getCustomerAccounts(Context ctx) {
        String tag = "getCustomerAccounts";
        _log("UCDBCustomer", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String[] projection = {
                "account"
        };

        Set<String> customerAccounts = new HashSet<>();

        try(Cursor cursor = db.query(TABLE_CUSTOMER,
                projection,
                null,
                null,
                null,
                null,
                null,
                null)) {

            // The early return still closes the cursor, because it leaves the try-with-resources
            // block.
            if (!cursor.moveToFirst()) return null;

            do {
                customerAccounts.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }

        return customerAccounts;
    }

    /**
     * Follows the same pattern as getCustomerAccounts for the id column: duplicate ids collapse in
     * the set, and an empty table returns null, not an empty set.
     */
    public static Set<Long> getCustomerIds(Context ctx) {
        String tag = "getCustomerIds";
        _log("UCDBCustomer", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        final String[] projection = {
                "id"
        };

        Set<Long> customerIds = new HashSet<>();

        try(Cursor cursor = db.query(TABLE_CUSTOMER,
                projection,
                null,
                null,
                null,
                null,
                null,
                null)) {

            if (!cursor.moveToFirst()) return null;

            do {
                customerIds.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }

        return customerIds;
    }

    /**
     * Copies one cursor row into the customer by position, not by column name. Indexes 0 to 24
     * must therefore follow the order of the projection the query used, which is
     * CustomerDBConst.customerSelectColumns in both lookups here. Reordering that array without
     * changing these indexes would put values into the wrong fields. openId and servCode are not
     * read here, and integer flags become booleans through != 0.
     */
    public static void setCustomerValue(Cursor cursor, LiteCustomer customer) {
        customer.setNickname(cursor.getString(0));
        customer.setSex(cursor.getInt(1));
        customer.setCity(cursor.getString(2));
        customer.setCountry(cursor.getString(3));
        customer.setProvince(cursor.getString(4));
        customer.setLanguage(cursor.getString(5));
        customer.setPersonalPhoto(cursor.getInt(6) != 0);
        customer.setPersonalPhotoTime(cursor.getLong(7));
        customer.setAccount(cursor.getString(8));
        customer.setCreateTime(cursor.getString(9));
        customer.setLastUpdateTime(cursor.getString(10));
        customer.setLastAccessTime(cursor.getString(11));
        customer.setStatus(cursor.getInt(12));
        customer.setType(cursor.getInt(13));
        customer.setServName(cursor.getString(14));
        customer.setLevel(cursor.getInt(15));
        customer.setExpireTime(cursor.getLong(16));
        customer.setId(cursor.getLong(17));
        customer.setName(cursor.getString(18));
        customer.setEmail(cursor.getString(19));
        customer.setMobile(cursor.getString(20));
        customer.setSessionId(cursor.getString(21));
        customer.setSessionClose(cursor.getInt(22) != 0);
        customer.setTransferred(cursor.getInt(23) != 0);
        customer.setAssigner(cursor.getString(24));
    }

    /**
     * Returns the first row whose account equals the argument as a new LiteCustomer, or null when
     * none matches. The query has no ORDER BY, so when duplicates exist the choice of row is not
     * fixed.
     */
    public static LiteCustomer getCustomer(Context ctx, String account) {
        String tag = "getCustomer";
        _log("UCDBCustomer", tag + "...." + account);

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try(Cursor cursor = db.query(TABLE_CUSTOMER,
                CustomerDBConst.customerSelectColumns, // Columns to return
                "account=?",
                new String[] {account}, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null, // don't sort the cursor
                null)) {

            if (!cursor.moveToFirst()) return null;

            LiteCustomer customer = new LiteCustomer();
            setCustomerValue(cursor, customer);

            return customer;
        }
    }

    /**
     * Works like getCustomer but matches on id. The id is bound as text, and because the column
     * has INTEGER affinity SQLite converts a numeric string before comparing, so "42" finds the
     * row with id 42. Rows added by addCustomerTemp have a NULL id and never match.
     */
    public static LiteCustomer getCustomerById(Context ctx, String customerId) {
        String tag = "getCustomerById";
        _log("UCDBCustomer", tag + "...." + customerId);

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try(Cursor cursor = db.query(TABLE_CUSTOMER,
                CustomerDBConst.customerSelectColumns, // Columns to return
                "id=?",
                new String[] {customerId}, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                null, // don't sort the cursor
                null)) {

            if (!cursor.moveToFirst()) return null;

            LiteCustomer customer = new LiteCustomer();
            setCustomerValue(cursor, customer);

            return customer;
        }
    }

    /**
     * Sets only the level column for the account's rows, with no default applied, so unlike
     * addCustomer a level of 0 is stored as 0. String.valueOf turns a null account into the text
     * "null", which matches only rows whose account is that literal text.
     */
    public static void updateCustomerLevel(Context ctx, String account, int level) {
        String tag = "updateCustomerLevel";
        _log("UCDBCustomer", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("level", level);

        db.update(TABLE_CUSTOMER, initialValues, "account = ?", new String[]{String.valueOf(account)});
    }

    /**
     * Stores the int as given, while setCustomerValue reads any non-zero value back as true, so 1
     * and 2 both come back as true.
     */
    public static void updateCustomerSessionClose(Context ctx, String account, int sessionClose) {
        String tag = "updateCustomerLevel";
        _log("UCDBCustomer", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("sessionClose", sessionClose);

        db.update(TABLE_CUSTOMER, initialValues, "account = ?", new String[]{String.valueOf(account)});
    }

    /**
     * Writes only expireTime, sessionId and transferred; a null expireTime stores NULL in that
     * column. No row is created when the account is absent.
     */
    public static void updateCustomerStatusInfoOld(Context ctx, String account, Long expireTime, String sessionId, boolean transferred) {
        String tag = "updateCustomerStatusInfoOld";
        _log("UCDBCustomer", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("expireTime", expireTime);
        initialValues.put("sessionId", sessionId);
        initialValues.put("transferred", transferred ? 1 : 0);

        db.update(TABLE_CUSTOMER, initialValues, "account = ?", new String[]{String.valueOf(account)});
    }

    /**
     * Updates the session and status columns of the account's rows in a single statement, using
     * the same level default as addCustomer (0 becomes 5).
     */
    public static void updateCustomerStatusInfo(Context ctx, String account, Long expireTime, String sessionId, boolean transferred
            , boolean close, String assigner, int level, int status, String nickname) {
        String tag = "updateCustomerExpireTime";
        _log("UCDBCustomer", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues initialValues = new ContentValues();
        initialValues.put("expireTime", expireTime);
        initialValues.put("sessionId", sessionId);
        initialValues.put("transferred", transferred ? 1 : 0);
        initialValues.put("sessionClose", close ? 1 : 0);
        initialValues.put("assigner", assigner);
        initialValues.put("level", level > 0 ? level : 5);
        initialValues.put("status", status);
        // A null nickname leaves the stored nickname unchanged instead of clearing it.
        if (nickname != null) {
            initialValues.put("nickname", nickname);
        }

        db.update(TABLE_CUSTOMER, initialValues, "account = ?", new String[]{String.valueOf(account)});
    }

    /**
     * Searches nicknames by case-insensitive substring and returns, for each matching account, one
     * or two strings made by appending a fixed suffix to the account text. Rows with a NULL
     * nickname never satisfy LIKE, so partial rows from addCustomerTemp are never returned.
     */
    public static List<String> findCustomerIds(Context ctx, String nickName) {
        String tag = "findCustomerIds";
        _log("UCDBCustomer", tag + "...." + nickName);

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Grouped by account, this aggregate returns one row per matching account: COUNT(*) is the
        // number of matching rows for that account, and no row is returned when nothing matches.
        final String rawSQL = "SELECT account, COUNT(*) " +
                " FROM " + TABLE_CUSTOMER + " WHERE UPPER(nickname) like ? GROUP BY account ";

        // Only a non-blank term is upper-cased, using Locale.US so the result does not depend on
        // the device locale, and it is matched against UPPER(nickname). For example, "ann" becomes
        // the pattern "%ANN%" and matches "Joanna". An empty term gives "%%", which matches every
        // non-NULL nickname, and a null term is concatenated as the text "null".
        nickName = (StringUtils.isNotBlank(nickName)) ? nickName.toUpperCase(Locale.US) : nickName;
        String[] selectionArgs = new String[] {"%" + nickName + "%"};

        List<String> customerIds = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(rawSQL, selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    String customer = cursor.getString(0);
                    int count = cursor.getInt(1);
                    // Skips any zero-count row, so only accounts with at least one match
                    // reach startsWith or the list.
                    if (count > 0) {
                        // When ApiVersion.isApi5Later(ctx) returns true, each account gets the
                        // first suffix, and accounts that start with the prefix tested below also
                        // get the second suffix. Otherwise each account gets only the second
                        // suffix. For example, one plain account and one prefixed account yield
                        // three strings on the first path and two on the other.
                        if(ApiVersion.isApi5Later(ctx)) {
                            customerIds.add(customer + "@social.vendor.example");

                            if(customer.startsWith("wechat_")) {
                                customerIds.add(customer + "@vendor.example");
                            }
                        } else {
                            customerIds.add(customer + "@vendor.example");
                        }
                    }
                } while (cursor.moveToNext());
            }

            return customerIds;
        }
    }

    /**
     * Removes every row but keeps the table, so no create call is needed before inserting again.
     */
    public static void deleteAllCustomerData(Context ctx) {
        String tag = "deleteAllCustomerData";
        _log("UCDBCustomer", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(TABLE_CUSTOMER, null, null);
    }
}
