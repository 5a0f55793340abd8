/*
 * Converts conference rooms and their users between bean objects and SQLite rows. The
 * create*Values methods turn a bean into ContentValues for insert or update. The set*Value methods
 * fill a bean from a Cursor by column position, which works only when the query projected
 * confSelectColumns or confUsersSelectColumns in their declared order. The add variants build the
 * update values and then add the room id, and for rooms an initDone flag of 0; the update variants
 * leave those columns out. Booleans are stored as 1 or 0, and chairman id lists as comma-joined
 * text.
 */
package com.torbeto.mobile.ezuc.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomAuthType;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;

import java.util.ArrayList;
import java.util.List;

public class MeetmeDataHelper {
	/**
	 * This order is a contract with setConfRoomValue, which reads roomId at index 0 through the
	 * member count at index 14, so a column added or moved here must be handled there too.
	 */
	public static final String[] confSelectColumns = {
		MeetmeDBConst.KEY_ROOM_ID,
		MeetmeDBConst.KEY_TYPE,
		MeetmeDBConst.KEY_AUTH_TYPE,
		MeetmeDBConst.KEY_ROOMNO,
		MeetmeDBConst.KEY_NAME,
		MeetmeDBConst.KEY_SITENAME,
		MeetmeDBConst.KEY_PASSWORD,
		MeetmeDBConst.KEY_ADMINPASSWORD,
		MeetmeDBConst.KEY_CHATROOMID,
		MeetmeDBConst.KEY_MANAGERID,
		MeetmeDBConst.KEY_MANAGERNAME,
		MeetmeDBConst.KEY_CHAIRMANID,
		MeetmeDBConst.KEY_ALL_MUTEED,
		MeetmeDBConst.KEY_LOCKED,
		MeetmeDBConst.KEY_MEMBER_COUNT,
	};
	
	/**
	 * This order is a contract with setConfUserStatusValue: user fields sit at indexes 0 to 11 and
	 * the room id is last, at 12.
	 */
	public static final String[] confUsersSelectColumns = {
		MeetmeDBConst.KEY_USER_NO,
		MeetmeDBConst.KEY_CALLER_ID_NUMBER,
		MeetmeDBConst.KEY_CALLER_ID_NUMBER_SITE_ID,
		MeetmeDBConst.KEY_CALLER_ID_NAME,
		MeetmeDBConst.KEY_ADMIN,
		MeetmeDBConst.KEY_MONITOR,
		MeetmeDBConst.KEY_MUTED,
		MeetmeDBConst.KEY_REQUEST,
		MeetmeDBConst.KEY_TALKING,
		MeetmeDBConst.KEY_JOINED_TIME,
		MeetmeDBConst.KEY_CALLER_DB_ID,
		MeetmeDBConst.KEY_CALLER_TYPE,
		MeetmeDBConst.KEY_ROOM_ID,
	};
	
