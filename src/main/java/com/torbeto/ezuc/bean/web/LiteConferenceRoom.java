/*
 * Holds one conference room's settings and state: its type and auth type, number, names,
 * passwords, chat room id, manager, chairmen, mute and lock flags, and member count. It is plain
 * storage with getters and setters.
 */
package com.torbeto.ezuc.bean.web;

import java.util.List;

public class LiteConferenceRoom {

	private Long roomId;
	/**
	 * Both enum fields are null until set, so a switch on getType() or getAuthType() needs a null
	 * check first.
	 */
	private LiteConferenceRoomType type;
	/**
	 * When set, this holds NONE, PIN_CODE or MEMBER_COMPARE from LiteConferenceRoomAuthType.
	 */
	private LiteConferenceRoomAuthType authType;
	/**
	 * Kept as a string, so leading zeros survive. ChatHistoryAdapter shows it with the meetme
	 * prefix placed in front.
	 */
	private String roomNo;
	private String name;
	private String siteName;
	private String password;
	private String adminPassword;
	private String chatRoomId;
	private Long managerId;
	private String managerName;
	/**
	 * The setter stores the caller's list reference and the getter returns that same list, so a
	 * change made through either one shows up in the other.
	 */
	private List<Long> chairmanIds;
	/**
	 * allMute and locked default to false.
	 */
	private boolean allMute;
	private boolean locked;
	/**
	 * A primitive count that reads 0 until set.
	 */
	private int members;

	public Long getRoomId() {
		return roomId;
	}

	public void setRoomId(Long roomId) {
		this.roomId = roomId;
	}

	public LiteConferenceRoomType getType() {
		return type;
	}

	public void setType(LiteConferenceRoomType type) {
		this.type = type;
	}

	public LiteConferenceRoomAuthType getAuthType() {
		return authType;
	}

	public void setAuthType(LiteConferenceRoomAuthType authType) {
		this.authType = authType;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}

	public Long getManagerId() {
		return managerId;
	}

	public void setManagerId(Long managerId) {
		this.managerId = managerId;
	}

	public String getManagerName() {
		return managerName;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public List<Long> getChairmanIds() {
		return chairmanIds;
	}

	public void setChairmanIds(List<Long> chairmanIds) {
		this.chairmanIds = chairmanIds;
	}

	public boolean isAllMute() {
		return allMute;
	}

	public void setAllMute(boolean allMute) {
		this.allMute = allMute;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getMembers() {
		return members;
	}

	public void setMembers(int members) {
		this.members = members;
	}
}
