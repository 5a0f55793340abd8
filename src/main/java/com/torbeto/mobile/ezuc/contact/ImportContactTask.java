/*
 * Imports selected device address-book contacts into the app's external contacts through the web
 * agent, and returns how many went through. For each id and name pair, call() looks the name up
 * among the stored external contact headers and, on a match, loads the full stored record. It then
 * merges phone numbers, birthday, email and organization read from the device into one contact. A
 * contact without an id is sent as an add, with its device photo; one that already has an id is
 * sent as a modify. The static WebAgent.noQueryExternalContactList flag is raised for batches of
 * more than one contact, and lowered before the last contact's request and again at the end.
 */
package com.torbeto.mobile.ezuc.contact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressOrgEntry;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-call counters are instance fields, so running call() on one instance from two threads at
 * once would mix them.
 */
public class ImportContactTask implements Callable<Integer> {
    private static final String TYPE = "type";
    private static final String NUMBER = "number";
    private final Context mCtx;
    private final String[] contactIds;
    private final String[] contactNames;
    /**
     * Counts contacts whose add or modify request returned without throwing; it is reset at the
     * start of each call().
     */
    private Integer okCount = 0;
    private long startTime = 0;

    /**
     * contactIds and contactNames are matched by index, so contactNames needs at least as many
     * entries as contactIds. Only the application context is kept, so the task does not retain the
     * caller's context.
     */
    public ImportContactTask(Context context, String[] contactIds, String[] contactNames) {
        this.mCtx = context.getApplicationContext();
        this.contactIds = contactIds;
        this.contactNames = contactNames;
    }

    @Override
    public Integer call() {
        Log.i("ImportContactTask", "doInBackground");
        startTime = System.currentTimeMillis();
        okCount = 0;
        // Stored headers are keyed by contact name, so matching to existing external contacts uses
        // the exact name, not the device id.
        HashMap<String, LiteMyContact> xmppExternalContactMap = UCDBExternalContact.getAllExternalContactHeaders(mCtx);
        // A single-contact import leaves the flag untouched until the reset at the end of the
        // call.
        if (contactIds.length > 1) WebAgent.noQueryExternalContactList = true;
        for (int i = 0; i < contactIds.length; i++) {
            try {
                String contactId = contactIds[i];
                String contactName = contactNames[i];
                // Blank names are skipped and not counted in okCount.
                if (StringUtils.isBlank(contactName)) continue;
                LiteMyContact xmppExternalContact = xmppExternalContactMap.get(contactName);
                LiteMyContact liteExternalContact = null;
                // A header match whose full record cannot be loaded falls into the else branch and
                // is treated as a new contact.
                if (xmppExternalContact != null) {
                    liteExternalContact = UCDBExternalContact.getExternalContactById(mCtx, xmppExternalContact.getId());
                }

                String phoneNo;
                LiteMyContact phoneContact;
                if (liteExternalContact != null) {
                    //HTTP照舊，資料合併，照舊APP內手機聯絡人也更新
                    phoneContact = xmppExternalContact;

                    // Phone numbers come from the full stored record, but the fields below are
                    // merged into the header object, whose id sends the request down the modify
                    // path.
                    phoneNo = getPhoneNumbers(mCtx, contactId, liteExternalContact);
                } else {
                    //HTTP新增，APP內手機聯絡人新增
                    phoneContact = new LiteMyContact();

                    // With no stored record, only device numbers are collected.
                    phoneNo = getPhoneNumbers(mCtx, contactId, null);
                }
                // Birthday and email overwrite stored values whenever the device has a non-blank
                // one; organization fields only fill blanks.
                setBirthday(mCtx, contactId, phoneContact);

                setEmail(mCtx, contactId, phoneContact);

                setOrganization(mCtx, contactId, phoneContact);

                // The flag is lowered before the last contact's request goes out, so that request
                // runs with the flag cleared.
                if (WebAgent.noQueryExternalContactList && i == contactIds.length - 1) {
                    WebAgent.noQueryExternalContactList = false;
                }

                // A fresh LiteMyContact has no id, so this branch is the add path. Only adds send
                // a photo, Base64-encoded, or null when the device has none.
                if (phoneContact.getId() == null) {
                    Bitmap photo = MobileAddressBookUtil.getPhoneAddressBookPhoto(mCtx, Long.parseLong(contactId));
                    WebAgent.getInstance(mCtx).addExternalContact(contactName, phoneNo, phoneContact.getCompany(), phoneContact.getOrganization(), phoneContact.getTitle(), phoneContact.getBirthDayStr(), phoneContact.getEmail(), photo == null ? null : BitmapUtil.encodeTobase64(photo));
                } else {
                    WebAgent.getInstance(mCtx).modifyExternalContact(phoneContact.getId(), contactName, phoneNo, phoneContact.getCompany(), phoneContact.getOrganization(), phoneContact.getTitle(), phoneContact.getBirthDayStr(), phoneContact.getEmail());
                }

                okCount++;
            } catch (Exception ex) {
                Log.e("ImportContactTask", "Exception", ex);
            }
        }
        // The flag is also cleared here for batches whose last contact was skipped or failed
        // before the reset above.
        WebAgent.noQueryExternalContactList = false;
        // Elapsed time is logged in whole seconds because of integer division.
        Log.i("ImportContactTask", "onPostExecute spendTime:" + (System.currentTimeMillis() - startTime) / 1000);
        return okCount;
    }

