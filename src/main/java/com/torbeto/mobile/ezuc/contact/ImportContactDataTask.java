/*
 * Reads the phone's contacts through the ContentResolver and turns them into AddressBookData for
 * the import screen. call first gets a name-sorted map from getPhoneContacts, filtered by the
 * search text if there is one, and then builds an id-to-contact map and the group list from it.
 * With a blank search, contacts are grouped by the upper-cased first letter of the name, and names
 * not starting with a Latin letter go into a trailing '#' group. With any search text, all matches
 * go into that one '#' group and showGroup is false.
 */
package com.torbeto.mobile.ezuc.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.torbeto.mobile.ezuc.addressbook.AddressBookData;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.bean.MobilePhoneContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ImportContactDataTask implements Callable<AddressBookData<Object>> {
	
	private final String mSearchKey;
	/**
	 * Only the application context is kept, so the task holds no reference to the activity while
	 * it runs on a worker thread.
	 */
	private final Context mCtx;
	
	public ImportContactDataTask(Context context, String searchKey) {
		mCtx = context.getApplicationContext();
		mSearchKey = searchKey;
	}
	
	@Override
	public AddressBookData<Object> call() {
		boolean showGroup = StringUtils.isBlank(mSearchKey);
		List<AddressBookGroup<Object>> contactList = new ArrayList<>();
		Map<String, Object> everyDataMap = new HashMap<>();
		
		String unKnowGroupKey = "#";
		
		AddressBookGroup<Object> membersGroup = null;
		AddressBookGroup<Object> unGroup = new AddressBookGroup<>(unKnowGroupKey, unKnowGroupKey);
		SortedMap<String, MobilePhoneContact> externalContactMap = getPhoneContacts(mSearchKey);
		
		if (externalContactMap != null) {
			boolean blank = StringUtils.isBlank(mSearchKey);
			Collection<MobilePhoneContact> externalContactList = externalContactMap.values();
			for (MobilePhoneContact externalContact : externalContactList) {
				// Keys are contact ids as decimal strings, the same form the screen uses for
				// selection ids.
				everyDataMap.put(Long.toString(externalContact.getContactId()), externalContact);
			}
			
			// Letter groups are opened on the fly. This relies on the map's case-insensitive order
			// putting all names with one first letter next to each other. For example, 'adam',
			// 'Anna', 'bob' gives group A with two entries, then group B.
			for (MobilePhoneContact externalContact : externalContactList) {
				String key = externalContact.getName();
				if (blank) {
					if (!StringUtils.isBlank(key) && key.matches("[a-zA-Z].*")) {
						String byNameGroupByLetter = key.substring(0, 1).toUpperCase(Locale.US);
						Log.i("ImportContactDataTask", "1 indexChar:" + byNameGroupByLetter);
						if (membersGroup == null) {
							membersGroup = new AddressBookGroup<>(byNameGroupByLetter, byNameGroupByLetter);
							contactList.add(membersGroup);
							membersGroup.getDataList().add(externalContact);
						} else {
							if (!byNameGroupByLetter.equalsIgnoreCase(membersGroup.getId())) {
								membersGroup = new AddressBookGroup<>(byNameGroupByLetter, byNameGroupByLetter);
								contactList.add(membersGroup);
								membersGroup.getDataList().add(externalContact);
							} else {
								membersGroup.getDataList().add(externalContact);
							}
						}
						Log.i("ImportContactDataTask", "A contactList.add:" + key);
					} else {
						unGroup.getDataList().add(externalContact);
						Log.i("ImportContactDataTask", "0 unKnownGroup.add:" + key);
					}
				} else {
					Log.i("ImportContactDataTask", "B unKnownGroup.add:" + key);
					unGroup.getDataList().add(externalContact);
				}
			}
			// The '#' group comes after all letter groups and is added only when it holds
			// something.
			if (!unGroup.getDataList().isEmpty()) {
				contactList.add(unGroup);
			}
		}
		
		AddressBookData<Object> bookData = new AddressBookData<>();
		bookData.setGroupList(contactList);
		bookData.setIdKeyContactMap(everyDataMap);
		bookData.setShowGroup(showGroup);
		// noDataLoad is true only when the query gave no cursor or no rows. A search that matches
		// nothing still gives an empty, non-null map and false.
		bookData.setNoDataLoad(externalContactMap == null);
		
		return bookData;
	}
	
	private synchronized SortedMap<String, MobilePhoneContact> getPhoneContacts(String searchKey) {
		ContentResolver cr = mCtx.getContentResolver();
		boolean blank = StringUtils.isBlank(searchKey);
		String lowerSearchKey = blank ? null : searchKey.toLowerCase(Locale.US);
		// The query reads phone rows, so a contact with several numbers comes back once per
		// number.
		Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		if (cursor == null) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		try {
			int idColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
			int displayNameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int photoColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
			
			if (cursor.moveToFirst()) {
				// Names are ordered case-insensitively, with the case-sensitive order as
				// tie-break, so 'anna' and 'Anna' stay two entries.
				SortedMap<String, MobilePhoneContact> contactsMap = new TreeMap<>(new Comparator<String>() {
					@Override
					public int compare(String a, String b) {
						int c = String.CASE_INSENSITIVE_ORDER.compare(a, b);
						return c != 0 ? c : a.compareTo(b);
					}
				});
				while (!cursor.isAfterLast()) {
					int contactId = cursor.getInt(idColumn);
					String name = cursor.getString(displayNameColumn);
					// The photo URI is read only for the debug log.
					String photoUri = cursor.getString(photoColumn);
					Log.d("ImportContactDataTask", "contactId:" + contactId + " name:" + name + " photo:" + photoUri);
					if (StringUtils.isNotBlank(name)) {
						// The search is a case-insensitive substring test on the display name, and
						// rows with a blank name are skipped either way.
						if (!blank && !name.toLowerCase(Locale.US).contains(lowerSearchKey)) {
							cursor.moveToNext();
							continue;
						}
						MobilePhoneContact mobileContact = new MobilePhoneContact();
						mobileContact.setContactId(contactId);
						mobileContact.setName(name);
						// The map is keyed by display name, so a later row with the same name
						// replaces the earlier one. This also folds the several phone rows of one
						// contact into one entry.
						contactsMap.put(name, mobileContact);
					}
					cursor.moveToNext();
				}
				return contactsMap;
			}
			
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
