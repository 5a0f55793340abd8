/*
 * Keeps the app's account, connection, permission, license, UI-state and sync settings in the
 * default SharedPreferences, with a static typed getter and setter for each. Most accessors go
 * through the generic get and put helpers near the end. A getter returns the caller's default
 * whenever the key is absent, while putString, putLong, putInt, putFloat and putStringSet delete
 * the key instead of storing null or -1, so for numbers -1 means "unset". Five static fields cache
 * values parsed from stored text (the Meetme prefix, two comma-separated employee id sets, the
 * Gson-encoded user and the extended phone column config); their setters clear or rebuild the
 * cache right after writing, relying on apply updating the in-memory values at once. Bulk methods
 * such as cleanPreferencesInfo and cleanConnectionData remove groups of keys through one editor,
 * and cleanTimestampInfoEditor writes -1 into the sync time stamp keys.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.util.MaskOptions;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and nearly every method takes a Context only so getPreferences can reach
 * the one default preferences file. Keys from all features share that file, so a new key string
 * must not collide with any constant below.
 */
public class PreferencesUtil {
    private static final String PRODUCTTYPE = "PRODUCTTYPE";
    /**
     * Key of the random UUID kept by getDeviceId; neither cleanPreferencesInfo nor
     * cleanConnectionData removes it, so the id survives both clears.
     */
    private static final String DEVICEID = "DEVICEID";
    private static final String VERSIONCODE = "VERSIONCODE";
    private static final String MACADDRESS = "MACADDRESS";

    /**
     * Cached result of getTargetMeetmePrefix, null until getMeetmePrefixOld first resolves it.
     * setMeetmePrefixOld and setSipUsePbxSite set it back to null because the chosen prefix
     * depends on both the MEETME_PREFIX list and the selected site id.
     */
    private static String mMeetmePrefix;

    private static final String APPTYPE = "APPTYPE";
    /**
     * Written together by setLoginInfo and read back by getLoginID and getLoginPWD.
     * cleanPreferencesInfo leaves these login keys in place, and cleanLoginPassword removes only
     * the password.
     */
    public static final String WEB_LOGIN_ID = "WEB_LOGIN_ID";
    public static final String WEB_LOGIN_PWD = "WEB_LOGIN_PWD";
    public static final String WEB_LOGIN_PWD_RETYPE = "WEB_LOGIN_PWD_RETYPE";

    public static final String SERVER_VERSION = "serverVersion";

    public static final String USER_ACCOUNT = "USER_ACCOUNT";
    public static final String USER_GENDER = "USER_GENDER";

    public static final String USER_ID = "USER_ID";
    public static final String USER_JID = "USER_JID";
    public static final String USER_RESOURCE = "USER_RESOURCE";
    /**
     * MODE_ENT_NO is also what getEnterpriseNoMode returns while ENTERPRISENO_MODE has never been
     * stored or was removed by passing null.
     */
    public static final String MODE_ENT_NO = "MODE_ENT_NO";
    public static final String MODE_ENT_IP = "MODE_ENT_IP";

    public static final String ENTERPRISEIP = "ENTERPRISEIP";
    public static final String ENTERPRISENO = "ENTERPRISENO";
    public static final String ENTERPRISENO_MODE = "ENTERPRISENO_MODE";

    public static final String TENANT_ID = "TENANT_ID";
    public static final String TENANT_PHOTO_TIME = "TENANT_PHOTO_TIME";
    public static final String COMPANY_NAME = "COMPANY_NAME";

    /**
     * Read through getLastChatEventId, whose -1 result for an absent key also decides the first
     * value isSyncOldChatEventDone stores.
     */
    public static final String LAST_CHAT_EVENT_ID = "LASTCHATEVENTID";
    public static final String LAST_CONTACT_LOG_ID = "LAST_CONTACT_LOG_ID";

    public static final String SYNC_OLD_CHAT_EVENT_DONE = "SYNC_OLD_CHAT_EVENT_DONE";

    public static final String VOICE_SETTING = "VOICE_SETTING";
    public static final String LANGUAGE_SETTING = "LANGUAGE_SETTING";

    public static final String ACCESS_KEY = "accessKey";

    public static final String BULLETIN_MENU_SELECTION = "BULLETIN_MENU_SELECTION";

    public static final String EMP_ABOOK_MENU_SELECTION = "EMP_ABOOK_MENU_SELECTION";

    /**
     * Private flag keys reachable only through setBulletinApiEnabled, setLiteEventLogEnabled and
     * their getters, which read false when unset; cleanPreferencesInfo removes both.
     */
    private static final String FUNCTION_BILLETIN_ENABLED = "FUNCTION_BILLETIN_ENABLED";
    private static final String FUNCTION_LITE_EVENT_LOG_ENABLED = "FUNCTION_LITE_EVENT_LOG_ENABLED";

    /**
     * Time stamp keys, each read as -1 by getTimeStamp when absent. cleanTimestampInfoEditor
     * writes -1 into every key from here through KEY_FETCH_PUNCH_DELETED_LIST_TIMESTAMP except the
     * two customer service category keys, so a new time stamp key must be added there to be reset
     * as well.
     */
    public static final String KEY_GET_EMPLOYEE_LIST_TIMESTAMP = "employee.getEmployeeList.TimeStamp.20200730";
    public static final String KEY_GET_DELETED_JID_LIST_TIMESTAMP = "employee.getDeletedJidList.TimeStamp";
    public static final String KEY_GET_LOCATION_TIMESTAMP = "employee.getLocation.TimeStamp";
    public static final String KEY_GET_MY_CONTACT_LIST_TIMESTAMP = "contact.getMyContactList.TimeStamp";
    public static final String KEY_GET_MY_GROUP_LIST_TIMESTAMP = "group.getMyGroupListNew.TimeStamp";
    public static final String KEY_GET_PLAYED_CAHT_EVENT_LIST_TIMESTAMP = "chat.getPlayedChatEventList.TimeStamp";
    public static final String KEY_GET_PUBLISH_BULLETIN_LIST_TIMESTAMP = "bulletin.getPublishBulletinList.TimeStamp";
    public static final String KEY_GET_SUPPRESS_BULLETIN_LIST_TIMESTAMP = "bulletin.getSuppressBulletinList.TimeStamp";
    public static final String KEY_GET_BULLETIN_READ_COUNT_LIST_TIMESTAMP = "bulletin.getBulletinReadCountList.TimeStamp";
    public static final String KEY_GET_API_USER_LIST_TIMESTAMP = "apiUser.getApiUserList.TimeStamp";
    public static final String KEY_GET_DELETED_API_USER_LIST_TIMESTAMP = "apiUser.getDeletedApiUserList.TimeStamp";

    public static final String KEY_GET_DELETE_CONTACT_LIST_TIMESTAMP = "contact.getDeletedContactList.TimeStamp";
    public static final String KEY_GET_DELETE_GROUP_LIST_TIMESTAMP = "contact.getDeletedGroupList.TimeStamp";
    public static final String KEY_GET_CHAT_MESSAGE_READER_INFO_TIMESTAMP = "contact.getChatMessageReaderInfo.TimeStamp";
    public static final String KEY_GET_CHAT_ROOM_INFO_TIMESTAMP = "contact.getChatRoomInfo.TimeStamp";
    public static final String KEY_GET_RECALL_INFO_TIMESTAMP = "contact.getRecallInfo.TimeStamp";

    public static final String KEY_GET_VOICE_MESSAGE_AND_PERSONAL_LIST_TIMESTAMP = "record.listVoiceMessageAndPersonalReocrd.TimeStamp";
    public static final String KEY_GET_DELETED_VM_AND_PR_LIST_TIMESTAMP = "record.getDeletedVMAndPRList.TimeStamp";

    public static final String KEY_GET_FAX_DOC_TIMESTAMP = "fax.getFaxDocList.TimeStamp";
    public static final String KEY_GET_FAX_DOC_DELETED_TIMESTAMP = "fax.getFaxDocDeletedList.TimeStamp";
    public static final String KEY_GET_FAX_USED_TIMESTAMP = "fax.init.TimeStamp";
    public static final String KEY_GET_CUSTOMER_LIST_TIMESTAMP = "customer.getCustomerList.TimeStamp";
    /**
     * These two customer service category keys are touched by neither cleanTimestampInfoEditor nor
     * cleanPreferencesInfo, so their values outlive both clears.
     */
    public static final String CUSTOMER_SERVICE_CATEGORY_TIME_STAMP = "customer.service.cotegory.timestamp";
    public static final String CUSTOMER_SERVICE_CATEGORY = "customer.service.cotegory";
    public static final String KEY_FETCH_PUNCH_INFO_TIMESTAMP = "punch.fetchPunchInfoTimeStamp";
    public static final String KEY_FETCH_PUNCH_DELETED_LIST_TIMESTAMP = "punch.fetchPunchDeletedListTimeStamp";

    /**
     * needsAddressBookInit checks only whether this key is present, so storing either true or
     * false marks the address book scope as initialized. cleanPreferencesInfo removes it together
     * with the two employee id lists below.
     */
    public static final String KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY = "ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY";
    public static final String KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST = "ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST";
    public static final String KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST = "ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST";
    /**
     * Unlike the other three scope keys, this one is a time stamp, reset to -1 by
     * cleanTimestampInfoEditor.
     */
    public static final String KEY_ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP = "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP";

    /**
     * Geocoder choices stored as ints by setGeocoderType. getGeocoderType returns
     * GEOCODER_TYPE_AUTO when the key is absent, including after a -1 was passed and putInt
     * removed it.
     */
    public static final int GEOCODER_TYPE_AUTO = 0;
    public static final int GEOCODER_TYPE_BUILT_IN = 1;
    public static final int GEOCODER_TYPE_GOOGLE = 2;
    public static final int GEOCODER_TYPE_AMAP = 3;

    /**
     * Map choices for setMapType; the values skip 2, and an absent key reads back as
     * MAP_TYPE_AUTO.
     */
    public static final int MAP_TYPE_AUTO = 0;
    public static final int MAP_TYPE_GOOGLE = 1;
    public static final int MAP_TYPE_AMAP = 3;

    /**
     * Holds the int id of an AuthOption, which getAuthOption converts back.
     */
    public static final String AUTH_OPTION = "AUTH_OPTION";
    public static final String PASSWORD_EXPIRED_TYPE = "PASSWORD_EXPIRED_TYPE";
    public static final String PASSWORD_EXPIRED_DAYS = "PASSWORD_EXPIRED_DAYS";
    public static final String PASSWORD_EXPIRED_POP_DONE = "PASSWORD_EXPIRED_POP_DONE";

    /**
     * Counter that addInitialPermissionCheckDone raises by one per call, starting from 0 when
     * absent.
     */
    public static final String INIT_PERMISSION_CHECK_DONE_COUNT = "INIT_PERMISSION_CHECK_DONE_COUNT";

    /**
     * Despite sitting among the time stamps, this key is a flag. isAddressBookSyncDone is true
     * only when it holds exactly 1, and cleanTimestampInfoEditor and setAddressBookSyncUndone turn
     * it back to -1 or absent.
     */
    public static final String KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK = "KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK.20200730";

    public static final String LOGIN_SESSION_ID = "LOGIN_SESSION_ID";
    public static final String SIP_USE_PBX_SITE = "SIP_USE_PBX_SITE";
    public static final String SIP_MY_PBX_SITE_LIST = "SIP_MY_PBX_SITE_LIST";

    public static final String PERMISSION_CALL_TRANSFER_CONFIG = "PERMISSION_CALL_TRANASFER_CONFIG";

    public static final String PERMISSION_CHAT_ACTION = "PERMISSION_CHAT";
    public static final String PERMISSION_CHAT_PHOTO_ACTION = "PERMISSION_CHAT_PHOTO_ACTION";
    public static final String PERMISSION_CHAT_VIDEO_ACTION = "PERMISSION_CHAT_VIDEO_ACTION";
    public static final String PERMISSION_CHAT_FILE_ACTION = "PERMISSION_CHAT_FILE_ACTION";
    public static final String PERMISSION_PHOTO_EDIT = "PERMISSION_PHOTO_EDIT";
    public static final String PERMISSION_ADD_TO_INBOUND_BLACKLIST = "PERMISSION_ADD_TO_INBOUND_BLACKLIST";
    public static final String PERMISSION_OUTBOUND_PREFIX_EDIT = "PERMISSION_OUTBOUND_PREFIX_EDIT";
    public static final String PERMISSION_FUZZY_OUTBOUND_NUMBER = "PERMISSION_FUZZY_OUTBOUND_NUMBER";
    public static final String PERMISSION_FAX_ENABLED = "PERMISSION_FAX_ENABLED";
    public static final String PERMISSION_CHECK_RECORDING = "PERMISSION_CHECK_RECORDING";
    public static final String PERMISSION_PUNCH_ENABLED = "PERMISSION_PUNCH_ENABLED";