    /**
     * Overwrites any email already on the contact whenever the device returns a non-blank one.
     */
    private static void setEmail(Context context, String contactId, LiteMyContact phoneContact) {
        String email = MobileAddressBookUtil.getEmail(context, Long.parseLong(contactId));
        if (StringUtils.isNotBlank(email)) phoneContact.setEmail(email);
    }

    /**
     * Follows the same overwrite rule as setEmail, for the birthday string.
     */
    private static void setBirthday(Context context, String contactId, LiteMyContact phoneContact) {
        String birthday = MobileAddressBookUtil.getBirthday(context, Long.parseLong(contactId));
        if (StringUtils.isNotBlank(birthday)) phoneContact.setBirthDayStr(birthday);
    }

    /**
     * Builds the JSON array string sent as phoneNo. Stored numbers come first, then device home,
     * mobile and work numbers that are not already stored, capped per type. Each entry has a
     * number field and a type of HOME, MOBILE or OFFICE. Returns null when no number is collected.
     */
    private String getPhoneNumbers(Context context, String contactId, LiteMyContact liteExternalContact) {
        List<LiteTeleNumber> homePhoneList = liteExternalContact == null ? null : liteExternalContact.getHomePhone();
        List<LiteTeleNumber> mobilePhoneList = liteExternalContact == null ? null : liteExternalContact.getMobilePhone();
        List<LiteTeleNumber> officePhoneList = liteExternalContact == null ? null : liteExternalContact.getOfficePhone();
        // Counts start at the stored list sizes, so the per-type cap of 10 includes numbers
        // already stored.
        int homeCount = homePhoneList == null ? 0 : homePhoneList.size();
        int mobileCount = mobilePhoneList == null ? 0 : mobilePhoneList.size();
        int officeCount = officePhoneList == null ? 0 : officePhoneList.size();

        JSONArray jArr = new JSONArray();

        // Stored numbers are copied unchanged, without cleaning or capping; a count above zero
        // implies liteExternalContact is non-null.
        if (homeCount > 0) {
            for (LiteTeleNumber phone : liteExternalContact.getHomePhone()) {
                try {
                    JSONObject jObj = new JSONObject();
                    jObj.put(NUMBER, phone.getNumber());
                    jObj.put(TYPE, "HOME");
                    jArr.put(jObj);
                } catch (JSONException je) {
                    Log.e("ImportContactTask", je.getLocalizedMessage(), je);
                }
            }
        }

        if (mobileCount > 0) {
            for (LiteTeleNumber phone : liteExternalContact.getMobilePhone()) {
                try {
                    JSONObject jObj = new JSONObject();
                    jObj.put(NUMBER, phone.getNumber());
                    jObj.putOpt(TYPE, "MOBILE");
                    jArr.put(jObj);
                } catch (JSONException je) {
                    Log.e("ImportContactTask", je.getLocalizedMessage(), je);
                }
            }
        }

        if (officeCount > 0) {
            for (LiteTeleNumber phone : liteExternalContact.getOfficePhone()) {
                try {
                    JSONObject jObj = new JSONObject();
                    jObj.put(NUMBER, phone.getNumber());
                    jObj.putOpt(TYPE, "OFFICE");
                    jArr.put(jObj);
                } catch (JSONException je) {
                    Log.e("ImportContactTask", je.getLocalizedMessage(), je);
                }
            }
        }


        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };

        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{contactId};

