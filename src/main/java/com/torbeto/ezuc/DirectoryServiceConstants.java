package com.torbeto.ezuc;

public class DirectoryServiceConstants {

    // Application action, add/update/del
    public static final String ACTION = "action";
    public static final String ACTION_ADD = "add";
    public static final String ACTION_UPDATE = "update";
    public static final String ACTION_DEL = "del";

    // <!-- The unique ID for an enterprise user or client. --!>
    public static final String NIK = "nik";

    // <!-- The unique ID for an enterprise. --!>
    public static final String ENTERPRISE_NO = "no";
    public static final String ENTERPRISE_ID = "enterpriseId";
    public static final String ENTERPRISE_NAME = "name";
    public static final String UCRM_IP = "ucrmIp";
    public static final String UCRM_EXTERNAL_IP = "ucrmExternalIp";
    public static final String UCRM_EXTERNAL_PORT = "ucrmExternalPort";
}
