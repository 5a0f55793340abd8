/*
 * Keeps a local store of contacts that the server reports as deleted, and turns a stored deleted
 * contact into a display name. parseDeletedJidList reads a server list: entries flagged removed
 * leave the store, the rest are written to it and passed to UCDBContact.deleteContactsByJids, then
 * a timestamp is saved and an event is posted. The name helpers combine given name, surname and
 * otherName in a locale-dependent order and fall back to the jid's name part when all three are
 * blank. The other methods pass straight through to UCDBDeletedJidContact or WebAgent.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBDeletedJidContact;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeletedContactManager {
	
	/**
	 * Entries without a jid are skipped. An entry with removed=true means the jid is no longer
	 * deleted, so it is dropped from the deleted store. Any other entry has its cache and photo
	 * cleared first, then is stored with whatever name fields it carries; absent fields stay null.
	 */
	public static void parseDeletedJidList(final Context context, JSONArray contacts, long timeStamp) {
		if (contacts == null) {
			return;
		}

		try {
			String jid;
			Set<String> jids = new HashSet<String>();
			for (int i = 0; i < contacts.length(); i++) {
				boolean isRemoved = false;
				JSONObject contact = contacts.getJSONObject(i);
				if (contact.has("jid")) {
					jid = contact.getString("jid");

					if (contact.has("removed")) {
						isRemoved = contact.getBoolean("removed");
					}

					if (isRemoved) {
					    UCDBDeletedJidContact.removeDeletedJidContact(context, jid);
					} else {
						jids.add(jid);
						ContactManager.cleanCacheAndPhoto(context, jid);
						String otherName = null;
						String surName = null;
						String givenName = null;
						if (contact.has("otherName"))
							otherName = contact.getString("otherName");
						if (contact.has("surName"))
							surName = contact.getString("surName");
						if (contact.has("givenName"))
							givenName = contact.getString("givenName");

						UCDBDeletedJidContact.addOrUpdateDeletedJidContact(context, jid, otherName, surName, givenName);
					}
				}
			}
			// Runs once for the whole batch after the loop, and an empty set still reaches this
			// call. The timestamp is saved only when every entry parsed, so a failing entry keeps
			// the previous timestamp even though entries before it are already stored.
			UCDBContact.deleteContactsByJids(context, jids);
			PreferencesUtil.setTimeStamp(context, "employee.getDeletedJidList.TimeStamp", timeStamp);

		} catch (Throwable e) {
			Log.e("ContactManager", "ERROR:" + e.getLocalizedMessage());
		}

		// Posted whether parsing succeeded or failed; only a null list returns before it.
		EventBus.getDefault().post(new EventBusMessage(8001));
	}

	public static boolean existDeletedContact(Context context, String jid) {
		return UCDBDeletedJidContact.existDeletedJidContact(context, jid);
	}

	public static void removeDeletedJidContact(Context context, String jid) {
		UCDBDeletedJidContact.removeDeletedJidContact(context, jid);
	}

	public static void addOrUpdateDeletedContact(Context context, String jid, String otherName, String surName, String givenName) {
	    UCDBDeletedJidContact.addOrUpdateDeletedJidContact(context, jid, otherName, surName, givenName);
	}

	public static void addOrUpdateDeletedContact(Context context, String jid) {
	    UCDBDeletedJidContact.addOrUpdateDeletedJidContact(context, jid);
	}

	public static DeletedContact getDeletedContact(Context context, String jid) {
		// Older API versions get null without a store lookup.
		if (ApiVersion.isApi4Later(context)) {
			return UCDBDeletedJidContact.getDeletedJidContact(context, jid);
		} else {
			return null;
		}
	}

	public static void getDeletedContact(Context context) {
		// Only starts the server query and returns nothing here.
		WebAgent.getInstance(context).queryDeletedJidList();
	}

	/**
	 * Get contact full name. It combines given name and surname, then appends otherName if present.
	 * Falls back to the jid name when no name is available.
	 */
	public static String getContactFullName(DeletedContact contact) {
		if (contact == null) {
			throw new RuntimeException("contact is null");
		}

		// Location jids return otherName as it is, with no jid-name fallback, so the result can be
		// null or blank.
		if (JidUtil.isLocationJid(contact.getJid())) {
			return contact.getOtherName();
		}

		// Whitespace-only values count as absent, but present values are appended untrimmed.
		boolean hasOtherName = contact.getOtherName() != null && !contact.getOtherName().trim().isEmpty();
		boolean hasFirstName = contact.getGivenName() != null  && !contact.getGivenName().trim().isEmpty();
		boolean hasLastName = contact.getSurName() != null  && !contact.getSurName().trim().isEmpty();

		StringBuilder fullName = new StringBuilder();

		if (hasFirstName && hasLastName) {
			fullName.append(contact.getGivenName()).append(" ").append(contact.getSurName());
		} else if (!hasFirstName && hasLastName) {
			fullName.append(contact.getSurName());
		} else if (hasFirstName) {
			fullName.append(contact.getGivenName());
		}
		// Example: given "Ann", blank surname and otherName "Boss" gives "Ann Boss"; otherName
		// alone gives "Boss" with no leading space.
		if (hasOtherName) {
			if (hasFirstName || hasLastName) {
				fullName.append(" ");
			}
			fullName.append(contact.getOtherName());
		}
		// Reached only when all three names are blank.
		if (fullName.length() == 0) {
			fullName.append(JidUtil.getJidName(contact.getJid()));
		}

		return fullName.toString();
	}

	/**
	 * Get contact short name. It will base on UI locale to consider which name is short name.
	 * Western style will consider firstName and lastName first that can avoid Long name to be seen.
	 * Otherwise otherName always is shortName
	 */
	public static String getContactShortName(Context context, DeletedContact contact) {
		return getContactShortName(context, contact, CommonUtil.getPreferredLocale(context));
	}

	/**
	 * Get contact short name for special locale. It will base on the locale to consider which name is short name.
	 * Western style will consider firstName and lastName first that can avoid Long name to be seen.
	 * Otherwise otherName always is shortName
	 */
	public static String getContactShortName(Context context, DeletedContact contact, Locale locale) {
		if (contact == null) {
			throw new RuntimeException("contact is null");
		}

		if (locale == null) {
			throw new RuntimeException("locale is null");
		}

		boolean hasOtherName = contact.getOtherName() != null && !contact.getOtherName().trim().isEmpty();
		boolean hasFirstName = contact.getGivenName() != null  && !contact.getGivenName().trim().isEmpty();
		boolean hasLastName = contact.getSurName() != null  && !contact.getSurName().trim().isEmpty();

		String shortName = "";

		// Example: given "Ann", surname "Lee", otherName "AL". A western-style locale yields "Ann
		// Lee"; any other locale yields "AL".
		if (!CommonUtil.isWesternStyleName(locale)) {
			if (hasOtherName) {
				shortName = contact.getOtherName();
			} else if (hasFirstName && hasLastName) {
				shortName = contact.getGivenName() + " " + contact.getSurName();
			} else if (!hasFirstName && hasLastName) {
				shortName = contact.getSurName();
			} else if (hasFirstName) {
				shortName = contact.getGivenName();
			}
		} else {
			if (hasFirstName && hasLastName) {
				shortName = contact.getGivenName() + " " + contact.getSurName();
			} else if (!hasFirstName && hasLastName) {
				shortName = contact.getSurName();
			} else if (hasFirstName) {
				shortName = contact.getGivenName();
			} else if (hasOtherName) {
				shortName = contact.getOtherName();
			}
		}

		// In either branch, the jid's name part is used when every name is blank.
		if (shortName == null || shortName.isEmpty()) {
			shortName = JidUtil.getJidName(contact.getJid());
		}

		return shortName;
	}
}
