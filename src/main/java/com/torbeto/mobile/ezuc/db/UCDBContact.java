/*
 * Keeps address-book contacts in three SQLite tables: one Contact row per contact, plus
 * phone-number rows and preferred outbound-prefix rows that point back to it through contactJid.
 * Writers insert, replace or delete rows in these tables together. Readers rebuild a LiteContact
 * from its Contact row and then attach the child rows. Three listing methods build a WHERE clause
 * from the contact type, the search text, the excluded jids and abscope = 1, then walk the sorted
 * cursor into AddressBookGroup buckets by presence, by first letter or by department. Phone
 * matching tries extended numbers, then numbers with an outbound prefix stripped, then shorter and
 * shorter tails, while extension matching parses the comma-separated prefix_extension entries
 * stored in extList.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteOutPrefix;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.bean.ContactScope;
import com.torbeto.mobile.ezuc.bean.EmployeeMatchInfo;
import com.torbeto.mobile.ezuc.bean.SimpleContactInfo;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static and the class keeps no state of its own. Each call gets its database from
 * UCDBHelper.getInstance(context) and closes its cursors with try-with-resources.
 */
public class UCDBContact extends UCDBBase {

    public static final String TABLE_CONTACT = "Contact";
    /**
     * Child table of Contact, linked only by value: contactJid holds the owning Contact.jid and no
     * foreign key is declared. Deleting a contact does not remove these rows by itself, so
     * deleteEmpContact and updateContact clear them with separate statements.
     */
    public static final String TABLE_NUMBER = "ContactNumber";
    /**
     * Child table with one row per preferred outbound prefix of a contact, linked to Contact.jid
     * by contactJid.
     */
    public static final String TABLE_CONTACT_OUTBOUND_PREFIX = "ContactOutboundPrefix";

    /**
     * Drops the table before creating it, so running this on an existing database throws away
     * every stored contact. The table declares no primary key or index, so nothing in the schema
     * prevents two rows from sharing a jid.
     */
    public static void createContactTable(SQLiteDatabase db) {
        // Contact
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
        // extList holds comma-separated "prefix_extension" entries, which trialFetchExt and
        // getContactListByPhoneNumber split on ',' and '_'. abscope defaults to 0, and a row left
        // at 0 never appears in the three listing methods because they always require abscope = 1.
        db.execSQL("CREATE TABLE " + TABLE_CONTACT
                + "("
                + "jid TEXT, "
                + "empId INTEGER, "
                + "type INTEGER, "
                + "surName TEXT, "
                + "givenName TEXT, "
                + "otherName TEXT, "
                + "dispName TEXT, "
                + "dispNameForPinYin TEXT, "
                + "extDispName TEXT, "
                + "siteId INTEGER, "
                + "ext TEXT, "
                + "extList TEXT, "
                + "account TEXT, "
                + "photoFlag TEXT, "
                + "personalPhoto TEXT, "
                + "personalPhotoTimestamp INTEGER, "
                + "email TEXT, "
                + "gender INTEGER, "
                + "departmentNamePath TEXT, "
                + "departmentIdPath TEXT, "
                + "contactCount INTEGER DEFAULT 0, "
                + "birthday TEXT, "
                + "currentPhotoTimestamp INTEGER, "
                + "disabled INTEGER DEFAULT 0, "
                + "locked INTEGER DEFAULT 0, "
                + "outboundPrefixId INTEGER DEFAULT 0, "
                + "birthdayHideType INTEGER DEFAULT 1, "
                + "abscope INTEGER DEFAULT 0, "
                + "deptForSearch TEXT, "
                + "extForSearch TEXT, "
                + "extendedNumber1 TEXT, "
                + "extendedNumber2 TEXT, "
                + "extendedNumber3 TEXT, "
                + "extendedNumber4 TEXT "
                + ")");
    }

