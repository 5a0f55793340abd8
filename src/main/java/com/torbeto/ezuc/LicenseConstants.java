/*
 * Holds string constants for key names and license item names, plus a list of those item names
 * that is built once when the class loads. The list is a public static field, and the getter
 * returns that same object, so every caller reads and can change one shared list. The only logic
 * decides a default outbound-limit flag by comparing a given day with a fixed cutoff day.
 */
package com.torbeto.ezuc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LicenseConstants {
    public static final String ENTERPRISE_NO = "enterpriseNo";
    public static final String COMPANY_NAME = "name";
    public static final String LICENSE_ITEM = "item";
    public static final String LICENSE_AMOUNT = "amount";
    public static final String LICENSE_LIST = "licenseList";
    public static final String UC_LICENSE_START_DATE = "startDate";
    public static final String UC_LICENSE_EXPIRE_DATE = "expireDate";
    public static final String UC_LICENSE_UNLIMITED_DURATION= "unlimitedDuration";
    public static final String UC_LICENSE_UNLIMITED_DURATION_EXPIRE_DATE = "3000-12-31";
    public static final String LICENSE_INFO = "licenseInfo";
    public static final String CLOUD_UNIQUE_ID = "cloudUniqueId";
    public static final String TENANT_SERVER_IPPORT = "tenantServerIpPort";
    public static final String LICENSE_CRYPTOGRAPH = "cryptograph";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String CHINESE_NAME = "chineseName";

    public static final String ACCESS_KEY = "accessKey";
    public static final String ORDER_NO = "orderNo";
    public static final String ACTION = "action";

    public static final String USER_INFO = "userInfo";
    public static final String TENANT_INFO = "tenantInfo";
    
    /** JS定義的key 值 */
    public static final String JS_COMPANY_NAME = "companyName";/** 公司名稱*/
    public static final String JS_MEMBER_NAME = "memberName";/**联系人*/
    public static final String JS_MEMBER_ACCOUNT = "memberAccount";/**会员账户*/
    public static final String JS_LANGUAGE = "language";/**语言*/
    public static final String JS_TELEPHONE = "telephone";/**电话*/
    /**
     * Holds the same string as ORDER_NO, so both constants name one key.
     */
    public static final String JS_ORDER_NO = "orderNo";/**订单号*/
    public static final String JS_DURATION = "duration";/**服务时长*/
    public static final String JS_PREORDER_NO = "preOrderNo";/**源订单号*/
    public static final String JS_ORDER_STATUS = "orderStatus";/**订单状态*/
    public static final String JS_ORDER_TYPE = "orderType";/**订单类型*/
    public static final String JS_ORDER_DETAIL  = "orderDetail";/**订单详情*/
    
    /*===============================================license item e-tag=====================================*/
    public static final String ITEM_USER = "User";
    public static final String ITEM_VOICE = "Voice";
    public static final String ITEM_VIDEO_CALL = "VideoCall";
    public static final String ITEM_WECHAT = "WeChat";
    public static final String ITEM_CONFERENCE = "Conference";
    public static final String ITEM_RECORDING = "Recording";
    public static final String ITEM_INTERNAL_RECORDING = "InternalRecording";
    public static final String ITEM_HARDPHONE = "HardPhone";
    public static final String ITEM_MOBILEAPP = "MobileApp";
    public static final String ITEM_DESKTOP = "Desktop";
    public static final String ITEM_AGENT = "Agent";
    public static final String ITEM_CALL_CENTER = "CallCenter";
    public static final String ITEM_FAX_STAFF = "FaxStaff";
    public static final String ITEM_CONTACT_SUMMARY = "ContactSummary";
    public static final String ITEM_API_USER = "ApiUser";
    public static final String ITEM_EMAIL_CHANNEL = "EmailChannel";
    public static final String ITEM_OUTBOUND_LIMIT = "OutboundLimit";
    public static final String ITEM_OUTBOUND_LIMIT_TOTAL = "OutboundLimitTotal";
    public static final String ITEM_OUTBOUND_LIMIT_EACH = "OutboundLimitEach";
    public static final String ITEM_OUTBOUND_CALL_BLOCKED = "OutboundCallBlocked";
    public static final String ITEM_EMP_ATTENDANCE_CONTROL = "EmpAttendanceControl";
    public static final String ITEM_PUNCH_STAFF = "PunchService";
    public static final String ITEM_PRODUCT_INQUIRY = "ProductInquiry";
    public static final String ITEM_SATISFACTION_SURVEY = "SatisfactionSurvey";



    /**
     * Filled by the static block below in the same order as the ITEM_ constants; because it is
     * public, non-final and mutable, any code can add or remove entries, and every later reader
     * sees the change.
     */
    public static List<String> licenseItemList = new ArrayList<>();
    static{
        // Entries are string literals, not references to the ITEM_ constants, so adding or
        // renaming an item means editing both places to keep them equal.
        licenseItemList.add("User");
        licenseItemList.add("Voice");
        licenseItemList.add("VideoCall");
        licenseItemList.add("WeChat");
        licenseItemList.add("Conference");
        licenseItemList.add("Recording");
        licenseItemList.add("InternalRecording");
        licenseItemList.add("HardPhone");
        licenseItemList.add("MobileApp");
        licenseItemList.add("Desktop");
        licenseItemList.add("Agent");
        licenseItemList.add("CallCenter");
        licenseItemList.add("FaxStaff");
        licenseItemList.add("ContactSummary");

        licenseItemList.add("ApiUser");
        licenseItemList.add("EmailChannel");
        licenseItemList.add("OutboundLimit");
        licenseItemList.add("OutboundLimitTotal");
        licenseItemList.add("OutboundLimitEach");
        licenseItemList.add("OutboundCallBlocked");
        licenseItemList.add("EmpAttendanceControl");
        licenseItemList.add("PunchService");
        licenseItemList.add("ProductInquiry");
        licenseItemList.add("SatisfactionSurvey");
    }

    /**
     * Returns the shared list itself, not a copy, so changes made through the result affect the
     * static field.
     */
    public static List<String> getLicenseItemList() {
        return licenseItemList;
    }

    /**
     * Returns true when the calendar day of today, in the JVM default time zone, falls on or after
     * a fixed cutoff day, and false when it falls before.
     */
    public static boolean getDefaultOutboundLimit(Date today){
        // A new SimpleDateFormat per call means callers on different threads share no formatter
        // state; the zero-padded yyyy-MM-dd pattern makes string order match date order.
        String todayStr = new SimpleDateFormat("yyyy-MM-dd").format(today);
        // compareTo is negative when the cutoff sorts before todayStr and zero when they are
        // equal, so a day equal to the cutoff counts as reached; a day whose day field is one
        // lower than the cutoff's sorts earlier and returns false.
        if ("2016-10-18".compareTo(todayStr) <= 0) {
            return true;
        }
        return false;
    }
}
