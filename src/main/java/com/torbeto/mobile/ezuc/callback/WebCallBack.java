/*
 * Defines the methods an implementing object must supply: a first group of no-argument getters
 * returning ints, Strings and a UCPackageInfo, followed by void callbacks that receive result
 * codes, descriptions, org.json objects or arrays and serial numbers. Every method is abstract, so
 * an implementer must provide all of them, and adding a method here forces each implementer to
 * change. The interface itself declares no shared state and no required order of calls. Some
 * callbacks take a boxed Long where others take a primitive long, so implementations must be ready
 * for null in the boxed ones.
 */
package com.torbeto.mobile.ezuc.callback;

import com.torbeto.mobile.ezuc.util.UCPackageInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebCallBack
 * WebAgent 回呼介面
 */
public interface WebCallBack {
    /**
     * 取得應用程式型別
     *
     * @return int
     */
    int getAppType();

    /**
     * 取得 ENT
     *
     * @return String
     */
    String getEnterpriseNo();

    /**
     * 取得登入帳號
     *
     * @return String
     */
    String getLoginID();

    /**
     * 取得登入密碼
     *
     * @return String
     */
    String getLoginPWD();

    /**
     * 取得 SIP
     *
     * @return String
     */
    String getLoginSip();

    /**
     * 取得登入的 Session ID
     *
     * @return String
     */
    String getLoginSessionId();

    /**
     * 取得設備名稱
     *
     * @return String
     */
    String getDeviceName();

    /**
     * 取得設備系統別
     *
     * @return String
     */
    String getDeviceOS();

    /**
     * 取得網址
     *
     * @return String
     */
    String getURI();

    /**
     * 取得設備型別
     *
     * @return int
     */
    int getDeviceType();

    /**
     * 取得產品型別
     *
     * @return int
     */
    int getProductType();

    /**
     * 取得設備 MAC address
     *
     * @return String
     */
    String getMacAddress();

    /**
     * 取得設備 ID
     *
     * @return String
     */
    String getDeviceId();

    /**
     * 取得 Firebase 註冊金鑰
     *
     * @return String
     */
    String getFirebaseRegKey();

    /**
     * 取得應用程式的版本物件
     *
     * @return UCPackageInfo
     */
    UCPackageInfo getVersionInfo();

    /**
     * 取得發送訊息成功
     *
     * @param packetId  String
     * @param timestamp long
     */
    void getSendMessageSucceed(String packetId, long timestamp);

    /**
     * 取得發送訊息失敗
     *
     * @param jid       String
     * @param packetId  String
     * @param errorCode String
     */
    void getSendMessageFailed(String jid, String packetId, String errorCode);

    /**
     * 取得發送群組訊息成功
     *
     * @param packetId  String
     * @param timestamp long
     */
    void getSendRoomMessageSucceed(String packetId, long timestamp);

    /**
     * 收到訊息時回呼
     *
     * @param jsonObject JSONObject
     */
    void gotMessage(JSONObject jsonObject);

    /**
     * Receives an int result code and a String description followed by a JSON array; the same int,
     * String, JSONArray layout recurs in getAllDepartmentList, getDeviceInfoResult and several
     * later callbacks.
     */
    void getUnreadChatEventIdList(int resultCode, String description, JSONArray chatEventIdList);

    /**
     * 接收資料修改的事件
     *
     * @param jsonObject JSONObject
     */
    void dataChange(JSONObject jsonObject);

    /**
     * Takes two separate JSON objects and no code or description, so any outcome has to be read
     * from the objects themselves.
     */
    void matchEmplyeeByPhoneNumber(JSONObject jsonObject, JSONObject body);

    /**
     * Chat 登入結果
     *
     * @param resultCode  int
     * @param description String
     * @param jid         String
     * @param token       String
     * @param body        JSONObject
     */
    void loginResult(int resultCode, String description, String jid, String token, JSONObject body);

    /**
     * 登出回覆
     *
     * @param jid String
     */
    void logoutResult(String jid);

    /**
     * 取得異常訊息
     *
     * @param jid String
     */
    void notifyException(String jid);

    /**
     * Carries only a response code and description, with no identifier, so the arguments alone do
     * not say which record the result belongs to.
     */
    void recordUpdateReadStatusForPersonalRecord(int responseCode, String description);

