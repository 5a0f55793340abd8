/*
 * Holds the column-name strings and integer type codes shared by the contact database code. They
 * are grouped by prefix, one group per table: contacts (KEY_), external contacts (EXTERNAL_),
 * numbers, EMP_OUTBOUND_PREFIX_ rows, outbound prefixes, groups, group members, sites and voice
 * records. ContactDataHelper writes rows by putting bean fields under these names. It reads them
 * back either by name or by the position of each name in its select-column arrays. Each value is
 * used literally as a column name, so it must match the table schema exactly.
 */
package com.torbeto.mobile.ezuc.db;

public class ContactDBConst {
	
	public static final String ALL_FAKE_ID = "__ALL_FAKE_CONTACT_ID__";
	
	
	/* ****************** fields ****************** */
	public static final int CT_EMPLOYEE 	= 0;
	public static final int CT_LOCATION		= 1;
	public static final int CT_NONE			= -1;
	
	public static final int CT_CONFERENCE	= 3;
	public static final int CT_CHATROOM		= 4;
	
	/**
	 * These are the codes createGroupContactAddValues stores in the group member type column.
	 * CONTACT maps to 2 and EMPLOYEE to 1. Any other member type, including a null one, maps to 3.
	 */
	public static final int TYPE_EMPLOYEE	= 1;
	public static final int TYPE_CONTACT	= 2;
	public static final int TYPE_CHATROOM	= 3;


	/**
	 * These are the contact table columns. KEY_TYPE, KEY_EXT_FOR_SEARCH, KEY_DEPT_FOR_SEARCH and
	 * KEY_AB_SCOPE are written by ContactDataHelper but are not part of contactSelectColumns. As a
	 * result, the cursor reader never reads them back.
	 */
	public static final String KEY_JID 							= "jid";
	public static final String KEY_EMPID 						= "empId";
	public static final String KEY_TYPE 						= "type";
	public static final String KEY_SUR_NAME 					= "surName";
	public static final String KEY_GIVEN_NAME 					= "givenName";
	public static final String KEY_OTHER_NAME 					= "otherName";
	public static final String KEY_DISP_NAME 					= "dispName";
	public static final String KEY_DISP_NAME_FOR_PIN_YIN 		= "dispNameForPinYin";
	public static final String KEY_EXT_DISP_NAME 				= "extDispName";
	public static final String KEY_SITE_ID 						= "siteId";
	public static final String KEY_EXT 							= "ext";
	/**
	 * The extension list is stored as one comma-joined string, for example 101,102.
	 * KEY_EXT_FOR_SEARCH holds the same extensions joined by spaces instead, as 101 102.
	 */
	public static final String KEY_EXT_LIST 					= "extList";
	public static final String KEY_EXT_FOR_SEARCH 				= "extForSearch";
	public static final String KEY_ACCOUNT 						= "account";
	public static final String KEY_PHOTO_FLAG					= "photoFlag";
	public static final String KEY_CONTACT_COUNT	 			= "contactCount";

	public static final String KEY_PERSONAL_PHOTO 				= "personalPhoto";
	public static final String KEY_PERSONAL_PHOTO_TIMESTAMP 	= "personalPhotoTimestamp";
	public static final String KEY_CURRENT_PHOTO_TIMESTAMP 		= "currentPhotoTimestamp";
	@Deprecated
	public static final String KEY_PHOTO_SMALL_FAILED_COUNT = "sPhotoFailCount";
	public static final String KEY_EMAIL 						= "email";
	public static final String KEY_GENDER						= "gender";
	/**
	 * KEY_DEPT_FOR_SEARCH keeps only the part of this path after the last slash, so a path A/B/C
	 * is stored for searching as C.
	 */
	public static final String KEY_DEPT_NAME_PATH				= "departmentNamePath";
	public static final String KEY_DEPT_FOR_SEARCH				= "deptForSearch";
	public static final String KEY_DEPT_ID_PATH					= "departmentIdPath";
	public static final String KEY_BIRTHDAY						= "birthday";
	public static final String KEY_DISABLED						= "disabled";
	public static final String KEY_LOCKED						= "locked";
	public static final String KEY_OUTBOUND_PREFIX_ID			= "outboundPrefixId";
	/**
	 * This column is filled from the abscope argument of createContactUpdateValues, not from any
	 * field of the contact bean.
	 */
	public static final String KEY_AB_SCOPE						= "abscope";
	public static final String KEY_BIRTHDAY_HIDE_TYPE			= "birthdayHideType";
	public static final String KEY_EXTENDED_NUMBER_1 			= "extendedNumber1";
	public static final String KEY_EXTENDED_NUMBER_2 			= "extendedNumber2";
	public static final String KEY_EXTENDED_NUMBER_3 			= "extendedNumber3";
	public static final String KEY_EXTENDED_NUMBER_4 			= "extendedNumber4";


	/**
	 * These are the external contact columns. The photo, email and birthday columns of this table
	 * reuse the KEY_ names above. The external contact id also keys that contact's number rows,
	 * through EXTERANL_NUMBER_KEY_CONTACT_ID.
	 */
	public static final String EXTERNAL_ID						= "id";
	public static final String EXTERNAL_NAME					= "name";
	public static final String EXTERNAL_NAME_PIN_YIN			= "nameForPinYin";
	public static final String EXTERNAL_COMPANY					= "company";
	public static final String EXTERNAL_COMPANYTEL 				= "comapnytel";
	public static final String EXTERNAL_TITLE 					= "title";
	public static final String EXTERNAL_ORGANIZATION 			= "organization";

