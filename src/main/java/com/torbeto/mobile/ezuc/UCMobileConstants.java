/*
 * Shared constants: server schemes, ports and relative web paths, photo and logo file suffixes,
 * icon sizes, contact-group keys, notification ids, timeouts in milliseconds, and key names for
 * chat-session fields. Paths start with a slash. Several end in "=" or contain "%s", so callers
 * finish them by appending an id or by calling String.format. The only behaviour is
 * getBuildSerial, which joins platform build fields into one device label.
 */
package com.torbeto.mobile.ezuc;

import android.os.Build;

public class UCMobileConstants {
    public static final String UC_PROTOCAL = "https://";
    /**
     * PORT and TIMESP hold the same ":" text but are separate names, so changing one leaves the
     * other untouched.
     */
    public static final String PORT = ":";
    public static final String TIMESP = ":";
    public static final String UC_WEB_PORT = "8080";
    public static final String LOCATION_ID_PART = "@location.";
    public static final String SOCIAL_WECHAT_PREFIX = "wechat_";
    public static final String SOCIAL_CUSTOMER_PREFIX = "__customer__";

    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_MEMBER = "member";
    public static final String ROLE_USER = "user";

    public static final String UC_WEB_CONTEXT = "/ucrm";
    public static final String UC_WEBSOCKET_CONTEXT = "/ucrm/cmd.ws";
    public static final int UC_WEB_PORT_SSL = 8443;
    public static final int UC_SIP_PORT = 5060;
    public static final int UC_SIP_PORT_SSL = 5061;
    public static final String FILEENCODING = "UTF-8";
    public static final String PHOTOPOSTFIX = ".png";
    /**
     * Each photo path ends in "=", so the id is appended as is: CHANNEL_PHOTO + "42" yields
     * "/ucrm/apiUser/getIcon?id=42".
     */
    public static final String CHANNEL_PHOTO = "/ucrm/apiUser/getIcon?id=";
    public static final String CUSTOMER_PHOTO = "/ucrm/customer/showBigPhoto?customerId=";
    public static final String UC_SMALLLOGO = "/ucrm/tenant/showPhoto?tenantId=";
    public static final String UC_BIGLOGO = "/ucrm/tenant/showBigPhoto?tenantId=";
    public static final String UC_PHOTO = "/ucrm/employee/showPhoto?employeeId=";
    public static final String UC_BIGPHOTO = "/ucrm/employee/showBigPhoto?employeeId=";
    public static final String CONTACT_PHOTO = "/ucrm/contact/showPhoto?contactId=";
    public static final String CONTACT_BIGPHOTO = "/ucrm/contact/showBigPhoto?contactId=";
    /**
     * Icon dimensions are bare numbers with no unit given here. Small icons are 48 by 48, big ones
     * 110 by 110, and BIGLOGOSIZE reuses the small value 48.
     */
    public static final int SMALLICONWIDTH = 48;
    public static final int SMALLICONHEIGHT = 48;
    public static final int BIGICONWIDTH = 110;
    public static final int BIGICONHEIGHT = 110;
    public static final int BIGLOGOSIZE = 48;
    /**
     * Small and big suffixes differ only in the "_s" or "_b" marker. The logo variants put "logo"
     * in front, giving for example "logo_s.png".
     */
    public static final String SMALLPHOTOPOSTFIX = "_s.png";
    public static final String BIGPHOTOPOSTFIX = "_b.png";
    public static final String SMALLLOGOPHOTOPOSTFIX = "logo_s.png";
    public static final String BIGLOGOPHOTOPOSTFIX = "logo_b.png";
    public static final String FILE_TRANSFER = "/ucrm/fileTransfer/uploadFile";
    public static final String FAX_CHECK = "/ucrm/fax/checkFax";
    public static final String FAX_TRANSFER = "/ucrm/fax/submitFax";
    public static final String KEY_LANGUAGE = "Accept-Language";
    public static final String REG_BACKGROUND = "reg_background.png";
    public static final String REG_LOGO = "reg_logo.png";
    public static final String MY_CHATROOM_GROUP_NAME = "My chat rooms";
    public static final String MYFAVORITE_GROUP_NAME = "My favorites";
    public static final String DEFAULT_CONTACT_GROUP = "contactGroup.Group";
    public static final String DEFAULT_CONTACT_GROUP_MYDeviceList = "contactGroup.myDeviceList";
    public static final String DEFAULT_CONTACT_GROUP_PARTICIPANTS = "contactGroup.participants";
    public static final String DEFAULT_SUBJECT = "-subject-";
    public static final String MSG_NUMBER_PREFIX = "__NUMBER__";
    public static final String MSG_NUMBER_SPLITTER = "@@";