    /**
     * Unlike the callback above, this one adds a primitive long serial number, which can never be
     * null.
     */
    void deletePersonalRecordResult(int responseCode, String description, long serialNo);

    /**
     * Gets a JSON object plus a primitive serial number; listVoiceAndRecordMessageResult two lines
     * down has the identical parameter list, so the two are told apart only by which method is
     * invoked.
     */
    void listDeletedVoiceAndRecordMessageResult(JSONObject responseBodyObject, long serialNo);

    void listVoiceAndRecordMessageResult(JSONObject responseBodyObject, long serialNo);

    void recordUpdateReadStatusForVoiceMessage(int responseCode, String description);

    void deleteVoiceMessageResult(int responseCode, String description, long serialNo);

    /**
     * Delivers a JSON array and a primitive serial number with no result code, so no failure
     * status reaches this method through its parameters.
     */
    void changeLocationList(JSONArray location, long serialNo);

    void deleteExternalContactResult(int responseCode, String responseDescription);

    void receiveOneRoomInfo(JSONObject responseBodyObject, JSONObject requestBodyObject);

    void findDynamicConfRoom(int responseCode, String responseDesc, JSONObject responseBody);

    void joinConference(int responseCode, String responseDescription);

    void leaveConferenceResult(int responseCode, String responseDescription);

    void getConferenceRoomMemberListResult(int responseCode, String responseDescription, JSONArray memberList);

    void changeAddressBookScope(JSONObject requestBodyObject);

    /**
     * This method and changeEmployeeListByIds below have identical parameter lists: a JSON array,
     * a JSON object and a primitive long.
     */
    void changeEmployeeList(JSONArray employeeList, JSONObject requestBodyObject, long serialNo);

    void changeEmployeeListByIds(JSONArray employeeList, JSONObject requestBodyObject, long serialNo);

    void changeRoomSubjectResult(int responseCode, String responseDescription);

    void changePersonalPhotoResult(JSONObject responseBodyObject);

    void changePasswordResult(int responseCode, String responseDescription);

    void modifyExternalContactResult(int responseCode, String responseDescription);

    /**
     * The serial number here is a boxed Long; unboxing it when it is null throws a
     * NullPointerException, so implementations must check it before arithmetic or comparison with
     * a long.
     */
    void changeExternalContactList(int responseCode, String responseDescription, JSONArray externalContactList, long serialNo);

    void addExternalContactResult(int responseCode, String responseDescription, JSONObject responseBodyObject);

    void changeExternalContactPhotoResult(int responseCode, String responseDescription, JSONObject requestBodyObject);

    void joinChatRoomResult(int responseCode, String responseDescription, String roomJid);

    void receiveOldChatEventByEventId(JSONArray events, long serialNo);

    void receiveChatEventDetailsByEventId(JSONArray events);

    /**
     * The only callback here that takes a java.util.ArrayList, declared as the concrete class
     * rather than List, so callers must pass an ArrayList or a subclass of it.
     */
    void deleteChatEventByEventIdsResult(int responseCode, ArrayList<Long> removedList);

    void deleteChatEventByUserJidResult(int responseCode, String description);

    void deleteChatEventByRoomJidResult(int responseCode, String roomJid);

    /**
     * Passes a primitive long alongside the code; the interface fixes no unit for this value.
     */
    void getChatEventBeginTime(int responseCode, long timeDiff);

    void markBulletinAsRead(int responseCode, String description, long id);

    /**
     * Adds a boolean after the id, making this the only bulletin callback in the interface with a
     * flag argument.
     */
    void markBulletinAsMark(int responseCode, String description, long id, boolean flag);

    /**
     * This and the next two bulletin list callbacks share one layout: code, description, JSON
     * array and a boxed Long that may be null.
     */
    void getSuppressBulletinListResult(int responseCode, String description, JSONArray bulletinList, Long retrieveTime);

    void getPublishBulletinListResult(int responseCode, String description, JSONArray bulletinList, Long retrieveTime);

    void getBulletinReadCountListResult(int responseCode, String description, JSONArray bulletinReadCountList, Long retrieveTime);

    void getBulletinInfoResult(int responseCode, String description, JSONObject requestBodyObject);

    void getDisableChatRoomNoticeListResult(int responseCode, JSONArray rooms);

    void disableChatRoomNoticeResult(int responseCode, String roomJid);