    /**
     * Drops and recreates the number table, which loses every stored phone number.
     */
    public static void createContactNumberTable(SQLiteDatabase db) {
        // Contact Number
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NUMBER);
        // Keep the column order: readers take cursor column 0 as the owning jid, and
        // _findAllRelatedContactsByJids reads this table with SELECT *, so contactJid must stay
        // the first column.
        db.execSQL("CREATE TABLE " + TABLE_NUMBER
                + "("
                + "contactJid TEXT,"
                + "type INTEGER,"
                + "number TEXT"
                + ")");

    }

    /**
     * Drops and recreates the per-contact outbound-prefix table.
     */
    public static void createContactOutboundPrefixTable(SQLiteDatabase db) {
        // 紀錄聯絡人偏好的外撥碼
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT_OUTBOUND_PREFIX);
        // As with the number table, contactJid must stay first, because the readers take column 0
        // as the owning jid, including through SELECT *.
        db.execSQL("CREATE TABLE " + TABLE_CONTACT_OUTBOUND_PREFIX
                + "("
                + "contactJid TEXT,"
                + "siteId INTEGER,"
                + "outboundPrefixId INTEGER,"
                + "pbxOutboundPrefixId INTEGER"
                + ")");
    }

    /**
     * Inserts one Contact row, then one number row per telephone and one prefix row per outbound
     * prefix, each built by ContactDataHelper. No existing row is checked first, so adding the
     * same jid twice leaves duplicate rows in all three tables. createFrom and scope are passed on
     * to createContactAddValues.
     */
    public static void addContact(final Context context, final LiteContact contact, final int createFrom, int scope) {
        _log("UCDBContact", "addContact...." + contact + "," + createFrom);
        UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = ucdbHelper.getWritableDatabase();
        db.insert(TABLE_CONTACT, null
                , ContactDataHelper.createContactAddValues(contact, createFrom, scope));

        // The condition checks for null on every pass, so a null telephone list inserts no number
        // rows and does not throw.
        for (int i = 0; contact.getTelephones() != null && i < contact.getTelephones().size(); i++) {
            db.insert(TABLE_NUMBER, null
                    , ContactDataHelper.createNumberAddValues(contact, contact.getTelephones().get(i)));
        }

        // Same rule for prefixes: a null list writes no prefix rows.
        for (int i = 0; contact.getOutboundPrefixList() != null && i < contact.getOutboundPrefixList().size(); i++) {
            db.insert(TABLE_CONTACT_OUTBOUND_PREFIX, null
                    , ContactDataHelper.createOutPrefixAddValues(contact, contact.getOutboundPrefixList().get(i)));
        }
    }

    /**
     * Loads several contacts with exactly three queries: the contact rows, then all their numbers,
     * then all their prefixes. The child rows are grouped by jid in memory before being attached.
     * Jids with no Contact row are missing from the result, and the list follows the database's
     * row order, not the set's. A contact with no number or prefix rows gets null lists here, not
     * empty ones as in getContactByJid.
     */
    public static List<LiteContact> getContactsByJids(final Context context, final Set<String> jids) {
        _log("UCDBContact", "getContactsByJids...." + jids);

        final List<LiteContact> result = new ArrayList<>();
        final Map<String, List<LiteTeleNumber>> teleNumberResult = new HashMap<>();
        final Map<String, List<LiteOutPrefix>> outPrefixResult = new HashMap<>();

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        // The jids are written into the SQL text through prepareInSql rather than passed as bound
        // arguments. The same IN list is rebuilt for each of the three queries.
        try (Cursor cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "jid in (" + prepareInSql(jids) + ")",
                null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteContact data = new LiteContact();
                    ContactDataHelper.setContactValue(cursor, data);
                    result.add(data);
                } while (cursor.moveToNext());
            }
        }

        try (Cursor cursor = db.query(TABLE_NUMBER, ContactDataHelper.numberSelectColumns, "contactJid in (" + prepareInSql(jids) + ")",
                null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is taken as the owning jid, so numberSelectColumns must list
                    // contactJid first.
                    String jid = cursor.getString(0);
                    // Builds one list per jid, so a single pass over the cursor serves every
                    // requested contact. For example, rows (a,1), (b,2), (a,3) become a→[1,3] and
                    // b→[2].
                    if (!teleNumberResult.containsKey(jid)) {
                        teleNumberResult.put(jid, new ArrayList<>());
                    }

                    List<LiteTeleNumber> teleNumbers = teleNumberResult.get(jid);

                    if (teleNumbers != null) {
                        LiteTeleNumber data = new LiteTeleNumber();
                        ContactDataHelper.setNumberValue(cursor, data);
                        teleNumbers.add(data);
                    }

                } while (cursor.moveToNext());
            }
        }

        try (Cursor cursor = db.query(TABLE_CONTACT_OUTBOUND_PREFIX, ContactDataHelper.empOutboundPrefixSelectColumns, "contactJid in (" + prepareInSql(jids) + ")",
                null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 0 is the owning jid, as in the number query above.
                    final String jid = cursor.getString(0);
                    if (!outPrefixResult.containsKey(jid)) {
                        outPrefixResult.put(jid, new ArrayList<LiteOutPrefix>());
                    }

                    List<LiteOutPrefix> outPrefixes = outPrefixResult.get(jid);

                    if (outPrefixes != null) {
                        LiteOutPrefix data = new LiteOutPrefix();
                        ContactDataHelper.setOutPrefixValue(cursor, data);
                        outPrefixes.add(data);
                    }

                } while (cursor.moveToNext());
            }
        }

        // Map.get returns null for a jid that had no child rows, and that null is what gets set on
        // the contact.
        for (LiteContact contact : result) {
            List<LiteTeleNumber> teleNumbers = teleNumberResult.get(contact.getJid());
            List<LiteOutPrefix> outPrefixes = outPrefixResult.get(contact.getJid());

            contact.setTelephones(teleNumbers);
            contact.setOutboundPrefixList(outPrefixes);
        }

        return result;
    }

    /**
     * Returns null when no Contact row has this jid, and otherwise takes the first matching row.
     * Its numbers and prefixes come from two more queries on contactJid, and both lists are always
     * set, left empty when there are no rows.
     */
    public static LiteContact getContactByJid(final Context context, final String jid) {
        _log("UCDBContact", "getContactByJid...." + jid);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        LiteContact data = null;
        try (Cursor crs = db.query(TABLE_CONTACT,
                ContactDataHelper.contactSelectColumns,
                "jid=?",
                new String[]{jid}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                data = new LiteContact();
                ContactDataHelper.setContactValue(crs, data);
            }
        }

        // Returning here skips the two child queries when the contact does not exist.
        if (data == null) {
            return null;
        }

        List<LiteTeleNumber> tels = new ArrayList<>();
        try (Cursor crs = db.query(TABLE_NUMBER
                , ContactDataHelper.numberSelectColumns
                , "contactJid=?", new String[]{String.valueOf(data.getJid())}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteTeleNumber tel = new LiteTeleNumber();
                    ContactDataHelper.setNumberValue(crs, tel);
                    tels.add(tel);
                } while (crs.moveToNext());
            }
        }
        // The list is set even when empty, so callers of this method never see null telephones.
        data.setTelephones(tels);

        List<LiteOutPrefix> outPrefixList = new ArrayList<>();
        try (Cursor crs = db.query(TABLE_CONTACT_OUTBOUND_PREFIX
                , ContactDataHelper.empOutboundPrefixSelectColumns
                , "contactJid=?", new String[]{String.valueOf(data.getJid())}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteOutPrefix outPrefix = new LiteOutPrefix();
                    ContactDataHelper.setOutPrefixValue(crs, outPrefix);
                    outPrefixList.add(outPrefix);
                } while (crs.moveToNext());
            }
        }
        data.setOutboundPrefixList(outPrefixList);

        return data;
    }

    /**
     * Finds a contact by extension and site id, with no filter on type, so any contact kind with
     * that ext and siteId can match. A null siteId or ext returns null before the database is
     * opened. Numbers and prefixes are loaded as in getContactByJid.
     */
    public static LiteContact getContactByLodId(final Context context, final String siteId, final String ext) {
        LiteContact data = null;

        if (siteId == null || ext == null) {
            return data;
        }

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // Only the first row is used when several contacts share the same ext and siteId.
        try (Cursor crs = db.query(TABLE_CONTACT,
                ContactDataHelper.contactSelectColumns,
                "ext=? and siteId=?",
                new String[]{ext, siteId}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                data = new LiteContact();
                ContactDataHelper.setContactValue(crs, data);
            }
        }

        if (data == null) {
            return null;
        }

        List<LiteTeleNumber> tels = new ArrayList<>();
        try (Cursor crs = db.query(TABLE_NUMBER
                , ContactDataHelper.numberSelectColumns
                , "contactJid=?", new String[]{String.valueOf(data.getJid())}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteTeleNumber tel = new LiteTeleNumber();
                    ContactDataHelper.setNumberValue(crs, tel);
                    tels.add(tel);
                } while (crs.moveToNext());
            }
        }
        data.setTelephones(tels);

        List<LiteOutPrefix> outPrefixList = new ArrayList<>();
        try (Cursor crs = db.query(TABLE_CONTACT_OUTBOUND_PREFIX
                , ContactDataHelper.empOutboundPrefixSelectColumns
                , "contactJid=?", new String[]{String.valueOf(data.getJid())}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteOutPrefix outPrefix = new LiteOutPrefix();
                    ContactDataHelper.setOutPrefixValue(crs, outPrefix);
                    outPrefixList.add(outPrefix);
                } while (crs.moveToNext());
            }
        }
        data.setOutboundPrefixList(outPrefixList);

        return data;
    }

    /**
     * Looks a contact up by empId, which is bound as its decimal string. There is no filter on
     * type, unlike getContactJidByEmpId, which also requires type 0. A null empId or no matching
     * row returns null; otherwise numbers and prefixes are attached as empty-or-filled lists.
     */
    public static LiteContact getContactByEmpId(final Context context, Long empId) {
        if (empId == null) {
            return null;
        }

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        LiteContact data = null;
        try (Cursor crs = db.query(TABLE_CONTACT,
                ContactDataHelper.contactSelectColumns,
                "empId=?", new String[]{String.valueOf(empId)}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                data = new LiteContact();
                ContactDataHelper.setContactValue(crs, data);
            }
        }

        if (data == null) {
            return null;
        }

        List<LiteTeleNumber> tels = new ArrayList<>();
        try (Cursor crs = db.query(TABLE_NUMBER
                , ContactDataHelper.numberSelectColumns
                , "contactJid=?", new String[]{String.valueOf(data.getJid())}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteTeleNumber tel = new LiteTeleNumber();
                    ContactDataHelper.setNumberValue(crs, tel);
                    tels.add(tel);
                } while (crs.moveToNext());
            }
        }
        data.setTelephones(tels);

        List<LiteOutPrefix> outPrefixList = new ArrayList<>();
        try (Cursor crs = db.query(TABLE_CONTACT_OUTBOUND_PREFIX
                , ContactDataHelper.empOutboundPrefixSelectColumns
                , "contactJid=?", new String[]{String.valueOf(data.getJid())}, null, null, null, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteOutPrefix outPrefix = new LiteOutPrefix();
                    ContactDataHelper.setOutPrefixValue(crs, outPrefix);
                    outPrefixList.add(outPrefix);
                } while (crs.moveToNext());
            }
        }
        data.setOutboundPrefixList(outPrefixList);

        return data;
    }

    /**
     * Lists address-book contacts in presence groups, or in a single "#" group when searching. The
     * WHERE clause combines an optional type filter, a case-insensitive substring search, NOT IN
     * for excludedJids and abscope = 1. A contactType of -1 means every type. The result holds
     * only non-empty groups.
     */
    public static <T> List<AddressBookGroup<T>> getContactsOrderByPresence(final Context context, final String searchText, final int contactType, final Set<String> excludedJids) {

        final List<AddressBookGroup<T>> result = new ArrayList<>();

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        // The type filter is only added when contactType is not -1. An empty selection at this
        // point tells the later steps whether they must prefix their clauses with AND.
        String selection = (contactType == -1 ? "" : "type = ?");
        // Traditional Chinese sorts on dispName as stored; other locales sort on the upper-cased
        // pinyin form of the name.
        String sortOrder = CommonUtil.isTraditionalChinese(context) ? " dispName asc" : " UPPER( dispNameForPinYin) asc";

        // Fixed group ids paired with localized titles. Callers can tell the groups apart by id
        // whatever the UI language.
        String status_idle = "_PHONE_STATUS_IDLE_";
        String status_offline = "_PHONE_STATUS_OFFLINE_";
        String status_dnd = "_PHONE_STATUS_DND_";
        String status_busy = "_PHONE_STATUS_BUSY_";

        AddressBookGroup<T> idle = new AddressBookGroup<>(status_idle, context.getString(R.string.phone_status_idle));
        AddressBookGroup<T> offline = new AddressBookGroup<>(status_offline, context.getString(R.string.phone_status_off_line));
        AddressBookGroup<T> dnd = new AddressBookGroup<>(status_dnd, context.getString(R.string.phone_status_dnd));
        AddressBookGroup<T> busy = new AddressBookGroup<>(status_busy, context.getString(R.string.phone_status_busy));
        // Catch-all group with id and title "#". When a search text is given, it receives every
        // matching row.
        AddressBookGroup<T> sharp = new AddressBookGroup<>("#", "#");

        String[] selectionArgs;
        if (StringUtils.isBlank(searchText)) {
            // Without a search text, the only bound argument is the type, and there is none at all
            // when contactType is -1.
            selectionArgs = (contactType == -1 ? null : new String[]{String.valueOf(contactType)});
        } else {
            // The search is upper-cased with Locale.US and compared against UPPER(column), so
            // matching ignores case for ASCII letters. It is wrapped in % to match anywhere inside
            // the column.
            String newQuery = searchText.toUpperCase(Locale.US);
            if (CommonUtil.isTraditionalChinese(context)) {
                // 搜姓名, 部門, 分機

                if (contactType == -1) {
                    // The numbered placeholder ?1 lets a single argument serve every OR branch.
                    // Because contactType is -1, the selection is still empty here, so the clause
                    // stands alone without AND.
                    selectionArgs = new String[]{"%" + newQuery + "%"};

                    selection = selection
                            .concat(" (UPPER(dispName) LIKE ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1)");
                } else {
                    // The type comes first and binds to the bare "?", which takes index 1, so the
                    // pattern is referenced as ?2. For example, contactType 0 and search "ab" give
                    // the arguments {"0", "%AB%"}.
                    selectionArgs = new String[]{String.valueOf(contactType), "%" + newQuery + "%"};

                    selection = selection
                            .concat(" AND (UPPER(dispName) LIKE ?2 OR UPPER(deptForSearch) LIKE ?2 OR UPPER(extForSearch) LIKE ?2)");

                }
            } else {
                // Outside traditional Chinese the search also matches the pinyin column, so a name
                // can be found by its romanized form.
                if (contactType == -1) {
                    selectionArgs = new String[]{"%" + newQuery + "%"};

                    selection = selection
                            .concat(" (UPPER(dispName) LIKE ?1 OR UPPER(dispNameForPinYin) LIKE ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1) ");
                } else {
                    selectionArgs = new String[]{String.valueOf(contactType), "%" + newQuery + "%"};

                    selection = selection
                            .concat(" AND (UPPER(dispName) LIKE ?2 OR UPPER(dispNameForPinYin) LIKE ?2 OR UPPER(deptForSearch) LIKE ?2 OR UPPER(extForSearch) LIKE ?2) ");
                }
            }
        }

        // The excluded jids are written into the SQL text through prepareInSql, and they are
        // joined with AND only when another clause already exists.
        if (excludedJids != null && !excludedJids.isEmpty()) {
            if (StringUtils.isBlank(selection)) {
                selection = "jid not in (" + prepareInSql(excludedJids) + ")";
            } else {
                selection += " AND jid not in (" + prepareInSql(excludedJids) + ")";
            }
        }

        // abscope = 1 is always added. With contactType -1, no search text and no exclusions, the
        // whole selection is just "abscope = 1" with null arguments.
        if (StringUtils.isBlank(selection)) {
            selection += "abscope = 1";
        } else {
            selection += " AND abscope = 1";
        }

        try (Cursor crs = db.query(TABLE_CONTACT,
                ContactDataHelper.contactSelectColumns,
                selection,
                selectionArgs, null, null, sortOrder, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteContact data = new LiteContact();
                    ContactDataHelper.setContactValue(crs, data);

                    // A row with neither a jid nor an account cannot be shown or addressed, so it
                    // is skipped.
                    if (data.getJid() == null && data.getAccount() == null) {
                        continue;
                    }

                    // Eliminate arbitrary numbers.
                    if (JidUtil.isLocationJid(data.getJid())
                            && StringUtils.isBlank(data.getExt())) {
                        continue;
                    }

                    // Presence is looked up only when browsing, not while searching.
                    if (StringUtils.isBlank(searchText)) {

                        String presence = "";
                        // Phone status of the employee or location.
                        if (JidUtil.isEmployeeJid(data.getJid())) {
                            // Employee presence is keyed by the contact id as a string; location
                            // presence is keyed by the jid. Any other jid leaves presence as "".
                            presence = ContactManager.getPhoneEmpStatus(data.getId() + "");

                        } else if (JidUtil.isLocationJid(data.getJid())) {
                            presence = ContactManager.getPhoneLocStatus(data.getJid());
                        }

                        // Group by phone status.
                        switch (presence) {
                            // MOBILE, MOBILE_NS, DESKTOP and HARD_PHONE all count as idle. Any
                            // other value, including the "" left for a jid that is neither
                            // employee nor location, matches no case, and that contact is left out
                            // of the result.
                            case "MOBILE":
                            case "MOBILE_NS":
                            case "DESKTOP":
                            case "HARD_PHONE": {
                                idle.getDataList().add((T) data);
                                break;
                            }
                            case "OFF_LINE": {
                                offline.getDataList().add((T) data);
                                break;
                            }
                            case "DND": {
                                dnd.getDataList().add((T) data);
                                break;
                            }
                            case "BUSY": {
                                busy.getDataList().add((T) data);
                                break;
                            }
                        }

                    } else {
                        sharp.getDataList().add((T) data);
                    }

                } while (crs.moveToNext());

                // Groups are added only when they hold at least one contact. Rows can therefore
                // match the query and still produce an empty result when none of them has a
                // recognized presence.
                if (StringUtils.isBlank(searchText)) {

                    // 排序 : 閒置 -> 忙線 -> 勿擾 -> 離線
                    if (!idle.getDataList().isEmpty()) {
                        result.add(idle);
                    }
                    if (!busy.getDataList().isEmpty()) {
                        result.add(busy);
                    }
                    if (!dnd.getDataList().isEmpty()) {
                        result.add(dnd);
                    }
                    if (!offline.getDataList().isEmpty()) {
                        result.add(offline);
                    }

                } else {

                    if (!sharp.getDataList().isEmpty()) {
                        result.add(sharp);
                    }
                }

            } else {
                // An empty cursor only logs, and the empty result list is returned.
                Log.i("UCDBContact", "search " + searchText + ", contactType is " + contactType + ", size is 0");
            }
        }

        return result;
    }

    /**
     * Lists contacts in letter groups taken from the first character of the name, with "#" holding
     * everything else, or holding all matches when a search text is given. The WHERE clause is
     * built exactly as in getContactsOrderByPresence, and excludedIds are compared against jid.
     */
    public static <T> List<AddressBookGroup<T>> getContactsOrderByName(final Context context, final String searchText, final int contactType, final Set<String> excludedIds) {
        final List<AddressBookGroup<T>> result = new ArrayList<>();
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        String selection = (contactType == -1 ? "" : "type = ?");
        // Both branches sort on the upper-cased name so that letter groups come out in
        // alphabetical order.
        String sortOrder = CommonUtil.isTraditionalChinese(context) ? " UPPER(dispName) asc" : " UPPER( dispNameForPinYin) asc";

        AddressBookGroup<T> sharp = new AddressBookGroup<>("#", "#");
        // Holds the group being filled. A new group starts whenever the first letter changes, so
        // grouping depends on the cursor's sort order.
        AddressBookGroup<T> current = null;

        String[] selectionArgs;
        if (StringUtils.isBlank(searchText)) {
            selectionArgs = (contactType == -1 ? null : new String[]{String.valueOf(contactType)});
        } else {
            String newQuery = searchText.toUpperCase(Locale.US);

            if (CommonUtil.isTraditionalChinese(context)) {
                // 搜姓名, 部門, 分機

                if (contactType == -1) {
                    selectionArgs = new String[]{"%" + newQuery + "%"};

                    selection = selection
                            .concat(" (UPPER(dispName) LIKE ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1)");
                } else {
                    selectionArgs = new String[]{String.valueOf(contactType), "%" + newQuery + "%"};

                    selection = selection
                            .concat(" AND (UPPER(dispName) LIKE ?2 OR UPPER(deptForSearch) LIKE ?2 OR UPPER(extForSearch) LIKE ?2)");

                }
            } else {
                if (contactType == -1) {
                    selectionArgs = new String[]{"%" + newQuery + "%"};

                    selection = selection
                            .concat(" (UPPER(dispName) LIKE ?1 OR UPPER(dispNameForPinYin) LIKE ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1)");
                } else {
                    selectionArgs = new String[]{String.valueOf(contactType), "%" + newQuery + "%"};

                    selection = selection
                            .concat(" AND (UPPER(dispName) LIKE ?2 OR UPPER(dispNameForPinYin) LIKE ?2 OR UPPER(deptForSearch) LIKE ?2 OR UPPER(extForSearch) LIKE ?2)");
                }
            }
        }

        if (excludedIds != null && !excludedIds.isEmpty()) {
            if (StringUtils.isBlank(selection)) {
                selection = "jid not in (" + prepareInSql(excludedIds) + ")";
            } else {
                selection += " AND jid not in (" + prepareInSql(excludedIds) + ")";
            }
        }

        if (StringUtils.isBlank(selection)) {
            selection += "abscope = 1";
        } else {
            selection += " AND abscope = 1";
        }

        try (Cursor crs = db.query(TABLE_CONTACT,
                ContactDataHelper.contactSelectColumns,
                selection,
                selectionArgs, null, null, sortOrder, null)) {

            if (crs.moveToFirst()) {
                do {

                    LiteContact data = new LiteContact();
                    ContactDataHelper.setContactValue(crs, data);

                    if (data.getJid() == null && data.getAccount() == null) {
                        continue;
                    }

                    // Eliminate arbitrary numbers.
                    if (JidUtil.isLocationJid(data.getJid())
                            && StringUtils.isBlank(data.getExt())) {
                        continue;
                    }

                    // When searching, every row goes into the single "#" group with no letter
                    // split.
                    if (!StringUtils.isBlank(searchText)) {
                        sharp.getDataList().add((T) data);
                    } else {
                        // The name used for the letter is the full name from ContactManager in
                        // traditional Chinese and the pinyin name otherwise, so the tag follows
                        // the same column the sort uses outside traditional Chinese.
                        String fullName = ContactManager.getContactFullName(data);
                        if (!CommonUtil.isTraditionalChinese(context)) {
                            fullName = data.getDispNameForPinYin();
                        }
                        // Only a name whose first character is an ASCII letter gets a letter
                        // group. For example, "bob" goes to "B", while a blank name or "7eleven"
                        // goes to "#".
                        if (!StringUtils.isBlank(fullName)
                                && fullName.matches("[a-zA-Z].*")) {
                            // The tag is upper-cased, so "alice" and "Adam" land in the same "A"
                            // group when they arrive next to each other.
                            String tag = fullName.substring(0, 1).toUpperCase(Locale.US);
                            if (current == null) {
                                current = new AddressBookGroup<>(tag, tag);
                                result.add(current);

                            } else if (!tag.equalsIgnoreCase(current.getId())) {

                                // A letter that shows up again after a different one starts a new
                                // group with the same id. Order A, B, A gives three groups, not
                                // two.
                                current = new AddressBookGroup<>(tag, tag);
                                result.add(current);

                            }
                            current.getDataList().add((T) data);

                        } else {
                            sharp.getDataList().add((T) data);
                        }
                    }
                } while (crs.moveToNext());

                // "#" is added after every letter group, so it is always last.
                if (!sharp.getDataList().isEmpty()) {
                    result.add(sharp);
                }

            } else {
                Log.i("UCDBContact", "search " + searchText + ", size is 0");
            }
        }

        return result;

    }

    /**
     * Lists contacts grouped by departmentNamePath, or in a single "#" group when searching. The
     * WHERE clause is built as in the other two listing methods. One group is started each time
     * the department path changes along the sorted cursor.
     */
    public static <T> List<AddressBookGroup<T>> getContactsOrderByGroup(final Context context, final String searchText, final int contactType, final Set<String> excludedIds) {
        final List<AddressBookGroup<T>> result = new ArrayList<>();
        AddressBookGroup<T> sharp = new AddressBookGroup<>("#", "#");
        AddressBookGroup<T> current = null;

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        // The numbered "?1" keeps the type at index 1, so the search clause can use ?2 as in the
        // sibling methods.
        String selection = contactType == -1 ? "" : "type = ?1";
        String[] selectionArgs;
        if (StringUtils.isBlank(searchText)) {
            selectionArgs = (contactType == -1 ? null : new String[]{String.valueOf(contactType)});
        } else {
            String newQuery = searchText.toUpperCase(Locale.US);

            if (CommonUtil.isTraditionalChinese(context)) {
                // 搜姓名, 部門, 分機

                if (contactType == -1) {
                    selectionArgs = new String[]{"%" + newQuery + "%"};

                    selection = selection
                            .concat(" (UPPER(dispName) LIKE ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1)");
                } else {
                    selectionArgs = new String[]{String.valueOf(contactType), "%" + newQuery + "%"};

                    selection = selection
                            .concat(" AND (UPPER(dispName) LIKE ?2 OR UPPER(deptForSearch) LIKE ?2 OR UPPER(extForSearch) LIKE ?2)");

                }
            } else {
                if (contactType == -1) {
                    selectionArgs = new String[]{"%" + newQuery + "%"};

                    selection = selection
                            .concat(" (UPPER(dispName) LIKE ?1 OR UPPER(dispNameForPinYin) LIKE ?1 OR UPPER(deptForSearch) LIKE ?1 OR UPPER(extForSearch) LIKE ?1)");
                } else {
                    selectionArgs = new String[]{String.valueOf(contactType), "%" + newQuery + "%"};

                    selection = selection
                            .concat(" AND (UPPER(dispName) LIKE ?2 OR UPPER(dispNameForPinYin) LIKE ?2 OR UPPER(deptForSearch) LIKE ?2 OR UPPER(extForSearch) LIKE ?2)");
                }
            }
        }

        if (excludedIds != null && !excludedIds.isEmpty()) {
            if (StringUtils.isBlank(selection)) {
                selection = "jid not in (" + prepareInSql(excludedIds) + ")";
            } else {
                selection += " AND jid not in (" + prepareInSql(excludedIds) + ")";
            }
        }

        if (StringUtils.isBlank(selection)) {
            selection += "abscope = 1";
        } else {
            selection += " AND abscope = 1";
        }


        // Rows are sorted by type, then department path, then given name, so contacts of one
        // department arrive together within a type. A department that appears under two types
        // yields two groups.
        String sortOrder = "type ASC , departmentNamePath ASC , givenName ASC";

        try (Cursor crs = db.query(TABLE_CONTACT,
                ContactDataHelper.contactSelectColumns,
                selection,
                selectionArgs, null, null, sortOrder, null)) {
            if (crs.moveToFirst()) {
                do {
                    LiteContact data = new LiteContact();
                    ContactDataHelper.setContactValue(crs, data);

                    if (data.getJid() == null && data.getAccount() == null) {
                        continue;
                    }

                    // Eliminate arbitrary numbers
                    if (JidUtil.isLocationJid(data.getJid())
                            && StringUtils.isBlank(data.getExt())) {
                        continue;
                    }

                    if (!StringUtils.isBlank(searchText)) {
                        sharp.getDataList().add((T) data);

                    } else {

                        // The group id is the raw department path, and the title starts as that
                        // same path.
                        String tag = data.getDepartmentNamePath();
                        String tagName = tag;

                        // User-friendly readability.
                        if (PreferencesUtil.getClientAppDeptMode(context) == 1) {
                            LiteDepartment deptData = UCDBDept.getDeptByNamePath(context, tag);
                            if (deptData != null) {
                                tagName = deptData.getDispName();
                            }
                        }

                        if (current == null) {
                            // The first row always opens a group.
                            current = new AddressBookGroup<>(tag, tagName);
                            result.add(current);
                            current.getDataList().add((T) data);

                        } else if (!StringUtils.equals(current.getId(), tag)) {

                            // StringUtils.equals treats two null paths as equal, so consecutive
                            // contacts without a department share one group.
                            current = new AddressBookGroup<>(tag, tagName);
                            result.add(current);
                            current.getDataList().add((T) data);

                        } else {
                            current.getDataList().add((T) data);
                        }
                    }
                } while (crs.moveToNext());

                // The "#" group is only filled during a search, and it is added last.
                if (!sharp.getDataList().isEmpty()) {
                    result.add(sharp);
                }

            } else {
                Log.i("UCDBContact", "search " + searchText + ", size is 0");
            }
        }

        return result;
    }

    /**
     * Finds the contact jid for a dialed number. Stages run in a fixed order, and the first hit
     * wins: enabled extended-system numbers, then the number with each outbound prefix stripped
     * when isCheckOutboundPrefix is set, then exact or tail matches in ContactNumber. Returns null
     * when nothing matches or the cleaned number is blank.
     */
    public static String getMatchedContactJidByPhoneNo(Context context, String phoneNo, boolean isCheckOutboundPrefix) {
        _log("UCDBContact", "getSuspectContactJidByPhoneNo...." + phoneNo);

        // The number is cleaned before the blank check, and every later stage works on the cleaned
        // value.
        phoneNo = PhoneNoUtil.cleanPhoneNo(phoneNo);

        if (StringUtils.isBlank(phoneNo)) {
            return null;
        }

        // Extended numbers are tried first, and only when at least one extended flag is on;
        // tryToMatchEmpExtendedPhone builds its WHERE clause from those flags.
        if (PreferencesUtil.getEmpExtendedSysPhoneConfig(context).hasFlagEnabled()) {
            String jid = tryToMatchEmpExtendedPhone(context, phoneNo);
            if (jid != null) {
                return jid;
            }
        }

        if (isCheckOutboundPrefix) {
            final List<LiteOutboundPrefix> outboundPrefixList = UCDBSite.getAllOutboundPrefixs(context);
            // Each non-blank prefix costs one exact lookup. When the number does not start with
            // that prefix, the whole number is looked up again for that prefix, so N prefixes can
            // mean N identical lookups.
            for (LiteOutboundPrefix outboundPrefix : outboundPrefixList) {
                String prefix = outboundPrefix.getPrefix();
                if (StringUtils.isNotBlank(prefix)) {
                    String phoneNoWithoutOutboundPrefix = phoneNo;
                    if (phoneNo.startsWith(prefix)) {
                        // The length passed is the number's length minus the prefix length. For
                        // prefix "0" and number "0223456789", that is 10 - 1 = 9.
                        phoneNoWithoutOutboundPrefix = PhoneNoUtil.getLastDigit(phoneNo, phoneNo.length() - prefix.length());
                    }

                    String jid = tryToMatchEmpPhone(context, phoneNoWithoutOutboundPrefix);
                    if (jid != null) {
                        return jid;
                    }
                }
            }
        }

        // A number of 8 characters or fewer is looked up once, exactly as it is.
        if (phoneNo.length() <= 8) {
            String jid = tryToMatchEmpPhone(context, phoneNo);
            if (jid != null) {
                return jid;
            }
        } else {
            // A longer number is tried with lengths counting down from its full length to 8. A
            // 10-digit number makes up to three lookups, with lengths 10, 9 and 8, and the first
            // match ends the loop.
            for (int length = phoneNo.length(); length >= 8; length--) {
                String phoneNoWithoutOutboundPrefix = PhoneNoUtil.getLastDigit(phoneNo, length);
                String jid = tryToMatchEmpPhone(context, phoneNoWithoutOutboundPrefix);
                if (jid != null) {
                    return jid;
                }
            }
        }

        return null;
    }

    /**
     * Looks for a contact whose enabled extended number equals phoneNo exactly. One equality test
     * is ORed in per enabled flag, and every placeholder is bound to the same value. For example,
     * flags 1 and 3 give "extendedNumber1 = ? OR extendedNumber3 = ?" with arguments {phoneNo,
     * phoneNo}. Returns the jid of the first matching row, or null.
     */
    public static String tryToMatchEmpExtendedPhone(Context context, String phoneNo) {
        if (StringUtils.isBlank(phoneNo)) {
            return null;
        }

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        EmpExtendedSysPhoneConfig config = PreferencesUtil.getEmpExtendedSysPhoneConfig(context);

        StringBuilder builder = new StringBuilder();
        // Counts the placeholders added, so the argument array below has exactly one value per
        // "?".
        int count = 0;

        if (config.isEmpExtendedSystemPhoneFlag1()) {
            builder.append("extendedNumber1").append(" = ?");
            count++;
        }
        if (config.isEmpExtendedSystemPhoneFlag2()) {
            // " OR " is added only after an earlier clause, so the selection never starts with OR.
            if (builder.length() > 0) {
                builder.append(" OR ");
            }
            builder.append("extendedNumber2").append(" = ?");
            count++;
        }
        if (config.isEmpExtendedSystemPhoneFlag3()) {
            if (builder.length() > 0) {
                builder.append(" OR ");
            }
            builder.append("extendedNumber3").append(" = ?");
            count++;
        }
        if (config.isEmpExtendedSystemPhoneFlag4()) {
            if (builder.length() > 0) {
                builder.append(" OR ");
            }
            builder.append("extendedNumber4").append(" = ?");
            count++;
        }

        // Every placeholder gets the same phone number.
        String[] selectionArgs = new String[count];
        for (int i = 0; i < count; i++) {
            selectionArgs[i] = phoneNo;
        }

        // Only the first row is read. When several contacts share the number, which one is
        // returned depends on SQLite's row order.
        try (Cursor cursor = db.query(TABLE_CONTACT, new String[]{"jid"}, builder.toString(),
                selectionArgs, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }

        return null;
    }

    /**
     * Exact equality on ContactNumber.number, with no cleaning done here, so the caller must pass
     * the number in the same form in which it was stored. Returns the contactJid of the first
     * matching row, or null for blank input or no match.
     */
    public static String tryToMatchEmpPhone(Context context, String phoneNo) {
        if (StringUtils.isBlank(phoneNo)) {
            return null;
        }

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        try (Cursor cursor = db.query(UCDBContact.TABLE_NUMBER, new String[]{"contactJid"}, "number = ? "
                , new String[]{phoneNo}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }

        return null;
    }

    /**
     * Rewrites the Contact row with the given jid, then replaces its number and prefix rows by
     * deleting them all and inserting the current lists. Numbers removed from the contact
     * therefore disappear from the table. If no Contact row has this jid, the update changes
     * nothing, but the child rows are still replaced.
     */
    public static void updateContact(final Context context, final LiteContact contact, final int createFrom) {
        Log.w("UCDBContact", "=================>updateContact...." + contact + " disabled:" + contact.isDisabled());
        UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = ucdbHelper.getWritableDatabase();
        db.update(TABLE_CONTACT, ContactDataHelper.createContactUpdateValues(contact, createFrom), "jid = ?", new String[]{String.valueOf(contact.getJid())});

        // Delete-then-insert means a null or empty telephone list leaves the contact with no
        // number rows at all.
        db.delete(TABLE_NUMBER, "contactJid = ?", new String[]{String.valueOf(contact.getJid())});
        for (int i = 0; contact.getTelephones() != null && i < contact.getTelephones().size(); i++) {
            db.insert(TABLE_NUMBER, null
                    , ContactDataHelper.createNumberAddValues(contact, contact.getTelephones().get(i)));
        }

        // Same replacement for prefixes: the old rows are deleted before the current list is
        // inserted.
        db.delete(TABLE_CONTACT_OUTBOUND_PREFIX, "contactJid = ?", new String[]{String.valueOf(contact.getJid())});
        for (int i = 0; contact.getOutboundPrefixList() != null && i < contact.getOutboundPrefixList().size(); i++) {
            db.insert(TABLE_CONTACT_OUTBOUND_PREFIX, null
                    , ContactDataHelper.createOutPrefixAddValues(contact, contact.getOutboundPrefixList().get(i)));
        }
    }

    /**
     * Marks the contact as having a photo and stores the current photo's timestamp. The personal
     * timestamp, written by updateContactPhotoTimestamp, is left as it is.
     */
    public static void updateCurrentPhotoTimestamp(Context context, String jid, long photoTimestamp) {
        _log("UCDBContact", "updateContactPhotoTimestamp...." + jid + "," + photoTimestamp);

        UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = ucdbHelper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("photoFlag", true);
        cv.put("currentPhotoTimestamp", photoTimestamp);

        db.update(TABLE_CONTACT,
                cv,
                "jid = ?",
                new String[]{jid});
    }

    /**
     * Marks the contact as having a photo and stores the personal photo's timestamp.
     * currentPhotoTimestamp is not touched.
     */
    public static void updateContactPhotoTimestamp(Context context, String jid, long photoTimestamp) {
        _log("UCDBContact", "updateContactPhotoTimestamp...." + jid + "," + photoTimestamp);

        UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = ucdbHelper.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("photoFlag", true);
        cv.put("personalPhotoTimestamp", photoTimestamp);

        db.update(TABLE_CONTACT,
                cv,
                "jid = ?",
                new String[]{jid});
    }

    /**
     * Returns {personalPhotoTimestamp, currentPhotoTimestamp} from the first row with this jid.
     * Both entries stay -1 when no such row exists, so callers can tell a missing contact apart
     * from a stored timestamp.
     */
    public static long[] getContactPhotoTimestamps(Context context, String jid) {
        _log("UCDBContact", "getContactPhotoTimestamps...." + jid);

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        final String selection = "jid = ?";
        final String args[] = {jid};
        final String columns[] = {"personalPhotoTimestamp", "currentPhotoTimestamp"};
        long[] photos = {-1, -1};

        try (Cursor cursor = db.query(TABLE_CONTACT
                , columns
                , selection, args, null, null, null)) {

            if (cursor.moveToFirst()) {
                photos[0] = cursor.getLong(0);
                photos[1] = cursor.getLong(1);
            }
        }

        return photos;
    }

    /**
     * Returns the personal photo timestamp of the first row with this jid, or -1 when no row
     * exists.
     */
    public static long getContactPhotoTimestamp(Context context, String jid) {
        _log("UCDBContact", "getContactPhotoTimestamp...." + jid);

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        final String selection = "jid = ?";
        final String args[] = {jid};
        final String columns[] = {"personalPhotoTimestamp"};
        long photo = -1;

        try (Cursor cursor = db.query(TABLE_CONTACT
                , columns
                , selection, args, null, null, null)) {
            if (cursor.moveToFirst()) {
                photo = cursor.getLong(0);
            }
        }

        return photo;
    }

    /**
     * Removes the Contact rows whose jid is in the set, with the jids written into the SQL text by
     * jidsStrToQueryStr. Only the Contact table is touched here.
     */
    public static void deleteContactsByJids(final Context context, final Set<String> jids) {
        _log("UCDBContact", "deleteContactsByJids...." + jids);

        UCDBHelper.getInstance(context).getWritableDatabase().delete(
                TABLE_CONTACT,
                "jid IN (" + jidsStrToQueryStr(jids) + ")",
                null);
    }

    /**
     * Deletes every Contact row of type 3 or 4. The number and prefix tables are not touched.
     */
    public static void deleteConfContacts(final Context context) {
        _log("UCDBContact", "deleteConfContact....");

        UCDBHelper.getInstance(context).getWritableDatabase().delete(
                TABLE_CONTACT,
                "type = 4 OR type = 3", null);
    }

    /**
     * Finds the jid of the type-0 contact with this empId, then deletes that jid from all three
     * tables. When no such contact exists, it only logs a warning and deletes nothing.
     */
    public static void deleteEmpContact(final Context context, final Long empId) {
        _log("UCDBContact", "deleteEmpContact...." + empId);
        final SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();

        String jid = null;
        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"jid"}
                , "empId=? and type=?"
                , new String[]{String.valueOf(empId), String.valueOf(0)}
                , null, null, null, null)) {
            if (cursor.moveToFirst()) {
                jid = cursor.getString(0);
            } else {
                Log.w("UCDBContact", "deleteEmpContact: Contact not found for employee id " + empId);
            }
        }

        // All three deletes use the jid found above, so child rows go along with the contact row.
        if (jid != null) {
            db.delete(TABLE_CONTACT, "jid=?", new String[]{jid});
            db.delete(TABLE_NUMBER, "contactJid = ?", new String[]{jid});
            db.delete(TABLE_CONTACT_OUTBOUND_PREFIX, "contactJid = ?", new String[]{jid});
        }
    }

    /**
     * Deletes every type-0 Contact row and empties the whole number and prefix tables, whatever
     * type owned those rows.
     */
    public static void deleteAllEmpContacts(final Context context) {
        _log("UCDBContact", "deleteAllEmpContacts....");
        final SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        db.delete(TABLE_CONTACT, "type=?", new String[]{String.valueOf(0)});
        db.delete(TABLE_NUMBER, null, null);
        db.delete(TABLE_CONTACT_OUTBOUND_PREFIX, null, null);
    }

    /**
     * Deletes only type-1 Contact rows. Their number and prefix rows are not touched.
     */
    public static void deleteAllLocationContacts(final Context context) {
        _log("UCDBContact", "deleteAllLocationContacts....");
        final SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        db.delete(TABLE_CONTACT, "type=?", new String[]{String.valueOf(1)});
    }

    /**
     * Returns the jid of every type-0 contact, in row order. The list is empty when there are
     * none.
     */
    public static List<String> getEmpJidList(final Context context) {
        _log("UCDBContact", "getEmpJidList....");
        final List<String> list = new ArrayList<>();
        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"jid"}
                , "type=?", new String[]{String.valueOf(0)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        }

        return list;
    }

    /**
     * Returns the empId of the first type-0 row with this jid, or null when no such row exists.
     */
    public static Long getEmpIdByJid(final Context context, final String empJid) {
        _log("UCDBContact", "getEmpIdByJid...." + empJid);

        Long result = null;

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"empId"}
                , "type=? and jid=?", new String[]{String.valueOf(0), empJid}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        }

        return result;
    }

    /**
     * Matches the account exactly on any contact type and returns the first row's jid, or null.
     */
    public static String getContactJidByAccount(final Context context, final String account) {
        _log("UCDBContact", "getContactJidByAccount...." + account);

        String result = null;

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"jid"}
                , "account=?", new String[]{account}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        }
        return result;
    }

    /**
     * Returns the jid of the first type-0 contact with this employee id, or null.
     */
    public static String getContactJidByEmpId(final Context context, final Long employeeId) {
        _log("UCDBContact", "getContactJidByEmpId...." + employeeId);

        String result = null;
        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"jid"}
                , "empId=? and type=?", new String[]{String.valueOf(employeeId), String.valueOf(0)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        }

        return result;
    }

    /**
     * Returns the jid of the first type-1 contact with this extension and site id, or null. The
     * arguments are bound in the order ext, siteId, type.
     */
    public static String getContactJidByLocId(final Context context, final String siteId, final String ext) {
        _log("UCDBContact", "getContactJidByLocId...." + siteId + "," + ext);

        String result = null;
        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"jid"}
                , "ext=? and siteId=? and type=?"
                , new String[]{ext, siteId, String.valueOf(1)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        }

        return result;
    }

    /**
     * Loads every type-1 contact row without numbers or prefixes, so their lists are whatever
     * setContactValue leaves.
     */
    public static List<LiteContact> findAllLocationContacts(final Context context) {
        _log("UCDBContact", "findAllLocationContacts....");
        final UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        final SQLiteDatabase db = ucdbHelper.getReadableDatabase();
        final List<LiteContact> result = new ArrayList<>();

        try (Cursor cursor = db.query(TABLE_CONTACT
                , ContactDataHelper.contactSelectColumns
                , "type=?", new String[]{String.valueOf(1)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteContact data = new LiteContact();
                    ContactDataHelper.setContactValue(cursor, data);
                    result.add(data);
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Returns the empIds, as decimal strings, of the type-0 contacts among the given jids, in row
     * order. Jids that are missing or of another type add nothing, so the result can be shorter
     * than the input.
     */
    public static List<String> getContactEmpIdByJid(Context context, List<String> jidList) {
        _log("UCDBContact", "getContactEmpIdByJid...." + jidList);
        List<String> empIdList = new ArrayList<>();

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"empId"}
                , "jid in (" + prepareInSql(jidList) + ")" + " and type=?", new String[]{String.valueOf(0)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    empIdList.add(String.valueOf(cursor.getLong(0)));
                } while (cursor.moveToNext());
            }
        }

        return empIdList;
    }

    /**
     * Returns the empId, as a decimal string, of the type-0 contact with this jid, or null when
     * none exists.
     */
    public static String getContactEmpIdByJid(Context context, String jid) {
        _log("UCDBContact", "getContactEmpIdByJid...." + jid);

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        String result = null;

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"empId"}
                , "jid =? and type=?", new String[]{jid, String.valueOf(0)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                result = String.valueOf(cursor.getLong(0));
            }
        }

        return result;
    }

    /**
     * Returns the jid of the first type-0 contact with exactly this email, or null.
     */
    public static String getContactJidByEmail(Context context, String email) {

        _log("UCDBContact", "getContactJidByEmail...." + email);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        String result = null;

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"jid"}
                , "email=? and type=?", new String[]{email, String.valueOf(0)}, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        }

        return result;
    }

    /**
     * Resolves a dialed extension to an employee. First it treats the whole number as an extension
     * under sitePrefix. Then it tries every other site whose prefix starts the number, using the
     * rest of the number as that site's extension. Returns null for blank input or when neither
     * step matches.
     */
    public static EmployeeMatchInfo getTargetJidByExt(final Context context, final String toExt, final String sitePrefix, final List<LiteSite> allSite) {
        _log("UCDBContact", "getTargetJidByExt....phoneNum:" + toExt + ", mySitePrefix:" + sitePrefix);

        if (StringUtils.isBlank(toExt)) {
            return null;
        }

        final SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        // Trimmed once here so that both steps compare the same text.
        final String phoneNum = toExt.trim();

        // Match the number as an extension of the given site prefix.
        {
            // Step one: the number exactly as dialed, under the caller's own site prefix.
            EmployeeMatchInfo result = trialFetchExt(db, sitePrefix, phoneNum);
            if(result != null) {
                return result;
            }
        }

        // Match the number as site prefix plus extension of another site.
        if(allSite != null) {
            // Step two. For example, with sitePrefix "8", number "71234" and a site with prefix
            // "7", the lookup is prefix "7" with extension "1234".
            for (LiteSite site : allSite) {
                final String prefix = site.getPrefix();
                if (!phoneNum.startsWith(prefix)) {
                    continue;
                }
                //Avoid matching phone numbers with no length.
                if (phoneNum.length() <= prefix.length()) {
                    continue;
                }
                //Avoid matching phone numbers that have already been matched.
                if( sitePrefix.equalsIgnoreCase(prefix) ){
                    continue;
                }
                // Everything after the matched prefix is the extension to look up.
                final String subExt = phoneNum.substring(prefix.length());
                EmployeeMatchInfo result = trialFetchExt(db, prefix, subExt);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Finds the first contact whose extList holds the exact entry sitePrefix_subExt. The LIKE
     * filter only narrows the rows: '%' allows any surrounding text and '_' matches any single
     * character. For prefix "7" and ext "12", the filter also passes "7_123" and "7x12", so the
     * loop below compares each entry exactly.
     */
    private static EmployeeMatchInfo trialFetchExt(final SQLiteDatabase db, final String sitePrefix, final String subExt){

        try (Cursor cursor = db.query(TABLE_CONTACT
                , new String[]{"jid", "extList"}
                , "extList LIKE ? ", new String[]{"%" + sitePrefix + "_" + subExt + "%"}, null, null, null, null)) {

            if (cursor.moveToFirst()) {
                do {
                    final String jid = cursor.getString(0);
                    // extList is a comma-separated list of "prefix_extension" entries, for example
                    // "7_1234,8_55".
                    String extList[] = cursor.getString(1).split(",");

                    for (String ext : extList) {

                        String sitePrefixAndExt[] = ext.split("_");
                        // An entry with no underscore has no extension part and is skipped. With
                        // extra underscores, only the first two pieces are compared.
                        if (sitePrefixAndExt.length <= 1) {
                            continue;
                        }
                        // The exact compare on both parts rejects rows that got through the loose
                        // LIKE filter.
                        if (subExt.equals(sitePrefixAndExt[1]) && sitePrefix.equals(sitePrefixAndExt[0])) {

                            EmployeeMatchInfo employee = new EmployeeMatchInfo();
                            employee.setJid(jid);
                            employee.setSitePrefix(sitePrefixAndExt[0]);
                            employee.setExt(sitePrefixAndExt[1]);
                            return employee;
                        }
                    }
                } while (cursor.moveToNext());
            }
        }
        return null;
    }

    /**
     * Wraps a single jid in a set and loads the contacts related to it.
     */
    public static Map<String, LiteContact> findAllRelatedContactsByJid(final Context context, String jid) {
        _log("UCDBContact", "findAllRelatedContactsByJid...." + jid);
        Set<String> jidSet = new HashSet<>();
        jidSet.add(jid);
        return _findAllRelatedContactsByJids(context, jidSet);
    }

    /**
     * Loads the contacts related to a set of jids through the shared helper.
     */
    public static Map<String, LiteContact> findAllRelatedContactsByJids(final Context context, Set<String> jidSet) {
        _log("UCDBContact", "findAllRelatedContactsByJids...." + jidSet);
        return _findAllRelatedContactsByJids(context, jidSet);
    }

    /**
     * Collects, keyed by jid, the contacts that are either given directly as jids or are
     * participants of chat rooms whose ids are in the set. It then attaches numbers and prefixes
     * by scanning both child tables in full and keeping only the rows whose jid is already in the
     * map.
     */
    private static Map<String, LiteContact> _findAllRelatedContactsByJids(final Context context, Set<String> jidSet) {
        _log("UCDBContact", "_findAllRelatedContactsByJids....");
        final Map<String, LiteContact> result = new HashMap<>();
        UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = ucdbHelper.getReadableDatabase();
        // Subquery for the participants of the given chat rooms. The set's values are compared
        // against ChatRoom.chatRoomId, so chat room ids and contact jids can be mixed in one set.
        String joinParticipant = "SELECT P.jid FROM ChatRoom R ,ChatRoomParticipant P WHERE"
                + " R.chatRoomId"
                + " = P.chatRoomId"
                + " AND " + "R.chatRoomId"
                + " IN (" + jidsStrToQueryStr(jidSet) + ") ";

        String idStr = "SELECT jid FROM " + TABLE_CONTACT + " WHERE jid IN (" + jidsStrToQueryStr(jidSet) + ") ";

        // The UNION adds the given jids themselves when they are contacts, so a contact jid in the
        // set returns that contact.
        String joinParticipantWithContact = joinParticipant + " UNION " + idStr;

        try (Cursor cursor = db.query(TABLE_CONTACT
                , ContactDataHelper.contactSelectColumns
                , "jid IN (" + joinParticipantWithContact + ")"
                , null
                , null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteContact contact = new LiteContact();
                    ContactDataHelper.setContactValue(cursor, contact);
                    // Rows with a null jid cannot be keys and are dropped.
                    if (contact.getJid() != null) {
                        result.put(contact.getJid(), contact);
                    }
                } while (cursor.moveToNext());
            }
        }

        // Reads the entire number table and filters in memory, so the cost grows with every stored
        // number, not just the related ones.
        try (Cursor cursor = db.rawQuery("SELECT * FROM " + UCDBContact.TABLE_NUMBER, null)) {
            if (cursor.moveToFirst()) {
                do {
                    String jid1 = cursor.getString(0);
                    LiteTeleNumber data = new LiteTeleNumber();
                    ContactDataHelper.setNumberValue(cursor, data);

                    LiteContact contact = result.get(jid1);
                    if (contact != null) {
                        // Lists are created on first use, so a contact with no number rows keeps a
                        // null telephone list.
                        if (contact.getTelephones() == null) {
                            contact.setTelephones(new ArrayList<>());
                        }
                        contact.getTelephones().add(data);
                    }

                } while (cursor.moveToNext());
            }
        }

        try (Cursor cursor = db.rawQuery("SELECT * FROM " + UCDBContact.TABLE_CONTACT_OUTBOUND_PREFIX, null)) {
            if (cursor.moveToFirst()) {
                do {
                    String jid2 = cursor.getString(0);
                    LiteOutPrefix data = new LiteOutPrefix();
                    ContactDataHelper.setOutPrefixValue(cursor, data);

                    LiteContact contact = result.get(jid2);
                    if (contact != null) {
                        // Same lazy creation: a contact with no prefix rows keeps a null prefix
                        // list.
                        if (contact.getOutboundPrefixList() == null) {
                            contact.setOutboundPrefixList(new ArrayList<>());
                        }
                        contact.getOutboundPrefixList().add(data);
                    }

                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Returns an (empId, abscope) pair for every Contact row of any type, in row order.
     */
    public static List<ContactScope> findAllContactsIdList(Context context) {
        _log("UCDBContact", "findAllContactsIds ......... ");

        List<ContactScope> empIds = new ArrayList<>();
        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_CONTACT, new String[]{"empId", "abscope"}, null, null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    long empId = cursor.getLong(0);
                    int scope = cursor.getInt(1);

                    ContactScope contact = new ContactScope();
                    contact.setEmployeeId(empId);
                    contact.setScpoe(scope);
                    empIds.add(contact);
                } while (cursor.moveToNext());
            }
        }
        return empIds;
    }

    /**
     * Sets abscope on every type-0 contact at once.
     */
    public static void updateContactScope(Context context, int scope) {
        _log("UCDBContact", "updateContactScope....scope:" + scope);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("abscope", scope);
        db.update(UCDBContact.TABLE_CONTACT, values, "type = ?", new String[]{String.valueOf(0)});
    }

    /**
     * Sets abscope on the type-0 contact or contacts with this single empId, despite the
     * parameter's name.
     */
    public static void updateContactScope(Context context, long empIdList, int scope) {
        _log("UCDBContact", "updateContactScope....empId:" + empIdList + ", scope:" + scope);
        SQLiteDatabase db = UCDBHelper.getInstance(context).getWritableDatabase();
        final ContentValues cv = new ContentValues();
        cv.put("abscope", scope);
        db.update(TABLE_CONTACT, cv, "empId = ?" + " AND " + "type = ?", new String[]{String.valueOf(empIdList), String.valueOf(0)});
    }

    /**
     * Loads contact rows by empId, keyed by getId(), with no numbers or prefixes attached. Rows
     * whose id comes back null are dropped, and when two rows share an id, the later row replaces
     * the earlier one in the map.
     */
    public static Map<Long, LiteContact> findAllContactsByEmpIdsWithoutNumber(Context context, Set<Long> ids) {
        _log("UCDBContact", "findAllContactsByEmpIdsWithoutNumber ......... " + ids);

        Map<Long, LiteContact> contacts = new HashMap<>();
        // A null or empty set returns an empty map without touching the database.
        if (ids == null || ids.isEmpty()) {
            return contacts;
        }

        UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = ucdbHelper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "empId IN (" + jidsLongToQueryStr(ids) + ")", null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteContact contact = new LiteContact();
                    ContactDataHelper.setContactValue(cursor, contact);

                    if (contact.getId() != null) {
                        contacts.put(contact.getId(), contact);
                    }
                } while (cursor.moveToNext());
            }
        }

        return contacts;
    }

    /**
     * Loads contact rows by jid, keyed by jid, with no child rows attached. A null or empty
     * collection returns an empty map without querying.
     */
    public static Map<String, LiteContact> findAllContactsByJidsWithoutNumber(Context context, Collection<String> jids) {
        _log("UCDBContact", "findAllContactsByJidsWithoutNumber ......... " + jids);

        Map<String, LiteContact> contacts = new HashMap<>();
        if (jids == null || jids.isEmpty()) {
            return contacts;
        }

        UCDBHelper ucdbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = ucdbHelper.getReadableDatabase();

        try (Cursor cursor = db.query(TABLE_CONTACT, ContactDataHelper.contactSelectColumns, "jid IN (" + jidsStrToQueryStr(jids) + ")", null, null, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteContact contact = new LiteContact();
                    ContactDataHelper.setContactValue(cursor, contact);

                    if (contact.getJid() != null) {
                        contacts.put(contact.getJid(), contact);
                    }
                } while (cursor.moveToNext());
            }
        }

        return contacts;
    }

    /**
     * Finds contacts for a typed number by collecting matching jids from three sources into a set:
     * extForSearch, the enabled extended numbers and ContactNumber.number. Each jid is then
     * reloaded in full to list its extensions and external numbers that contain the cleaned
     * number.
     */
    public static List<SimpleContactInfo> getContactListByPhoneNumber(Context context, String searchText, int limit) {

        // The caller's own site prefix decides below whether an extension is shown with or without
        // its site prefix.
        String currMySitePrefix = SiteManager.getSitePrefixById(context,
                PreferencesUtil.getSipUsePbxSite(context));

        List<SimpleContactInfo> resultList = new ArrayList<>();

        String phoneNo = PhoneNoUtil.cleanPhoneNo(searchText);
        if (StringUtils.isBlank(phoneNo)) {
            return resultList;
        }

        // A set, so a contact found by more than one source is listed once. Its iteration order is
        // not defined, so the result order is not either.
        Set<String> matchedSet = new HashSet<>();

        SQLiteDatabase db = UCDBHelper.getInstance(context).getReadableDatabase();

        // limit applies to this query and to the number query separately. Together with the
        // unlimited extended-number query, the result can exceed limit.
        try (Cursor crs = db.query(
                TABLE_CONTACT,
                new String[]{"jid"},
                "UPPER(extForSearch) LIKE ?",
                new String[]{"%" + phoneNo.toUpperCase(Locale.US) + "%"},
                null, null,
                "extForSearch asc",
                String.valueOf(limit))) {
            while (crs.moveToNext()) {
                matchedSet.add(crs.getString(0));
            }
        }

        EmpExtendedSysPhoneConfig config = PreferencesUtil.getEmpExtendedSysPhoneConfig(context);
        // Extended-system numbers are searched only when a flag is on, with one LIKE per enabled
        // column and no row limit.
        if (config.hasFlagEnabled()) {
            StringBuilder builder = new StringBuilder();
            List<String> selectionsArgs = new ArrayList<>();
            final String searchStr = "%" + phoneNo + "%";

            final boolean flag1 = config.isEmpExtendedSystemPhoneFlag1();
            final boolean flag2 = config.isEmpExtendedSystemPhoneFlag2();
            final boolean flag3 = config.isEmpExtendedSystemPhoneFlag3();
            final boolean flag4 = config.isEmpExtendedSystemPhoneFlag4();

            if (flag1) {
                builder.append("extendedNumber1 LIKE ?");
                selectionsArgs.add(searchStr);
            }

            if (flag2) {
                if (builder.length() > 0) {
                    builder.append(" OR ");
                }
                builder.append("extendedNumber2").append(" LIKE ?");
                selectionsArgs.add(searchStr);
            }

            if (flag3) {
                if (builder.length() > 0) {
                    builder.append(" OR ");
                }
                builder.append("extendedNumber3").append(" LIKE ?");
                selectionsArgs.add(searchStr);
            }

            if (flag4) {
                if (builder.length() > 0) {
                    builder.append(" OR ");
                }
                builder.append("extendedNumber4").append(" LIKE ?");
                selectionsArgs.add(searchStr);
            }

            // An empty argument list means no column was added, so the query is skipped.
            if (!selectionsArgs.isEmpty()) {
                try (Cursor cursor = db.query(TABLE_CONTACT, new String[]{"jid"}, builder.toString(),
                        selectionsArgs.toArray(new String[0]), null, null, null)) {
                    while (cursor.moveToNext()) {
                        matchedSet.add(cursor.getString(0));
                    }
                }
            }

        }

        // Substring match on the stored external numbers, ordered by number, and capped at limit
        // rows.
        try (Cursor crs = db.query(
                TABLE_NUMBER,
                new String[]{"contactJid"},
                "number LIKE ?",
                new String[]{"%" + phoneNo + "%"},
                null, null,
                "number asc",
                String.valueOf(limit))) {
            while (crs.moveToNext()) {
                matchedSet.add(crs.getString(0));
            }
        }

        for (String jid : matchedSet) {
            // Each jid costs three more queries through getContactByJid. Jids whose Contact row
            // has gone are skipped.
            LiteContact contact = getContactByJid(context, jid);

            if (contact == null) {
                continue;
            }
            SimpleContactInfo simpleContactInfo = new SimpleContactInfo();
            simpleContactInfo.name = ContactManager.getContactShortName(context, contact);

            List<String> extList = contact.getExtList();
            // A contact with no extList entries is left out entirely, even when it was found
            // through an external number.
            if (extList == null || extList.isEmpty()) {
                continue;
            }

            for (String extWithSP : extList) {
                String[] extSplit = extWithSP.split("_");
                // skip illegal data
                if (extSplit.length != 2) {
                    continue;
                }

                // The site prefix and the bare extension, taken from one "prefix_extension" entry.
                String sp = extSplit[0];
                String ext = extSplit[1];

                // Extensions of other sites are shown with their site prefix.
                if (!currMySitePrefix.equals(sp)) {
                    // For example, with own prefix "8", the entry "7_1234" is shown as "71234" and
                    // the entry "8_55" as "55".
                    ext = sp + ext;
                }

                // Filtered against the cleaned phoneNo, the same text used in the
                // queries.
                if (ext.contains(phoneNo)) {
                    simpleContactInfo.internalExtensions.add(ext);
                }
            }

            // Only the numbers that contain the cleaned search text are listed. A contact can
            // still be added with no lines matched, since only its name is required.
            if (contact.getTelephones() != null) {
                for (LiteTeleNumber teleNumber : contact.getTelephones()) {
                    if (StringUtils.isNotBlank(teleNumber.getNumber())
                            && teleNumber.getNumber().contains(phoneNo)) {
                        simpleContactInfo.externalNumbers.add(teleNumber.getNumber());
                    }
                }
            }

            // A contact reaches this point only after passing the extList check, even if neither
            // list gained an entry.
            resultList.add(simpleContactInfo);
        }

        return resultList;
    }

}
