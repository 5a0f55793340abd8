/*
 * Keeps user-defined contact groups in two SQLite tables: one row per group in ChatGroup and one
 * row per member in ChatGroupContact, linked through groupId, where the member type 1, 2 or 3
 * marks an employee, an external contact or a chat room. Each static method gets the database from
 * UCDBHelper, builds SQL text with bound arguments, and maps cursor rows into beans, strings or
 * JSON. Most lookups find the group by name rather than by id, joining member rows to Contact,
 * ExternalContact, ChatRoom and ConferenceRoom. The JSON builders only read the database and
 * return the whole member list as it would be after adding or removing; they write nothing. No
 * state is kept between calls other than the database itself.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteContactGroup;
import com.torbeto.ezuc.bean.LiteContactType;
import com.torbeto.ezuc.bean.LiteGroupMember;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCDBGroup extends UCDBBase {

    /**
     * Member table, where each row ties one member id and type to one group id.
     */
    public static final String TABLE_GROUP_CONTACT = "ChatGroupContact";
    public static final String TABLE_GROUP = "ChatGroup";

    /**
     * id is AUTOINCREMENT, so a row inserted without an id gets a new key that SQLite never
     * reuses, though addGroup supplies its own id.
     */
    public static void createGroupTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_GROUP + "(" +
                        "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name" + " TEXT)"
        );
    }

    /**
     * Has no primary key or unique constraint, so the same member can be stored twice under one
     * group. id is TEXT so it can hold employee, external contact and chat room ids alike, and
     * type tells which table the id refers to.
     */
    public static void createGroupContactTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + TABLE_GROUP_CONTACT + "(" +
                        "groupId" + " INTEGER," +
                        "id" + " TEXT , " +
                        "type" + " INTEGER)"
        );
    }

    /**
     * Returns the id of the first row with this name, or -1 when there is none. With no ORDER BY,
     * which row comes first is not fixed if two groups share a name.
     */
    public static long findGroupIdByName(Context context, String name) {
        _log("UCDBGroup", "findGroupIdByName....");
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_GROUP,
                new String[] { "id" },
                "name" + "=?",
                new String[] { name }, null, null, null)) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return -1L;
    }

    /**
     * Returns the jids of the group's employees. It joins the member rows to the group through
     * groupId and to Contact where empId equals the member id. Rows with empId 0 are excluded, and
     * the HashSet drops repeated jids, for example from a member stored twice.
     */
    public static Set<String> findGroupJidsByName(Context context, String name) {
        _log("UCDBGroup", "findGroupJidsByName....");
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        Set<String> result = new HashSet<>();
        String sql = "SELECT C.jid From " + TABLE_GROUP_CONTACT + " A ," + TABLE_GROUP +
                " B ," + "Contact" + " C " +
                "WHERE B." + "name" + "=? AND B." + "id" +
                "= A." + "groupId" +
                " AND C." + "empId" + " =A." + "id" +
                " AND C." + "empId" + " != 0"
                ;
        try (Cursor cursor = db.rawQuery(sql,new String[] {name})) {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(0));
                    // Do not update/insert into the database.
                } while (cursor.moveToNext());
            }
        }
        return result;
    }

    /**
     * Returns the favorites as up to three consecutive blocks in one list: employee contacts as
     * LiteContact, then external contacts as LiteMyContact if asked, then chat rooms as
     * ChatRoomInfo if asked, so callers must check each element's class. ignoredJids narrows only
     * the employee block.
     */
    public static List<Object> findFavoriteGroup(Context context,
                                                 String filter,
                                                 boolean includeExternalContact,
                                                 boolean includeChatRoom,
                                                 Set<String> ignoredJids) {
        _log("UCDBGroup", "findFavoriteGroup....");
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        String[] selectionArgs = null;
        List<Object> groups = new ArrayList<>();
        // A null, empty or whitespace-only filter gives false, so no LIKE clause is added and
        // selectionArgs stays null, which rawQuery accepts when the SQL has no placeholders.
        boolean wildcard = StringUtils.isNotBlank(filter);
        StringBuilder sqlCli = new StringBuilder();
        StringBuilder sqlExterCli = new StringBuilder();
        StringBuilder sqlMeeting = new StringBuilder();

        sqlCli.append("Select ");
        // The column list must stay in step with ContactDataHelper.setContactValue, which reads
        // these cursor columns for each row below.
        setSelectionCloumns(sqlCli, ContactDataHelper.contactSelectColumns, "B.");
        // Employee block: takes type 1 member rows of the group named "My favorites" and joins
        // them to Contact by empId, keeping only rows with a nonzero empId and abscope equal to 1.
        sqlCli.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("Contact").append(" B, ")
                .append(TABLE_GROUP).append(" C Where A.")
                .append("type").append("=").append(1)
                .append(" And C.").append("name").append("='").append("My favorites")
                .append("' AND A.").append("groupId").append(" = C.").append("id")
                .append(" And B.").append("empId").append("= A.").append("id")
                .append(" AND B.").append("empId").append("!= 0")
                .append(" AND B.").append("abscope").append("= 1");
        // The IN list comes from prepareInSql and is inserted as SQL text, not as a bound
        // argument, so it adds no entry to selectionArgs.
        if (ignoredJids != null && !ignoredJids.isEmpty()) {
            sqlCli.append(" And B.").append("jid")
                    .append(" not in(").append(prepareInSql(ignoredJids)).append(") ");
        }

        if (wildcard) {
            // The filter is uppercased with Locale.US and compared with UPPER(column), so the
            // match ignores case for ASCII letters. For example, "ann" becomes the pattern
            // "%ANN%", which matches the dispName "Joann".
            filter = filter.toUpperCase(Locale.US);
            if (CommonUtil.isTraditionalChinese(context)) {
                // ?1 is a SQLite numbered parameter. Every ?1 reuses the first bound value, so a
                // one-element array covers all the OR terms.
                sqlCli.append(" And (UPPER(B.").append("dispName").append(") LIKE ?1")
                        .append(" OR UPPER(B.").append("deptForSearch").append(") LIKE ?1")
                        .append(" OR UPPER(B.").append("extForSearch").append(") LIKE ?1")
                        .append(")");
                selectionArgs = new String[] { "%" + filter + "%" };
            } else {
                // Outside traditional Chinese the pinyin column is also searched, so the filter
                // can match a romanized name.
                sqlCli.append(" And (UPPER(B.").append("dispName").append(") LIKE ?1")
                        .append(" OR UPPER(B.").append("dispNameForPinYin").append(") LIKE ?1")
                        .append(" OR UPPER(B.").append("deptForSearch").append(") LIKE ?1")
                        .append(" OR UPPER(B.").append("extForSearch").append(") LIKE ?1")
                        .append(")");
                selectionArgs = new String[] { "%" + filter + "%" };
            }
        }
        if (!CommonUtil.isTraditionalChinese(context)) {// for chinese, order by nonpinyin column,
            // others order by pinyin column
            sqlCli.append(" ORDER BY UPPER(B.").append("dispNameForPinYin").append(") asc");
        } else {
            sqlCli.append(" ORDER BY UPPER(B.").append("dispName").append(") asc");
        }

        // try-with-resources closes the cursor even if mapping a row throws.
        try (Cursor cursor = db.rawQuery(sqlCli.toString(), selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    LiteContact contact = new LiteContact();
                    ContactDataHelper.setContactValue(cursor, contact);
                    groups.add(contact);
                    // Do not update/insert into the database.
                } while (cursor.moveToNext());
            }
        }
        // External contact block: takes type 2 rows and joins them to ExternalContact by id, with
        // no abscope or ignoredJids condition.
        if (includeExternalContact) {
            sqlExterCli.append("Select ");
            setSelectionCloumns(sqlExterCli, ContactDataHelper.externalContactSelectColumns,"B.");
            sqlExterCli.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ExternalContact").append(" B, ")
                    .append(TABLE_GROUP)
                    .append(" C Where A.").append("type").append("=").append(2)
                    .append(" And C.").append("name").append("='").append("My favorites")
                    .append("' AND A.").append("groupId").append(" = C.").append("id")
                    .append(" And B.").append("id").append("=A.").append("id");
            if (wildcard) {
                // The filter is already uppercase at this point, so repeating toUpperCase changes
                // nothing; selectionArgs is rebuilt with the same single pattern.
                filter = filter.toUpperCase(Locale.US);
                sqlExterCli.append(" AND (");
                if (CommonUtil.isTraditionalChinese(context)) {
                    sqlExterCli.append("UPPER(B.").append("name").append(") LIKE ?1")
                            .append(" OR UPPER(B.").append("comapnytel").append(") LIKE ?1")
                            .append(" OR UPPER(B.").append("organization").append(") LIKE ?1");
                    selectionArgs = new String[] { "%" + filter + "%" };
                } else {
                    sqlExterCli.append("UPPER(B.").append("name").append(") LIKE ?1")
                            .append(" OR UPPER(B.").append("nameForPinYin").append(") LIKE ?1")
                            .append(" OR UPPER(B.").append("comapnytel").append(") LIKE ?1")
                            .append(" OR UPPER(B.").append("organization").append(") LIKE ?1");
                    selectionArgs = new String[] { "%" + filter + "%" };
                }
                sqlExterCli.append(")");
            }
            if (!CommonUtil.isTraditionalChinese(context)) {// for chinese, order by nonpinyin column,
                // others order by pinyin column
                sqlExterCli.append(" ORDER BY UPPER(B.").append("nameForPinYin").append(") asc");
            } else {
                sqlExterCli.append(" ORDER BY UPPER(B.").append("name").append(") asc");
            }
            try (Cursor cursor = db.rawQuery(
                    sqlExterCli.toString(),
                    selectionArgs)) {
                if (cursor.moveToFirst()) {
                    do {
                        LiteMyContact contact = new LiteMyContact();
                        ContactDataHelper.setContactValue(cursor, contact);
                        groups.add(contact);
                        // Do not update/insert into the database.
                    } while (cursor.moveToNext());
                }
            }
        }

        // Chat room block: three SELECTs joined by UNION. UNION drops duplicate rows, so a room
        // that matches by number, by subject and by participant still appears once. All three
        // branches share the same ?1 value.
        if (includeChatRoom) {
            if (wildcard) {
                filter = filter.toUpperCase(Locale.US);
                selectionArgs = new String[] { "%" + filter + "%" };
            }
            // The meetme prefix is read once and later placed into the SQL as a quoted literal.
            String localPrefix = OutboundPrefixManager.getMeetmePrefix(context);

            sqlMeeting.append("Select ");
            setSelectionCloumns(sqlMeeting, ChatDataHelper.chatRoomSelectColumns, "B.");
            // First branch covers favorite rooms (type 3) that have a ConferenceRoom row. With a
            // filter, the text tested is the prefix followed by roomNo; for example, prefix "9"
            // and roomNo "100" give "9100", which the filter "910" matches.
            sqlMeeting.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ")
                    .append(TABLE_GROUP).append(" C, ").append("ConferenceRoom").append(" D")
                    .append(" Where A.").append("type").append("=").append(3)
                    .append(" And B.").append("chatRoomId").append("=A.").append("id")
                    .append(" And C.").append("name").append("='").append("My favorites")
                    .append("' AND A.").append("groupId").append("=C.").append("id")
                    .append(" AND B.").append("chatRoomId").append("=D.").append("chatRoomId");
            if (wildcard) {
                sqlMeeting.append(" And (").append("'")
                        .append(localPrefix).append("' || D.").append("roomNo").append(") LIKE ?1");
            }
            sqlMeeting.append(" UNION ");
            sqlMeeting.append("Select ");
            setSelectionCloumns(sqlMeeting, ChatDataHelper.chatRoomSelectColumns, "B.");
            // Second branch finds favorite rooms by subject and has no ConferenceRoom join, so
            // rooms without a conference row are covered here. With no filter it returns every
            // favorite room.
            sqlMeeting.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ")
                    .append(TABLE_GROUP)
                    .append(" C Where A.").append("type").append("=").append(3)
                    .append(" And B.").append("chatRoomId").append("=A.").append("id")
                    .append(" And C.").append("name").append("='").append("My favorites")
                    .append("' AND A.").append("groupId").append(" = C.").append("id");
            if (wildcard) {
                sqlMeeting.append(" And UPPER(").append("subject").append(") LIKE ?1");
            }
            sqlMeeting.append(" UNION ");

            sqlMeeting.append("Select ");
            setSelectionCloumns(sqlMeeting, ChatDataHelper.chatRoomSelectColumns, "D.");
            // Third branch finds favorite rooms that have a participant whose Contact name,
            // department or extension matches. Its columns come from D (ChatRoom), so its rows
            // have the same shape as the other branches for the UNION.
            sqlMeeting.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoomParticipant").append(" B, ")
                    .append("Contact").append(" C, ").append("ChatRoom").append(" D, ")
                    .append(TABLE_GROUP).append(" E Where A.").append("type").append("=").append(3)
                    .append(" AND A.").append("id").append("=B.").append("chatRoomId")
                    .append(" AND D.").append("chatRoomId").append("=B.").append("chatRoomId")
                    .append(" AND C.").append("jid").append("=B.").append("jid")
                    .append(" And E.").append("name").append("='").append("My favorites")
                    .append("' AND A.").append("groupId").append(" = E.").append("id");
            if (wildcard) {
                sqlMeeting.append(" AND (UPPER(C.").append("dispName").append(") LIKE ?1")
                        .append(" OR UPPER(C.").append("deptForSearch").append(") LIKE ?1")
                        .append(" OR UPPER(C.").append("extForSearch").append(") LIKE ?1")
                        .append(")");
            }

            // selectionArgs is null only when there is no filter, and then none of the three
            // branches has a placeholder.
            try (Cursor cursor = db.rawQuery(sqlMeeting.toString(),
                    selectionArgs)) {
                if (cursor.moveToFirst()) {
                    do {
                        ChatRoomInfo room = new ChatRoomInfo();
                        ChatDataHelper.setChatRoomValue(cursor, room);
                        groups.add(room);
                        // Do not update/insert into the database.
                    } while (cursor.moveToNext());
                }
            }
        }

        // The list may be empty but is never null.
        return groups;
    }

    /**
     * Runs the same three-branch room query as the favorites chat room block, but for the group
     * named "My chat rooms", and returns only ChatRoomInfo objects.
     */
    public static List<Object> findMyChatRoomGroup(Context context,
                                                   String filter) {
        _log("UCDBGroup", "findMyChatRoomGroup....");
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        String[] selectionArgs = null;
        List<Object> groups = new ArrayList<>();
        boolean wildcard = StringUtils.isNotBlank(filter);
        StringBuilder sqlMeeting = new StringBuilder();

        // The pattern is prepared before the SQL is built because all three branches bind the same
        // ?1.
        if (wildcard) {
            filter = filter.toUpperCase(Locale.US);
            selectionArgs = new String[] { "%" + filter + "%" };
        }
        String localPrefix = OutboundPrefixManager.getMeetmePrefix(context);

        sqlMeeting.append("Select ");
        setSelectionCloumns(sqlMeeting, ChatDataHelper.chatRoomSelectColumns, "B.");
        sqlMeeting.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ")
                .append(TABLE_GROUP).append(" C, ").append("ConferenceRoom").append(" D")
                .append(" Where A.").append("type").append("=").append(3)
                .append(" And B.").append("chatRoomId").append("=A.").append("id")
                .append(" And C.").append("name").append("='").append("My chat rooms")
                .append("' AND A.").append("groupId").append("=C.").append("id")
                .append(" AND B.").append("chatRoomId").append("=D.").append("chatRoomId");
        if (wildcard) {
            sqlMeeting.append(" And (").append("'")
                    .append(localPrefix).append("' || D.").append("roomNo").append(") LIKE ?1");
        }
        sqlMeeting.append(" UNION ");
        sqlMeeting.append("Select ");
        setSelectionCloumns(sqlMeeting, ChatDataHelper.chatRoomSelectColumns, "B.");
        sqlMeeting.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoom").append(" B, ")
                .append(TABLE_GROUP)
                .append(" C Where A.").append("type").append("=").append(3)
                .append(" And B.").append("chatRoomId").append("=A.").append("id")
                .append(" And C.").append("name").append("='").append("My chat rooms")
                .append("' AND A.").append("groupId").append(" = C.").append("id");
        if (wildcard) {
            sqlMeeting.append(" And UPPER(").append("subject").append(") LIKE ?1");
        }
        sqlMeeting.append(" UNION ");

        sqlMeeting.append("Select ");
        setSelectionCloumns(sqlMeeting, ChatDataHelper.chatRoomSelectColumns, "D.");
        sqlMeeting.append(" From ").append(TABLE_GROUP_CONTACT).append(" A, ").append("ChatRoomParticipant").append(" B, ")
                .append("Contact").append(" C, ").append("ChatRoom").append(" D, ")
                .append(TABLE_GROUP).append(" E Where A.").append("type").append("=").append(3)
                .append(" AND A.").append("id").append("=B.").append("chatRoomId")
                .append(" AND D.").append("chatRoomId").append("=B.").append("chatRoomId")
                .append(" AND C.").append("jid").append("=B.").append("jid")
                .append(" And E.").append("name").append("='").append("My chat rooms")
                .append("' AND A.").append("groupId").append(" = E.").append("id");
        if (wildcard) {
            sqlMeeting.append(" AND (UPPER(C.").append("dispName").append(") LIKE ?1")
                    .append(" OR UPPER(C.").append("deptForSearch").append(") LIKE ?1")
                    .append(" OR UPPER(C.").append("extForSearch").append(") LIKE ?1")
                    .append(")");
        }

        try (Cursor cursor = db.rawQuery(sqlMeeting.toString(),
                selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    ChatRoomInfo room = new ChatRoomInfo();
                    ChatDataHelper.setChatRoomValue(cursor, room);
                    groups.add(room);
                } while (cursor.moveToNext());
            }
        }
        return groups;
    }

    /**
     * Returns, as String elements, the distinct names of groups other than "My favorites" that
     * have at least one type 1 member. With a filter, only groups with a member whose Contact name
     * matches are kept.
     */
    public static List<Object> findMyGroup(Context context, String filter) {
        _log("UCDBGroup", "findMyGroup....");
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        String[] selectionArgs = null;
        List<Object> groups = new ArrayList<>();
        boolean wildcard = StringUtils.isNotBlank(filter);
        // DISTINCT is needed because the join produces one row per member, which would repeat each
        // group name.
        StringBuilder selection = new StringBuilder("Select distinct A."
                + "name" + " From " + TABLE_GROUP + " A ," + TABLE_GROUP_CONTACT
                + " B ");
        // Contact is joined only when filtering. Without a filter, a type 1 member row is enough
        // to list the group.
        if (wildcard) {
            selection.append(",  " + "Contact" + " C ");
        }
        // The "!=?" placeholder is the first positional argument, so "My favorites" must stay at
        // index 0 in every selectionArgs variant below.
        selection.append(" Where B." + "type" + "="
                + 1 + " And A."
                + "name" + "!=?" + " And A."
                + "id" + "="
                + "groupId");
        if (wildcard) {
            selection.append(" And B." + "id" + "="
                    + "empId");
            filter = filter.toUpperCase(Locale.US);
            if (CommonUtil.isTraditionalChinese(context)) {
                selection.append(" And UPPER(C." + "dispName" + ") LIKE ?");
                selectionArgs = new String[] {
                        "My favorites", "%" + filter + "%" };
            } else {
                // Plain ? placeholders, unlike ?1, each take their own value, so this variant
                // binds the pattern twice for three arguments in all.
                selection.append(" And (UPPER(C." + "dispName" + ") LIKE ? OR UPPER(C." + "dispNameForPinYin" + ") LIKE ?)");
                selectionArgs = new String[] {
                        "My favorites", "%" + filter + "%", "%" + filter + "%" };
            }
        } else {
            selectionArgs = new String[] { "My favorites" };
        }
        try (Cursor cursor = db.rawQuery(selection.toString(),
                selectionArgs)) {
            if (cursor.moveToFirst()) {
                do {
                    groups.add(cursor.getString(0));
                    // Do not update/insert into the database.
                } while (cursor.moveToNext());
            }
        }
        return groups;
    }

    /**
     * Renames the group through createGroupUpdateValues, then replaces all of its membership:
     * every member row for the id is deleted, then one row per listed member is inserted. A null
     * or empty member list leaves the group with no members.
     */
    public static void updateGroup(Context context, LiteMyGroup group) {
        _log("UCDBGroup", "updateGroup...." + group);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getWritableDatabase();

        String strGroupId = String.valueOf(group.getId());
        ContentValues values = ContactDataHelper
                .createGroupUpdateValues(group);
        db.update(TABLE_GROUP, values,
                "id" + " = ?", new String[] { strGroupId });
        db.delete(TABLE_GROUP_CONTACT,
                "groupId" + " = ?",
                new String[] { strGroupId });
        List<LiteGroupMember> list = group.getMembers();
        if (list != null) {
            for (int i = 0, size = list.size(); i < size; i++) {
                LiteGroupMember member = list.get(i);
                values = ContactDataHelper.createGroupContactAddValues(
                        group.getId(), member);
                db.insert(TABLE_GROUP_CONTACT,
                        null, values);
            }
        }
    }

    /**
     * Inserts the group row with the caller's id rather than letting AUTOINCREMENT choose one,
     * then one member row per member. SQLiteDatabase.insert reports a failure such as an existing
     * id by returning -1, not by throwing, and these calls do not read the result.
     */
    public static void addGroup(Context context, LiteMyGroup group) {
        _log("UCDBGroup", "addGroup...." + group);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", group.getName());
        values.put("id", group.getId());
        db.insert(TABLE_GROUP, null, values);
        List<LiteGroupMember> list = group.getMembers();
        if (list != null) {
            for (int i = 0, count = list.size(); i < count; i++) {
                LiteGroupMember member = list.get(i);
                values = ContactDataHelper.createGroupContactAddValues(
                        group.getId(), member);
                db.insert(TABLE_GROUP_CONTACT,
                        null, values);
            }
        }
    }

    /**
     * Deletes the first group found with this name, member rows first and then the group row. An
     * unknown name changes nothing.
     */
    public static void deleteGroup(Context context, LiteContactGroup group) {
        _log("UCDBGroup", "deleteGroup...." + group);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getWritableDatabase();

        // null marks "not found" separately from any real id, including 0.
        Long groupId = null;
        try (Cursor cursor = db.query(TABLE_GROUP,
                new String[] { "id" },
                "name" + "=?",
                new String[] { group.getGroupName() }, null, null, null, null))
        {
            if (cursor.moveToFirst()) {
                groupId = cursor.getLong(0);
            }
        }
        if (groupId != null) {
            db.delete(TABLE_GROUP_CONTACT,
                    "groupId" + " = ?",
                    new String[] { String.valueOf(groupId) });
            db.delete(TABLE_GROUP, "id"
                    + " = ?", new String[] { String.valueOf(groupId) });
        }
    }

    /**
     * Empties both tables, members first, then groups.
     */
    public static void deleteGroups(Context context) {
        _log("UCDBGroup", "deleteGroups....");

        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getWritableDatabase();
        db.delete(TABLE_GROUP_CONTACT, null, null);
        db.delete(TABLE_GROUP,
                null, null);
    }

    /**
     * Returns the ids of the named group's members of the given type, read with getLong from the
     * TEXT id column.
     */
    public static List<Long> getJidListByGroupName(Context context,
                                                   String groupName, int type) {
        _log("UCDBGroup", "getJidListByGroupName...." + groupName);

        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getWritableDatabase();
        List<Long> cidList = new ArrayList<>();

        // findGroupIdByName returns -1 when no group has this name, so an empty list is returned.
        long gId = findGroupIdByName(context, groupName);
        // A group id of 0 is treated as missing as well.
        if (gId > 0) {
            try (Cursor cursor = db.query(TABLE_GROUP_CONTACT,
                    new String[] { "id" },
                    "type" + "=? and "
                            + "groupId" + "=?",
                    new String[] { String.valueOf(type), String.valueOf(gId) },
                    null, null, null, null)) {
                if (cursor.moveToFirst()) {
                    do {
                        cidList.add(cursor.getLong(0));
                    } while (cursor.moveToNext());
                }
            }
        }
        return cidList;
    }

    /**
     * count(*) always returns exactly one row, so the result comes from that row. It is true when
     * the named group has a member row with id cid and this type. The type is bound as text, and
     * SQLite converts it when comparing with the INTEGER column.
     */
    public static boolean isInGroupList(Context context, String groupName,
                                        int type, String cid) {
        _log("UCDBGroup", "isInGroupList....");
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        String selection = "Select count(*) From " + TABLE_GROUP_CONTACT + " A,"
                + TABLE_GROUP + " B Where B."
                + "name" + "=?" + " And A."
                + "groupId" + "=B."
                + "id" + " And A."
                + "id" + "=?" + " And A."
                + "type" + "=?";
        String[] selectionArgs = new String[3];
        selectionArgs[0] = groupName;
        selectionArgs[1] = cid;
        selectionArgs[2] = String.valueOf(type);
        try (Cursor cursor = db.rawQuery(selection, selectionArgs)) {
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            return count > 0;
        }
    }

    /**
     * queryNumEntries counts the rows matching the name; true if there is at least one.
     */
    public static boolean isGroupExist(Context context, String groupName) {
        _log("UCDBGroup", "isGroupExist...." + groupName);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db,
                TABLE_GROUP, "name"
                        + "=?",
                new String[] { groupName });
        return count > 0;
    }

    /**
     * Same check as the overload above, but by id.
     */
    public static boolean isGroupExist(Context context, long groupId) {
        _log("UCDBGroup", "isGroupExist...." + groupId);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db,
                TABLE_GROUP, "id" + "=?",
                new String[] { String.valueOf(groupId) });
        return count > 0;
    }

    /**
     * groupId is a comma-separated list. For example, "3,7" deletes groups 3 and 7 together with
     * their member rows; a value with no comma deletes a single group.
     */
    public static void deleteGroup(Context context, String groupId) {
        _log("UCDBGroup", "deleteGroup...." + groupId);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getWritableDatabase();

        String[] arrGroupId = groupId.split(",");
        for (String id : arrGroupId) {
            db.delete(TABLE_GROUP, "id"
                    + "=?", new String[] { id });
            db.delete(TABLE_GROUP_CONTACT,
                    "groupId" + "=?",
                    new String[] { id });
        }
    }

    /**
     * Builds a JSON array of the named group's current members followed by one entry for cid with
     * the given type. It does not check for an entry already present, so adding an existing member
     * lists it twice.
     */
    public static String getAddMemberList(Context context, String groupName,
                                          String cid, int type) {
        _log("UCDBGroup", "getAddMemberList...." + cid);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();

        JSONArray memberlistArray = new JSONArray();
        // getMemberList returns the columns groupId, id and type, so index 1 is the member id and
        // index 2 its type.
        try (Cursor cursor = getMemberList(db, groupName)) {
            if (cursor.moveToFirst()) {
                do {
                    memberlistArray.put(getMemberObject(
                            cursor.getString(1), cursor.getInt(2)));
                    // Do not update/insert into the database.
                } while (cursor.moveToNext());
            }
            // The new member is appended after the loop, so it is always last. For an unknown
            // group name the array holds only this entry.
            memberlistArray.put(getMemberObject(cid, type));
            return memberlistArray.toString();
        }
    }

    /**
     * Returns the group's current members plus the given ids as a JSON array.
     */
    public static String getAddMemberList(Context context, String groupName,
                                          List<String> cidList, int type) {
        _log("UCDBGroup", "getAddMemberList...." + cidList);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        JSONArray memberlistArray = new JSONArray();

        try (Cursor cursor = getMemberList(db, groupName)) {
            if (cursor.moveToFirst()) {
                do {
                    memberlistArray.put(getMemberObject(
                            cursor.getString(1), cursor.getInt(2)));
                    // Do not update/insert into the database.
                } while (cursor.moveToNext());
            }
            // A null list returns only the current members.
            if (cidList != null) {
                for (int idx = 0; idx < cidList.size(); idx++) {
                    memberlistArray.put(getMemberObject(cidList.get(idx), type));
                }
            }
            return memberlistArray.toString();
        }
    }

    /**
     * Builds a JSON array of the named group's members, leaving out every row whose id equals cid
     * and whose type equals type; all other rows keep their stored type. An unknown group gives
     * "[]".
     */
    public static String getRemovedMemberList(Context context,
                                              String groupName, String cid, int type) {
        _log("UCDBGroup", "getRemovedMemberList...." + cid);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();

        JSONArray memberlistArray = new JSONArray();
        try (Cursor cursor = getMemberList(db, groupName)) {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(1);
                    int memberType = cursor.getInt(2);
                    // Matching rows fall into the empty branch and are skipped. cid must be
                    // non-null whenever the group has rows.
                    if (memberType == type && cid.equals(id)) {
                    } else {
                        memberlistArray.put(getMemberObject(id, memberType));
                    }
                    // Do not update/insert into the database.
                } while (cursor.moveToNext());
            }
        }
        return memberlistArray.toString();
    }

    /**
     * Maps the type codes 1, 2 and 3 to the LiteContactType names EMPLOYEE, CONTACT and CHATROOM.
     * For example, ("42", 2) gives {"memberId":"42","type":"CONTACT"}. Any other code leaves
     * memberType null, and JSONObject.put with a null value removes the key, so the object holds
     * memberId only.
     */
    public static JSONObject getMemberObject(String id, int type) {
        _log("UCDBGroup", "getMemberObject....");
        JSONObject member = new JSONObject();
        try {
            member.put("memberId", id);
            String memberType = null;
            switch (type) {
                case 1:
                    memberType = LiteContactType.EMPLOYEE.name();
                    break;
                case 2:
                    memberType = LiteContactType.CONTACT.name();
                    break;
                case 3:
                    memberType = LiteContactType.CHATROOM.name();
                    break;
                default:
                    break;
            }
            member.put("type", memberType);
        } catch (JSONException e) {
            Log.e("UCDBGroup", "getMemberObject", e);
        }

        return member;
    }

    /**
     * Returns an open cursor that the caller must close, with the columns groupId, id and type for
     * every member row of the named group, in no fixed order.
     */
    public static Cursor getMemberList(SQLiteDatabase db, String groupName) {
        _log("UCDBGroup", "getMemberList...." + groupName);
        return db.rawQuery("Select A."
                + "groupId" + ", A."
                + "id" + ", A."
                + "type" + " From " + TABLE_GROUP_CONTACT + " A,"
                + TABLE_GROUP + " B Where B."
                + "name" + "=?" + " And A."
                + "groupId" + "=B."
                + "id", new String[] { groupName });
    }

    /**
     * Returns the distinct jids of Contact rows whose empId equals a member id of the named group.
     * Unlike findGroupJidsByName, it has no empId != 0 condition, no type condition, and returns a
     * List.
     */
    public static List<String> findGroupParticipants(Context context,
                                                     String groupName) {
        _log("UCDBGroup", "findGroupParticipants...." + groupName);
        SQLiteDatabase db = UCDBHelper.getInstance(context)
                .getReadableDatabase();
        String selection = "Select distinct C."
                + "jid" + " From "
                + TABLE_GROUP_CONTACT + " A, " + TABLE_GROUP
                + " B, " + "Contact"
                + " C Where " + "B."
                + "name" + "=?"
                + " And A."
                + "groupId"
                + " = B."
                + "id" + " And C."
                + "empId" + " = A."
                + "id";
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(selection,
                new String[] { groupName })) {
            if (cursor.moveToFirst()) {
                do {
                    names.add(cursor.getString(0));
                    // Do not update/insert into the database.
                } while (cursor.moveToNext());
            }
        }
        return names;
    }
}