	/**
	 * Number rows are tied to their contact through contactJid. setNumberValue reads only the type
	 * and number columns, not this one.
	 */
	public static final String NUMBER_KEY_CONTACT_JID				= "contactJid";
	public static final String NUMBER_KEY_TYPE						= "type";
	public static final String NUMBER_KEY_NUMBER					= "number";
	@Deprecated
	public static final String NUMBER_KEY_SITE_ID					= "siteId";
	@Deprecated
	public static final String NUMBER_KEY_OUTBOUND_PREFIX_ID		= "outboundPrefixId";
	
	/**
	 * Each EMP_OUTBOUND_PREFIX_ row pairs a contact jid with a site and two prefix ids.
	 * pbxOutboundPrefixId is written from and read into the bean's site outbound prefix id.
	 */
	public static final String EMP_OUTBOUND_PREFIX_KEY_CONTACT_JID				= "contactJid";
	public static final String EMP_OUTBOUND_PREFIX_KEY_SITE_ID					= "siteId";
	public static final String EMP_OUTBOUND_PREFIX_KEY_OUTBOUND_PREFIX_ID 		= "outboundPrefixId";
	public static final String EMP_OUTBOUND_PREFIX_KEY_PBX_OUTBOUND_PREFIX_ID	= "pbxOutboundPrefixId";
	
	/**
	 * Several strings repeat across groups, such as id, siteId and name. The repeats refer to
	 * columns of different tables, so equal text here does not mean the same column.
	 */
	public static final String OUTBOUNDPREFIX_KEY_SITE_ID						= "siteId";
	public static final String OUTBOUNDPREFIX_KEY_ID 							= "id";
	public static final String OUTBOUNDPREFIX_KEY_COUNTRY_CODE					= "countryCode";
	public static final String OUTBOUNDPREFIX_KEY_PREFIX						= "prefix";
	public static final String OUTBOUNDPREFIX_KEY_MEETME_PREFIX					= "meetmePrefix";
	public static final String OUTBOUNDPREFIX_KEY_NAME_CN 						= "nameCn";
	public static final String OUTBOUNDPREFIX_KEY_NAME_EN 						= "nameEn";
	public static final String OUTBOUNDPREFIX_KEY_NAME_TW 						= "nameTw";
	public static final String OUTBOUNDPREFIX_KEY_NAME 							= "name";
	public static final String OUTBOUNDPREFIX_KEY_DEFAULT_RULE 					= "defaultRule";
	public static final String OUTBOUNDPREFIX_KEY_COUNTRY_NAME_CN 				= "countryNameCn";
	public static final String OUTBOUNDPREFIX_KEY_COUNTRY_NAME_EN 				= "countryNameEn";
	public static final String OUTBOUNDPREFIX_KEY_COUNTRY_NAME_TW 				= "countryNameTw";
	public static final String OUTBOUNDPREFIX_KEY_CITY_CODE						= "cityCode";
	public static final String OUTBOUNDPREFIX_KEY_OPTION_ORDER					= "optionOrder";
	
	/**
	 * An external contact's numbers are keyed by its numeric id rather than by a jid, which is how
	 * createNumberAddValues(LiteMyContact, ...) writes them.
	 */
	public static final String EXTERANL_NUMBER_KEY_CONTACT_ID				= "id";
	public static final String EXTERANL_NUMBER_KEY_TYPE						= "type";
	public static final String EXTERANL_NUMBER_KEY_NUMBER					= "number";
	@Deprecated
	public static final String EXTERANL_NUMBER_KEY_SITE_ID					= "siteId";
	@Deprecated
	public static final String EXTERANL_NUMBER_KEY_OUTBOUND_PREFIX_ID		= "outboundPrefixId";

	public static final String GROUP_KEY_ID						= "id";
	public static final String GROUP_KEY_NAME					= "name";
	
	/**
	 * In a group member row, id holds the member id, groupId holds the group, and type holds one
	 * of the TYPE_ codes.
	 */
	public static final String GROUP_CONTACT_KEY_ID				= "id";
	public static final String GROUP_CONTACT_KEY_GROUP_ID		= "groupId";
	public static final String GROUP_CONTACT_KEY_TYPE			= "type";
	
	public static final String SITE_KEY_ID						= "id";
	public static final String SITE_KEY_NAME					= "name";
	public static final String SITE_PREFIX						= "prefix";
	public static final String SITE_OUTBOUND_PREFIX				= "outboundPrefix";
	
	/**
	 * setVoiceValue reads the voice columns back by name, so their order in a query does not
	 * matter. FIELD_VOICE_GROUP maps to the column named type, and FIELD_VOICE_LISTEN holds the
	 * played flag.
	 */
	public static final String FIELD_VOICE_ID					= "id";
	public static final String FIELD_VOICE_BTIME				= "startTime";
	public static final String FIELD_VOICE_ETIME				= "endTime";
	public static final String FIELD_VOICE_CTYPE				= "callerType";
	public static final String FIELD_VOICE_DBID					= "callerDbId";
	public static final String FIELD_VOICE_LISTEN				= "listen";
	public static final String FIELD_VOICE_NAME					= "callerIdName";
	public static final String FIELD_VOICE_PHONE				= "callerIdNumber";
	public static final String FIELD_VOICE_SITE					= "callerSite";
	public static final String FIELD_VOICE_GROUP				= "type";
	public static final String FIELD_VOICE_URL					= "url";
	public static final String FIELD_VOICE_CHAT_PACKETID		= "chatPocketId";	
	public static final String FIELD_VOICE_READ					= "read";		
	public static final String FIELD_VOICE_OUTBOUND_TRUNK		= "outboundTrunk";
}
