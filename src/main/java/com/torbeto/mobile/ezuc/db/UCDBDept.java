/*
 * Stores departments in a SQLite table and reads them back as LiteDepartment objects, where each
 * row carries its parent id and its id and name paths. createContentValues is the one
 * object-to-row mapping, used by both addDept and updateDept, and setDeptValue is the reverse
 * mapping used by the two lookups. The table has no key, so ids stay unique only if callers check
 * isDeptExist before calling addDept. No query here has an ORDER BY, so the lookups return the
 * first match and the list returns all rows in no defined order.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.ezuc.bean.web.LiteDepartment;

import java.util.ArrayList;
import java.util.List;

public class UCDBDept extends UCDBBase {

    public final static String TABLE_DEPT = "Department";
    public final static String KEY_DEPT_ID = "id";
    public final static String KEY_DEPT_NAME = "name";
    public final static String KEY_DEPT_PARENT_ID = "parentId";
    public static final String KEY_DEPT_DESCR = "descr";
    public static final String KEY_DEPT_DISP_TYPE = "displayType";
    public final static String KEY_DEPT_NAME_PATH= "namePath";
    public final static String KEY_DEPT_ID_PATH = "idPath";
    /**
     * This is the projection for getDept and getDeptByNamePath, and setDeptValue reads by these
     * positions, so the two must change together.
     */
    public final static String[] selectColumns = {
        KEY_DEPT_ID,
        KEY_DEPT_NAME,
        KEY_DEPT_PARENT_ID,
        KEY_DEPT_DESCR,
        KEY_DEPT_DISP_TYPE,
        KEY_DEPT_NAME_PATH,
        KEY_DEPT_ID_PATH
    };

    /**
     * Drops any existing table before creating it, so calling this discards every stored
     * department.
     */
    public static void createDeptTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+ TABLE_DEPT);
        db.execSQL("CREATE TABLE "+ TABLE_DEPT +"(" +
                KEY_DEPT_ID + " INTEGER, "+
                KEY_DEPT_NAME + " TEXT, "+
                KEY_DEPT_PARENT_ID + " INTEGER, " +
                KEY_DEPT_DESCR + " TEXT, " +
                KEY_DEPT_DISP_TYPE + " INTEGER, "+
                KEY_DEPT_NAME_PATH + " TEXT, "+
                KEY_DEPT_ID_PATH + " TEXT "+
                ")");
    }

    /**
     * Maps all seven fields, including the id, so an update also writes the department's own id.
     */
    public static ContentValues createContentValues(LiteDepartment dept) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DEPT_ID, dept.getId());
        initialValues.put(KEY_DEPT_NAME, dept.getName());
        initialValues.put(KEY_DEPT_PARENT_ID, dept.getParentId());
        initialValues.put(KEY_DEPT_DESCR, dept.getDescr());
        initialValues.put(KEY_DEPT_DISP_TYPE, dept.getDisplayType());
        initialValues.put(KEY_DEPT_NAME_PATH, dept.getDepartmentNamePath());
        initialValues.put(KEY_DEPT_ID_PATH,dept.getDepartmentIdPath());
        return initialValues;
    }

    public static void addDept(Context context, LiteDepartment dept) {
        final String tag = "addDept";
        _log("UCDBFaxDoc", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(TABLE_DEPT, null, createContentValues(dept));
    }

    /**
     * Rewrites every row whose id equals deptId with all fields of dept. Because the id column is
     * among them, a row can move: updateDept(ctx, 7, dept) where dept.getId() is 9 leaves no row
     * with id 7 and one more with id 9. No row is added when deptId is absent.
     */
    public static void updateDept(Context context, long deptId, LiteDepartment dept){
        final String tag = "updateDept";
        _log("UCDBFaxDoc", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(TABLE_DEPT, createContentValues(dept), KEY_DEPT_ID +"=?", new String[]{String.valueOf(deptId)});
    }

    /**
     * Returns the id of every row, or an empty list when the table is empty (not null, unlike
     * getDept). A duplicated id appears once for each of its rows.
     */
    public static List<Long> getAllDeptList(Context context) {
        String tag = "geAllDeptIdList";
        _log("UCDBFaxDoc", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<Long> deptList = new ArrayList<>();
        try(Cursor cursor = db.query(TABLE_DEPT,
                new String[]{KEY_DEPT_ID},
                null,
                null,
                null,
                null,
                null)) {

            if (cursor.moveToFirst()) {
                do {
                    deptList.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
            return deptList;
        }
    }

    /**
     * Deletes every row with this id, duplicates included.
     */
    public static void deleteDept(Context context, long id) {
        String tag = "deleteDept";
        _log("UCDBFaxDoc", tag + "...." + id);

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_DEPT, KEY_DEPT_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Counts matching rows without reading them, returning true for one or more.
     */
    public static boolean isDeptExist(Context context, long id) {
        String tag = "isDeptExist ...";
        _log("UCDBFaxDoc", tag + id);

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        long count = DatabaseUtils.queryNumEntries(db,
                TABLE_DEPT,
                KEY_DEPT_ID + "=? ", new String[]{String.valueOf(id)});

        return count > 0;
    }

    /**
     * Returns the first row with this id, or null when none exists.
     */
    public static LiteDepartment getDept(Context context, long id) {
        String tag = "getDept";
        _log("UCDBFaxDoc", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try(Cursor cursor = db.query(TABLE_DEPT,
                selectColumns,
                KEY_DEPT_ID + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null)) {

            if (!cursor.moveToFirst()) return null;

            LiteDepartment dept = new LiteDepartment();
            setDeptValue(cursor, dept);

            return dept;
        }
    }

    /**
     * Reads by position in selectColumns order: 0 is id, 1 is name, 2 is parentId, and so on up to
     * 6 for the id path.
     */
    private static void setDeptValue(Cursor cursor, LiteDepartment dept) {
        dept.setId(cursor.getLong(0));
        dept.setName(cursor.getString(1));
        dept.setParentId(cursor.getLong(2));
        dept.setDescr(cursor.getString(3));
        dept.setDisplayType(cursor.getInt(4));
        dept.setDepartmentNamePath(cursor.getString(5));
        dept.setDepartmentIdPath(cursor.getString(6));
    }

    /**
     * Matches the stored name path with SQLite's default case-sensitive, whole-text comparison, so
     * a partial path or a different letter case finds nothing and the method returns null.
     */
    public static LiteDepartment getDeptByNamePath(Context context, String namePath) {
        String tag = "getDeptByNamePath";
        _log("UCDBFaxDoc", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try(Cursor cursor = db.query(TABLE_DEPT,
                selectColumns,
                KEY_DEPT_NAME_PATH + "=?",
                new String[]{namePath},
                null,
                null,
                null,
                null)) {

            if (!cursor.moveToFirst()) return null;

            LiteDepartment dept = new LiteDepartment();
            setDeptValue(cursor, dept);

            return dept;
        }
    }

    /**
     * Removes all rows but keeps the table, unlike createDeptTable, which drops and recreates it.
     */
    public static void deleteAllDepts(Context context) {
        final String tag = "deleteAllDepts";
        _log("UCDBFaxDoc", tag + "....");

        UCDBHelper dbHelper = UCDBHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_DEPT, null, null);
    }
}
