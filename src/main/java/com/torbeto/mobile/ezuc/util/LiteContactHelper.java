/*
 * Builds the address-book rows for one contact by appending ExtenNode and ActionNode objects to a
 * caller's node list, and converts phone lists to and from a JSON array string. The isEdit flag
 * decides what happens to a missing or blank value: in edit mode it still becomes a placeholder
 * node to fill in, while in view mode it is dropped. getNumberWithSite and getUnknownNumber build
 * single phone nodes, and the addTelephones methods call them category by category in a fixed
 * order.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ActionNode;
import com.torbeto.mobile.ezuc.bean.ExtenNode;
import com.torbeto.mobile.ezuc.bean.Node;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.SiteManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiteContactHelper {

	/**
	 * Appends to both lists without clearing them, so index i of outsiteList names the site whose
	 * id is at index i of outSiteIdList.
	 */
	public static void initSiteList(Context context, ArrayList<String> outsiteList, ArrayList<Long> outSiteIdList) {

		List<LiteSite> sites = UCDBSite.getAllSites(context);
		for (LiteSite site : sites) {
			outsiteList.add(site.getName());
			outSiteIdList.add(site.getId());
		}
	}

	/**
	 * Appends one ExtenNode per usable extension, then in edit mode a not-yet-set placeholder with
	 * site id -1 when the flag ends true, e.g. for a null or empty list or when every entry is
	 * invalid.
	 */
	public static void addExtNoByContact(Context context, ArrayList<Node> nodeList, boolean isEdit, LiteContact contact) {

		String message = context.getString(R.string.common_not_yet_setting);

		// true while no extension node has been added since the last invalid entry
		boolean hasExt = true;
		ArrayList<String> extList = contact.getExtList();
		if (extList != null) {
			for (String dialstr : extList) {
				// The limit of 2 splits only at the first underscore: "801_1234" gives prefix
				// "801" and number "1234", and "801_12_34" keeps "12_34" as the number.
				String dialArray[] = dialstr.split("_", 2);

				// A string without an underscore re-arms the trailing placeholder even if earlier
				// entries already added nodes.
				if (dialArray.length != 2) {
					Log.e("LiteContactHelper", "invalid ext content:" + dialstr);
					hasExt = true;
					continue;
				}

				LiteSite site2 = SiteManager.getSiteByPrefix(context, dialArray[0]);
				String number = dialArray[1];
				long siteId2 = site2 != null ? site2.getId() : -1;
				String extension = context.getString(R.string.abook_extension);

				ExtenNode ext = null;

				// A blank number becomes an editable placeholder in edit mode; in view mode it is
				// skipped and leaves hasExt unchanged.
				if (StringUtils.isBlank(number)) {
					if (isEdit) {
						ext = new ExtenNode(contact.getJid(), extension, message, true, siteId2);
					} else {
						continue;
					}

				} else {
					ext = new ExtenNode(contact.getJid(), extension, number, false, siteId2);
				}
				nodeList.add(ext);
				hasExt = false;
			}
		}

		if (hasExt && isEdit) {
			String extension = context.getString(R.string.abook_extension);
			ExtenNode extNo = new ExtenNode(contact.getJid(), extension, message, true, -1l);
			nodeList.add(extNo);
		}
	}

	/**
	 * Uses the entry's number as the text when it is non-blank, otherwise the passed message. Edit
	 * mode always returns a node with flag false; view mode returns null for a blank number, which
	 * callers test before adding. phone must not be null.
	 */
	public static ActionNode getNumberWithSite(Context context, LiteTeleNumber phone, String numberType, int card,
			int cardType, String message, boolean isEdit, String jid) {
		ActionNode entry = null;

		if (isEdit) {
			if (!StringUtils.isBlank(phone.getNumber())) {
				message = phone.getNumber();
			}

			entry = new ActionNode(jid, numberType, message, false, card);
		} else {
			if (!StringUtils.isBlank(phone.getNumber())) {
				message = phone.getNumber();
				entry = new ActionNode(jid, numberType, message, false, card);
			} else {
				return entry;
			}
		}

		if (entry != null) {
			entry.setResid(cardType);
		}

		return entry;
	}

	/**
	 * Whole-category placeholder with flag true; every caller here passes an empty message.
	 */
	public static ActionNode getUnknownNumber(String numberType, String message, int card, int cardType, String jid) {
		ActionNode entry = new ActionNode(jid, numberType, message, true, card);
		entry.setResid(cardType);
		return entry;
	}

	/**
	 * Adds mobile nodes (card 3) before home nodes (card 4). A null or empty list yields one
	 * placeholder in edit mode and nothing in view mode.
	 */
	public static void addTelephonesByContact(Context context, List<Node> nodeList, boolean isEdit,
			List<LiteTeleNumber> mobileList, List<LiteTeleNumber> homeList, String jid) {

		String numberType = context.getString(R.string.abook_mobile);

		// 手机号码
		if (mobileList != null && !mobileList.isEmpty()) {
			String message = "";
			for (LiteTeleNumber entry : mobileList) {
				ActionNode mobileContact = getNumberWithSite(context, entry, numberType, 3,
						R.drawable.mobile, message, isEdit, jid);
				if (mobileContact != null) {
					nodeList.add(mobileContact);
				}
			}
		} else if (isEdit) {
			String message = "";
			ActionNode mobieNumber = getUnknownNumber(numberType, message, 3,
					R.drawable.mobile, jid);
			nodeList.add(mobieNumber);
		}

		// 住宅号码
		numberType = context.getString(R.string.abook_home);
		if (homeList != null && !homeList.isEmpty()) {
			String message = "";
			for (LiteTeleNumber entry : homeList) {
				ActionNode homeNode = getNumberWithSite(context, entry, numberType, 4,
						R.drawable.home, message, isEdit, jid);
				if (homeNode != null) {
					nodeList.add(homeNode);
				}
			}
		} else if (isEdit) {
			String message = "";
			ActionNode homeNumber = getUnknownNumber(numberType, message, 4, R.drawable.home, jid);
			nodeList.add(homeNumber);
		}

	}

	/**
	 * Same pattern with office numbers first as card 2, drawn with the mobile icon; a null context
	 * adds nothing.
	 */
	public static void addTelephonesByMyContact(Context context, List<Node> nodeList, boolean isEdit,
			List<LiteTeleNumber> officeList, List<LiteTeleNumber> mobileList, List<LiteTeleNumber> homeList,
			String jid) {

		if (context != null) {
			String numberType;
			// 办公电话
			numberType = context.getString(R.string.abook_office);
			if (officeList != null && !officeList.isEmpty()) {
				String message = "";
				for (LiteTeleNumber entry : officeList) {
					ActionNode officeNode = getNumberWithSite(context, entry, numberType, 2,
							R.drawable.mobile, message, isEdit, jid);
					if (officeNode != null) {
						nodeList.add(officeNode);
					}
				}
			} else if (isEdit) {
				String message = "";
				ActionNode officeNumber = getUnknownNumber(numberType, message, 2, R.drawable.mobile, jid);
				nodeList.add(officeNumber);
			}

			// 手机号码
			numberType = context.getString(R.string.abook_mobile);
			if (mobileList != null && !mobileList.isEmpty()) {
				String message = "";
				for (LiteTeleNumber entry : mobileList) {
					ActionNode mobileNode = getNumberWithSite(context, entry, numberType, 3,
							R.drawable.mobile, message, isEdit, jid);
					if (mobileNode != null) {
						nodeList.add(mobileNode);
					}
				}
			} else if (isEdit) {
				String message = "";
				ActionNode mobieNumber = getUnknownNumber(numberType, message, 3,
						R.drawable.mobile, jid);
				nodeList.add(mobieNumber);
			}

			// 住宅号码
			numberType = context.getString(R.string.abook_home);
			if (homeList != null && !homeList.isEmpty()) {
				String message = "";
				for (LiteTeleNumber entry : homeList) {
					ActionNode homeNode = getNumberWithSite(context, entry, numberType, 4,
							R.drawable.home, message, isEdit, jid);
					if (homeNode != null) {
						nodeList.add(homeNode);
					}
				}
			} else if (isEdit) {
				String message = "";
				ActionNode homeNumber = getUnknownNumber(numberType, message, 4,
						R.drawable.home, jid);
				nodeList.add(homeNumber);
			}
		}

	}

	/**
	 * Expects objects with "number" and "type" keys, where type must be a LiteTeleNumberType
	 * constant name for valueOf. Blank input gives an empty list; a JSONException, such as a
	 * missing key, returns the entries parsed before it, while an unknown type name throws
	 * IllegalArgumentException, which is not caught.
	 */
	public static List<LiteTeleNumber> getPhoneDatas(String teleNumbers) {
		List<LiteTeleNumber> teleList = new ArrayList<LiteTeleNumber>();
		try {
			if (StringUtils.isNotBlank(teleNumbers)) {
				JSONArray array = new JSONArray(teleNumbers);
				if (array.length() > 0) {
					for (int i = 0, len = array.length(); i < len; ++i) {
						JSONObject obj = (JSONObject) array.get(i);
						LiteTeleNumber entry = new LiteTeleNumber();
						entry.setNumber(obj.getString("number"));
						entry.setType(LiteTeleNumberType.valueOf(obj.getString("type")));
						teleList.add(entry);
					}
				}
			}
		} catch (JSONException e) {
			Log.e("ViewUtils", "getPhoneParams", e);
		}

		return teleList;
	}

	/**
	 * Inverse of getPhoneDatas: entries with blank numbers are left out, a null or empty list
	 * gives "[]", and the type is written with toString, which must match the constant name for
	 * the round trip to work.
	 */
	public static String getNumbers(List<LiteTeleNumber> numbers) {
		JSONArray array = new JSONArray();
		if (numbers != null && numbers.isEmpty() == false) {
			for (LiteTeleNumber number : numbers) {
				JSONObject obj = new JSONObject();
				if (StringUtils.isBlank(number.getNumber()) == false) {
					try {
						obj.put("number", number.getNumber());
						obj.put("type", number.getType().toString());
					} catch (JSONException je) {
						Log.e("LiteContactHelper", "ERROR:" + je.getLocalizedMessage(), je);
					}

					// The object is appended even when put failed part way.
					array.put(obj);
				}
			}
		}

		return array.toString();
	}

	/**
	 * Returns the first matching name, or an empty string when no id matches.
	 */
	public static String getMatchSite(long id, List<LiteSite> allSites) {
		for (LiteSite site : allSites) {
			if (site.getId() == id) {
				return site.getName();
			}
		}

		return "";
	}
}
