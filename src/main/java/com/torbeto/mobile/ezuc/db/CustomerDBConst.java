/*
 * Column names for customer records, gathered into customerSelectColumns as a fixed-order
 * projection list for querying them. The class holds only string constants and has no state or
 * methods.
 */
package com.torbeto.mobile.ezuc.db;

public class CustomerDBConst {

    /**
     * Each value is the literal column key, so changing a value changes the column name wherever
     * these constants are used.
     */
    public static final String FIELD_CUSTOMER_NICKNAME = "nickname";
    public static final String FIELD_CUSTOMER_SEX = "sex";
    public static final String FIELD_CUSTOMER_CITY = "city";
    public static final String FIELD_CUSTOMER_COUNTRY = "country";
    public static final String FIELD_CUSTOMER_PROVINCE = "province";
    public static final String FIELD_CUSTOMER_LANGUATE = "language";
    public static final String FIELD_CUSTOMER_PERSONAL_PHOTO = "personalPhoto";
    public static final String FIELD_CUSTOMER_PERSONAL_PHOTO_TIME = "personalPhotoTime";
    public static final String FIELD_CUSTOMER_ACCOUNT = "account";
    public static final String FIELD_CUSTOMER_CREATE_TIME = "createTime";
    public static final String FIELD_CUSTOMER_LAST_UPDATE_TIME = "lastUpdateTime";
    public static final String FIELD_CUSTOMER_LAST_ACCESS_TIME = "lastAccessTime";
    public static final String FIELD_CUSTOMER_STATUS = "status";
    public static final String FIELD_CUSTOMER_TYPE = "type";
    public static final String FIELD_CUSTOMER_SERVNAME= "servName";
    public static final String FIELD_CUSTOMER_SERVCODE= "servCode";
    public static final String FIELD_CUSTOMER_LEVEL  = "level";
    public static final String FIELD_CUSTOMER_EXPIRE_TIME = "expireTime";
    public static final String FIELD_CUSTOMER_ID = "id";
    public static final String FIELD_CUSTOMER_NAME = "name";
    public static final String FIELD_CUSTOMER_OPENID = "openId";
    public static final String FIELD_CUSTOMER_EMAIL = "email";
    public static final String FIELD_CUSTOMER_MOBILE = "mobile";
    public static final String FIELD_CUSTOMER_SESSION_ID = "sessionId";
    public static final String FIELD_CUSTOMER_SESSION_CLOSE = "sessionClose";
    public static final String FIELD_CUSTOMER_TRANSFERRED = "transferred";
    public static final String FIELD_CUSTOMER_ASSIGNER = "assigner";
    
    /**
     * Projection of 25 of the 27 field names above; servCode and openId are left out, so a query
     * built from this array returns neither. A cursor from such a query has its columns at the
     * positions of this array, so nickname is index 0 and assigner is index 24. Inserting or
     * reordering an entry shifts every later index for any code that reads that cursor by
     * position. The trailing comma after the last entry is legal in a Java array initializer.
     */
    public static final String[] customerSelectColumns = {
        FIELD_CUSTOMER_NICKNAME,
        FIELD_CUSTOMER_SEX,
        FIELD_CUSTOMER_CITY,
        FIELD_CUSTOMER_COUNTRY,
        FIELD_CUSTOMER_PROVINCE,
        FIELD_CUSTOMER_LANGUATE,
        FIELD_CUSTOMER_PERSONAL_PHOTO,
        FIELD_CUSTOMER_PERSONAL_PHOTO_TIME,
        FIELD_CUSTOMER_ACCOUNT,
        FIELD_CUSTOMER_CREATE_TIME,
        FIELD_CUSTOMER_LAST_UPDATE_TIME,
        FIELD_CUSTOMER_LAST_ACCESS_TIME,
        FIELD_CUSTOMER_STATUS,
        FIELD_CUSTOMER_TYPE,
        FIELD_CUSTOMER_SERVNAME,
        FIELD_CUSTOMER_LEVEL,
        FIELD_CUSTOMER_EXPIRE_TIME,
        FIELD_CUSTOMER_ID,
        FIELD_CUSTOMER_NAME,
        FIELD_CUSTOMER_EMAIL,
        FIELD_CUSTOMER_MOBILE,
        FIELD_CUSTOMER_SESSION_ID,
        FIELD_CUSTOMER_SESSION_CLOSE,
        FIELD_CUSTOMER_TRANSFERRED,
        FIELD_CUSTOMER_ASSIGNER,
    };
	
}
