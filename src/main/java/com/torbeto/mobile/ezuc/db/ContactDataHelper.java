/*
 * Moves contact, number, prefix, group and voice data between bean objects and the database rows
 * named in ContactDBConst. The create...Values methods build ContentValues for inserts and
 * updates. Along the way they derive extra search columns: a pinyin name, a space-joined extension
 * list and the last department segment. The set...Value methods copy the cursor's current row into
 * a bean. The contact, number and prefix readers use fixed column positions, so their cursors must
 * be queried with the matching select-column array from this class; the voice reader looks columns
 * up by name.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteContactType;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.bean.LiteGroupMember;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.ezuc.bean.LiteOutPrefix;
import com.torbeto.ezuc.bean.web.LiteBirthdayHideType;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactDataHelper {
	/**
	 * These are the integer flags for the voice table. The played and read flags are stored as 1
	 * or 0, and setVoiceValue treats only a stored 1 as true.
	 */
	public static final int PLAYED = 1;
	public static final int UNPLAYED = 0;
	public static final int READ = 1;
	public static final int UNREAD = 0;

	/**
	 * These are subsets of the contact and external columns. Unlike contactSelectColumns, no
	 * reader in this class depends on their order.
	 */
	public static final String[] contactSelectColumnsForMerge = new String[] {ContactDBConst.KEY_JID,
																			ContactDBConst.KEY_SUR_NAME,
																			ContactDBConst.KEY_GIVEN_NAME,
																			ContactDBConst.KEY_OTHER_NAME,
																			ContactDBConst.KEY_DISP_NAME_FOR_PIN_YIN};

	public static final String[] externalSelectColumnsForMerge = new String[] {ContactDBConst.EXTERNAL_ID,
																			ContactDBConst.EXTERNAL_NAME};

	/**
	 * This order is a contract with setContactValue(Cursor, LiteContact), which reads by index:
	 * jid is at 0, empId at 1, extList at 10 and extendedNumber4 at 27. Inserting, removing or
	 * moving an entry shifts every later index the reader relies on.
	 */
	public static final String[] contactSelectColumns = new String[] {ContactDBConst.KEY_JID,
																	ContactDBConst.KEY_EMPID,
																	ContactDBConst.KEY_SUR_NAME,
																	ContactDBConst.KEY_GIVEN_NAME,
																	ContactDBConst.KEY_OTHER_NAME,
																	ContactDBConst.KEY_DISP_NAME,
																	ContactDBConst.KEY_DISP_NAME_FOR_PIN_YIN,
																	ContactDBConst.KEY_EXT_DISP_NAME,
																	ContactDBConst.KEY_SITE_ID,
																	ContactDBConst.KEY_EXT,
																	ContactDBConst.KEY_EXT_LIST,
																	ContactDBConst.KEY_ACCOUNT,
																	ContactDBConst.KEY_PHOTO_FLAG,
																	ContactDBConst.KEY_PERSONAL_PHOTO,
																	ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP,
																	ContactDBConst.KEY_EMAIL,
																	ContactDBConst.KEY_GENDER,
																	ContactDBConst.KEY_DEPT_NAME_PATH,
																	ContactDBConst.KEY_DEPT_ID_PATH,
																	ContactDBConst.KEY_BIRTHDAY,
																	ContactDBConst.KEY_DISABLED,
																	ContactDBConst.KEY_LOCKED,
																	ContactDBConst.KEY_OUTBOUND_PREFIX_ID,
																	ContactDBConst.KEY_BIRTHDAY_HIDE_TYPE,
																	ContactDBConst.KEY_EXTENDED_NUMBER_1,
																	ContactDBConst.KEY_EXTENDED_NUMBER_2,
																	ContactDBConst.KEY_EXTENDED_NUMBER_3,
																	ContactDBConst.KEY_EXTENDED_NUMBER_4};

	/**
	 * This order matches setContactValue(Cursor, LiteMyContact), which reads id at index 0 through
	 * birthday at index 11.
	 */
	public static final String[] externalContactSelectColumns = new String[] {ContactDBConst.EXTERNAL_ID,
																			ContactDBConst.EXTERNAL_NAME,
																			ContactDBConst.EXTERNAL_NAME_PIN_YIN,
																			ContactDBConst.EXTERNAL_COMPANY,
																			ContactDBConst.EXTERNAL_COMPANYTEL,
																			ContactDBConst.EXTERNAL_TITLE,
																			ContactDBConst.EXTERNAL_ORGANIZATION,
																			ContactDBConst.KEY_PHOTO_FLAG,
																			ContactDBConst.KEY_PERSONAL_PHOTO,
																			ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP,
																			ContactDBConst.KEY_EMAIL,
																			ContactDBConst.KEY_BIRTHDAY};

	/**
	 * setNumberValue reads positions 1 and 2 of this layout; the contactJid at position 0 is not
	 * read back.
	 */
	public static final String[] numberSelectColumns = new String[] {	ContactDBConst.NUMBER_KEY_CONTACT_JID,
																		ContactDBConst.NUMBER_KEY_TYPE,
																		ContactDBConst.NUMBER_KEY_NUMBER};

	/**
	 * setOutPrefixValue reads positions 1 to 3 of this layout; the jid at position 0 is not read
	 * back.
	 */
	public static final String[] empOutboundPrefixSelectColumns = new String[] {	ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_CONTACT_JID,
																					ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_SITE_ID,
																					ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_OUTBOUND_PREFIX_ID,
																					ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_PBX_OUTBOUND_PREFIX_ID};

	/**
	 * Expects a cursor queried with externalContactSelectColumns. The photo flag becomes true only
	 * for a stored 1, so any other number reads as false.
	 */
	public static void setContactValue(Cursor cursor, LiteMyContact contact) {
		contact.setId(cursor.getLong(0));
		contact.setName(cursor.getString(1));
		contact.setNameForPinYin(cursor.getString(2));
		contact.setCompany(cursor.getString(3));
		contact.setCompanyTel(cursor.getString(4));
		contact.setTitle(cursor.getString(5));
		contact.setOrganization(cursor.getString(6));
		contact.setPhotoFlag(cursor.getInt(7) == 1 ? true : false);
		contact.setPersonalPhoto(cursor.getString(8));
		contact.setPersonalPhotoTimestamp(cursor.getLong(9));
		contact.setEmail(cursor.getString(10));
		contact.setBirthDayStr(cursor.getString(11));
	}
	
	/**
	 * Expects a cursor queried with contactSelectColumns. The empId column fills the bean's id,
	 * mirroring how createContactUpdateValues writes getId() under empId.
	 */
	public static void setContactValue(Cursor cursor, LiteContact contact) {
		contact.setJid(cursor.getString(0));
		contact.setId(cursor.getLong(1));
		contact.setSurName(cursor.getString(2));
		contact.setGivenName(cursor.getString(3));
		contact.setOtherName(cursor.getString(4));
		contact.setDispName(cursor.getString(5));
		contact.setDispNameForPinYin(cursor.getString(6));
		contact.setExtDispName(cursor.getString(7));
		contact.setSiteId(cursor.getLong(8));		
		contact.setExt(cursor.getString(9));
		/*
		 * 解析ExtList
		 */
		String allExtList = cursor.getString(10);
		// A null column leaves the bean's current ext list untouched. Otherwise the string is
		// split on commas, so 101,102 gives [101, 102]. An empty stored string gives a one-element
		// list holding an empty string; the writer stores an empty string for a null or empty
		// list.
		if (null != allExtList){
			
			String[] extListStr = allExtList.split(",");
			// Arrays.asList returns a fixed-size view, so the split parts are copied into an
			// ArrayList so that later adds or removes on the bean's list work.
			ArrayList<String> newExtList = new ArrayList<String>(Arrays.asList(extListStr));
			contact.setExtList(newExtList);
		}
		contact.setAccount(cursor.getString(11));
		// Only a stored 1 counts as true here, while disabled and locked below read as true for
		// any nonzero value.
		contact.setPhotoFlag(cursor.getInt(12) == 1 ? true : false);
		contact.setPersonalPhoto(cursor.getString(13));
		contact.setPersonalPhotoTimestamp(cursor.getLong(14));
		contact.setEmail(cursor.getString(15));
		// Converts the id stored from getGender().getId() back into the gender type.
		contact.setGender(LiteGenderType.getValue(cursor.getInt(16)));
		contact.setDepartmentNamePath(cursor.getString(17));
		contact.setDepartmentIdPath(cursor.getString(18));
		contact.setBirthDayStr(cursor.getString(19));
		contact.setDisabled(cursor.getInt(20) == 0 ? false : true);
		contact.setLocked(cursor.getInt(21) == 0 ? false : true);
		contact.setOutboundPrefixId(cursor.getLong(22));
		contact.setBirthdayHideType(LiteBirthdayHideType.getValue(cursor.getInt(23)));
		contact.setExtendedPhoneNumber1(cursor.getString(24));
		contact.setExtendedPhoneNumber2(cursor.getString(25));
		contact.setExtendedPhoneNumber3(cursor.getString(26));
		contact.setExtendedPhoneNumber4(cursor.getString(27));
	}

	public static void setNumberValue(Cursor cursor, LiteTeleNumber number) {
		// Column 1 holds the type id that createNumberAddValues wrote from getType().getId().
		number.setType(LiteTeleNumberType.getValue(cursor.getInt(1)));
		number.setNumber(cursor.getString(2));
	}
	
	
	public static void setOutPrefixValue(Cursor cursor, LiteOutPrefix prefix) {
		// Columns 1 to 3 hold siteId, outboundPrefixId and pbxOutboundPrefixId. The last one fills
		// the bean's site outbound prefix id, the same pairing createOutPrefixAddValues uses.
		prefix.setSiteId(cursor.getLong(1));
		prefix.setOutboundPrefixId(cursor.getLong(2));
		prefix.setSiteOutboundPrefixId(cursor.getLong(3));
	}
	
	public static ContentValues createGroupContactAddValues(long groupId, LiteGroupMember contact) {
		ContentValues values = new ContentValues();
		
		values.put(ContactDBConst.GROUP_CONTACT_KEY_GROUP_ID, groupId);
		values.put(ContactDBConst.GROUP_CONTACT_KEY_ID, contact.getMemberId());
		// A null or unrecognised member type falls through to TYPE_CHATROOM (3), because equals on
		// a constant returns false for null.
		if (LiteContactType.CONTACT.equals(contact.getType())){
			values.put(ContactDBConst.GROUP_CONTACT_KEY_TYPE, ContactDBConst.TYPE_CONTACT);
		}else if (LiteContactType.EMPLOYEE.equals(contact.getType())){
			values.put(ContactDBConst.GROUP_CONTACT_KEY_TYPE, ContactDBConst.TYPE_EMPLOYEE);
		}else {
			values.put(ContactDBConst.GROUP_CONTACT_KEY_TYPE, ContactDBConst.TYPE_CHATROOM);
		}

		return values;
	}

	public static ContentValues createNumberAddValues(LiteContact contact, LiteTeleNumber number) {
		ContentValues values = new ContentValues();
		
		// Number rows are linked by jid here. The LiteMyContact overload below links them by
		// contact id instead.
		values.put(ContactDBConst.NUMBER_KEY_CONTACT_JID, contact.getJid());
		// getType() must be non-null, because its id is read directly and stored as the type.
		values.put(ContactDBConst.NUMBER_KEY_TYPE, number.getType().getId());
		values.put(ContactDBConst.NUMBER_KEY_NUMBER, number.getNumber());

		return values;
	}
	
	public static ContentValues createOutPrefixAddValues(LiteContact contact, LiteOutPrefix prefix) {
		ContentValues values = new ContentValues();
		
		values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_CONTACT_JID, contact.getJid());
		values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_SITE_ID, prefix.getSiteId());
		values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_OUTBOUND_PREFIX_ID, prefix.getOutboundPrefixId());
		// The bean's site outbound prefix id goes into the pbxOutboundPrefixId column.
		values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_PBX_OUTBOUND_PREFIX_ID, prefix.getSiteOutboundPrefixId());

		return values;
	}

	public static ContentValues createNumberAddValues(LiteMyContact contact, LiteTeleNumber number) {
		ContentValues values = new ContentValues();
		
		// An external contact's numbers use its numeric id in the id column instead of a jid.
		values.put(ContactDBConst.EXTERANL_NUMBER_KEY_CONTACT_ID, contact.getId());
		values.put(ContactDBConst.EXTERANL_NUMBER_KEY_TYPE, number.getType().getId());
		values.put(ContactDBConst.EXTERANL_NUMBER_KEY_NUMBER, number.getNumber());

		return values;
	}

	public static ContentValues createContactAddValues(LiteContact contact, int type, int abscope) {
		// Starts from the update set and adds only jid, type and siteId, so an update built by
		// createContactUpdateValues never touches those three columns. The type comes from the
		// caller, not from the bean.
		ContentValues values = createContactUpdateValues(contact, abscope);
		
		values.put(ContactDBConst.KEY_JID, contact.getJid());
		values.put(ContactDBConst.KEY_TYPE, type);
		values.put(ContactDBConst.KEY_SITE_ID, contact.getSiteId());

		return values;
	}

	/**
	 * Builds every contact column except jid, type and siteId. getBirthdayHideType() and
	 * getGender() must be non-null, since their ids are read without a check.
	 */
	public static ContentValues createContactUpdateValues(LiteContact contact, int abscope) {
		ContentValues values = new ContentValues();
		
		values.put(ContactDBConst.KEY_EMPID, contact.getId());
		values.put(ContactDBConst.KEY_SUR_NAME, contact.getSurName());
		values.put(ContactDBConst.KEY_GIVEN_NAME, contact.getGivenName());
		values.put(ContactDBConst.KEY_OTHER_NAME, contact.getOtherName());
		values.put(ContactDBConst.KEY_DISP_NAME, contact.getDispName());
		// Keeps the bean's own pinyin if it has one, and otherwise derives a value from the names;
		// see genPinYin.
		values.put(ContactDBConst.KEY_DISP_NAME_FOR_PIN_YIN, genPinYin(contact));
		values.put(ContactDBConst.KEY_EXT_DISP_NAME, contact.getExtDispName());
		values.put(ContactDBConst.KEY_EXT, contact.getExt());
		values.put(ContactDBConst.KEY_BIRTHDAY, contact.getBirthDayStr());
		values.put(ContactDBConst.KEY_BIRTHDAY_HIDE_TYPE, contact.getBirthdayHideType().getId());
		/* 
		 * 把ExtList数组转成String放进去
		*/
		String allExtList = "";
		// The null check sits in the loop condition, so a null list produces an empty string
		// rather than an exception. A list [101, 102] produces 101,102.
		for (int i = 0; null != contact.getExtList() && i < contact.getExtList().size(); i++) {
			if (0 != i){
				allExtList += ",";
			}
			allExtList += contact.getExtList().get(i);
		}
		values.put(ContactDBConst.KEY_EXT_LIST, allExtList);
		String allExtForSearch = "";
		// Joins the same extensions with spaces for the search column, so [101, 102] produces 101
		// 102. A null or empty list produces an empty string here too.
		for (int i = 0; null != contact.getExtList() && i < contact.getExtList().size(); i++) {
			if (0 != i){
				allExtForSearch += " ";
			}
			allExtForSearch += contact.getExtList().get(i);
		}
		values.put(ContactDBConst.KEY_EXT_FOR_SEARCH, allExtForSearch);
		values.put(ContactDBConst.KEY_ACCOUNT, contact.getAccount());
		values.put(ContactDBConst.KEY_PHOTO_FLAG, contact.isPhotoFlag());
		values.put(ContactDBConst.KEY_PERSONAL_PHOTO, contact.getPersonalPhoto());
		values.put(ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP, contact.getPersonalPhotoTimestamp());
		values.put(ContactDBConst.KEY_EMAIL, contact.getEmail());
		values.put(ContactDBConst.KEY_GENDER, contact.getGender().getId());
		values.put(ContactDBConst.KEY_DEPT_NAME_PATH, contact.getDepartmentNamePath());
		// last segment of the department path, used for searching
		String lastDept = null;
		if(contact.getDepartmentNamePath()!=null){
			// split drops trailing empty strings. A/B/C gives C, A/B/ gives B, and a bare / gives
			// no parts at all, which the length check turns into null; a null path also stores
			// null.
			String[] tmpStrs = contact.getDepartmentNamePath().split("/");
			if(tmpStrs.length > 0){
				lastDept = tmpStrs[tmpStrs.length - 1];
			}
		}
		values.put(ContactDBConst.KEY_DEPT_FOR_SEARCH, lastDept);
		values.put(ContactDBConst.KEY_DEPT_ID_PATH, contact.getDepartmentIdPath());
		// Stored as 1 or 0; the reader treats any nonzero value as true.
		values.put(ContactDBConst.KEY_DISABLED, contact.isDisabled() ? 1 : 0);
		values.put(ContactDBConst.KEY_LOCKED, contact.isLocked() ? 1 : 0);
		values.put(ContactDBConst.KEY_OUTBOUND_PREFIX_ID, contact.getOutboundPrefixId());
		values.put(ContactDBConst.KEY_AB_SCOPE, abscope);
		
		values.put(ContactDBConst.KEY_EXTENDED_NUMBER_1, contact.getExtendedPhoneNumber1());
		values.put(ContactDBConst.KEY_EXTENDED_NUMBER_2, contact.getExtendedPhoneNumber2());
		values.put(ContactDBConst.KEY_EXTENDED_NUMBER_3, contact.getExtendedPhoneNumber3());
		values.put(ContactDBConst.KEY_EXTENDED_NUMBER_4, contact.getExtendedPhoneNumber4());
		
		return values;
	}

	/**
	 * A non-blank stored pinyin is returned unchanged. A value is built only when the stored
	 * pinyin is blank and otherName has text. Otherwise the blank value, possibly null, is
	 * returned as it is.
	 */
	public static String genPinYin(LiteContact contact) {
		String dispPinyin = contact.getDispNameForPinYin();
		if (StringUtils.isBlank(dispPinyin) && StringUtils.isNotBlank(contact.getOtherName())) {
			try {
				// Only otherName is converted, into toneless syllables separated by spaces.
				// surName and givenName are prepended unconverted.
				String pinyinOther = PinyinHelper.convertToPinyinString(contact.getOtherName(), " ", PinyinFormat.WITHOUT_TONE);
				// The four branches cover every blank or non-blank combination of surname and
				// given name, so exactly one of them sets the result.
				if (StringUtils.isBlank(contact.getSurName()) && StringUtils.isBlank(contact.getGivenName())) {
					dispPinyin = pinyinOther;
				} else if (StringUtils.isNotBlank(contact.getSurName()) && StringUtils.isBlank(contact.getGivenName())) {
					dispPinyin = contact.getSurName() + " " + pinyinOther;
				} else if (StringUtils.isBlank(contact.getSurName()) && StringUtils.isNotBlank(contact.getGivenName())) {
					dispPinyin = contact.getGivenName() +  " " + pinyinOther;
				} else if (StringUtils.isNotBlank(contact.getSurName()) && StringUtils.isNotBlank(contact.getGivenName())) {
					dispPinyin = contact.getGivenName() +  " " + contact.getSurName() + " " + pinyinOther;
				}
			} catch (PinyinException e) {
				// A conversion failure is rethrown unchecked, so the caller building the
				// ContentValues gets no partial result.
				throw new RuntimeException(e);
			}
		}
		return dispPinyin;
	}

	public static ContentValues createGroupUpdateValues(LiteMyGroup group) {
		ContentValues values = new ContentValues();
		
		values.put(ContactDBConst.GROUP_KEY_ID, group.getId());
		values.put(ContactDBConst.GROUP_KEY_NAME, group.getName());

		return values;
	}

	/**
	 * Inserts and updates share one column set, and that set includes the id column.
	 */
	public static ContentValues createContactAddValues(LiteMyContact contact) {
		return createContactUpdateValues(contact);
	}

	public static ContentValues createContactUpdateValues(LiteMyContact contact) {
		ContentValues values = new ContentValues();
		
		values.put(ContactDBConst.EXTERNAL_ID, contact.getId());
		values.put(ContactDBConst.EXTERNAL_NAME, contact.getName());
		
		try {
			// The pinyin is always regenerated from the name here. genPinYin, by contrast, keeps a
			// stored pinyin when present.
			values.put(ContactDBConst.EXTERNAL_NAME_PIN_YIN, PinyinHelper.convertToPinyinString(contact.getName(), " ", PinyinFormat.WITHOUT_TONE));
		} catch (PinyinException e) {
			throw new RuntimeException(e);
		}
		
		values.put(ContactDBConst.EXTERNAL_COMPANY, contact.getCompany());
		values.put(ContactDBConst.EXTERNAL_COMPANYTEL, contact.getCompanyTel());
		values.put(ContactDBConst.EXTERNAL_TITLE, contact.getTitle());
		values.put(ContactDBConst.EXTERNAL_ORGANIZATION, contact.getOrganization());
		values.put(ContactDBConst.KEY_PHOTO_FLAG, contact.isPhotoFlag());
		values.put(ContactDBConst.KEY_PERSONAL_PHOTO, contact.getPersonalPhoto());
		values.put(ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP, contact.getPersonalPhotoTimestamp());
		values.put(ContactDBConst.KEY_EMAIL, contact.getEmail());
		values.put(ContactDBConst.KEY_BIRTHDAY, contact.getBirthDayStr());

		return values;
	}
	
	/**
	 * Booleans are stored as PLAYED/UNPLAYED, READ/UNREAD, and 1/0 for the outbound trunk flag.
	 * These are the same encodings setVoiceValue compares against.
	 */
	public static ContentValues createVocieValues(VoiceItem info) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ContactDBConst.FIELD_VOICE_BTIME, info.getBeginTime());
		contentValues.put(ContactDBConst.FIELD_VOICE_ETIME, info.getEndTime());
		contentValues.put(ContactDBConst.FIELD_VOICE_CTYPE, info.getType());
		contentValues.put(ContactDBConst.FIELD_VOICE_DBID, info.getDBId());
		contentValues.put(ContactDBConst.FIELD_VOICE_ID, info.getId());
		contentValues.put(ContactDBConst.FIELD_VOICE_LISTEN, info.isPlayed() ? PLAYED : UNPLAYED);
		contentValues.put(ContactDBConst.FIELD_VOICE_READ, info.isRead() ? READ : UNREAD);
		contentValues.put(ContactDBConst.FIELD_VOICE_NAME, info.getName());
		contentValues.put(ContactDBConst.FIELD_VOICE_PHONE, info.getNumber());
		contentValues.put(ContactDBConst.FIELD_VOICE_SITE, info.getSite());
		contentValues.put(ContactDBConst.FIELD_VOICE_GROUP, info.getGroup());
		contentValues.put(ContactDBConst.FIELD_VOICE_URL, info.getUrl());
		contentValues.put(ContactDBConst.FIELD_VOICE_CHAT_PACKETID, info.getPacketId());
		contentValues.put(ContactDBConst.FIELD_VOICE_OUTBOUND_TRUNK, info.isOutboundTrunk() ? 1 : 0);
		return contentValues;
	}
	
	/**
	 * Looks up each column by name, so the cursor may use any column order. getColumnIndexOrThrow
	 * throws IllegalArgumentException if a column is missing from the projection. Each flag reads
	 * as true only for a stored 1.
	 */
	public static void setVoiceValue(Cursor cursor, VoiceItem info) {
		info.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_ID)));
		info.setBeginTime(cursor.getLong(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_BTIME)));
		info.setEndTime(cursor.getLong(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_ETIME)));
		info.setType(cursor.getString(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_CTYPE)));
		info.setDBId(cursor.getString(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_DBID)));
		info.setPlayed(PLAYED == cursor.getInt(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_LISTEN)));
		info.setRead(READ == cursor.getInt(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_READ)));
		info.setName(cursor.getString(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_NAME)));
		info.setNumber(cursor.getString(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_PHONE)));
		info.setSite(cursor.getString(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_SITE)));
		// The group value is read from the column named type.
		info.setGroup(cursor.getInt(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_GROUP)));
		info.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_URL)));
		info.setPacketId(cursor.getString(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_CHAT_PACKETID)));		
		info.setOutboundTrunk(cursor.getInt(cursor.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_OUTBOUND_TRUNK)) == 1);
	}
	
}
