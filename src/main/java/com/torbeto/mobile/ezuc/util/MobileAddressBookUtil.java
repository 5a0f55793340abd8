/*
 * Reads contact data from the Android contacts provider through ContentResolver queries. Every
 * public method first checks the READ_CONTACTS permission, and when it is denied returns null or
 * an empty list without querying. The per-contact lookups (organization, email, name, birthday,
 * phone numbers, photo) filter by a contact id. The matching and search methods instead scan every
 * phone row and compare numbers after passing them through PhoneNoUtil.cleanPhoneNo.
 * getMatchedPhoneContactIdByPhoneNo chooses the matcher, and getPhoneAddressBookPhoto resolves a
 * photo id before handing it to getPhoneAddressBookBitmap.
 */
package com.torbeto.mobile.ezuc.util;

import static android.Manifest.permission.READ_CONTACTS;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.bean.SimpleContactInfo;
import com.torbeto.mobile.ezuc.db.UCDBSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no state. Each method uses the passed Context both for its
 * permission check and for its ContentResolver, and closes its cursor through try-with-resources.
 */
public class MobileAddressBookUtil {
    /**
     * Returns the company and title from the contact's first organization Data row. Returns null
     * when the permission is denied, the cursor is null or the contact has no organization row.
     * Exceptions from the query are not caught here.
     */
    public static MobileAddressOrgEntry getOrganization(Context context, long contactID) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The MIME type condition limits Data rows to organization entries. Both values are bound
        // through ? placeholders rather than concatenated into the clause.
        String where = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] params = new String[]{String.valueOf(contactID), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

        String org = null, title = null;
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The generic columns data1 and data4 hold COMPANY and TITLE for organization
                // rows. getColumnIndex gives -1 for an absent column, hence the >= 0 guards.
                int columnIndex = cursor.getColumnIndex("data1");
                if (columnIndex >= 0) {
                    org = cursor.getString(columnIndex);
                }

                int columnIndex2 = cursor.getColumnIndex("data4");
                if (columnIndex2 >= 0) {
                    title = cursor.getString(columnIndex2);
                }
                // An entry is returned as soon as a row exists, even if neither setter below is
                // called because both fields are empty.
                MobileAddressOrgEntry mobileAddressOrgEntry = new MobileAddressOrgEntry();
                // Blank text and the literal text "null" are both treated as missing, so the
                // setter is skipped for them.
                if (org != null && StringUtils.isNotBlank(org) && !"null".equals(org)) {
                    mobileAddressOrgEntry.setOrg(org);
                }
                if (title != null && StringUtils.isNotBlank(title) && !"null".equals(title)) {
                    mobileAddressOrgEntry.setTitle(title);
                }
                return mobileAddressOrgEntry;
            }
        }
        return null;
    }

    /**
     * Returns the ADDRESS of the first Email row for the contact, in provider order. Returns null
     * when the permission is denied, the cursor is null or there are no rows. Exceptions propagate
     * to the caller.
     */
    public static String getEmail(Context context, long contactID) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Uri emailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String projection[] = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.TYPE
        };
        String selection = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
        String[] selectionArgs = {String.valueOf(contactID)};
        try (Cursor cursor = context.getContentResolver().query(emailCONTENT_URI, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int emailInt = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);

                // The body returns on its first pass, so only the first row is ever read.
                while (!cursor.isAfterLast()) {
                    return cursor.getString(emailInt);
                }
            }
        }
        return null;
    }

    /**
     * Looks up DISPLAY_NAME from the Contacts table by _ID. A missing column or any exception,
     * which is logged with its stack trace, gives null.
     */
    public static String getName(Context context, long contactID) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String PROJECTION[] = {ContactsContract.Contacts.DISPLAY_NAME};
        String SELECTION = ContactsContract.Contacts._ID + "=?";
        String[] SELECTIONARGS = {String.valueOf(contactID)};
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, SELECTIONARGS, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                if (nameIndex < 0) {
                    return null;
                }
                return cursor.getString(nameIndex);
            }
        } catch (Exception e) {
            Log.e("MobileAddressBookUtil", "ERROR:" + e.getLocalizedMessage(), e);
        }

        return null;
    }

    /**
     * Returns the START_DATE of the contact's birthday event as stored by the provider. Returns an
     * empty string when the contact has no birthday row, and null only when the permission is
     * denied. Query exceptions propagate because there is no catch.
     */
    public static String getBirthday(Context context, long contactId) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The event MIME type and TYPE_BIRTHDAY are written into the clause as literals. Only the
        // contact id is bound as a parameter.
        String where = ContactsContract.Data.CONTACT_ID + " = ?" + " AND " + ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/contact_event' AND " + ContactsContract.CommonDataKinds.Event.TYPE + " = " + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        String[] params = new String[]{String.valueOf(contactId)};
        // Only START_DATE is projected, which is why it is read below by column index 0.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Event.START_DATE}, where, params, ContactsContract.Contacts.DISPLAY_NAME)) {
            String birthday = "";
            if (cursor != null && cursor.moveToFirst()) {
                birthday = cursor.getString(0);
            }
            return birthday;
        }
    }

    /**
     * Builds one ActionNode per non-fax phone row of the contact, in provider order. The list is
     * filled as rows are read. If an exception is caught partway, the rows already added are still
     * returned. A denied permission or a contact without numbers gives an empty list.
     */
    public static List<Node> getPhoneNumberList(Context context, long contactID) {
        List<Node> list = new ArrayList<>();
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return list;
        }

        String NUMBER_PROJECTION[] = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE};
        String SELECTION = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";
        String selectionArgs[] = {"" + contactID};
        try (Cursor cursorPhone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, NUMBER_PROJECTION, SELECTION, selectionArgs, null)) {
            if (cursorPhone != null && cursorPhone.moveToFirst()) {
                int TypeIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int NumberIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                while (!cursorPhone.isAfterLast()) {
                    int typeValue = cursorPhone.getInt(TypeIndex);
                    String numberValue = cursorPhone.getString(NumberIndex);
                    numberValue = PhoneNoUtil.cleanPhoneNo(numberValue);
                    // Only the home-fax and other-fax types are skipped, so TYPE_FAX_WORK numbers
                    // are still added.
                    if (typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME || typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                        // skip fax numbers
                    } else {
                        // getTypeLabel turns the type code into a label from the app resources.
                        // The third argument is the custom label, and it is passed empty here.
                        String typeValueStr = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), typeValue, "");
                        // The node id is the contact id with "@mobilecontact" appended, so contact
                        // 42 gives "42@mobilecontact". The type label and the number from
                        // cleanPhoneNo follow, and the constants false and 6 are passed unchanged.
                        ActionNode actionNode = new ActionNode(contactID + "@mobilecontact", typeValueStr, numberValue, false, 6);
                        actionNode.setLayoutId(R.layout.adapter_item_addcontact);
                        list.add(actionNode);
                    }
                    cursorPhone.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e("MobileAddressBookUtil", "ERROR:" + e.getLocalizedMessage(), e);
        }
        return list;
    }

    /**
     * Works in two steps: it reads PHOTO_ID from the contact's Contacts row, then loads and
     * decodes that photo through getPhoneAddressBookBitmap. It returns null when the contact has
     * no photo id or an exception is logged.
     */
    public static Bitmap getPhoneAddressBookPhoto(Context context, long contactID) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String PROJECTION[] = {ContactsContract.Contacts.Photo.PHOTO_ID};
        String SELECTION = ContactsContract.Contacts._ID + "=?";
        String[] SELECTIONARGS = {String.valueOf(contactID)};
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, PROJECTION, SELECTION, SELECTIONARGS, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int photoIdIndex = cursor.getColumnIndex(ContactsContract.Contacts.Photo.PHOTO_ID);
                String photoID = null;
                if (photoIdIndex >= 0) {
                    photoID = cursor.getString(photoIdIndex);
                }
                // A null photo id ends the lookup, and the method falls through to return null.
                if (photoID != null) {
                    return getPhoneAddressBookBitmap(context, photoID);
                }
            }
        } catch (Exception e) {
            Log.e("MobileAddressBookUtil", "ERROR:" + e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Loads the Photo.PHOTO blob from the Data row whose _id equals the given id, then decodes it
     * with BitmapFactory. Returns null when no row is found, the column is absent, decoding fails
     * or an exception is logged.
     */
    private static Bitmap getPhoneAddressBookBitmap(Context context, String bookID) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String[] PHOTO_PROJECTION = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO};
        // A photo id names a Data row, so the filter is on _id rather than on the contact id.
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PHOTO_PROJECTION, "_id=?", new String[]{bookID}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                Bitmap icon = null;
                int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                if (columnIndex < 0) {
                    return null;
                }
                byte photo_data[] = cursor.getBlob(columnIndex);
                icon = BitmapFactory.decodeByteArray(photo_data, 0, photo_data.length);
                return icon;
            }
        } catch (Exception e) {
            Log.e("MobileAddressBookUtil", "ERROR:" + e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Returns a map with CONTACT_ID and CONTACT_NAME for the first phone row that matches phoneNo,
     * or null. It returns null early when the permission is denied or the cleaned number is blank.
     * Otherwise it routes to the prefix matcher or the digit matcher, logs the elapsed
     * milliseconds, and returns that matcher's result.
     */
    public static Map<String, Object> getMatchedPhoneContactIdByPhoneNo(Context context, String phoneNo, boolean preferQuickMatch) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        String cleanPhoneNo = PhoneNoUtil.cleanPhoneNo(phoneNo);
        if (StringUtils.isBlank(cleanPhoneNo)) {
            return null;
        }
        // Keeps only the stored outbound prefixes that are non-blank and that the cleaned number
        // starts with. With prefixes "9" and "00" and the number "912345678", the set becomes
        // {"9"}.
        List<LiteOutboundPrefix> liteOutboundPrefixs = UCDBSite.getAllOutboundPrefixs(context);
        HashSet<String> prefixSet = new HashSet<>();
        for (LiteOutboundPrefix liteOutboundPrefix : liteOutboundPrefixs) {
            if (StringUtils.isNotBlank(liteOutboundPrefix.getPrefix())) {
                if (cleanPhoneNo.startsWith(liteOutboundPrefix.getPrefix())) {
                    prefixSet.add(liteOutboundPrefix.getPrefix());
                }
            }
        }


        // Quick matching always uses the prefix matcher, whatever the length of the number.
        if (preferQuickMatch) {
            long s = System.currentTimeMillis();
            Map<String, Object> map1 = tryToMatchPhoneContactPhonePrefixCheck(context, cleanPhoneNo, prefixSet);
            Log.i("MobileAddressBookUtil", ((map1 != null) ? "[  FOUND  ]" : "[NOT FOUND]") + " time1: " + (System.currentTimeMillis() - s) + " cleanPhoneNo:" + cleanPhoneNo);
            return map1;
        }

        // Numbers of at most 8 characters also go to the prefix matcher. The digit matcher only
        // tries suffix lengths of 8 and above, so it could not match them.
        if (cleanPhoneNo.length() <= 8) {
            long s = System.currentTimeMillis();
            Map<String, Object> map1 = tryToMatchPhoneContactPhonePrefixCheck(context, cleanPhoneNo, prefixSet);
            Log.i("MobileAddressBookUtil", ((map1 != null) ? "[  FOUND  ]" : "[NOT FOUND]") + " time2: " + (System.currentTimeMillis() - s) + " cleanPhoneNo:" + cleanPhoneNo);
            return map1;
        }
        // Longer numbers go to the digit matcher, which ignores prefixSet entirely.
        long s = System.currentTimeMillis();
        Map<String, Object> map = MobileAddressBookUtil.tryToMatchPhoneContactPhoneDigit(context, cleanPhoneNo);
        Log.i("MobileAddressBookUtil", ((map != null) ? "[  FOUND  ]" : "[NOT FOUND]") + " time3: " + (System.currentTimeMillis() - s) + " cleanPhoneNo:" + cleanPhoneNo);
        return map;
    }

    //brute-force
    public static Map<String, Object> tryToMatchPhoneContactPhoneDigit(Context context, String phoneNo) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Log.i("MobileAddressBookUtil", "tryToMatchPhoneContactPhone: " + phoneNo);
        // compareSize starts at 1 and grows by one per row passed over. It is only written to the
        // log.
        int compareSize = 1;
        String NUMBER_PROJECTION[] = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        try (Cursor cursorPhone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, NUMBER_PROJECTION, null, null, null)) {
            if (cursorPhone != null && cursorPhone.moveToFirst()) {
                int ContactIdIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int TypeIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int NumberIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int DisplayNameIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                while (!cursorPhone.isAfterLast()) {
                    // The contact id is read with getInt, so the CONTACT_ID value in the result
                    // map is an Integer.
                    int contactId = cursorPhone.getInt(ContactIdIndex);
                    int typeValue = cursorPhone.getInt(TypeIndex);
                    String numberValue = PhoneNoUtil.cleanPhoneNo(cursorPhone.getString(NumberIndex));
                    String displayNameValue = cursorPhone.getString(DisplayNameIndex);

                    if (typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME || typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                        // ignore fax numbers
                    } else {
                        String number = PhoneNoUtil.cleanPhoneNo(numberValue);
                        for (int i = phoneNo.length(); i >= 8; i--) {
                            String last_number = PhoneNoUtil.getLastDigit(number, i);
                            String phoneValue = PhoneNoUtil.getLastDigit(phoneNo, i);
                            // A null suffix from the stored number is skipped. Otherwise the
                            // comparison ignores case.
                            if (last_number != null && last_number.equalsIgnoreCase(phoneValue)) {
                                Map resultMap = new HashMap();
                                resultMap.put("CONTACT_ID", contactId);
                                resultMap.put("CONTACT_NAME", displayNameValue);
                                return resultMap;
                            }
                        }
                    }
                    cursorPhone.moveToNext();
                    compareSize++;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged with their message only and turn into a null result.
            Log.e("MobileAddressBookUtil", "=->" + e.getLocalizedMessage());
            return null;
        }

        Log.i("MobileAddressBookUtil", "compareSize: " + compareSize);

        return null;
    }

    /**
     * Scans all phone rows and returns the first non-fax row that matches. Each row is first
     * compared with phoneNo minus each prefix's length, then with phoneNo exactly. A null or empty
     * prefixSet leaves only the exact comparison. A blank phoneNo returns null before any query.
     */
    public static Map<String, Object> tryToMatchPhoneContactPhonePrefixCheck(Context context, String phoneNo, HashSet<String> prefixSet) {
        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (StringUtils.isBlank(phoneNo)) {
            return null;
        }
        Log.i("MobileAddressBookUtil", "tryToMatchPhoneContactPhonePrefixCheck: " + phoneNo + " prefixSet:" + (prefixSet != null ? String.join(",", prefixSet) : "null"));
        int compareSize = 1;
        String NUMBER_PROJECTION[] = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        try (Cursor cursorPhone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, NUMBER_PROJECTION, null, null, null)) {
            if (cursorPhone != null && cursorPhone.moveToFirst()) {
                int ContactIdIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int TypeIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int NumberIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int DisplayNameIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                while (!cursorPhone.isAfterLast()) {
                    int contactId = cursorPhone.getInt(ContactIdIndex);
                    int typeValue = cursorPhone.getInt(TypeIndex);
                    String numberValue = cursorPhone.getString(NumberIndex);
                    String displayNameValue = cursorPhone.getString(DisplayNameIndex);
                    if (typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME || typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                        // ignore fax numbers
                    } else {
                        String number = PhoneNoUtil.cleanPhoneNo(numberValue);
                        if (prefixSet != null && !prefixSet.isEmpty()) {
                            for (String prefix : prefixSet) {
                                // compare against the dialed number without its outbound prefix
                                String last_number = PhoneNoUtil.getLastDigit(phoneNo, phoneNo.length() - prefix.length());
                                if (number != null && number.equalsIgnoreCase(last_number)) {
                                    Map resultMap = new HashMap();
                                    resultMap.put("CONTACT_ID", contactId);
                                    resultMap.put("CONTACT_NAME", displayNameValue);
                                    return resultMap;
                                }
                            }
                        }
                        // The exact comparison also matches contacts stored with the prefix
                        // included, or cases where no prefix applied.
                        if (number != null && number.equalsIgnoreCase(phoneNo)) {
                            Map resultMap = new HashMap();
                            resultMap.put("CONTACT_ID", contactId);
                            resultMap.put("CONTACT_NAME", displayNameValue);
                            return resultMap;
                        }

                    }
                    cursorPhone.moveToNext();
                    compareSize++;
                }
            }
        } catch (Exception e) {
            Log.e("MobileAddressBookUtil", "=->" + e.getLocalizedMessage());
            return null;
        }

        Log.i("MobileAddressBookUtil", "compareSize: " + compareSize);

        return null;
    }

    /**
     * Returns contacts whose cleaned non-fax numbers contain phone as a substring, one
     * SimpleContactInfo per contact id, in the order the contacts are first met. With phone
     * "1234", the cleaned number "0912345678" matches. A size of zero or less returns an empty
     * list, because the loop condition fails at once.
     */
    public static List<SimpleContactInfo> getContactListByPhoneNumber(Context context, String phone, int size) {
        List<SimpleContactInfo> list = new ArrayList<>();
        Map<Integer, SimpleContactInfo> contactIdMap = new HashMap<>();

        int hasContactPermission = ActivityCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            return list;
        }

        if (StringUtils.isBlank(phone)) {
            return list;
        }

        Log.i("MobileAddressBookUtil", "getContactListByPhoneNumber: " + phone);

        String[] NUMBER_PROJECTION = {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        try (Cursor cursorPhone = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, NUMBER_PROJECTION, null, null, null)) {
            if (cursorPhone != null && cursorPhone.moveToFirst()) {
                int ContactIdIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int TypeIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int NumberIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int DisplayNameIndex = cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                // The size limit counts contacts, not numbers. Once the list is full, the
                // remaining rows are not read, including further numbers of contacts already
                // collected.
                while (!cursorPhone.isAfterLast() && list.size() < size) {
                    int contactId = cursorPhone.getInt(ContactIdIndex);
                    int typeValue = cursorPhone.getInt(TypeIndex);
                    String numberValue = cursorPhone.getString(NumberIndex);
                    String displayNameValue = cursorPhone.getString(DisplayNameIndex);

                    if (typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
                            || typeValue == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
                        // ignore fax numbers
                    } else {
                        String cleanNumberValue = PhoneNoUtil.cleanPhoneNo(numberValue);
                        // phone itself is not cleaned, so it is compared as given against the
                        // cleaned stored number.
                        if (cleanNumberValue != null && cleanNumberValue.contains(phone)) {
                            // contactIdMap holds the same objects that are in list, so a contact
                            // with several matching numbers stays a single entry.
                            if (!contactIdMap.containsKey(contactId)) {
                                SimpleContactInfo simpleContactInfo = new SimpleContactInfo();
                                simpleContactInfo.setName(displayNameValue);
                                contactIdMap.put(contactId, simpleContactInfo);
                                list.add(simpleContactInfo);
                            }

                            // Adds the number to this contact's entry, whether the entry was just
                            // created or already existed in the map.
                            contactIdMap.get(contactId).getExternalNumbers().add(cleanNumberValue);
                        }
                    }

                    cursorPhone.moveToNext();
                }
            }
        } catch (Exception e) {
            // The exception is logged, and the contacts gathered before it are still returned.
            Log.e("MobileAddressBookUtil", "=->" + e.getLocalizedMessage());
            return list;
        }
        return list;
    }
}