    public static final String CHECK_RECORDING = "checkRecording";

    public static final String LICENSE_PHONECALL = "LICENSE_VOICE";
    public static final String LICENSE_CONFERENCE = "LICENSE_CONFERENCE";
    public static final String LICENSE_RECORDING = "LICENSE_RECORDING";
    public static final String LICENSE_VIDEOCALL = "LICENSE_VIDEOCALL";

    public static final String VIDEO_CALL_ENABLED = "VIDEO_CALL_ENABLED";

    /**
     * SIP settings stored as strings by setSipPhoneInfo. getSipPort, getSipTlsPort and
     * getSipExternalPort parse the three port keys to int, and cleanSipPhoneInfo removes exactly
     * these seven keys.
     */
    public static final String SIP_USER_NAME = "SIP_USER_NAME";
    public static final String SIP_PWD = "SIP_PWD";
    public static final String SIP_REALM = "SIP_REALM";
    public static final String SIP_REALM_EXTERNAL = "SIP_REALM_EXTERNAL";
    public static final String SIP_PORT = "SIP_PORT";
    public static final String SIP_TLS_PORT = "SIP_TLS_PORT";
    public static final String SIP_EXTERNAL_PORT = "SIP_EXTERNAL_PORT";
    public static final String LOGIN_DEVICES = "LOGIN_DEVICES";

    public static final String MAP_TYPE = "MAP_TYPE";
    public static final String GEOCODER_TYPE = "GEOCODER_TYPE";
    public static final String ENABLEPSENSOR = "ENABLEPSENSOR";

    public static final String ENABLE_CONF_AUTOMUTE = "ENABLE_CONF_AUTOMUTE";
    public static final String ENABLE_AUTO_HEANDSFREE = "ENABLE_AUTO_HEANDSFREE";
    public static final String CONF_MUTE_FIRST_TIME = "CONF_MUTE_FIRST_TIME";

    public static final String MULTI_LOGIN_ALERT_FLAG = "MULTI_LOGIN_ALERT_FLAG";
    public static final String UCRMCHECKTIME = "UCRMCHECKTIME";

    public static final String VOCIEMESSAGE_WITHEARPHONE = "VOCIEMESSAGE_WITHEARPHONE";

    public static final String LOGOUTREASON = "LOGOUTREASON";

    /**
     * Holds the Gson JSON of the LiteContact written by setUserInfo; getUserInfo parses it once
     * into cacheUserInfo.
     */
    public static final String USER_INFO = "USER_INFO";

    public static final String SERVERIPLIST = "SERVERIPLIST_20230414";

    public static final String LICENSE_PUNCH_SERVICE = "LICENSE_PUNCH_SERVICE";

    public static final String LICENSE_OUTBOUND_CALL_BLOCKED = "LICENSE_OUTBOUND_CALL_BLOCKED";

    public static final String DEVICE_INFO = "DEVICE_INFO";

    public static final String DOWNLOADID = "downloadid";
    public static final String DOWNLOADSIZE = "downloadsize";

    public static final String POS_REMOTE_VIDEO_X = "POS_REMOTE_VIDEO_X";
    public static final String POS_REMOTE_VIDEO_Y = "POS_REMOTE_VIDEO_Y";

    public static final String PUNCH_WORK_STATIONS = "PUNCH_WORK_STATIONS";
    public static final String PUNCH_SYSTEM_TIMES = "PUNCH_SYSTEM_TIMES";
    public static final String PUNCH_REMINDER_FLAG = "PUNCH_REMINDER_FLAG";

    public static final String TEST_MODE = "TEST_MODE";

