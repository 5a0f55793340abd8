package com.torbeto.ezuc;

public class AppVersionConstants {

    // <!-- ID --!>
    public static final String ID = "id";

    // <!-- Indicate which product the version belongs --!>
    public static final String APP_TYPE = "appType";

    // <!-- Indicate which publish branch the version belongs --!>
    public static final String BRANCH = "branch";

    // <!-- Status. --!>
    public static final String STATUS = "status";

    // <!-- Version code --!>
    public static final String VERSION_CODE = "versionCode";

    // <!-- Version name --!>
    public static final String VERSION_NAME = "versionName";

    // <!-- Change log detail in Chinese Mandarin --!>
    public static final String CHANGE_LOG_CN = "changeLogCn";

    // <!-- Change log detail in Chinese Traditional --!>
    public static final String CHANGE_LOG_TW = "changeLogTw";

    // <!-- Change log detail in English --!>
    public static final String CHANGE_LOG_EN = "changeLogEn";

    // <!-- Unique ID for a product publish version --!>
    public static final String UNIQUE_ID = "uniqueId";

    // <!-- Release date and time --!>
    public static final String RELEASE_DATE = "releaseDate";

    // <!-- File name of the installation file --!>
    public static final String FILE_NAME = "fileName";

    // <!-- File size of the installation file --!>
    public static final String FILE_SIZE = "fileSize";

    // <!-- The download url of the installation file --!>
    public static final String DOWNLOAD_URL = "downloadUrl";

    // <!-- The download count of the installation file --!>
    public static final String DOWNLOAD_COUNT = "downloadCount";

    // <!-- The product version description for this product version --!>
    public static final String DESCRIPTION = "description";
}
