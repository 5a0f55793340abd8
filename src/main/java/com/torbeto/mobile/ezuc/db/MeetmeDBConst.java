/*
 * Column keys for conference room rows and their per-user status rows, used by MeetmeDataHelper to
 * build ContentValues and cursor projections.
 */
package com.torbeto.mobile.ezuc.db;

public class MeetmeDBConst {
	/**
	 * KEY_ROOM_ID and KEY_ROOMID share the value "roomId", and KEY_CHATROOM_ID and KEY_CHATROOMID
	 * share "chatRoomId", so either name reaches the same column. The room id also links each user
	 * row to its room.
	 */
	public static final String KEY_ROOM_ID = "roomId";
	public static final String KEY_CHATROOM_ID = "chatRoomId";
	
	public static final String KEY_ROOMID = "roomId";
	public static final String KEY_TYPE = "type";
	public static final String KEY_AUTH_TYPE = "authType";
	public static final String KEY_ROOMNO = "roomNo";
	public static final String KEY_NAME = "name";
	public static final String KEY_SITENAME = "siteName";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_ADMINPASSWORD = "adminPassword";
	public static final String KEY_CHATROOMID = "chatRoomId";
	public static final String KEY_MANAGERID = "managerId";
	public static final String KEY_MANAGERNAME = "managerName";
	public static final String KEY_CHAIRMANID = "chairManId";
	public static final String KEY_ALL_MUTEED = "allMuted";
	public static final String KEY_LOCKED = "locked";
	/**
	 * The column text is "managerCount"; MeetmeDataHelper stores the room's member count under it.
	 */
	public static final String KEY_MEMBER_COUNT = "managerCount";
	/**
	 * Written on insert and by a separate update; it is not in the room select columns.
	 */
	public static final String KEY_INIT_DONE = "initDone";
	
	public static final String KEY_USER_NO = "userNo";
	public static final String KEY_CALLER_ID_NUMBER = "callerIdNumber";
	public static final String KEY_CALLER_ID_NUMBER_SITE_ID = "callerIdNumberSiteId";
	public static final String KEY_CALLER_ID_NAME = "callerIdName";
	public static final String KEY_ADMIN = "admin";
	public static final String KEY_MONITOR = "monitor";
	public static final String KEY_MUTED = "muted";
	public static final String KEY_REQUEST = "request";
	public static final String KEY_TALKING = "talking";
	public static final String KEY_JOINED_TIME = "joinedTime";
	public static final String KEY_CALLER_DB_ID = "callerDbId";
	public static final String KEY_CALLER_TYPE = "callerType";
	
}
