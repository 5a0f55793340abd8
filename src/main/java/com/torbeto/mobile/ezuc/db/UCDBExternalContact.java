/*
 * Stores and queries external contacts in two SQLite tables: one ExternalContact row per contact,
 * plus zero or more ContactExternalNumber rows tied to it through the same id value. Writers
 * insert, replace or delete rows in both tables together, and readers rebuild a LiteMyContact from
 * its contact row before attaching its number rows. Searches either sort contacts into one-letter
 * AddressBookGroup sections with a trailing "#" section, or collect contact ids from both tables
 * by number and turn them into SimpleContactInfo entries. Phone matching cleans the number,
 * optionally strips outbound prefixes, then tries exact matches on shrinking trailing digits.
 * Every method except the two table builders gets its database from the shared UCDBHelper
 * instance.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.bean.SimpleContactInfo;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UCDBExternalContact extends UCDBBase {

    /**
     * Contact rows are found by the id column in every query here, but the schema declares no key,
     * uniqueness or index on it.
     */
    public static final String TABLE_EXTERNAL_CONTACT = "ExternalContact";
    /**
     * Each row's id equals the id of the contact row that owns it, so a contact can have any
     * number of phone rows, including none.
     */
    public static final String TABLE_EXTERNAL_NUMBER = "ContactExternalNumber";

    /**
     * The statement has no IF NOT EXISTS, so it must run only on a database that lacks this table;
     * otherwise execSQL throws. Every query in this class spells the column as comapnytel, so a
     * rename must change them all.
     */
    public static void createExternalContactTable(SQLiteDatabase db) {
        final String CREATE_TABLE_EXTERNAL_CONTACT = "CREATE TABLE " + TABLE_EXTERNAL_CONTACT + "("
                + "id INTEGER," 
                + "name TEXT," 
                + "nameForPinYin TEXT," 
                + "company TEXT," 
                + "comapnytel TEXT," 
                + "title TEXT," 
                + "organization TEXT," 
                + "siteId INTEGER," 
                + "photoFlag TEXT," 
                + "personalPhoto TEXT,"
                + "personalPhotoTimestamp INTEGER,"
                + "email TEXT," 
                + "birthday TEXT," 
                + "contactCount INTEGER DEFAULT 0,"
                + "currentPhotoTimestamp INTEGER" 
                + ")";
        db.execSQL(CREATE_TABLE_EXTERNAL_CONTACT);
    }

    /**
     * Numbers are stored as TEXT, so exact and LIKE matching below compare them as strings,
     * keeping leading zeros and any other characters the caller stored.
     */
    public static void createExternalNumberTable(SQLiteDatabase db) {
        final String CREATE_TABLE_EXTERNAL_NUMBER = "CREATE TABLE " + TABLE_EXTERNAL_NUMBER + "(" 
                + "id INTEGER," 
                + "type INTEGER,"
                + "number TEXT" 
                + ")";
        db.execSQL(CREATE_TABLE_EXTERNAL_NUMBER);
    }

    /**
     * Writes a new contact without checking for an existing row, so calling it twice with the same
     * id leaves two contact rows and a second copy of every number; use updateContact to replace a
     * stored contact.
     */
    public static void addContact(Context context, LiteMyContact contactItem) {
        _log("UCDBExternalContact", "addContact...." + contactItem);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(TABLE_EXTERNAL_CONTACT, null,
                ContactDataHelper.createContactAddValues(contactItem));
        // The null check is repeated on every pass, so a null telephone list inserts only the
        // contact row and no number rows.
        for (int idx = 0; contactItem.getTelephones() != null
                && idx < contactItem.getTelephones().size(); idx++) {
            db.insert(TABLE_EXTERNAL_NUMBER, null,
                    ContactDataHelper.createNumberAddValues(contactItem,
                            contactItem.getTelephones().get(idx)));
        }
    }

    /**
     * Returns null when no contact row has this id; otherwise the contact's telephone list is set
     * from the number table and is empty, never null, when it has no numbers.
     */
    public static LiteMyContact getExternalContactById(Context context, long id) {
        _log("UCDBExternalContact", "getExteranalContactByid...." + id);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        LiteMyContact contactItem = null;
        String idString = String.valueOf(id);
        try (Cursor contactCursor = db.query(TABLE_EXTERNAL_CONTACT,
                ContactDataHelper.externalContactSelectColumns, "id=?",
                new String[] { idString }, null, null, null, null);) {
            // Only the first matching row is read, so if several rows share an id the others are
            // ignored.
            if (contactCursor.moveToFirst()) {
                contactItem = new LiteMyContact();
                ContactDataHelper.setContactValue(contactCursor, contactItem);
            } else {
                return null;
            }
        }
        // A null column list selects every column of the number table for setNumberValue to read.
        try (Cursor numberCursor = db.query(TABLE_EXTERNAL_NUMBER, null, "id=?",
                new String[] { idString }, null, null, null, null);) {
            List<LiteTeleNumber> telephones = new ArrayList<LiteTeleNumber>();
            if (numberCursor.moveToFirst()) {
                do {
                    LiteTeleNumber telephone = new LiteTeleNumber();
                    ContactDataHelper.setNumberValue(numberCursor, telephone);
                    telephones.add(telephone);
                } while (numberCursor.moveToNext());
            }
            contactItem.setTelephones(telephones);
        }
        return contactItem;
    }

    /**
     * Loads all external contacts, keyed by name.
     */
    public static HashMap<String, LiteMyContact> getAllExternalContactHeaders(Context context) {
        // Only the contact table is read, so the returned contacts carry no telephones. Contacts
        // that share a name overwrite each other, and the last row the cursor returns wins; with
        // no ORDER BY, that row is not predictable.
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        HashMap<String, LiteMyContact> contacts = new HashMap<String, LiteMyContact>();
        try (Cursor contactCursor = db.query(TABLE_EXTERNAL_CONTACT,
                ContactDataHelper.externalContactSelectColumns, null, null, null, null, null, null);) {
            if (contactCursor.moveToFirst()) {
                do {
                    LiteMyContact contactItem = new LiteMyContact();
                    ContactDataHelper.setContactValue(contactCursor, contactItem);
                    contacts.put(contactItem.getName(), contactItem);
                } while (contactCursor.moveToNext());
            }
        }
        return contacts;
    }

    /**
     * find myContacts from database by search pattern.
     * 
     * @param context
     * @param search_pattern
     * @return the result of search.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<AddressBookGroup<T>> findExternalContacts(Context context, String search_pattern) {
        _log("UCDBExternalContact", "findExternalContacts...." + search_pattern);

        // Letter groups are added to result in the order their first contact appears in the sorted
        // cursor; the "#" group is added last.
        List<AddressBookGroup<T>> result = new ArrayList<AddressBookGroup<T>>();
        // Collects contacts whose group key is blank or does not start with an ASCII letter, and
        // every contact when a search pattern is given.
        AddressBookGroup<T> other = new AddressBookGroup<T>("#", "#");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String orderBy = null;
        String selection = null;
        String[] selectionArgs = null;
        boolean inItems = false;
        boolean isTraditional = CommonUtil.isTraditionalChinese(context);

        // A blank pattern means no WHERE clause and letter grouping; a non-blank pattern filters
        // rows and puts every match in the "#" group, so a search returns at most one group.
        if (StringUtils.isBlank(search_pattern)) {
            inItems = true;
        } else {
            // Upper-casing both the pattern and each column makes the LIKE match case-insensitive;
            // the surrounding % signs make it a substring match, and any % or _ in the input also
            // act as wildcards.
            String pattern = search_pattern.toUpperCase(Locale.US);

            // The numbered parameter ?1 is reused for each column, so one bound value serves the
            // whole OR. In Traditional Chinese, nameForPinYin is left out of the search.
            if (isTraditional) {
                selectionArgs = new String[] {
                        "%" + pattern + "%"
                };
                selection = "(UPPER(name) like ?1 OR UPPER(organization) like ?1 OR UPPER(comapnytel) like ?1)";
            } else {
                selectionArgs = new String[] {
                        "%" + pattern + "%"
                };
                selection = "(UPPER(name) like ?1 OR UPPER(nameForPinYin) like ?1 OR UPPER(organization) like ?1 OR UPPER(comapnytel) like ?1)";
            }

        }

        // 以 name 產生對應的 group

        if (!isTraditional) {
            // The sort key is the same field later used as the group key, which puts contacts with
            // the same first letter next to each other; the grouping loop depends on that order.
            orderBy = "UPPER( nameForPinYin) ASC";
        } else {
            orderBy = "UPPER( name) ASC";
        }

        try (Cursor cursor = db.query(TABLE_EXTERNAL_CONTACT,
                ContactDataHelper.externalContactSelectColumns, selection, selectionArgs, null,
                null, orderBy, null);) {
            if (cursor.moveToFirst()) {
                AddressBookGroup<T> group = null;

                do {
                    LiteMyContact contactItem = new LiteMyContact();
                    ContactDataHelper.setContactValue(cursor, contactItem);
                    // The group key is the name in Traditional Chinese and the nameForPinYin value
                    // otherwise, matching the ORDER BY chosen above.
                    String groupName = contactItem.getName();

                    if (!isTraditional) {
                        groupName = contactItem.getNameForPinYin();
                    }

                    // A new group is opened whenever the first letter differs from the current
                    // group's id. For example, sorted keys "alan", "Alice", "Bob" give group A
                    // with two contacts, then group B with one. Keys such as "1abc" or a Chinese
                    // name go to "#".
                    if (inItems) {
                        if (!StringUtils.isBlank(groupName)
                                && groupName.matches("[a-zA-Z].*")) {
                            groupName = groupName.substring(0, 1);
                            // A fixed locale keeps the letter mapping the same on every device
                            // locale, for example "i" always becomes "I".
                            groupName = groupName.toUpperCase(Locale.US);
                            if (group == null) {
                                group = new AddressBookGroup<T>(groupName, groupName);
                                result.add(group);
                                group.getDataList().add((T) contactItem);
                            } else {
                                if (group.getId().equals(groupName)) {
                                    group.getDataList().add((T) contactItem);
                                } else {
                                    group = new AddressBookGroup<T>(groupName, groupName);
                                    result.add(group);
                                    group.getDataList().add((T) contactItem);
                                }
                            }
                        } else {
                            other.getDataList().add((T) contactItem);
                            // In a do-while, continue jumps to the moveToNext condition, so this
                            // behaves the same as falling through.
                            continue;
                        }
                    } else {
                        other.getDataList().add((T) contactItem);
                    }

                } while (cursor.moveToNext());

                // The "#" group is added only when it holds contacts, so an empty result never
                // ends with an empty "#" section.
                if (!other.getDataList().isEmpty()) {
                    result.add(other);
                }

            } else {
                // No matching rows returns an empty list, whether or not a pattern was given.
                Log.i("UCDBExternalContact", "search " + search_pattern + ", size is " + 0);
                return result;
            }
        }
        return result;
    }

    /**
     * Finds the external contact that has the given phone number.
     * 
     * @param context
     * @param phoneNo the phone number to look up
     * @param isPhoneCall whether outbound prefixes should be tried first
     * @return the id of the matched contact, or -1 if nothing matches.
     */
    public static long getMatchedExternalContactIdByPhoneNo(Context context, String phoneNo, boolean isPhoneCall) {
        _log("UCDBExternalContact", "getExternalContactIdByPhoneNo...." + phoneNo);
        // A number that is blank after cleaning returns -1 without any query.
        phoneNo = PhoneNoUtil.cleanPhoneNo(phoneNo);
        if (StringUtils.isBlank(phoneNo)) {
            return -1L;
        }

        // for a phone call, try the number without each outbound prefix first
        if (isPhoneCall) {
            // Each non-blank prefix is tried in list order, and the first match is returned. For
            // "90212345678" and prefix "9", getLastDigit is asked for 11 − 1 = 10 digits. When the
            // number lacks the prefix, the whole number is looked up, so it may be queried once
            // per prefix.
            List<LiteOutboundPrefix> datas = UCDBSite.getAllOutboundPrefixs(context);
            for (LiteOutboundPrefix data : datas) {
                String prefix = data.getPrefix();
                if (StringUtils.isNotBlank(prefix)) {
                    String pn;
                    if (phoneNo.startsWith(prefix)) {
                        pn = PhoneNoUtil.getLastDigit(phoneNo, phoneNo.length() - prefix.length());
                    } else {
                        pn = phoneNo;
                    }
                    long id = tryToMatchExternalContactPhone(context, pn);
                    if (id != -1L) {
                        return id;
                    }
                }
            }
        }
    
        // Numbers of eight characters or fewer get only one exact lookup, with no trailing-digit
        // fallback.
        if (phoneNo.length() <= 8) {
            return tryToMatchExternalContactPhone(context, phoneNo);
        } else {
            // match on ever shorter trailing digits, down to the last 8
            for (int i = phoneNo.length(); i >= 8; i--) {
                long id = tryToMatchExternalContactPhone(context,
                        PhoneNoUtil.getLastDigit(phoneNo, i));
                if (id != -1L)
                {
                    // found.
                    return id;
                }
            }
        }
        return -1L;
    }

    /**
     * Only an exact string match counts. If several contacts share the number, the id returned
     * depends on row order, which no ORDER BY fixes. A blank number returns -1 without querying.
     */
    public static long tryToMatchExternalContactPhone(Context context, String phoneNo) {
        if (StringUtils.isBlank(phoneNo)) {
            return -1L;
        }
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = "number = ?";
        String[] selectionArgs = {
                phoneNo
        };

        try (Cursor cursor = db.query(TABLE_EXTERNAL_NUMBER, new String[] {
                "id"
        }, selection, selectionArgs, null, null, null, null);) {
            if (cursor.moveToFirst()) {
                // Column 0 is id, since id is the only column requested.
                int colIdx = 0;
                return cursor.getLong(colIdx);
            } else {
                return -1L;
            }
        }
    }

    /**
     * Rewrites the contact row, then replaces its number rows. When no contact row has this id,
     * the update changes nothing, but the new number rows are still inserted.
     */
    public static void updateContact(Context context, LiteMyContact contactItem) {
        _log("UCDBExternalContact", "updateContact...." + contactItem);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String idString = String.valueOf(contactItem.getId());

        ContentValues contentValues = ContactDataHelper.createContactUpdateValues(contactItem);
        String whereClause = "id = ?";
        String[] whereArgs = {
                idString
        };
        db.update(TABLE_EXTERNAL_CONTACT, contentValues, whereClause, whereArgs);

        // Deleting before inserting is what makes this a replacement; without it, the old numbers
        // would stay alongside the new ones and be matched by phone lookups.
        db.delete(TABLE_EXTERNAL_NUMBER, "id = ?", new String[] {
            idString
        });

        for (int idx = 0; contactItem.getTelephones() != null
                && idx < contactItem.getTelephones().size(); idx++) {
            db.insert(TABLE_EXTERNAL_NUMBER, null,
                    ContactDataHelper.createNumberAddValues(contactItem,
                            contactItem.getTelephones().get(idx)));
        }
    }

    /**
     * Sets photoFlag together with currentPhotoTimestamp; personalPhotoTimestamp is left unchanged
     * and has its own setter below.
     */
    public static void updateCurrentPhotoTimestamp(Context context, long id, long timestamp) {
        _log("UCDBExternalContact", "updateCurrentPhotoTimestamp...." + id + ","+timestamp);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("photoFlag", true);
        values.put("currentPhotoTimestamp", timestamp);
        db.update(TABLE_EXTERNAL_CONTACT, values, "id = ?", new String[] {
            String.valueOf(id)
        });
    }

    /**
     * Counterpart of updateCurrentPhotoTimestamp for personalPhotoTimestamp; it also sets
     * photoFlag.
     */
    public static void updateContactPhotoTimestamp(Context context, long id, long timestamp) {
        _log("UCDBExternalContact", "updateContactPhotoTimestamp...." + id + ","+timestamp);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("photoFlag", true);
        values.put("personalPhotoTimestamp", timestamp);
        db.update(TABLE_EXTERNAL_CONTACT, values, "id = ?", new String[] {
            String.valueOf(id)
        });
    }

    /**
     * Returns {personalPhotoTimestamp, currentPhotoTimestamp} in that order. The value -1 means
     * only that no row has this id; for an existing row, each value is whatever getLong reads,
     * even when the column is NULL.
     */
    public static long[] getContactPhotoTimestamps(Context context, long id) {
        _log("UCDBExternalContact", "getContactPhotoTimestamps...." + id);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String ezucId = String.valueOf(id);
        String[] selectionArgs = {
                ezucId
        };
        String where = "id = ?";
        String[] columns = {
                "personalPhotoTimestamp",
                "currentPhotoTimestamp"
        };
        long[] result = {
                -1, -1
        };
        try (Cursor cursor = db.query(TABLE_EXTERNAL_CONTACT, columns, where, selectionArgs, null,
                null, null);) {
            if (cursor.moveToFirst()) {
                result[0] = cursor.getLong(0);
                result[1] = cursor.getLong(1);
            } 
        }
        return result;
    }

    /**
     * Returns personalPhotoTimestamp for the id, or -1 when no row exists.
     */
    public static long getContactPhotoTimestamp(Context context, long id) {
        _log("UCDBExternalContact", "getContactPhotoTimestamp...." + id);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String ezucId = String.valueOf(id);
        String[] selectionArgs = {
                ezucId
        };
        String where = "id = ?";
        String[] columns = {
                "personalPhotoTimestamp"
        };
        try (Cursor cursor = db.query(TABLE_EXTERNAL_CONTACT, columns, where, selectionArgs, null,
                null, null);) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return -1;
            }
        }
    }

    /**
     * Returns currentPhotoTimestamp for the id, or -1 when no row exists.
     */
    public static long getCurrentPhotoTimestamp(Context context, long id) {
        _log("UCDBExternalContact", "getCurrentPhotoTimestamp...." + id);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String ezucId = String.valueOf(id);
        String[] selectionArgs = {
                ezucId
        };
        String where = "id = ?";
        String[] column = {
                "currentPhotoTimestamp"
        };
        try (Cursor cursor = db.query(TABLE_EXTERNAL_CONTACT, column, where, selectionArgs, null,
                null, null);) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return -1;
            }
        }
    }

    public static boolean deleteExternalContact(Context context, long id) {
        _log("UCDBExternalContact", "deleteExternalContact...." + id);
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "id=? ";
        String[] whereArgs = new String[] {
                String.valueOf(id)
        };
        // The return value reflects only the contact table; the number rows with this id are
        // deleted even when no contact row existed.
        int ret = db.delete(TABLE_EXTERNAL_CONTACT, whereClause, whereArgs);
        db.delete(TABLE_EXTERNAL_NUMBER, whereClause, whereArgs);
        return ret > 0;
    }

    /**
     * With no WHERE clause, both tables are emptied completely.
     */
    public static void deleteAllExternalContacts(Context context) {
        _log("UCDBExternalContact", "deleteAllExternalContacts....");
        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_EXTERNAL_CONTACT, null, null);
        db.delete(TABLE_EXTERNAL_NUMBER, null, null);
    }

    /**
     * The keyword is cleaned first, and a blank result returns an empty list. Each of the two
     * queries below is limited to limitCount rows on its own, so up to twice limitCount ids can be
     * collected. The HashSet removes ids found by both, and its iteration order sets the output
     * order, so the list is not sorted.
     */
    public static List<SimpleContactInfo> getContactListByPhoneNumber(Context context, String keyword, int limitCount) {
        List<SimpleContactInfo> list = new ArrayList<>();
        String cleanPhoneNo = PhoneNoUtil.cleanPhoneNo(keyword);
        if (StringUtils.isBlank(cleanPhoneNo)) {
            return list;
        }

        Set<Long> contactIdSet = new HashSet<>();

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Search from external contact company tel
        String selection  = "UPPER(comapnytel) LIKE ?";
        // Upper-casing leaves digits unchanged; it only matches the UPPER(comapnytel) form used in
        // the selection.
        String[] selectionArgs = {
            "%" + cleanPhoneNo.toUpperCase(Locale.US) + "%"
        };
        String orderBy = "comapnytel asc";
        try (Cursor cursor = db.query(TABLE_EXTERNAL_CONTACT,
                new String[]{"id"}, selection, selectionArgs, null, null, orderBy,
                String.valueOf(limitCount))) {
            while (cursor.moveToNext()) {
                contactIdSet.add(cursor.getLong(0));
            }
        }

        //Search from external contact numbers
        selection = "number LIKE ?";
        // The number column is compared without UPPER, since its search value was not upper-cased
        // either.
        selectionArgs = new String[]{
                "%" + cleanPhoneNo + "%"
        };
        orderBy = "number asc";
        try (Cursor cursor = db.query(TABLE_EXTERNAL_NUMBER, new String[] {
                "id"
        }, selection, selectionArgs, null, null, orderBy, String.valueOf(limitCount));) {
            while (cursor.moveToNext()) {
                contactIdSet.add(cursor.getLong(0));
            }
        }

        for(long contactId : contactIdSet) {
            // Each id is reloaded in full, which costs two more queries per id; ids found only in
            // the number table with no contact row are skipped.
            LiteMyContact result = getExternalContactById(context, contactId);
            if (result == null) {
                continue;
            }

            SimpleContactInfo simpleContactInfo = new SimpleContactInfo();
            simpleContactInfo.name = result.getName();

            // This filter uses the same cleaned number as the queries above.
            if (StringUtils.isNotBlank(result.getCompanyTel())
                    && result.getCompanyTel().contains(cleanPhoneNo)) {
                // Only numbers that contain the cleaned keyword are listed. For keyword "1234",
                // company tel "0212345" and numbers "0911222" and "5512340", the list holds
                // "0212345" and "5512340".
                simpleContactInfo.externalNumbers.add(result.getCompanyTel());
            }
            if (result.getTelephones() != null) {
                for (LiteTeleNumber telephone : result.getTelephones()) {
                    if (StringUtils.isNotBlank(telephone.getNumber())
                            && telephone.getNumber().contains(cleanPhoneNo)) {
                        simpleContactInfo.externalNumbers.add(telephone.getNumber());
                    }
                }
            }
            // The entry is added even if neither check added a number, leaving its externalNumbers
            // empty.
            list.add(simpleContactInfo);
        }

        return list;
    }
}