    public static final String CONNECTIONERROR = "Connection error";

    public static final String DYNAMIC_CONFERENCE_NAME = "i18n.multi.conference";
    public static final String THREE_WAY_CALLING_NAME = "i18n.three.way.calling";

    //general const
    public static final String MY_CONTACT_SUFFIX = "@externalcontact";
    public static final String MOBILE_CONTACT_SUFFIX = "@mobilecontact";
    public static final String PHONE_NUMBER_SUFFIX = "@phonenumber";
    public static final String SEPERA = "_@@_";
    /**
     * ONE_HOUR is 3,600,000 ms and ONE_DAY is 86,400,000 ms. Both fit in an int, but multiplying
     * ONE_DAY by 25 or more in int arithmetic passes the int limit of about 2.147 billion and
     * overflows.
     */
    public static final int ONE_HOUR = 60 * 60 * 1000;
    public static final int ONE_DAY = 24 * 60 * 60 * 1000;

    /**
     * Android replaces a shown notification when another is posted with the same id, so these
     * values are all distinct and a new id must not reuse one of them.
     */
    public final static int NOTIFY_ID_FOREGROUND = 2000;
    public final static int NOTIFY_ID_FOREGROUND_PHONE = 2001;
    public final static int NOTIFY_ID_PHONE_STATE_0 = 1001;
    public final static int NOTIFY_ID_PHONE_STATE_1 = 1002;
    public final static int NOTIFY_ID_CHAT_UNREAD = 1003;
    public final static int NOTIFY_ID_NEW_VERSION_READY = 1004;
    public final static int NOTIFY_ID_NEW_BULLETIN_UNREAD = 1006;
    public final static int NOTIFY_ID_NEW_FAX_UNREAD = 1008;

    /**
     * The product is computed in int arithmetic as 14,400,000 and then widened to long. It fits,
     * but a larger factor would need a long literal.
     */
    public static final long REQUIRED_TIMEOUT = 4 * 60 * 60 * 1000; //4 hr

    //dial
    public static final int DIAL_TIMEOUT = 16 * 1000;
    public static final int HANGUP_TIMEOUT = 6 * 1000;
    public static final int HANGUP_TIMEOUT_INTERNAL = 3 * 1000;

    public static class UCDS {
        public static final String BASE_URL = "https://%s";
        public static final String SERVERVERIFY = "/ucds/mobileTenant/verifyNo";
        public static final String VERSIONCHECK = "versioncheck";
        public static final String VERSIONCHECKURL = "/ucds/mobileAppVersion/getLastVersion";
        public static final String AVAILABLE_VERSION_URL = "/ucds/mobileAppVersion/getAvailableVersion";
        /**
         * Needs String.format with the account as its only argument. It sits under UCDS but points
         * at a /ucrm path.
         */
        public static final String FORGETPASSWORD = "/ucrm/mobileEmployeeAction/forgotPassword?account=%s";
        public static final String INPUTERROR = "inputerror";
        /**
         * Shares its name with the outer CONNECTIONERROR but holds "error" instead of "Connection
         * error", so the qualifying class decides which text is used.
         */
        public static final String CONNECTIONERROR = "error";
        public static final String FIELD_RETURNDATA = "returnData";
    }

    /**
     * Joins manufacturer, model and serial with hyphens, as in "maker-model-serial". A field that
     * itself contains a hyphen makes the result ambiguous to split.
     */
    public static String getBuildSerial() {
        return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.SERIAL;
    }

    //wechat fields
    public static final String WECHAT_SESSION_ID = "sessionId";
    public static final String WECHAT_TRANSFERRED = "transferred";
    public static final String WECHAT_ASSIGNER = "assigner";
    public static final String WECHAT_NICKNAME = "nickName";
    public static final String WECHAT_LEVEL = "level";
    public static final String WECHAT_EXPIRE_TIME = "expireTime";
    public static final String WECHAT_SESSION_CLOSE = "sessionClose";
    public static final String WECHAT_STATUS = "status";
    public static final String WECHAT_SERVER_RECEIVE_TIME = "serverReceiveTime";
    //end - wechat

}