    /**
     * Differs from disableChatRoomNoticeResult above by an extra boolean argument after the room
     * JID.
     */
    void enableChatRoomNoticeResult(int responseCode, String roomJid, boolean changed);

    void getVoiceConfigResult(int responseCode, String description, JSONObject requestBodyObject);

    void updateVoiceConfigResult(int responseCode, String description, JSONObject requestBodyObject);

    /**
     * None of the three notify methods starting here takes a JSON payload; only notifyOnClose
     * receives arguments, which are an int code, a reason String and a boolean.
     */
    void notifyOnOpen();

    void notifyOnClose(int code, String reason, boolean remote);

    void notifyTimeout();

    void receiveChatEvent(JSONObject object);

    void receiveRoomsUpdate(JSONArray roomJidList, Long serialNo);

    /**
     * Takes no arguments; nothing in this interface fixes when it is called relative to the other
     * callbacks.
     */
    void onDestroy();

    void processDataChangedEvent(JSONObject message);

    void processChatEvent(JSONObject message);

    /**
     * Receives a code and description followed by two JSON objects, the same layout used by
     * getPunchInOutReuslt.
     */
    void checkRecentCallRecords(int responseCode, String description, JSONObject requestBodyObject, JSONObject userDataObject);

    void changeOneMeetMe(JSONObject message);

    /**
     * The request body arrives as a plain String here and in the next method, so the implementer
     * receives it unparsed.
     */
    void addPhoneNumToOutboundBlackList(int responseCode, String description, String requestBody);

    void addPhoneNumToInboundBlackList(int responseCode, String description, String requestBody);

    void getAllDepartmentList(int responseCode, String description, JSONArray requestBodyArray);

    void getDeletedGroupListResult(int responseCode, JSONArray groupJidList, long serialNo);

    void changeGroupList(JSONArray employees, long serialNo);

    void deleteGroupResult(int responseCode, String responseDescription);

    void deleteJidList(JSONArray jidList, long serialNo);

    void modifyGroupResult(int responseCode, String responseDescription);

    void getDeletedContactListResult(int responseCode, JSONArray employeeList, long serialNo);

    void getDeviceInfoResult(int responseCode, String description, JSONArray requestBodyArray);

    void deleteDeviceResult(int responseCode, String description);

    void updateDeviceInfoResult(int responseCode, String description);

    void markChatEventRead(int responseCode, String responseDescription, Long eventId);

    void markChatEventPlayed(int responseCode, String responseDescription, Long eventId);

    void getPlayedChatEventIdList(int responseCode, String responseDesc, JSONArray requestBodyArray, Long timeRange);

    void getReaderTimeListResult(int responseCode, JSONArray userList, JSONObject requestBodyObject);

    void makeCallResult(int responseCode, String description);

    void updateLoginSipResult(int responseCode);

    void makeInviteConferenceResult(int responseCode, String description);

    void makeTwoStepTransferResult(int responseCode, String description);

    void makeThreeWayCallingResult(int responseCode, String description);

    void parkCall(int responseCode, String description);

    void setDNDFlagResult(int responseCode, String description, boolean dndFlag);

    void changeCompanyName(JSONObject requestBodyObject);

    void updatePersonalPhonesResult(int responseCode, String responseDescription);

    void updatePersonalGenderResult(int responseCode, String description);

    void updatePersonalBirthdayResult(int responseCode, String description);

    void updatePersonalBirthdayHideTypeResult(int responseCode, String description);

    void changeEmployeeListByJids(JSONObject jsonObject);

    void setCustomerServiceDoneResult(int resultCode, String description, JSONObject body);

    void setCustomerManualTransferResult(int resultCode, String description, JSONObject body);

    void updateCustomerLevelResult(int resultCode, String description, JSONObject body);

    void getPhoneEmpStatusResult(int resultCode, String description, JSONArray body);

    void sipAccountResult(JSONObject jsonObject);

    void getPhoneLocStatusResult(int resultCode, String description, JSONArray body);

    void getDeletedApiUserListResult(int responseCode, String responseDescription, JSONArray deletedApiUserList, Long serialNo);

    void getApiUserListResult(int responseCode, String responseDescription, JSONArray apiUserList, Long serialNo);

    void addGroupInfoResult(int responseCode, String responseDescription);

    /**
     * The fax callbacks use the short names iCode and sDesc but keep the code, description, array
     * and boxed Long order used by the other list results.
     */
    void getFaxDocDeletedList(int iCode, String sDesc, JSONArray body, Long nSerialNo);

