/*
 * Holds the string keys for monitoring sync data: enterprise number, scale and login, app type and
 * version, login time, duration, counts, and version and device usage.
 */
package com.torbeto.ezuc;

/**
 * Callers match on the exact string values, so changing a value changes the key everywhere it is
 * used.
 */
public class MonitorSyncConstants {
	
	//entpNo
	public static final String ENTERPRISE_NO = "entpNo";

	//entpScale
	public static final String ENTERPRISE_SCALE = "entpScale";

	//entpLogin
	public static final String ENTERPRISE_LOGIN = "entpLogin";

	//appType
	public static final String APP_TYPE = "appType";

	//appVersion
	public static final String APP_VERSION = "appVersion";

	//loginTime
	public static final String LOGIN_TIME = "loginTime";

	//duration
	public static final String DURATION = "duration";

	//times
	public static final String TIMES = "times";

	//qty
	public static final String QTY = "qty";

	//versionUsage
	public static final String VERSION_USAGE = "versionUsage";

	//deviseUsage
	public static final String DEVICE_USAGE = "deviseUsage";

}