	/**
	 * Joins the room columns with commas and no spaces, giving "roomId,type,authType,..." and
	 * ending with "managerCount".
	 */
	public static String getConfSelectColumnsStr() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < confSelectColumns.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(confSelectColumns[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Starts from the update values and adds the two columns they omit: the room id and initDone,
	 * which a new row begins at 0.
	 */
	public static ContentValues createConfRoomAddValues(LiteConferenceRoom room) {
		ContentValues cvs = createConfRoomUpdateValues(room);
		cvs.put(MeetmeDBConst.KEY_ROOM_ID, room.getRoomId());
		cvs.put(MeetmeDBConst.KEY_INIT_DONE, 0);
		return cvs;
	}
	
	public static ContentValues createConfRoomIsDoneUpdateValues(boolean isDone) {
		ContentValues cvs = new ContentValues();
		cvs.put(MeetmeDBConst.KEY_INIT_DONE, isDone?1:0);
		return cvs;
	}
	
	public static ContentValues createConfRoomLockStateUpdateValues(boolean isLocked) {
		ContentValues cvs = new ContentValues();
		cvs.put(MeetmeDBConst.KEY_LOCKED, isLocked?1:0);
		return cvs;
	}
	
	public static ContentValues createConfRoomUpdateValues(LiteConferenceRoom room) {
		ContentValues cvs = new ContentValues();
		// A room with no type or auth type is stored as DYNAMIC or NONE, so this method never
		// writes null into those columns.
		if (room.getType() != null)
			cvs.put(MeetmeDBConst.KEY_TYPE, room.getType().getId());
		else
			cvs.put(MeetmeDBConst.KEY_TYPE, LiteConferenceRoomType.DYNAMIC.getId());
		if (room.getAuthType() != null)
			cvs.put(MeetmeDBConst.KEY_AUTH_TYPE, room.getAuthType().getId());
		else
			cvs.put(MeetmeDBConst.KEY_AUTH_TYPE, LiteConferenceRoomAuthType.NONE.getId());
		cvs.put(MeetmeDBConst.KEY_ROOMNO, room.getRoomNo());
		cvs.put(MeetmeDBConst.KEY_NAME, room.getName());
		cvs.put(MeetmeDBConst.KEY_SITENAME, room.getSiteName());
		cvs.put(MeetmeDBConst.KEY_PASSWORD, room.getPassword());
		cvs.put(MeetmeDBConst.KEY_ADMINPASSWORD, room.getAdminPassword());
		cvs.put(MeetmeDBConst.KEY_CHATROOMID, room.getChatRoomId());
		cvs.put(MeetmeDBConst.KEY_MANAGERID, room.getManagerId());
		cvs.put(MeetmeDBConst.KEY_MANAGERNAME, room.getManagerName());
		
		// Chairman ids are stored as one comma-joined string, so [7, 12] becomes "7,12"; a null or
		// empty list stores the empty string.
		List<Long> _chairManIdList = room.getChairmanIds();
		StringBuilder sbChairManId = new StringBuilder();
		for (int i = 0; _chairManIdList != null && i < _chairManIdList.size(); i ++) {
			if (i != 0) {
				sbChairManId.append(",");
			}
			sbChairManId.append(_chairManIdList.get(i));
		}
		cvs.put(MeetmeDBConst.KEY_CHAIRMANID, sbChairManId.toString());
		
		cvs.put(MeetmeDBConst.KEY_ALL_MUTEED, room.isAllMute()?1:0);
		cvs.put(MeetmeDBConst.KEY_LOCKED, room.isLocked()?1:0);
		
		cvs.put(MeetmeDBConst.KEY_MEMBER_COUNT, room.getMembers());
		
		return cvs;
	}
	
	/**
	 * Reads a row whose columns follow confSelectColumns; each value is picked by position, not by
	 * name.
	 */
	public static void setConfRoomValue(Cursor c, LiteConferenceRoom room) {
		room.setRoomId(c.getLong(0));
		room.setType(LiteConferenceRoomType.getValue(c.getInt(1)));
		room.setAuthType(LiteConferenceRoomAuthType.getValue(c.getInt(2)));
		room.setRoomNo(c.getString(3));
		room.setName(c.getString(4));
		room.setSiteName(c.getString(5));
		room.setPassword(c.getString(6));
		room.setAdminPassword(c.getString(7));
		room.setChatRoomId(c.getString(8));
		room.setManagerId(c.getLong(9));
		room.setManagerName(c.getString(10));
		
		List<Long> chairManIds = new ArrayList<Long>();
		String chairManIdsStr = c.getString(11);
		// Null or blank text leaves the room's chairman list as it was rather than setting an
		// empty list. Otherwise "7,12" parses back to [7, 12]. Any piece that is not a plain long,
		// such as " 12", makes Long.parseLong throw NumberFormatException.
		if (chairManIdsStr != null && !chairManIdsStr.trim().isEmpty()) {
			String[] _chairManIds = chairManIdsStr.split(",");
			for (String _chairManId : _chairManIds) {
				chairManIds.add(Long.parseLong(_chairManId));
			}
			room.setChairmanIds(chairManIds);
		}
		// Only a stored 1 reads as true; 0 or any other value reads as false.
		room.setAllMute((c.getInt(12) == 1)?true:false);
		room.setLocked((c.getInt(13) == 1)?true:false);
		room.setMembers(c.getInt(14));
	}
	
	/**
	 * Adds the owning room id, which the update values leave out, so an update never changes which
	 * room a user row belongs to.
	 */
	public static ContentValues createConfRoomUserAddValues(Long roomId, LiteConferenceUserStatus confUser) {
		ContentValues cvs = createConfRoomUserUpdateValues(confUser);
		cvs.put(MeetmeDBConst.KEY_ROOM_ID, roomId);
		return cvs;
	}

	public static ContentValues createConfRoomUserUpdateValues(LiteConferenceUserStatus confUser) {
		ContentValues cvs = new ContentValues();
		cvs.put(MeetmeDBConst.KEY_USER_NO, confUser.getUserNo());
		cvs.put(MeetmeDBConst.KEY_CALLER_ID_NUMBER, confUser.getCallerIdNumber());
		cvs.put(MeetmeDBConst.KEY_CALLER_ID_NUMBER_SITE_ID, confUser.getCallerIdNumberSite());
		cvs.put(MeetmeDBConst.KEY_CALLER_ID_NAME, confUser.getCallerIdName());
		cvs.put(MeetmeDBConst.KEY_ADMIN, confUser.getAdmin());
		cvs.put(MeetmeDBConst.KEY_MONITOR, confUser.getMonitor());
		cvs.put(MeetmeDBConst.KEY_MUTED, confUser.getMuted());
		cvs.put(MeetmeDBConst.KEY_REQUEST, confUser.getRequest());
		cvs.put(MeetmeDBConst.KEY_TALKING, confUser.getTalking());
		cvs.put(MeetmeDBConst.KEY_JOINED_TIME, confUser.getJoinedTime());
		cvs.put(MeetmeDBConst.KEY_CALLER_DB_ID, confUser.getCallerDbId());
		cvs.put(MeetmeDBConst.KEY_CALLER_TYPE, confUser.getCallerType());
		return cvs;
	}
	
	/**
	 * Fills the bean from a row in confUsersSelectColumns order. It returns the room id at index
	 * 12, which the bean itself does not receive here.
	 */
	public static long setConfUserStatusValue(Cursor c, LiteConferenceUserStatus confUserStatus) {
		confUserStatus.setUserNo(c.getString(0));
		confUserStatus.setCallerIdNumber(c.getString(1));
		confUserStatus.setCallerIdNumberSite(c.getString(2));
		confUserStatus.setCallerIdName(c.getString(3));
		confUserStatus.setAdmin(c.getString(4));
		confUserStatus.setMonitor(c.getString(5));
		confUserStatus.setMuted(c.getString(6));
		confUserStatus.setRequest(c.getString(7));
		confUserStatus.setTalking(c.getString(8));
		confUserStatus.setJoinedTime(c.getString(9));
		confUserStatus.setCallerDbId(c.getString(10));
		confUserStatus.setCallerType(c.getString(11));
		return c.getLong(12);
	}
}