        // try-with-resources closes the cursor on every path, including the returns below.
        try (Cursor crs = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                where,
                selectionArgs, null)) {
            // If the query returns null or no rows, only the stored numbers are returned.
            if (crs != null && crs.moveToFirst()) {
                int phoneTypeColum = crs.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int phoneNumberColum = crs.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int phoneType;
                while (!crs.isAfterLast()) {
                    Log.i("ImportContactTask", crs.getInt(phoneTypeColum) + "-" + crs.getString(phoneNumberColum));
                    phoneType = crs.getInt(phoneTypeColum);
                    try {
                        String phoneNo = crs.getString(phoneNumberColum);
                        // Blank device numbers are skipped; the cursor must still advance here, or
                        // the loop would never end.
                        if (StringUtils.isBlank(phoneNo)) {
                            crs.moveToNext();
                            continue;
                        }

                        // Numbers are cleaned before the duplicate check, so they are compared
                        // with stored numbers in cleaned form.
                        phoneNo = PhoneNoUtil.cleanPhoneNo(phoneNo);
                        JSONObject jObj = new JSONObject();
                        jObj.put(NUMBER, phoneNo);
                        // addPhone starts true only for the three handled types; any other type
                        // keeps false and is dropped by the default branch.
                        boolean addPhone = phoneType == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME
                                || phoneType == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                || phoneType == android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                        // Each type keeps at most 10 numbers in total
                        switch (phoneType) {
                            case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                jObj.put(TYPE, "HOME");
                                // The duplicate check runs only when a stored list of this type
                                // exists and is non-empty.
                                if (liteExternalContact != null && liteExternalContact.getHomePhone() != null && !liteExternalContact.getHomePhone().isEmpty()) {
                                    addPhone = checkAddPhone(phoneNo, liteExternalContact.getHomePhone());
                                }
                                if (addPhone) {
                                    // The pre-increment counts the candidate before testing it.
                                    // With 8 stored home numbers, the next two new ones bring the
                                    // count to 9 and 10 and are added, and a third reaches 11 and
                                    // is dropped. Duplicates are not counted.
                                    if (++homeCount > 10) addPhone = false;
                                }
                                break;
                            case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                jObj.putOpt(TYPE, "MOBILE");
                                if (liteExternalContact != null && liteExternalContact.getMobilePhone() != null && !liteExternalContact.getMobilePhone().isEmpty()) {
                                    addPhone = checkAddPhone(phoneNo, liteExternalContact.getMobilePhone());
                                }
                                if (addPhone) {
                                    if (++mobileCount > 10) addPhone = false;
                                }
                                break;
                            case android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                jObj.putOpt(TYPE, "OFFICE");
                                if (liteExternalContact != null && liteExternalContact.getOfficePhone() != null && !liteExternalContact.getOfficePhone().isEmpty()) {
                                    addPhone = checkAddPhone(phoneNo, liteExternalContact.getOfficePhone());
                                }
                                if (addPhone) {
                                    if (++officeCount > 10) addPhone = false;
                                }
                                break;
                            default:
                                // Ignore other phone types
                        }
                        if (addPhone) {
                            jArr.put(jObj);
                        }
                    } catch (JSONException je) {
                        Log.e("ImportContactTask", je.getLocalizedMessage(), je);
                    }

                    crs.moveToNext();
                }
            }

            if (jArr.length() > 0) {
                return jArr.toString();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns false when the exact string is already in the list. Comparison uses equals, so
     * formatting differences count as different numbers. Only the stored list is checked, not
     * numbers collected earlier from the device.
     */
    private boolean checkAddPhone(String phoneNo, List<LiteTeleNumber> phoneList) {
        boolean addPhone = true;
        for (LiteTeleNumber phone : phoneList) {
            if (phoneNo.equals(phone.getNumber())) {
                addPhone = false;
                break;
            }
        }
        return addPhone;
    }

    /**
     * Unlike email and birthday, company and title are only filled when the contact's current
     * value is blank. A device value that is blank or the literal string "null" is ignored.
     */
    private void setOrganization(Context context, String contactId, LiteMyContact phoneContact) {
        MobileAddressOrgEntry org = MobileAddressBookUtil.getOrganization(context, Long.parseLong(contactId));
        if (org != null) {
            final String company = org.getOrg();
            if (StringUtils.isBlank(phoneContact.getCompany()) && !StringUtils.isBlank(company)
                    && !"null".equals(company)) {
                phoneContact.setCompany(company);
            }
            final String title = org.getTitle();
            if (StringUtils.isBlank(phoneContact.getTitle()) && !StringUtils.isBlank(title)
                    && !"null".equals(title)) {
                phoneContact.setTitle(title);
            }
        }
    }
}