    /**
     * Picks the Meetme prefix for the selected PBX site from MEETME_PREFIX, which holds a JSON
     * array of objects with string fields siteId and meetmePrefix. The first entry's prefix is the
     * fallback, and any entry whose siteId equals getSipUsePbxSite replaces it. Example:
     * [{"siteId":"3","meetmePrefix":"7"},{"siteId":"5","meetmePrefix":"9"}] gives "9" when site 5
     * is selected and "7" when no site is stored (-1); a blank result falls back to "8".
     */
    private static String getTargetMeetmePrefix(Context context) {
        String json = getString(context, MEETME_PREFIX, "");
        // A blank or absent list skips parsing entirely, leaving targetPrefix null so the method
        // returns the "8" fallback.
        boolean isPrefixSet = StringUtils.isNotBlank(json);
        String targetPrefix = null;

        if (isPrefixSet) {
            long targetSiteId = getSipUsePbxSite(context);
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject siteInfo = jsonArray.getJSONObject(i);
                    if (siteInfo != null) {
                        String prefix = siteInfo.has("meetmePrefix") ? siteInfo.getString("meetmePrefix") : null;
                        String siteId = siteInfo.has("siteId") ? siteInfo.getString("siteId") : null;
                        // Entry 0 seeds the result, so a list without any matching siteId still
                        // yields a prefix.
                        if (i == 0) {
                            targetPrefix = prefix;
                        }
                        // The loop never breaks, so if several entries share the selected siteId
                        // the last one wins. An entry without a siteId can only serve as the
                        // index-0 fallback.
                        if (siteId != null && targetSiteId == Long.parseLong(siteId)) {
                            targetPrefix = prefix;
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any parse failure, including a non-numeric siteId rejected by Long.parseLong,
                // ends the loop here; whatever prefix was chosen before the failure is still used.
                Log.e("PreferencesUtil", ex.getLocalizedMessage(), ex);
            }
        }

        // 避免因為有 siteId 但是找不到對應的
        if (StringUtils.isNotBlank(targetPrefix)) {
            return targetPrefix;
        }
        return "8";   // 如果沒有值就直接返回預設為 8
    }

    /**
     * Every accessor resolves this same default SharedPreferences file, so values are visible
     * across the whole app process.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Removes the tenant, server address, office flags, Meetme list, secure type and auth option
     * in one editor while the user and login keys stay. The removed values then read back as their
     * getters' defaults, such as "" for getHost and 8443 for getExternalPort.
     */
    public static void cleanConnectionData(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(PreferencesUtil.TENANT_ID);
        editor.remove(PreferencesUtil.MEETME_PREFIX);
        editor.remove(PreferencesUtil.TENANT_APP_BACKGROUND_TIMESTAMP);
        editor.remove(PreferencesUtil.WEB_HOST);
        editor.remove(PreferencesUtil.IN_OFFICE_FLAG);
        editor.remove(PreferencesUtil.IN_OFFICE_PBX_FLAG);
        editor.remove(PreferencesUtil.UCRM_EXTERNAL_IP);
        editor.remove(PreferencesUtil.UCRM_EXTERNAL_PORT);
        editor.remove(PreferencesUtil.INTERNET_SECURE_TYPE);
        editor.remove(PreferencesUtil.AUTH_OPTION);
        // apply changes the in-memory values at once and writes to disk later, so all the removals
        // become visible together.
        editor.apply();
    }

    public static final String WEB_HOST = "WEB_HOST";
    public static final String IN_OFFICE_FLAG = "IN_OFFICE_FLAG";
    public static final String IN_OFFICE_PBX_FLAG = "IN_OFFICE_PBX_FLAG";
    public static final String UCRM_EXTERNAL_IP = "UCRM_EXTERNAL_IP";
    public static final String UCRM_EXTERNAL_PORT = "UCRM_EXTERNAL_PORT";
    public static final String LAST_VERSION_CODE_SAVED = "LAST_VERSION_CODE_SAVED";
    public static final String LAST_VERSION_NOTICE_TIME = "LAST_VERSION_NOTICE_TIME";
    public static final String LAST_VERSION_NOTICE_NAME = "LAST_VERSION_NOTICE_NAME";
    public static final String LOGOUT_FLAG = "LOGOUT_FLAG";

    //是否開啓前景服務標記
    public static final String START_FOREGROUND_FLAG = "START_FOREGROUND_FLAG_v2";

    public static final String FORCE_EXTERNAL_IP_FLAG = "FORCE_EXTERNAL_IP_FLAG";

    public static final String TENANT_APP_BACKGROUND_TIMESTAMP = "TENANT_APP_BACKGROUND_TIMESTAMP";

    public static final String OUTBOUND_FILTER_ENABLED = "OUTBOUND_FILTER_ENABLED";

    /**
     * True when the scope flag has not been stored since install or the last cleanPreferencesInfo;
     * a null SharedPreferences also counts as needing init.
     */
    public static boolean needsAddressBookInit(Context context) {
        SharedPreferences sp = getPreferences(context);
        return sp == null || (!sp.contains(KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY));
    }

    /**
     * Defaults to true, so an uninitialized scope behaves as the whole company.
     */
    public static boolean isAddressBookScopeWholeCompany(Context context) {
        return getBoolean(context, KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY, true);
    }

    public static void setAddressBookScopeWholeCompany(Context context, boolean flag) {
        putBoolean(context, KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY, flag);
    }

    /**
     * Parsed cache of KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST; null means the next getter call
     * re-reads and re-parses the stored string.
     */
    private static Set<Long> scopeEmpSet;

    /**
     * Parses the stored comma-separated ids once and keeps the resulting set. Example: "12, 34,x"
     * yields {12, 34}, with "x" logged and skipped; a blank or absent value yields an empty set,
     * which is cached too. Callers get the cached instance itself, so changes they make to it
     * persist in memory until the setter clears the cache.
     */
    public static Set<Long> getAddressBookScopeEmpList(Context context) {
        if (null == scopeEmpSet) {
            String list = getString(context, KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST, "");
            Set<Long> empIdSet = new HashSet<>();
            if (StringUtils.isNotBlank(list)) {
                String[] empIdList = list.split(",");
                for (String empId : empIdList) {
                    try {
                        // trim lets ids separated by ", " parse; each bad piece is skipped on its
                        // own without losing the rest.
                        empIdSet.add(Long.parseLong(empId.trim()));
                    }
                    catch (Throwable w) {
                        Log.e("WebAgent", "ERROR:" + w.getMessage(), w);
                    }
                }
            }
            scopeEmpSet = empIdSet;
        }
        return scopeEmpSet;
    }

    /**
     * Joins the ids with commas in the set's iteration order, so {5, 9} becomes "5,9". A null or
     * empty set stores "", which the getter reads back as an empty set; the key is not removed.
     */
    public static void setAddressBookScopeEmpList(Context context, Set<Long> set) {
        StringBuilder buffer = new StringBuilder();
        if (null != set) {
            Long[] ids = set.toArray(new Long[0]);
            for (int i = 0; i < ids.length; i++) {
                if (i != 0) {
                    buffer.append(",");
                }
                buffer.append(ids[i]);
            }
        }
        putString(context, KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST, buffer.toString());
        // Dropping the cache after the write makes the next getAddressBookScopeEmpList parse the
        // new string. apply has already updated the in-memory value, so the re-read sees it.
        scopeEmpSet = null;
    }

    public static boolean isAddressBookScopeEmp(Context context, Long empId) {
        // Looks the id up in the cached set, loading it first if needed; a null empId is never in
        // the set and gives false.
        return getAddressBookScopeEmpList(context).contains(empId);
    }

    /**
     * Same caching scheme as scopeEmpSet, for KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST.
     */
    private static Set<Long> extraEmpSet;

    /**
     * Mirrors getAddressBookScopeEmpList on the extra-employee key: blank text gives an empty
     * cached set, and unparsable ids are logged and skipped.
     */
    public static Set<Long> getAddressBookExtraEmpList(Context context) {
        if (null == extraEmpSet) {
            String list = getString(context, KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST, "");
            Set<Long> empIdSet = new HashSet<>();
            if (StringUtils.isNotBlank(list)) {
                String[] empIdList = list.split(",");
                for (String empId : empIdList) {
                    try {
                        empIdSet.add(Long.parseLong(empId.trim()));
                    }
                    catch (Throwable w) {
                        Log.e("WebAgent", "ERROR:" + w.getMessage(), w);
                    }
                }
            }
            extraEmpSet = empIdSet;
        }
        return extraEmpSet;
    }

    /**
     * Serializes like setAddressBookScopeEmpList and clears extraEmpSet so the next read
     * re-parses.
     */
    public static void setAddressBookExtraEmpList(Context context, Set<Long> set) {
        StringBuilder buffer = new StringBuilder();
        if (null != set) {
            Long[] ids = set.toArray(new Long[0]);
            for (int i = 0; i < ids.length; i++) {
                if (i != 0) {
                    buffer.append(",");
                }
                buffer.append(ids[i]);
            }
        }
        putString(context, KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST, buffer.toString());
        extraEmpSet = null;
    }

    public static boolean isAddressBookExtraEmp(Context context, Long empId) {
        return getAddressBookExtraEmpList(context).contains(empId);
    }

    /**
     * Stores the raw voice configuration JSON; a null argument removes the key, after which
     * isDndOn reads false.
     */
    public static void saveVoiceSetting(Context context, String voiceSetting) {
        Log.i("PreferencesUtil", "SET VOICE_SETTING ...." + voiceSetting);
        putString(context, VOICE_SETTING, voiceSetting);
    }

    public static String getVoiceSetting(Context context) {
        return getString(context, VOICE_SETTING, null);
    }

    /**
     * Parses the stored voice JSON on every call and returns its dndFlag. Example:
     * {"dndFlag":true} gives true. An absent setting, a missing dndFlag, malformed JSON, or a
     * dndFlag that JSONObject.getBoolean cannot read as a boolean all give false.
     */
    public static boolean isDndOn(Context context) {
        String voiceConfig = getVoiceSetting(context);
        if (voiceConfig != null) {
            try {
                JSONObject jsonObject = new JSONObject(voiceConfig);
                if (jsonObject.has("dndFlag")) {
                    return jsonObject.getBoolean("dndFlag");
                }
            }
            catch (JSONException je) {
                Log.e("DataChangeEventManager", " UPDATE_VOICECONFIG_EVENT :", je);
            }
        }
        return false;
    }

    /**
     * Removes the signed-in user's profile, permissions, licenses, SIP credentials, UI toggles and
     * sync markers in one editor. It then resets the time stamp keys in that same editor, so a
     * single apply publishes everything. Keys left alone include the login id and password, the
     * device id, the tenant id, the host and enterprise settings, and the api level.
     */
    public static void cleanPreferencesInfo(Context context) {
        // Dropping the cached user first keeps getUserInfo from returning the profile whose
        // USER_INFO key is removed below.
        cacheUserInfo = null;
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(COMPANY_NAME);
        editor.remove(TENANT_PHOTO_TIME);
        editor.remove(SERVER_VERSION);

        editor.remove(USER_GENDER);
        editor.remove(USER_ID);
        editor.remove(USER_JID);
        editor.remove(USER_ACCOUNT);
        editor.remove(USER_RESOURCE);
        editor.remove(USER_INFO);

        editor.remove(LANGUAGE_SETTING);
        editor.remove(VOICE_SETTING);
        editor.remove(ACCESS_KEY);

        editor.remove(DEVICE_INFO);

        editor.remove(MEETME_SHOW_JOIN_INFO);

        // Address book toggle info
        editor.remove(GENERAL_BOOK_COLLAPSE_INFO);
        editor.remove(COMPANY_ADDRESSBOOK_EXPAND_INFO);
        editor.remove(ORG_ADDRESSBOOK_EXPAND_INFO);
        editor.remove(STATUS_ADDRESSBOOK_EXPAND_INFO);
        editor.remove(PHONE_ADDRESSBOOK_EXPAND_INFO);
        editor.remove(MY_ADDRESSBOOK_EXPAND_INFO);

        editor.remove(VOICEMAIL_GROUP_EXPAND_INFO);
        editor.remove(RECORDING_GROUP_EXPAND_INFO);
        editor.remove(IS_MAKE_CALL_RING_ME);

        editor.remove(PERMISSION_CALL_TRANSFER_CONFIG);
        editor.remove(PERMISSION_CHAT_ACTION);
        editor.remove(PERMISSION_CHAT_PHOTO_ACTION);
        editor.remove(PERMISSION_CHAT_VIDEO_ACTION);
        editor.remove(PERMISSION_CHAT_FILE_ACTION);
        editor.remove(PERMISSION_PHOTO_EDIT);
        editor.remove(PERMISSION_ADD_TO_INBOUND_BLACKLIST);
        editor.remove(PERMISSION_OUTBOUND_PREFIX_EDIT);
        editor.remove(PERMISSION_FUZZY_OUTBOUND_NUMBER);
        editor.remove(PERMISSION_FAX_ENABLED);
        editor.remove(PERMISSION_CHECK_RECORDING);
        editor.remove(PERMISSION_PUNCH_ENABLED);

        editor.remove(LICENSE_CONFERENCE);
        editor.remove(LICENSE_RECORDING);
        editor.remove(LICENSE_VIDEOCALL);
        editor.remove(LICENSE_PUNCH_SERVICE);
        editor.remove(LICENSE_OUTBOUND_CALL_BLOCKED);

        editor.remove(FILE_UPLOAD_UPPER_LIMIT);
        editor.remove(TEXT_UPLOAD_UPPER_LIMIT);

        editor.remove(VIDEO_CALL_ENABLED);

        editor.remove(LOGIN_SESSION_ID);

        editor.remove(SIP_USER_NAME);
        editor.remove(SIP_PWD);
        editor.remove(SIP_REALM);
        editor.remove(SIP_REALM_EXTERNAL);
        editor.remove(SIP_PORT);
        editor.remove(SIP_TLS_PORT);
        editor.remove(SIP_EXTERNAL_PORT);

        editor.remove(SIP_MY_PBX_SITE_LIST);
        editor.remove(SIP_USE_PBX_SITE);

        editor.remove(LOGIN_DEVICES);

        editor.remove(MAP_TYPE);

        editor.remove(VOCIEMESSAGE_WITHEARPHONE);
        editor.remove(ENABLEPSENSOR);

        editor.remove(ENABLE_CONF_AUTOMUTE);
        editor.remove(ENABLE_AUTO_HEANDSFREE);
        editor.remove(CONF_MUTE_FIRST_TIME);

        editor.remove(MULTI_LOGIN_ALERT_FLAG);

        editor.remove(UCRMCHECKTIME);

        editor.remove(LOGOUTREASON);

        //最後版本
        editor.remove(LAST_VERSION_NOTICE_TIME);
        editor.remove(LAST_VERSION_CODE_SAVED);
        editor.remove(LAST_VERSION_NOTICE_NAME);

        //公告選單
        editor.remove(BULLETIN_MENU_SELECTION);

        //員工地址簿選單
        editor.remove(EMP_ABOOK_MENU_SELECTION);

        // 同步舊資料
        editor.remove(PreferencesUtil.SYNC_OLD_CHAT_EVENT_DONE);
        editor.remove(PreferencesUtil.LAST_CHAT_EVENT_ID);

        // 同步通訊記錄
        editor.remove(PreferencesUtil.LAST_CONTACT_LOG_ID);

        editor.remove(SYNC_DATA_DAYS_COUNT);
        editor.remove(SYNC_DATA_CURRENT_TIME);
        // Removing the scope flag makes needsAddressBookInit report true again.
        editor.remove(KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY);
        editor.remove(KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST);
        editor.remove(KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST);

        editor.remove(FUNCTION_BILLETIN_ENABLED);
        editor.remove(FUNCTION_LITE_EVENT_LOG_ENABLED);

        // 號碼遮碼
        editor.remove(NUM_MASK_PREFER_PREFIX);
        editor.remove(NUM_MASK_PREFER_SUFFIX);
        editor.remove(NUM_MASK_MIN_MASKED_RATIO);
        editor.remove(NUM_MASK_CHAR);

        editor.remove(CHAT_MSG_RECALL_DEADLINE);
        editor.remove(CLIENT_APP_DEPT_MODE);
        editor.remove(KEY_POWER_OPT_QUESTION_TIME);

        editor.remove(EMP_EXTENDED_SYS_PHONE_CONFIG);

        editor.remove(AUTH_OPTION);
        editor.remove(PASSWORD_EXPIRED_TYPE);
        editor.remove(PASSWORD_EXPIRED_DAYS);
        editor.remove(PASSWORD_EXPIRED_POP_DONE);
        editor.remove(INIT_PERMISSION_CHECK_DONE_COUNT);

        editor.remove(KEY_FAX_ON_TOP);
        editor.remove(KEY_EXTERNAL_PHONE_ON_TOP);

        editor.remove(OUTBOUND_FILTER_ENABLED);

        editor.remove(MOBILE_SRTP_USED);
        // 自動掛斷
        editor.remove(AUTO_HANGUP_ENABLED);
        editor.remove(AUTO_HANGUP_TIMEOUT_SEC);

        editor.remove(PUNCH_WORK_STATIONS);
        editor.remove(PUNCH_SYSTEM_TIMES);
        editor.remove(PUNCH_REMINDER_FLAG);

        // The time stamp resets join this editor, so they are written in the same apply instead of
        // a second one.
        cleanTimestampInfoEditor(editor);

        editor.apply();
    }

    /**
     * Resets only the time stamps, leaving every other key as it is.
     */
    public static void cleanTimestampInfo(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        cleanTimestampInfoEditor(editor);
        editor.apply();
    }

    /**
     * Resets just the three bulletin time stamps to -1 in one apply, a narrower version of
     * cleanTimestampInfoEditor.
     */
    public static void cleanBulletinTimestamp(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(KEY_GET_PUBLISH_BULLETIN_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_SUPPRESS_BULLETIN_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_BULLETIN_READ_COUNT_LIST_TIMESTAMP, -1);
        editor.apply();
    }

    /**
     * Writes -1 through the raw editor, so the keys end up holding -1 instead of being removed as
     * putLong would do; getTimeStamp reads -1 either way. The caller owns the editor and must
     * apply or commit it. The employee import flag is also set to -1, so isAddressBookSyncDone
     * turns false.
     */
    public static void cleanTimestampInfoEditor(SharedPreferences.Editor editor) {
        editor.putLong(KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK, -1);

        editor.putLong(KEY_GET_EMPLOYEE_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_DELETED_JID_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_LOCATION_TIMESTAMP, -1);
        editor.putLong(KEY_GET_MY_CONTACT_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_MY_GROUP_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_PLAYED_CAHT_EVENT_LIST_TIMESTAMP, -1);

        editor.putLong(KEY_GET_DELETE_CONTACT_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_DELETE_GROUP_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_CHAT_MESSAGE_READER_INFO_TIMESTAMP, -1);
        editor.putLong(KEY_GET_CHAT_ROOM_INFO_TIMESTAMP, -1);

        editor.putLong(KEY_GET_VOICE_MESSAGE_AND_PERSONAL_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_DELETED_VM_AND_PR_LIST_TIMESTAMP, -1);

        editor.putLong(KEY_GET_PUBLISH_BULLETIN_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_SUPPRESS_BULLETIN_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_BULLETIN_READ_COUNT_LIST_TIMESTAMP, -1);

        editor.putLong(KEY_GET_API_USER_LIST_TIMESTAMP, -1);
        editor.putLong(KEY_GET_DELETED_API_USER_LIST_TIMESTAMP, -1);

        editor.putLong(KEY_ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP, -1);
        editor.putLong(KEY_GET_FAX_DOC_TIMESTAMP, -1);
        editor.putLong(KEY_GET_FAX_DOC_DELETED_TIMESTAMP, -1);
        editor.putLong(KEY_GET_FAX_USED_TIMESTAMP, -1);

        editor.putLong(KEY_GET_CUSTOMER_LIST_TIMESTAMP, -1);

        editor.putLong(KEY_GET_RECALL_INFO_TIMESTAMP, -1);

        editor.putLong(KEY_FETCH_PUNCH_INFO_TIMESTAMP, -1);
        editor.putLong(KEY_FETCH_PUNCH_DELETED_LIST_TIMESTAMP, -1);
    }

    public static boolean isAddressBookSyncDone(Context context) {
        // Only a stored 1 counts; an absent key reads as -1 through getTimeStamp.
        return getTimeStamp(context, KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK) == 1;
    }

    public static void setAddressBookSyncDone(Context context) {
        setTimeStamp(context, KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK, 1L);
    }

    /**
     * Passing -1 makes putLong remove the key; it still reads as -1 afterward.
     */
    public static void setAddressBookSyncUndone(Context context) {
        setTimeStamp(context, KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK, -1L);
    }

    /**
     * Adds one value to a stored string set by copying it first. The set instance returned by
     * getStringSet must not be modified in place, and edits made to it directly may never be
     * persisted. Adding a value already present still writes an unchanged copy.
     */
    private static void handleAddToSet(Context context, String key, String value) {
        Set<String> oldExpandData = getStringSet(context, key, new HashSet<String>());
        Set<String> newExpandData = new HashSet<>(oldExpandData);
        newExpandData.add(value);
        putStringSet(context, key, newExpandData);
    }

    /**
     * Removes one value through a copy, for the same reason as handleAddToSet. Removing the last
     * value stores an empty set and does not delete the key, because putStringSet removes only on
     * null.
     */
    private static void handleRemoveFromSet(Context context, String key, String value) {
        Set<String> oldExpandData = getStringSet(context, key, new HashSet<String>());
        Set<String> newExpandData = new HashSet<>(oldExpandData);
        newExpandData.remove(value);
        putStringSet(context, key, newExpandData);
    }

    // Address book show status
    public static final String GENERAL_BOOK_COLLAPSE_INFO = "GENERAL_BOOK_COLLAPSE_INFO";

    /**
     * In this collapse list, membership means collapsed, the opposite of the expand lists below.
     */
    public static void removeFromGeneralBookCollapseList(Context context, String empNo) {
        handleRemoveFromSet(context, GENERAL_BOOK_COLLAPSE_INFO, empNo);
    }

    public static void addToGeneralBookCollapseList(Context context, String empNo) {
        handleAddToSet(context, GENERAL_BOOK_COLLAPSE_INFO, empNo);
    }

    /**
     * Absent or empty means no group is collapsed; otherwise the empNo must be in the set.
     */
    public static boolean isGeneralBookGroupCollapsed(Context context, String empNo) {
        Set<String> checkSet = getStringSet(context, GENERAL_BOOK_COLLAPSE_INFO, null);
        if (checkSet == null || checkSet.isEmpty()) {
            return false;
        }
        return checkSet.contains(empNo);
    }

    public static final String VOICEMAIL_GROUP_EXPAND_INFO = "VOICEMAIL_GROUP_EXPAND_INFO";

    /**
     * Stored as one boolean despite the key name, and false when unset.
     */
    public static boolean isVoicemailGroupCollapsed(Context context) {
        return getBoolean(context, VOICEMAIL_GROUP_EXPAND_INFO, false);
    }

    /**
     * The argument is written as-is, so passing true makes isVoicemailGroupCollapsed return true.
     */
    public static void setVoicemailGroupCollapsed(Context context, boolean expand) {
        putBoolean(context, VOICEMAIL_GROUP_EXPAND_INFO, expand);
    }

    public static final String RECORDING_GROUP_EXPAND_INFO = "RECORDING_GROUP_EXPAND_INFO";

    public static boolean isRecordingGroupCollapsed(Context context) {
        return getBoolean(context, RECORDING_GROUP_EXPAND_INFO, false);
    }

    public static void setRecordingGroupCollapsed(Context context, boolean expand) {
        putBoolean(context, RECORDING_GROUP_EXPAND_INFO, expand);
    }

    /**
     * In this and the following expand lists, membership means expanded, so the collapsed getters
     * negate it.
     */
    public static final String COMPANY_ADDRESSBOOK_EXPAND_INFO = "COMPANY_ADDRESSBOOK_EXPAND_INFO";

    public static void removeFromCompanyAddressBookExpandList(Context context, String empNo) {
        handleRemoveFromSet(context, COMPANY_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    public static void addToCompanyAddressBookExpandList(Context context, String empNo) {
        handleAddToSet(context, COMPANY_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    /**
     * Example: with the set {"A12"}, empNo "A12" gives false (expanded) and "B7" gives true. An
     * absent or empty set reports every group as collapsed.
     */
    public static boolean isCompanyAddressBookGroupCollapsed(Context context, String empNo) {
        Set<String> checkSet = getStringSet(context, COMPANY_ADDRESSBOOK_EXPAND_INFO, new HashSet<String>());
        if (checkSet == null || checkSet.isEmpty()) {
            return true;
        }
        return !checkSet.contains(empNo);
    }

    public static final String ORG_ADDRESSBOOK_EXPAND_INFO = "ORG_ADDRESSBOOK_EXPAND_INFO";

    public static void removeFromOrgAddressBookExpandList(Context context, String empNo) {
        handleRemoveFromSet(context, ORG_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    public static void addToOrgAddressBookExpandList(Context context, String empNo) {
        handleAddToSet(context, ORG_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    /**
     * Org address book groups follow the same expanded-set rule: an absent or empty set means
     * every group reads collapsed.
     */
    public static boolean isOrgAddressBookGroupCollapsed(Context context, String empNo) {
        Set<String> checkSet = getStringSet(context, ORG_ADDRESSBOOK_EXPAND_INFO, new HashSet<String>());
        if (checkSet == null || checkSet.isEmpty()) {
            return true;
        }
        return !checkSet.contains(empNo);
    }

    public static final String STATUS_ADDRESSBOOK_EXPAND_INFO = "STATUS_ADDRESSBOOK_EXPAND_INFO";

    public static void removeFromStatusAddressBookExpandList(Context context, String empNo) {
        handleRemoveFromSet(context, STATUS_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    public static void addToStatusAddressBookExpandList(Context context, String empNo) {
        handleAddToSet(context, STATUS_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    /**
     * The status list uses the same expanded-set rule on STATUS_ADDRESSBOOK_EXPAND_INFO.
     */
    public static boolean isStatusAddressBookGroupCollapsed(Context context, String empNo) {
        Set<String> checkSet = getStringSet(context, STATUS_ADDRESSBOOK_EXPAND_INFO, new HashSet<String>());
        if (checkSet == null || checkSet.isEmpty()) {
            return true;
        }
        return !checkSet.contains(empNo);
    }

    public static final String PHONE_ADDRESSBOOK_EXPAND_INFO = "PHONE_ADDRESSBOOK_EXPAND_INFO";

    public static void removeFromPhoneAddressBookExpandList(Context context, String empNo) {
        handleRemoveFromSet(context, PHONE_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    public static void addToPhoneAddressBookExpandList(Context context, String empNo) {
        handleAddToSet(context, PHONE_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    public static boolean isPhoneAddressBookGroupCollapsed(Context context, String empNo) {
        Set<String> checkSet = getStringSet(context, PHONE_ADDRESSBOOK_EXPAND_INFO, new HashSet<String>());
        if (checkSet == null || checkSet.isEmpty()) {
            return true;
        }
        return !checkSet.contains(empNo);
    }

    public static final String MY_ADDRESSBOOK_EXPAND_INFO = "MY_ADDRESSBOOK_EXPAND_INFO";

    public static void removeFromMyAddressBookExpandList(Context context, String empNo) {
        handleRemoveFromSet(context, MY_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    public static void addToMyAddressBookExpandList(Context context, String empNo) {
        handleAddToSet(context, MY_ADDRESSBOOK_EXPAND_INFO, empNo);
    }

    public static boolean isMyAddressBookGroupCollapsed(Context context, String empNo) {
        Set<String> checkSet = getStringSet(context, MY_ADDRESSBOOK_EXPAND_INFO, new HashSet<String>());
        if (checkSet == null || checkSet.isEmpty()) {
            return true;
        }
        return !checkSet.contains(empNo);
    }

    //MeetMe會議顯示加入資訊
    public static final String MEETME_SHOW_JOIN_INFO = "MEETME_SHOW_JOIN_INFO";

    /**
     * Membership in this set turns the join info display on for that meetme value; removing the
     * value turns it off again.
     */
    public static void addToMeetmeShowList(Context context, String meetme) {
        handleAddToSet(context, MEETME_SHOW_JOIN_INFO, meetme);
    }

    public static void removeFromMeetmeShowList(Context context, String meetme) {
        handleRemoveFromSet(context, MEETME_SHOW_JOIN_INFO, meetme);
    }

    /**
     * An absent key reads as an empty set, so an unlisted meetme gives false.
     */
    public static boolean isMeetmeShowEnabled(Context context, String meetme) {
        Set<String> showList = getStringSet(context, MEETME_SHOW_JOIN_INFO, new HashSet<String>());
        return showList.contains(meetme);
    }

    //公告選單選擇
    public static void setBulletinMenuSelection(Context context, int posi) {
        // putInt removes the key for -1, so storing -1 makes the getter return 0 again.
        putInt(context, BULLETIN_MENU_SELECTION, posi);
    }

    public static int getBulletinMenuSelection(Context context) {
        return getInt(context, BULLETIN_MENU_SELECTION, 0);
    }

    //員工地址簿選單選擇
    public static void setEmpBookMenuSelection(Context context, int posi) {
        putInt(context, EMP_ABOOK_MENU_SELECTION, posi);
    }

    public static int getEmpBookMenuSelection(Context context) {
        // Unlike the bulletin menu, the employee book menu defaults to position 1.
        return getInt(context, EMP_ABOOK_MENU_SELECTION, 1);
    }

    public static void setBulletinApiEnabled(Context context, boolean enabled) {
        putBoolean(context, FUNCTION_BILLETIN_ENABLED, enabled);
    }

    public static boolean isBulletinApiEnabled(Context context) {
        return getBoolean(context, FUNCTION_BILLETIN_ENABLED, false);
    }

    public static void setLiteEventLogEnabled(Context context, boolean enabled) {
        putBoolean(context, FUNCTION_LITE_EVENT_LOG_ENABLED, enabled);
    }

    public static boolean isLiteEventLogEnabled(Context context) {
        return getBoolean(context, FUNCTION_LITE_EVENT_LOG_ENABLED, false);
    }

    public static void setEnablePsensor(Context context, boolean enable) {
        putBoolean(context, ENABLEPSENSOR, enable);
    }

    public static boolean isEnablePsensor(Context context) {
        // Reads true until false is stored; cleanPreferencesInfo removes the key, which restores
        // true.
        return getBoolean(context, ENABLEPSENSOR, true);
    }

    public static boolean isConfAutomute(Context context) {
        return getBoolean(context, ENABLE_CONF_AUTOMUTE, false);
    }

    public static void setEnableConfAutomute(Context context, boolean enable) {
        putBoolean(context, ENABLE_CONF_AUTOMUTE, enable);
    }

    public static boolean isAutoHandsfree(Context context) {
        return getBoolean(context, ENABLE_AUTO_HEANDSFREE, false);
    }

    public static void setEnableAutoHandsfree(Context context, boolean enable) {
        putBoolean(context, ENABLE_AUTO_HEANDSFREE, enable);
    }

    public static boolean isConfMuteFirstTime(Context context) {
        // Reads true until setConfMuteFirstTime(false) is stored; cleanPreferencesInfo removes the
        // key, making it true again.
        return getBoolean(context, CONF_MUTE_FIRST_TIME, true);
    }

    public static void setConfMuteFirstTime(Context context, boolean firstTime) {
        putBoolean(context, CONF_MUTE_FIRST_TIME, firstTime);
    }

    public static void setMultiLoginAlertFlag(Context context, boolean enable) {
        putBoolean(context, MULTI_LOGIN_ALERT_FLAG, enable);
    }

    public static boolean isMultiLoginAlertFlagOn(Context context) {
        return getBoolean(context, MULTI_LOGIN_ALERT_FLAG, false);
    }

    public static void setVoiceMessageWithNotSpeaker(Context context, boolean flag) {
        putBoolean(context, VOCIEMESSAGE_WITHEARPHONE, flag);
    }

    public static boolean getVoiceMessageWithNotSpeaker(Context context) {
        return getBoolean(context, VOCIEMESSAGE_WITHEARPHONE, false);
    }

    public static void setMapType(Context context, int type) {
        putInt(context, MAP_TYPE, type);
    }

    public static int getMapType(Context context) {
        return getInt(context, MAP_TYPE, MAP_TYPE_AUTO);
    }

    public static void setGeocoderType(Context context, int type) {
        putInt(context, GEOCODER_TYPE, type);
    }

    public static int getGeocoderType(Context context) {
        return getInt(context, GEOCODER_TYPE, GEOCODER_TYPE_AUTO);
    }


    public static void setTenantId(Context context, long tenantId) {
        // A tenantId of -1 removes the key through putLong, and getTenantId then returns 0, not
        // -1.
        putLong(context, TENANT_ID, tenantId);
    }

    public static Long getTenantId(Context context) {
        return getLong(context, TENANT_ID, 0L);
    }


    public static void setAccessKey(Context context, String accessKey) {
        putString(context, ACCESS_KEY, accessKey);
    }

    /**
     * Returns "" instead of null when no key is stored.
     */
    public static String getAccessKey(Context context) {
        return getString(context, ACCESS_KEY, "");
    }

    public static void setUCRMCheckTime(Context context, long time) {
        putLong(context, UCRMCHECKTIME, time);
    }

    public static Long getUCRMCheckTime(Context context) {
        return getLong(context, UCRMCHECKTIME, 0L);
    }

    public static void setTenantPhotoTime(Context context, long tenantPhotoTime) {
        putLong(context, TENANT_PHOTO_TIME, tenantPhotoTime);
    }

    public static Long getTenantPhotoTime(Context context) {
        return getLong(context, TENANT_PHOTO_TIME, 0L);
    }

    public static void setTenantAppBackgroundTime(Context context, long time) {
        putLong(context, TENANT_APP_BACKGROUND_TIMESTAMP, time);
    }

    public static Long getTenantAppBackgroundTime(Context context) {
        // Defaults to -1, so storing -1 (which putLong turns into a removal) reads the same as
        // never storing a value.
        return getLong(context, TENANT_APP_BACKGROUND_TIMESTAMP, -1L);
    }

    //最後版本
    public static void cleanLastVersionData(Context context) {
        // Removes the three version notice keys together; hasVersionReady then reads false because
        // the code falls back to -1.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(LAST_VERSION_CODE_SAVED);
        editor.remove(LAST_VERSION_NOTICE_TIME);
        editor.remove(LAST_VERSION_NOTICE_NAME);
        editor.apply();
    }

    /**
     * Writes the version code, notice time and notice name through one editor so they apply
     * together. Once a code other than -1 is stored, hasVersionReady reads true.
     */
    public static void setLastVersionCode(Context context, int lastVersionCode, long versionNoticeTime, String versionNoticeName) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(LAST_VERSION_CODE_SAVED, lastVersionCode);
        editor.putLong(LAST_VERSION_NOTICE_TIME, versionNoticeTime);
        editor.putString(LAST_VERSION_NOTICE_NAME, versionNoticeName);
        putInt(context, LAST_VERSION_CODE_SAVED, lastVersionCode);
        editor.apply();
    }

    public static final String KEY_FAX_ON_TOP = "fax.faxOnTop";

    public static void setIsFaxOnTop(Context context, boolean flag) {
        putBoolean(context, PreferencesUtil.KEY_FAX_ON_TOP, flag);
    }

    public static boolean isFaxOnTop(Context context) {
        return getBoolean(context, PreferencesUtil.KEY_FAX_ON_TOP, false);
    }

    public static final String KEY_EXTERNAL_PHONE_ON_TOP = "external.OnTop";

    public static void setIsExternalPhoneOnTop(Context context, boolean flag) {
        putBoolean(context, PreferencesUtil.KEY_EXTERNAL_PHONE_ON_TOP, flag);
    }

    public static boolean isExternalPhoneOnTop(Context context) {
        return getBoolean(context, PreferencesUtil.KEY_EXTERNAL_PHONE_ON_TOP, false);
    }

    public static void setInOfficeFlag(Context context, boolean flag) {
        putBoolean(context, IN_OFFICE_FLAG, flag);
    }

    public static boolean isInOffice(Context context) {
        return getBoolean(context, IN_OFFICE_FLAG, false);
    }

    public static void setInOfficePbxFlag(Context context, boolean flag) {
        putBoolean(context, IN_OFFICE_PBX_FLAG, flag);
    }

    public static boolean isInOfficePbx(Context context) {
        return getBoolean(context, IN_OFFICE_PBX_FLAG, false);
    }

    public static boolean hasVersionReady(Context context) {
        // True once a version code other than -1 is stored.
        return getLastVersionCode(context) != -1;
    }

    public static int getLastVersionCode(Context context) {
        return getInt(context, LAST_VERSION_CODE_SAVED, -1);
    }

    public static long getLastVersionNoticeTime(Context context) {
        return getLong(context, LAST_VERSION_NOTICE_TIME, -1L);
    }

    public static String getLastVersionNoticeName(Context context) {
        return getString(context, LAST_VERSION_NOTICE_NAME, "");
    }

    public static void setEnterpriseNoMode(Context context, String enterpriseNoModeValue) {
        // A null removes the key through putString, after which getEnterpriseNoMode returns
        // MODE_ENT_NO.
        if (null == enterpriseNoModeValue) {
            putString(context, ENTERPRISENO_MODE, null);
        } else {
            putString(context, ENTERPRISENO_MODE, enterpriseNoModeValue);
        }
    }

    public static String getEnterpriseNoMode(Context context) {
        return getString(context, ENTERPRISENO_MODE, MODE_ENT_NO);
    }

    public static void setEnterpriseIp(Context context, String ip) {
        if (null == ip) {
            putString(context, ENTERPRISEIP, null);
        } else {
            putString(context, ENTERPRISEIP, ip);
        }
    }

    public static String getEnterpriseIp(Context context) {
        // Returns "" when no enterprise IP is stored.
        return getString(context, ENTERPRISEIP, "");
    }

    public static void setEnterpriseNo(Context context, String en) {
        if (null == en) {
            putString(context, ENTERPRISENO, null);
        } else {
            putString(context, ENTERPRISENO, en);
        }
    }

    public static String getEnterpriseNo(Context context) {
        return getString(context, ENTERPRISENO, "");
    }

    public static String getCompanyName(Context context) {
        // Shows "--" when no company name is stored.
        return getString(context, COMPANY_NAME, "--");
    }

    public static void setCompanyName(Context context, String enterpriseNoModeValue) {
        if (null == enterpriseNoModeValue) {
            putString(context, COMPANY_NAME, null);
        } else {
            putString(context, COMPANY_NAME, enterpriseNoModeValue);
        }
    }

    ////////////////////////////////

    public static boolean isOutboundFilterEnabled(Context context) {
        // The user's own outbound filter toggle, false when unset; it only takes effect together
        // with the license in isRemoteCheckOutboundNumber.
        return getBoolean(context, OUTBOUND_FILTER_ENABLED, false);
    }

    public static void setOutboundFilterEnabled(Context context, boolean flag) {
        putBoolean(context, OUTBOUND_FILTER_ENABLED, flag);
    }

    public static boolean isRemoteCheckOutboundNumber(Context context) {
        // Requires both the outbound-call-blocked license stored by saveLicenceInfo and the
        // toggle; with the license but the toggle off, the result is false.
        return hasOutboundCallBlockedLicense(context) && isOutboundFilterEnabled(context);
    }

    public static boolean isStartForground(Context context) {
        // Any value other than 0 counts as on. With the default of 1, an unset key is on, and
        // because putInt removes -1, setStartForeground(-1) also brings it back to on.
        return getStartForeground(context) != 0;
    }

    public static int getStartForeground(Context context) {
        return getInt(context, START_FOREGROUND_FLAG, 1);
    }

    public static void setStartForeground(Context context, int flag) {
        putInt(context, START_FOREGROUND_FLAG, flag);
    }

    public static boolean isForceExternalIP(Context context) {
        // Only exactly 1 counts, so a stored 2 reads as off; the default 0 is off.
        return getForceExternalIP(context) == 1;
    }

    public static int getForceExternalIP(Context context) {
        return getInt(context, FORCE_EXTERNAL_IP_FLAG, 0);
    }

    public static void setForceExternalIP(Context context, int flag) {
        putInt(context, FORCE_EXTERNAL_IP_FLAG, flag);
    }

    //MeetMe前置碼設定
    public static final String MEETME_PREFIX = "MEETME_PREFIX";

    public static void setMeetmePrefixOld(Context context, String meetmePrefix) {
        // Clearing the cache before writing makes the next getMeetmePrefixOld re-select from the
        // new list.
        mMeetmePrefix = null;
        putString(context, MEETME_PREFIX, meetmePrefix);
    }

    public static String getMeetmePrefixOld(Context context) {
        // getTargetMeetmePrefix never returns null (it falls back to "8"), so after the first call
        // the cached prefix is reused until a setter resets it.
        if (mMeetmePrefix == null) {
            mMeetmePrefix = getTargetMeetmePrefix(context);
        }
        return mMeetmePrefix;
    }

    public static boolean isRemainLoggedIn(Context context) {
        // Only the exact string "N" keeps the user logged in; an absent key reads as "Y", so the
        // default is false.
        return "N".equals(getString(context, LOGOUT_FLAG, "Y"));
    }

    public static void cancelRemainLoggedIn(Context context) {
        putString(context, LOGOUT_FLAG, "Y");
    }

    public static void setRemainLoggedIn(Context context) {
        putString(context, LOGOUT_FLAG, "N");
    }

    public static final String INTERNET_SECURE_TYPE = "INTERNET_SECURE_TYPE";

    public static void setInternetSecureType(Context context, String type) {

        // A null type removes the key; cleanConnectionData also removes it.
        putString(context, INTERNET_SECURE_TYPE, type);
    }

    public static String getUcrmHost(Context context) {
        // Inside the office the UCRM host is WEB_HOST, and outside it is UCRM_EXTERNAL_IP; both
        // read "" when unset.
        return isInOffice(context) ? getHost(context) : getExternalHost(context);
    }

    public static int getUcrmPort(Context context) {
        // Inside the office the port is fixed at 8443; outside it is the stored external port,
        // whose default is also 8443.
        return isInOffice(context) ? 8443 : getExternalPort(context);
    }

    public static boolean serverDiff(Context context) {
        // Compares the SIP realm with WEB_HOST. getHost falls back to "", so only an unset SIP
        // realm reaches the null branch and counts as different. Example: realm "hostA" with host
        // "hostA" gives false; realm "hostA" with host "hostB" gives true.
        String sipip = getSipIpAddress(context);
        String ucrmip = getHost(context);
        if (sipip == null || ucrmip == null) {
            return true;
        }
        return !sipip.equals(ucrmip);
    }

    public static boolean isSipInternal(Context context) {
        // Example: with the SIP realm unset, serverDiff is true, so the result follows only
        // IN_OFFICE_PBX_FLAG and ignores IN_OFFICE_FLAG.
        boolean isInOffice = PreferencesUtil.isInOffice(context);
        boolean isInPbxSite = PreferencesUtil.isInOfficePbx(context);
        boolean serverDiff = PreferencesUtil.serverDiff(context);

        // SIP 與 UCRM 主機不同時依 PBX 所在判斷，相同時依是否在辦公室內判斷
        boolean isSipInternal = (serverDiff && isInPbxSite) || (!serverDiff && isInOffice);

        return isSipInternal;
    }

    public static String getSipConnHost(Context context) {
        // Internal picks SIP_REALM and external picks SIP_REALM_EXTERNAL; either may be null if
        // setSipPhoneInfo never stored it.
        return isSipInternal(context) ? getSipIpAddress(context) : getSipIpAddressExternal(context);
    }

    public static int getSipConnPort(Context context) {
        // The internal path uses the TLS port, not SIP_PORT; both branches default to 5061 when
        // the key is absent or empty.
        return isSipInternal(context) ? getSipTlsPort(context) : getSipExternalPort(context);
    }

    public static String getHost(Context context) {
        return getString(context, WEB_HOST, "");
    }

    public static void setHost(Context context, String host) {
        // A null host removes the key, after which getHost, and getUcrmHost inside the office,
        // return "".
        if (null == host) {
            putString(context, WEB_HOST, null);
        } else {
            putString(context, WEB_HOST, host);
        }
    }

    public static String getExternalHost(Context context) {
        return getString(context, UCRM_EXTERNAL_IP, "");
    }

    public static void setExternalHost(Context context, String externalHost) {
        if (null == externalHost) {
            putString(context, UCRM_EXTERNAL_IP, null);
        } else {
            putString(context, UCRM_EXTERNAL_IP, externalHost);
        }
    }

    public static int getExternalPort(Context context) {
        // setExternalPort(-1) removes the key, so the port falls back to 8443.
        return getInt(context, UCRM_EXTERNAL_PORT, 8443);
    }

    public static void setExternalPort(Context context, int externalPort) {
        putInt(context, UCRM_EXTERNAL_PORT, externalPort);
    }


    public static void setUserId(Context context, long id) {
        putLong(context, USER_ID, id);
    }

    public static long getUserId(Context context) {
        // 0 means no user id is stored; setUserId(-1) also reads back as 0.
        return getLong(context, USER_ID, 0L);
    }


    public static void setUserJid(Context context, String value) {
        putString(context, USER_JID, value);
    }

    public static String getUserJid(Context context) {
        return getString(context, USER_JID, "");
    }

    public static void setUserResource(Context context, String value) {
        putString(context, USER_RESOURCE, value);
    }

    public static String getUserResource(Context context) {
        return getString(context, USER_RESOURCE, "");
    }

    public static void setSipUsePbxSite(Context context, String siteId) {
        // The selected site steers getTargetMeetmePrefix, so the cached prefix is cleared before
        // the new id is stored.
        mMeetmePrefix = null;
        putString(context, SIP_USE_PBX_SITE, siteId);
    }

    public static long getSipUsePbxSite(Context context) {
        // The site id is stored as text and parsed here, so callers must store a numeric string;
        // other text makes Long.parseLong throw NumberFormatException. An absent key parses as -1,
        // which matches no Meetme entry unless one has siteId "-1", so the first entry's prefix is
        // used.
        return Long.parseLong(getString(context, SIP_USE_PBX_SITE, "-1"));
    }

    public static void setSipMyPbxSiteList(Context context, String sipMyPbxSiteList) {
        // Stored as given and returned as null when unset; cleanPreferencesInfo removes it
        // together with the selected site.
        putString(context, SIP_MY_PBX_SITE_LIST, sipMyPbxSiteList);
    }

    public static String getSipMyPbxSiteList(Context context) {
        return getString(context, SIP_MY_PBX_SITE_LIST, null);
    }

    /**
     * The call transfer config, chat, chat photo, chat video, chat file and photo edit permissions
     * default to true when unset. The permission getters after hasPhotoEditPermission default to
     * false, so a missing value denies them.
     */
    public static boolean hasCallTransferConfigPermission(Context context) {
        return getBoolean(context, PERMISSION_CALL_TRANSFER_CONFIG, true);
    }

    public static boolean hasChatActionPermission(Context context) {
        return getBoolean(context, PERMISSION_CHAT_ACTION, true);
    }

    public static boolean hasChatPhotoActionPermission(Context context) {
        return getBoolean(context, PERMISSION_CHAT_PHOTO_ACTION, true);
    }

    public static boolean hasChatVideoActionPermission(Context context) {
        return getBoolean(context, PERMISSION_CHAT_VIDEO_ACTION, true);
    }

    public static boolean hasChatFileActionPermission(Context context) {
        return getBoolean(context, PERMISSION_CHAT_FILE_ACTION, true);
    }

    public static boolean hasPhotoEditPermission(Context context) {
        return getBoolean(context, PERMISSION_PHOTO_EDIT, true);
    }

    public static boolean hasAddToInboundBlacklistPermission(Context context) {
        return getBoolean(context, PERMISSION_ADD_TO_INBOUND_BLACKLIST, false);
    }

    public static boolean hasOutboundPrefixEditPermission(Context context) {
        return getBoolean(context, PERMISSION_OUTBOUND_PREFIX_EDIT, false);
    }

    public static boolean isFuzzyOutboundNumber(Context context) {
        return getBoolean(context, PERMISSION_FUZZY_OUTBOUND_NUMBER, false);
    }

    public static boolean isFaxEnabled(Context context) {
        return getBoolean(context, PERMISSION_FAX_ENABLED, false);
    }

    public static boolean isCheckRecording(Context context) {
        return getBoolean(context, PERMISSION_CHECK_RECORDING, false);
    }

    public static boolean hasPhoneCallLicense(Context context) {
        // License getters read what saveLicenceInfo last stored and default to false when it never
        // ran.
        return getBoolean(context, LICENSE_PHONECALL, false);
    }

    public static boolean isPunchEnabled(Context context) {
        return getBoolean(context, PERMISSION_PUNCH_ENABLED, false);
    }

    public static boolean hasConferenceLicense(Context context) {
        return getBoolean(context, LICENSE_CONFERENCE, false);
    }

    public static boolean hasRecordingLicense(Context context) {
        return getBoolean(context, LICENSE_RECORDING, false);
    }

    public static boolean hasVideoCallLicense(Context context) {
        return getBoolean(context, LICENSE_VIDEOCALL, false);
    }

    public static boolean hasPunchServiceLicense(Context context) {
        return getBoolean(context, LICENSE_PUNCH_SERVICE, false);
    }

    public static boolean hasOutboundCallBlockedLicense(Context context) {
        return getBoolean(context, LICENSE_OUTBOUND_CALL_BLOCKED, false);
    }

    public static boolean isVideoCallEnabled(Context context) {
        return getBoolean(context, VIDEO_CALL_ENABLED, false);
    }

    public static String getLoginID(Context context) {
        // Returns null, not "", when no login id is stored.
        return getString(context, WEB_LOGIN_ID, null);
    }

    public static String getLoginPWD(Context context) {
        return getString(context, WEB_LOGIN_PWD, null);
    }

    public static boolean isNeedRetypeLoginPWD(Context context) {
        // Defaults to true until setLoginRetype stores false.
        return getBoolean(context, WEB_LOGIN_PWD_RETYPE, true);
    }

    public static void setLoginInfo(Context context, String loginId, String loginPwd) {
        // Id and password go through one editor so they apply together.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(WEB_LOGIN_ID, loginId);
        editor.putString(WEB_LOGIN_PWD, loginPwd);
        editor.apply();
    }

    public static void setLoginRetype(Context context, boolean wRetype) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(WEB_LOGIN_PWD_RETYPE, wRetype);
        editor.apply();
    }

    public static void cleanSipPhoneInfo(Context context) {
        // Removes the same seven SIP keys that setSipPhoneInfo writes and leaves the PBX site keys
        // untouched.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(SIP_USER_NAME);
        editor.remove(SIP_PWD);
        editor.remove(SIP_REALM);
        editor.remove(SIP_REALM_EXTERNAL);
        editor.remove(SIP_PORT);
        editor.remove(SIP_TLS_PORT);
        editor.remove(SIP_EXTERNAL_PORT);
        editor.apply();
    }

    public static void setSipPhoneInfo(
            Context context, String userName, String pwd, String realm, String realmExternal, String port, String tlsPort, String externalPort) {
        // All seven values are strings, the ports included; the port getters parse them and treat
        // "" as their default.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(SIP_USER_NAME, userName);
        editor.putString(SIP_PWD, pwd);
        editor.putString(SIP_REALM, realm);
        editor.putString(SIP_REALM_EXTERNAL, realmExternal);
        editor.putString(SIP_PORT, port);
        editor.putString(SIP_TLS_PORT, tlsPort);
        editor.putString(SIP_EXTERNAL_PORT, externalPort);
        editor.apply();
    }

    public static void cleanLoginPassword(Context context) {
        // Removes only the password; getLoginPWD then returns null while getLoginID still returns
        // the id.
        putString(context, WEB_LOGIN_PWD, null);
    }

    public static boolean isTestMode(Context context) {
        return getBoolean(context, TEST_MODE, false);
    }

    public static void setUserAccount(Context context, String value) {
        putString(context, USER_ACCOUNT, value);
    }

    public static String getUserAccount(Context context) {
        return getString(context, USER_ACCOUNT, "");
    }

    public static void setUserGender(Context context, String value) {
        // setUserInfo writes "Male" or "Female" here; other text passes through unchanged.
        putString(context, USER_GENDER, value);
    }

    public static String getUserGender(Context context) {
        return getString(context, USER_GENDER, "");
    }

    public static String getUserGender(Context context, String defaultValue) {
        // Same key as the one-argument getter, for callers that need a default other than "".
        return getString(context, USER_GENDER, defaultValue);
    }

    ///////////////////////////////////////////////////

    public static String getSipUserName(Context context) {
        // The SIP getters return null, not "", when setSipPhoneInfo has not stored a value.
        return getString(context, SIP_USER_NAME, null);
    }

    public static String getSipIpAddress(Context context) {
        return getString(context, SIP_REALM, null);
    }

    public static String getSipPassword(Context context) {
        return getString(context, SIP_PWD, null);
    }

    public static String getSipIpAddressExternal(Context context) {
        return getString(context, SIP_REALM_EXTERNAL, null);
    }

    public static int getSipPort(Context context) {
        // An empty stored port and an absent key both give 5060. Any other text is parsed, so
        // "5080" gives 5080, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if ("".equals(getString(context, SIP_PORT, String.valueOf(5060)))) {
            return 5060;
        } else {
            return Integer.parseInt(getString(context, SIP_PORT, String.valueOf(5060)));
        }
    }

    public static int getSipTlsPort(Context context) {
        // Same rule as getSipPort, with 5061 as the default for empty or absent values.
        if ("".equals(getString(context, SIP_TLS_PORT, String.valueOf(5061)))) {
            return 5061;
        } else {
            return Integer.parseInt(getString(context, SIP_TLS_PORT, String.valueOf(5061)));
        }
    }

    public static int getSipExternalPort(Context context) {
        // External port with the same 5061 default; isSipInternal decides whether getSipConnPort
        // uses this port or the TLS port.
        if ("".equals(getString(context, SIP_EXTERNAL_PORT, String.valueOf(5061)))) {
            return 5061;
        } else {
            return Integer.parseInt(getString(context, SIP_EXTERNAL_PORT, String.valueOf(5061)));
        }
    }

    public static final String IS_MAKE_CALL_RING_ME = "IS_MAKE_CALL_RING_ME";

    //撥打電話時是否響鈴自己的話機
    public static void setMakeCallRingMe(Context context, boolean flag) {
        putBoolean(context, IS_MAKE_CALL_RING_ME, flag);
    }

    //撥打電話時是否響鈴自己的話機
    public static boolean isMakeCallRingMe(Context context) {
        // Reads true until false is stored; cleanPreferencesInfo removes the key, which restores
        // true.
        return getBoolean(context, IS_MAKE_CALL_RING_ME, true);
    }

    // 声音通话中是否使用 srtp
    public static final String MOBILE_SRTP_USED = "mobileSrtpUsed";

    public static void setServerVersion(Context context, String serverVersion) {
        // Stored as given; getServerVersion returns "" when unset.
        putString(context, SERVER_VERSION, serverVersion);
    }

    public static boolean getMobileSrtpUsed(Context context) {
        // False when unset; cleanPreferencesInfo removes the key.
        return getBoolean(context, MOBILE_SRTP_USED, false);
    }

    public static void setMobileSrtpUsed(Context context, boolean mobileSrtpUsed) {
        putBoolean(context, MOBILE_SRTP_USED, mobileSrtpUsed);
    }

    // 自動掛斷功能
    public static final String AUTO_HANGUP_ENABLED = "autoHangupEnabled";
    public static final String AUTO_HANGUP_TIMEOUT_SEC = "autoHangupTimeoutSec";

    public static boolean isAutoHangupEnabled(Context context) {
        return getBoolean(context, AUTO_HANGUP_ENABLED, false);
    }

    public static void setAutoHangupEnabled(Context context, boolean enabled) {
        putBoolean(context, AUTO_HANGUP_ENABLED, enabled);
    }

    /**
     * setAutoHangupTimeoutSec(-1) removes the key through putInt, so this getter returns the
     * default again.
     */
    public static int getAutoHangupTimeoutSec(Context context) {
        // 預設30
        return getInt(context, AUTO_HANGUP_TIMEOUT_SEC, 30);
    }

    public static void setAutoHangupTimeoutSec(Context context, int timeoutSec) {
        putInt(context, AUTO_HANGUP_TIMEOUT_SEC, timeoutSec);
    }

    public static String getServerVersion(Context context) {
        return getString(context, SERVER_VERSION, "");
    }

    public static final String API = "api";
    public static final String GET_ONE_ROOM_NEW_HAS_MEMBERS = "GET_ONE_ROOM_NEW_HAS_MEMBERS";
    public static final String IS_ROOM_UPDATE_API_READY = "IS_ROOM_UPDATE_API_READY";

    public static void setApi(Context context, String value) {
        // The raw text is stored first so that getApi below parses the new value; apply has
        // already updated the in-memory value.
        putString(context, API, value);

        // Example: "2" or "3" sets both room flags to true. "1", "" or "v2" parses to 1 or 0 and
        // sets both to false.
        int api = getApi(context);

        // API v2 以上才能走新的群組人數版 API
        putBoolean(context, GET_ONE_ROOM_NEW_HAS_MEMBERS, (api >= 2));
        putBoolean(context, IS_ROOM_UPDATE_API_READY, (api >= 2));
    }

    public static int getApi(Context context) {
        // An unset key reads "0", and any text that Integer.parseInt rejects, such as " 2" with a
        // leading space, also gives 0.
        String value = getString(context, API, "0");
        try {
            return Integer.parseInt(value);
        }
        catch (Throwable ex) {
            return 0;
        }
    }

    public static boolean isOneRoomNewHasMembers(Context context) {
        // Both room flags read false until setApi stores them.
        return getBoolean(context, GET_ONE_ROOM_NEW_HAS_MEMBERS, false);
    }

    public static boolean isRoomUpdateApiReady(Context context) {
        return getBoolean(context, IS_ROOM_UPDATE_API_READY, false);
    }

    public static void setLoginDevicesInfo(Context context, String devicesInfo) {
        // The devices info goes under DEVICE_INFO, not LOGIN_DEVICES; cleanPreferencesInfo removes
        // both keys.
        putString(context, DEVICE_INFO, devicesInfo);
    }

    public static String getLoginDevicesInfo(Context context) {
        return getString(context, DEVICE_INFO, null);
    }

    public static final String FIREBASE_REG_KEY = "FIREBASE_REG_KEY";

    public static void setFirebaseRegKey(Context context, String regKey) {
        // A null regKey removes the key; cleanPreferencesInfo leaves it in place.
        putString(context, FIREBASE_REG_KEY, regKey);
    }

    public static String getFirebaseRegKey(Context context) {
        return getString(context, FIREBASE_REG_KEY, null);
    }

    public static final String FILE_UPLOAD_UPPER_LIMIT = "FILE_UPLOAD_UPPER_LIMIT";

    /**
     * 返回位元組(byte)
     */
    public static long getFileUploadUpperLimit(Context context) {
        // The default is 140 × 1024 × 1024 = 146,800,640 bytes; a -1 stored by
        // setFileUploadUpperLimit is returned as -1.
        return getLong(context, FILE_UPLOAD_UPPER_LIMIT, 140L * 1024L * 1024L);  ///140MB
    }

    public static void setFileUploadUpperLimit(Context context, int fileUploadUpperLimitMB) {
        // -1 is written through a raw editor because putLong would remove the key, and the getter
        // would then fall back to the 140 MB default instead of returning -1.
        if (fileUploadUpperLimitMB == -1) {
            getPreferences(context).edit().putLong(FILE_UPLOAD_UPPER_LIMIT, -1L).apply();
        } else {
            // The cast to long comes before the multiplication so large limits do not overflow
            // int: 3000 MB gives 3,145,728,000 bytes, above the int maximum of 2,147,483,647.
            putLong(context, FILE_UPLOAD_UPPER_LIMIT, (long) fileUploadUpperLimitMB * 1024L * 1024L);
        }
    }

    public static final String TEXT_UPLOAD_UPPER_LIMIT = "TEXT_UPLOAD_UPPER_LIMIT";

    public static int getTextUploadUpperLimit(Context context) {
        // Defaults to 2500 when unset or after -1 was passed to the setter.
        return getInt(context, TEXT_UPLOAD_UPPER_LIMIT, 2500);
    }

    public static void setTextUploadUpperLimit(Context context, int textUploadUpperLimit) {
        putInt(context, TEXT_UPLOAD_UPPER_LIMIT, textUploadUpperLimit);
    }

    public static final String NUM_MASK_PREFER_PREFIX = "NUM_MASK_PREFER_PREFIX";
    public static final String NUM_MASK_PREFER_SUFFIX = "NUM_MASK_PREFER_SUFFIX";
    public static final String NUM_MASK_MIN_MASKED_RATIO = "NUM_MASK_MIN_MASKED_RATIO";
    public static final String NUM_MASK_CHAR = "NUM_MASK_CHAR";

    /**
     * Copies the mask settings from a JSON object and fills missing fields with 2, 4, 0.4 and "*".
     * A null object stores nothing, so getNumMaskOption keeps its earlier result. Example:
     * {"preferPrefix":3} stores 3, 4, 0.4 and "*".
     */
    public static void setNumMaskOption(Context context, JSONObject obj) {
        if (obj == null) {
            return;
        }

        int pre = obj.optInt("preferPrefix", 2);
        int suf = obj.optInt("preferSuffix", 4);
        float ratio = (float) (obj.optDouble("minMaskedRatio", 0.4D));
        String chr = obj.optString("maskChar", "*");

        // putInt removes the key when preferPrefix is -1, which makes getNumMaskOption return null
        // afterward.
        putInt(context, NUM_MASK_PREFER_PREFIX, pre);
        putInt(context, NUM_MASK_PREFER_SUFFIX, suf);
        putFloat(context, NUM_MASK_MIN_MASKED_RATIO, ratio);
        putString(context, NUM_MASK_CHAR, chr);
    }

    public static MaskOptions getNumMaskOption(Context context) {
        // The prefix key acts as the marker that options were ever stored; without it the method
        // returns null instead of defaults.
        int pre = getInt(context, NUM_MASK_PREFER_PREFIX, -1);
        if (pre == -1) {
            return null;
        }

        int suf = getInt(context, NUM_MASK_PREFER_SUFFIX, 4);
        float ratio = getFloat(context, NUM_MASK_MIN_MASKED_RATIO, 0.4F);
        String chr = getString(context, NUM_MASK_CHAR, "*");

        // Only the first character of the stored mask string is used, so "#x" masks with '#'.
        return new MaskOptions(pre, suf, ratio, chr.charAt(0));
    }

    /*****Android base method start*****/

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // Checking contains first returns the caller's default for a missing key; a null
        // SharedPreferences is handled the same way.
        SharedPreferences sp = getPreferences(context);
        if (sp == null || (!sp.contains(key))) {
            return defaultValue;
        }
        return sp.getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        // Returns the caller's default, which may be null, when the key is absent; an empty stored
        // string comes back as "", not as the default.
        SharedPreferences sp = getPreferences(context);
        if (sp == null || !sp.contains(key)) {
            return defaultValue;
        }

        return sp.getString(key, defaultValue);
    }

    public static Set<String> getStringSet(Context context, String key, Set<String> defaultValue) {
        // Returns the framework's own set instance when present; callers must copy it before
        // changing it, as handleAddToSet and handleRemoveFromSet do.
        SharedPreferences sp = getPreferences(context);
        if (sp == null || !sp.contains(key)) {
            return defaultValue;
        }
        return sp.getStringSet(key, defaultValue);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        SharedPreferences sp = getPreferences(context);
        if (sp == null || !sp.contains(key)) {
            return defaultValue;
        }
        return sp.getLong(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sp = getPreferences(context);
        if (sp == null || !sp.contains(key)) {
            return defaultValue;
        }
        return sp.getInt(key, defaultValue);
    }

    public static float getFloat(Context context, String key, float defaultValue) {
        SharedPreferences sp = getPreferences(context);
        if (sp == null || !sp.contains(key)) {
            return defaultValue;
        }
        return sp.getFloat(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // Booleans have no sentinel: true and false are both stored, so presence checks such as
        // needsAddressBookInit see the key either way.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        // null removes the key, so the matching getter returns its default afterward; "" is stored
        // as a real value.
        if (value != null) {
            getPreferences(context).edit().putString(key, value).apply();
        } else {
            getPreferences(context).edit().remove(key).apply();
        }
    }

    public static void putLong(Context context, String key, long value) {
        // -1 removes the key instead of being stored, so a later getLong returns the caller's
        // default. Example: setTenantId(-1) makes getTenantId return 0, while
        // setTenantAppBackgroundTime(-1) reads back as -1 only because that getter's default is
        // -1.
        if (value != -1) {
            getPreferences(context).edit().putLong(key, value).apply();
        } else {
            getPreferences(context).edit().remove(key).apply();
        }
    }

    public static void putInt(Context context, String key, int value) {
        // Same -1 rule for ints: setMapType(-1) makes getMapType return MAP_TYPE_AUTO.
        if (value != -1) {
            getPreferences(context).edit().putInt(key, value).apply();
        } else {
            getPreferences(context).edit().remove(key).apply();
        }
    }

    public static void putFloat(Context context, String key, float value) {
        // The -1 check compares as a float, so only exactly -1.0 removes the key.
        if (value != -1) {
            getPreferences(context).edit().putFloat(key, value).apply();
        } else {
            getPreferences(context).edit().remove(key).apply();
        }
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        // null removes the key; an empty set is stored as an empty set.
        if (values != null) {
            getPreferences(context).edit().putStringSet(key, values).apply();
        } else {
            getPreferences(context).edit().remove(key).apply();
        }
    }

    /*****Android base method end*****/

    private static LiteContact cacheUserInfo;

    public static void setUserInfo(Context context, LiteContact userInfo) {
        // cacheUserInfo is shared by every getUserInfo caller. It is cleared before the write, so
        // getUserInfo re-parses the new JSON on its next call.
        cacheUserInfo = null;
        putString(context, USER_INFO, new Gson().toJson(
            userInfo,
            new TypeToken<LiteContact>() {
            }.getType()
        ));

        // The id and account are copied into their own keys so getUserId and getUserAccount work
        // without parsing the JSON.
        setUserId(context, userInfo.getId());
        setUserAccount(context, userInfo.getAccount());

        // Gender is written only for MALE and FEMALE; any other gender leaves the previously
        // stored USER_GENDER in place.
        if (userInfo.getGender() == LiteGenderType.MALE) {
            setUserGender(context, "Male");
        } else if (userInfo.getGender() == LiteGenderType.FEMALE) {
            setUserGender(context,"Female");
        }
    }

    public static LiteContact getUserInfo(Context context) {
        // Parses USER_INFO once with Gson. While the key is absent, the method returns null
        // without caching, so a later setUserInfo is picked up. Callers share the cached object.
        if (cacheUserInfo == null) {
            String json = getString(context, USER_INFO, null);
            if (json != null) {
                cacheUserInfo = new Gson().fromJson(json, new TypeToken<LiteContact>() {
                }.getType());
            }
        }

        return cacheUserInfo;
    }


    public static Long getTimeStamp(Context context, String key) {
        // Any key reads as -1 when absent, which is also the value cleanTimestampInfoEditor
        // writes.
        return getLong(context, key, -1);
    }

    public static void setTimeStamp(Context context, String key, Long value) {
        // Goes through putLong, so a value of -1 removes the key.
        putLong(context, key, value);
    }

    public static final String SYNC_DATA_DAYS_COUNT = "SYNC_DATA_DAYS_COUNT";

    public static long getSyncDaysCount(Context context) {
        // 0 when unset; setSyncDaysCount(-1) removes the key, which then reads back as 0.
        return getLong(context, SYNC_DATA_DAYS_COUNT, 0);
    }

    public static void setSyncDaysCount(Context context, long count) {
        putLong(context, SYNC_DATA_DAYS_COUNT, count);
    }

    public static final String SYNC_DATA_CURRENT_TIME = "SYNC_DATA_CURRENT_TIME";

    public static long getSyncDataCurrentTime(Context context) {
        return getLong(context, PreferencesUtil.SYNC_DATA_CURRENT_TIME, -1);
    }

    public static void setSyncDataCurrentTime(Context context, long value) {
        // The stored time only moves forward: with 1000 stored, 900 is ignored and 1200 is
        // written. An unset key reads as -1, so the first value above -1 is stored.
        long file = getSyncDataCurrentTime(context);
        if (file < value) {
            putLong(context, SYNC_DATA_CURRENT_TIME, value);
        }
    }

    public static boolean isSyncOldChatEventDone(Context context) {
        // When the flag has never been stored, or cleanPreferencesInfo removed it, it is seeded
        // from LAST_CHAT_EVENT_ID: true if an event id is stored, false if it reads -1. Later
        // calls read the stored value.
        if (!getPreferences(context).contains(SYNC_OLD_CHAT_EVENT_DONE)) {
            setSyncOldChatEventDone(context, getLastChatEventId(context) != -1L);
        }
        return getBoolean(context, SYNC_OLD_CHAT_EVENT_DONE, true);
    }

    public static void setSyncOldChatEventDone(Context context, boolean syncDone) {
        putBoolean(context, SYNC_OLD_CHAT_EVENT_DONE, syncDone);
    }

    public static void setLastContactLogId(Context context, long value) {
        // -1 removes the key; the getter also returns -1 when the key is absent.
        putLong(context, LAST_CONTACT_LOG_ID, value);
    }

    public static long getLastContactLogId(Context context) {
        return getLong(context, LAST_CONTACT_LOG_ID, -1);
    }

    public static Long getLastChatEventId(Context context) {
        return getLong(context, LAST_CHAT_EVENT_ID, -1);
    }

    public static void setLastChatEventId(Context context, long value) {
        putLong(context, LAST_CHAT_EVENT_ID, value);
    }

    public static int getAppType(Context context) {
        // Defaults to 1 when no APPTYPE value is stored.
        return getInt(context, APPTYPE, 1);
    }


    public static String getDeviceName(Context context) {
        // Reads the build model directly; the context is not used.
        return android.os.Build.MODEL;
    }

    //手機OS版本

    public static String getDeviceOS(Context context) {
        // The context is not used; the value is the OS release string.
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceId(Context context) {
        // The UUID is created once and persisted. apply updates the in-memory value at once, so
        // the getString below already returns it, and neither cleanPreferencesInfo nor
        // cleanConnectionData removes it.
        SharedPreferences sp = getPreferences(context);
        if (!sp.contains(DEVICEID)) {
            UUID randomUUID = UUID.randomUUID();
            putString(context, DEVICEID, randomUUID.toString());
        }
        return getString(context, DEVICEID, "");
    }

    public static String getMacAddress(Context context) {
        try {
            // Scans every interface and returns at the first one named wlan0 in any letter case;
            // if none exists, the method falls through to the fixed fallback at the end.
            Collection<NetworkInterface> collection = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : collection) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] bytes = networkInterface.getHardwareAddress();
                // An interface without a readable hardware address gives "", not the fallback
                // string.
                if (bytes == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    // %02X on a byte prints its unsigned value as two uppercase hex digits, so
                    // bytes 0x0A and 0xAB give "0A:AB:" before the trailing colon is dropped.
                    sb.append(String.format("%02X:", b));
                }
                if (sb.length() > 0) {
                    // Drops the last colon; an empty address leaves the builder empty, and "" is
                    // returned.
                    sb.deleteCharAt(sb.length() - 1);
                }
                return sb.toString();
            }
        }
        catch (Exception ex) {
            // Errors from enumerating the interfaces are logged, and the fixed fallback is
            // returned.
            Log.e("PreferencesUtil", "ERROR:" + ex.getMessage());
        }
        return "02:00:00:00:00:00";
    }

    public static int getDeviceType(Context context)	{
        return AppUtils.isTablet(context) ? 2 : 1;  //平板=2, 手機=1
    }

    public static int getProductType(Context context) {
        // 0 when no PRODUCTTYPE value is stored.
        return getInt(context, PRODUCTTYPE, 0);
    }

    // 訊息可以自己收回的秒數
    public static final String CHAT_MSG_RECALL_DEADLINE = "CHAT_MSG_RECALL_DEADLINE";

    public static void setMsgRecallDeadline(Context context, int value) {
        putInt(context, CHAT_MSG_RECALL_DEADLINE, value);
    }

    public static int getMsgRecallDeadline(Context context) {
        // Defaults to 600 when unset; setting -1 removes the key and restores 600.
        return getInt(context, CHAT_MSG_RECALL_DEADLINE, 600);
    }

    // 部門作業權限開關
    public static final String CLIENT_APP_DEPT_MODE = "CLIENT_APP_DEPT_MODE";

    public static void setClientAppDeptMode(Context context, int value) {
        putInt(context, CLIENT_APP_DEPT_MODE, value);
    }

    public static int getClientAppDeptMode(Context context) {
        // 0 when unset or after -1 was stored.
        return getInt(context, CLIENT_APP_DEPT_MODE, 0);
    }

    // 電池最佳化詢問時間
    public static final String KEY_POWER_OPT_QUESTION_TIME = "KEY_POWER_OPT_QUESTION_TIME";

    public static void setPowerOptQuestionTime(Context context, int value) {
        putInt(context, KEY_POWER_OPT_QUESTION_TIME, value);
    }

    public static int getPowerOptQuestionTime(Context context) {
        return getInt(context, KEY_POWER_OPT_QUESTION_TIME, 0);
    }

    public static AuthOption getAuthOption(Context context) {
        // Maps the stored int id back through AuthOption.getValue and defaults to the UC_ONLY id.
        // cleanPreferencesInfo and cleanConnectionData both remove the key, which restores that
        // default.
        return AuthOption.getValue(getInt(context, AUTH_OPTION, AuthOption.UC_ONLY.getId()));
    }

    public static void setAuthOption(Context context, AuthOption value) {
        putInt(context, AUTH_OPTION, value.getId());
    }

    public static int getPasswordExpiredType(Context context) {
        return getInt(context, PASSWORD_EXPIRED_TYPE, 0);
    }

    public static void setPasswordExpiredType(Context context, int value) {
        putInt(context, PASSWORD_EXPIRED_TYPE, value);
    }

    public static int getPasswordExpiredDays(Context context) {
        return getInt(context, PASSWORD_EXPIRED_DAYS, 0);
    }

    public static void setPasswordExpiredDays(Context context, int value) {
        putInt(context, PASSWORD_EXPIRED_DAYS, value);
    }

    public static boolean isPasswordExpiredPopupDone(Context context) {
        // Reads true until false is stored.
        return getBoolean(context, PASSWORD_EXPIRED_POP_DONE, true);
    }

    public static void setPasswordExpiredPopupDone(Context context, boolean value) {
        putBoolean(context, PASSWORD_EXPIRED_POP_DONE, value);
    }

    public static int getInitialPermissionCheckDone(Context context) {
        return getInt(context, INIT_PERMISSION_CHECK_DONE_COUNT, 0);
    }

    public static void addInitialPermissionCheckDone(Context context) {
        // Read, increment, write: successive calls store 1, 2, 3, starting from 0 when the key is
        // absent.
        putInt(context, INIT_PERMISSION_CHECK_DONE_COUNT, getInitialPermissionCheckDone(context) + 1);
    }

    /**
     * Starts from the stored license values, so a license missing from the response keeps its
     * previous value. Each entry of myLicenseList is then applied in order, and all six flags are
     * written back. Example: with Conference stored true,
     * {"myLicenseList":[{"Voice":"TRUE"},{"Conference":"false"}]} gives Voice true, Conference
     * false and the rest unchanged.
     */
    public static void saveLicenceInfo(Context context, JSONObject jsonObject) throws JSONException {
        //default
        boolean voice = getBoolean(context, PreferencesUtil.LICENSE_PHONECALL, false);
        boolean conference = getBoolean(context, PreferencesUtil.LICENSE_CONFERENCE, false);
        boolean recording = getBoolean(context, PreferencesUtil.LICENSE_RECORDING, false);
        boolean videocall = getBoolean(context, PreferencesUtil.LICENSE_VIDEOCALL, false);
        boolean outboundcallblock = getBoolean(context, PreferencesUtil.LICENSE_OUTBOUND_CALL_BLOCKED, false);
        boolean punchService = getBoolean(context, PreferencesUtil.LICENSE_PUNCH_SERVICE, false);

        // Without myLicenseList, every flag is written back unchanged.
        if (jsonObject.has("myLicenseList")) {
            JSONArray myLicenseList = jsonObject.getJSONArray("myLicenseList");
            for (int i = 0; i < myLicenseList.length(); i++) {
                // A non-object entry makes getJSONObject throw a JSONException, which leaves the
                // method.
                JSONObject myLicense = myLicenseList.getJSONObject(i);
                if (myLicense.has("Conference")) {
                    // The comparison ignores case, and getString turns a JSON boolean into "true"
                    // or "false", so true, "true" and "TRUE" all count; any other value clears the
                    // license.
                    conference = "true".equalsIgnoreCase(myLicense.getString("Conference"));
                }
                if (myLicense.has("Voice")) {
                    voice = "true".equalsIgnoreCase(myLicense.getString("Voice"));
                }
                if (myLicense.has("Recording")) {
                    recording = "true".equalsIgnoreCase(myLicense.getString("Recording"));
                }
                if (myLicense.has("VideoCall")) {
                    videocall = "true".equalsIgnoreCase(myLicense.getString("VideoCall"));
                }
                if (myLicense.has("OutboundCallBlocked")) {
                    outboundcallblock = "true".equalsIgnoreCase(myLicense.getString("OutboundCallBlocked"));
                }
                if (myLicense.has("PunchService")) {
                    punchService = "true".equalsIgnoreCase(myLicense.getString("PunchService"));
                }
            }
        }

        // Because the writes come only after the whole list was read, a JSONException thrown in
        // the loop leaves every stored license as it was.
        putBoolean(context, PreferencesUtil.LICENSE_PHONECALL, voice);
        putBoolean(context, PreferencesUtil.LICENSE_CONFERENCE, conference);
        putBoolean(context, PreferencesUtil.LICENSE_RECORDING, recording);
        putBoolean(context, PreferencesUtil.LICENSE_VIDEOCALL, videocall);
        putBoolean(context, PreferencesUtil.LICENSE_OUTBOUND_CALL_BLOCKED, outboundcallblock);
        putBoolean(context, PreferencesUtil.LICENSE_PUNCH_SERVICE, punchService);
        putBoolean(context, PreferencesUtil.LICENSE_PUNCH_SERVICE, punchService);
        Log.i("PreferencesUtil", "Voice:" + voice + ", Conference:" + conference + ", Recording:" + recording
                + ", VideoCall:" + videocall + ", OutboundCallBlocked:" + outboundcallblock
                + ", PunchService:" + punchService);
    }

    public static final String EMP_EXTENDED_SYS_PHONE_CONFIG = "EMP_EXTENDED_SYS_PHONE_CONFIG";

    /**
     * Stores the raw JSON and rebuilds cacheConfig immediately; apply has already updated the
     * in-memory value, so genConfig parses the new text. A null data removes the key and leaves a
     * config with default fields.
     */
    public static void setEmpExtendedSysPhoneConfig(Context context, String data) {
        putString(context, EMP_EXTENDED_SYS_PHONE_CONFIG, data);
        cacheConfig = genConfig(context);
    }

    public static EmpExtendedSysPhoneConfig getEmpExtendedSysPhoneConfig(Context context) {
        // Builds the config on first use. genConfig never returns null, so later calls reuse the
        // same object until the setter replaces it.
        if (cacheConfig == null) {
            cacheConfig = genConfig(context);
        }
        return cacheConfig;
    }

    /**
     * Parsed form of EMP_EXTENDED_SYS_PHONE_CONFIG, null until the first get or set.
     */
    public static EmpExtendedSysPhoneConfig cacheConfig;

    /**
     * Reads the optional objects extended1 to extended4, each with optional enabled, nameCn,
     * nameTw and nameEn, into a fresh EmpExtendedSysPhoneConfig; absent fields keep that object's
     * defaults. Example: {"extended2":{"enabled":true,"nameEn":"Desk"}} sets only flag 2 and
     * English name 2. A blank or absent value returns a config with every field at its default.
     */
    private static EmpExtendedSysPhoneConfig genConfig(Context context) {
        EmpExtendedSysPhoneConfig result = new EmpExtendedSysPhoneConfig();
        String extendSysPhoneConfig = getString(context, EMP_EXTENDED_SYS_PHONE_CONFIG, null);
        if (StringUtils.isNotBlank(extendSysPhoneConfig)) {
            try {
                JSONObject extendSysPhoneConfigJSON = new JSONObject(extendSysPhoneConfig);
                // The four blocks differ only in the number at the end of the key and in the
                // setters they call.
                if (extendSysPhoneConfigJSON.has("extended1")) {
                    JSONObject obj = extendSysPhoneConfigJSON.getJSONObject("extended1");
                    if (obj.has("enabled")) {
                        result.setEmpExtendedSystemPhoneFlag1(obj.getBoolean("enabled"));
                    }
                    if (obj.has("nameCn")) {
                        result.setEmpExtendedSystemPhoneColumnNameCn1(obj.getString("nameCn"));
                    }
                    if (obj.has("nameTw")) {
                        result.setEmpExtendedSystemPhoneColumnNameTw1(obj.getString("nameTw"));
                    }
                    if (obj.has("nameEn")) {
                        result.setEmpExtendedSystemPhoneColumnNameEn1(obj.getString("nameEn"));
                    }
                }

                if (extendSysPhoneConfigJSON.has("extended2")) {
                    JSONObject obj = extendSysPhoneConfigJSON.getJSONObject("extended2");
                    if (obj.has("enabled")) {
                        result.setEmpExtendedSystemPhoneFlag2(obj.getBoolean("enabled"));
                    }
                    if (obj.has("nameCn")) {
                        result.setEmpExtendedSystemPhoneColumnNameCn2(obj.getString("nameCn"));
                    }
                    if (obj.has("nameTw")) {
                        result.setEmpExtendedSystemPhoneColumnNameTw2(obj.getString("nameTw"));
                    }
                    if (obj.has("nameEn")) {
                        result.setEmpExtendedSystemPhoneColumnNameEn2(obj.getString("nameEn"));
                    }
                }

                if (extendSysPhoneConfigJSON.has("extended3")) {
                    JSONObject obj = extendSysPhoneConfigJSON.getJSONObject("extended3");
                    if (obj.has("enabled")) {
                        result.setEmpExtendedSystemPhoneFlag3(obj.getBoolean("enabled"));
                    }
                    if (obj.has("nameCn")) {
                        result.setEmpExtendedSystemPhoneColumnNameCn3(obj.getString("nameCn"));
                    }
                    if (obj.has("nameTw")) {
                        result.setEmpExtendedSystemPhoneColumnNameTw3(obj.getString("nameTw"));
                    }
                    if (obj.has("nameEn")) {
                        result.setEmpExtendedSystemPhoneColumnNameEn3(obj.getString("nameEn"));
                    }
                }

                if (extendSysPhoneConfigJSON.has("extended4")) {
                    JSONObject obj = extendSysPhoneConfigJSON.getJSONObject("extended4");
                    if (obj.has("enabled")) {
                        result.setEmpExtendedSystemPhoneFlag4(obj.getBoolean("enabled"));
                    }
                    if (obj.has("nameCn")) {
                        result.setEmpExtendedSystemPhoneColumnNameCn4(obj.getString("nameCn"));
                    }
                    if (obj.has("nameTw")) {
                        result.setEmpExtendedSystemPhoneColumnNameTw4(obj.getString("nameTw"));
                    }
                    if (obj.has("nameEn")) {
                        result.setEmpExtendedSystemPhoneColumnNameEn4(obj.getString("nameEn"));
                    }
                }
            } catch (Throwable ex) {
                // A parse error stops filling at that point: fields set before it stay, later ones
                // keep their defaults, and the partly filled object is still returned.
                Log.e("DataChangeEventManager", " ERROR:" + ex.getMessage(), ex);
            }

        }
        return result;
    }

}