    void faxDeleteFaxDoc(int iCode, String sDesc);

    void getFaxDocList(int iCode, String sDesc, JSONArray body, Long nSerialNo);

    void faxUpdateReadStatus(int iCode, String sDesc);

    void getAddExtraAddressBookByJidsReuslt(JSONObject body);

    void getRemoveExtraAddressBookByJidsReuslt(JSONObject body);

    void updateOutboundPrefixResult(int resultCode, String resultDescription);

    /**
     * Receives only an int code, with no description or identifier; faxCancelFaxDoc below has the
     * same single-argument form.
     */
    void faxResendFaxDoc(int iCode);

    void faxCancelFaxDoc(int iCode);

    void allOutboundPrefixListResult(JSONArray body);

    void getCustomerServiceCategoryResult(int responseCode, String responseDesc, JSONObject body);

    void getCustomerInfoResult(int responseCode, JSONObject body);

    void getCustomerInfoListResult(int responseCode, String responseDesc, JSONArray body, Long serialNo);

    void allSiteListResult(JSONArray body);

    void mySiteListResult(JSONArray body);

    void getCustomerHistoryLogResult(int resultCode, String description, JSONArray body);

    /**
     * The first parameter is named gWCodeNoError but is an int in the position other callbacks use
     * for the result code; the serial number here is a primitive long.
     */
    void getRecallInfoByTimestamp(int gWCodeNoError, JSONArray responseRecallList, long serialNo);

    void markChatMsgRecalled(int responseCode, String responseDescription);

    void getChatMessageReaderInfoByTimestamp(int responseCode, JSONArray readers, long serialNo);

    void getPunchServerTime(int resultCode, String description, JSONObject responseBody);

    void getPunchInOutReuslt(int resultCode, String description, JSONObject responseBody, JSONObject requestBody);

    /**
     * The only callback with a boolean after a boxed Long serial number, so implementations
     * receive both a possibly null serial and the extra flag.
     */
    void fetchPunchInfoResult(int responseCode, String description, JSONObject responseBody, Long serialNo, boolean isFirstPage);

    void fetchPunchDeletedListResult(int responseCode, String description, JSONArray responseBody, Long serialNo);

    /**
     * Each of the eight meetMe event callbacks starting here takes a single JSONObject and no
     * result code.
     */
    void changeMeetMeList(JSONObject jsonObject);

    void changeMeetMeListUser(JSONObject jsonObject);

    void meetMeMuteEvent(JSONObject jsonObject);

    void meetMeJoinEvent(JSONObject jsonObject);

    void meetMeLeaveEvent(JSONObject jsonObject);

    void meetMeTalkingEvent(JSONObject jsonObject);

    void meetMeEndEvent(JSONObject jsonObject);

    void meetMeLockEvent(JSONObject jsonObject);

    /**
     * The five meetMe result callbacks starting here each take only an int code and a primitive
     * long serial number, with no description.
     */
    void meetMeMuteAllResult(int resultCode, long serialNo);

    void meetMeUnMuteAllResult(int resultCode, long serialNo);

    void meetMeKickAllResult(int resultCode, long serialNo);

    void meetMeLockResult(int resultCode, long serialNo);

    void meetMeUnLockResult(int resultCode, long serialNo);

    void getLanguageListResult(int resultCode, String description, JSONArray responseDataArry);

    /**
     * This and the next method pass a primitive long with the code; a long cannot hold null, so an
     * absent value cannot be signalled by null.
     */
    void getCalculateCurrentChatEventId(int resultCode, long currentChatEventId);

    void getCalculateOldestChatEventId(int resultCode, long oldestChatEventId);

    void verifyPinCodeResult(int gWCodeNoError, String gWCodeDescription, JSONObject responseBody);

    void updateRemoveLoginDeviceResult(int gWCodeNoError, String gWCodeDescription);

    void getLoginDeviceListResult(int gWCodeNoError, String gWCodeDescription, JSONArray body);

    void getEmpContactRecordsResult(int resultCode, String description, JSONArray responseDataArry);

    /**
     * Uses the fax-style iCode name, a description and a boxed Long serial number that may be
     * null.
     */
    void fetchDisaleMyVideoCall(int iCode, String description, Long serialNo);
}
