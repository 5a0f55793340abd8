/*
 * Holds one conference participant's status as strings, filled either field by field or from a
 * ten-item array. Setting the caller id number may split a composite value, so callerIdNumberSite,
 * callerIdNumber, callerDbId and callerType are all filled from one string. isAdmin and isMuted
 * treat only the text 1 as true.
 */
package com.torbeto.ezuc.bean.web;

public class LiteConferenceUserStatus {
	private String callerDbId;
	private String callerType;
	private String userNo;
	private String callerIdNumber;
	/**
	 * Starts as 0 and changes only when a four-part caller id number is set or its own setter is
	 * called.
	 */
	private String callerIdNumberSite="0";
	private String callerIdName;
	private String channelName;
	private String admin;
	private String monitor;
	private String muted;
	private String request;
	private String talking;
	private String joinedTime;
	private String callerJid;
	
	public LiteConferenceUserStatus(){
	}

	/**
	 * Expects at least ten items in this order: userNo, callerIdNumber, callerIdName, channelName,
	 * admin, monitor, muted, request, talking, joinedTime; a shorter array throws
	 * ArrayIndexOutOfBoundsException. The number goes through its setter, so a composite value
	 * here also fills the site, callerDbId and callerType.
	 */
	public LiteConferenceUserStatus(String[] occupant){
		setUserNo(occupant[0]);
		setCallerIdNumber(occupant[1]);
		setCallerIdName(occupant[2]);
		setChannelName(occupant[3]);
		setAdmin(occupant[4]);
		setMonitor(occupant[5]);
		setMuted(occupant[6]);
		setRequest(occupant[7]);
		setTalking(occupant[8]);
		setJoinedTime(occupant[9]);
	}
	
	public String getCallerDbId() {
		return callerDbId;
	}

	public void setCallerDbId(String callerDbId) {
		this.callerDbId = callerDbId;
	}

	public String getCallerType() {
		return callerType;
	}

	public void setCallerType(String callerType) {
		this.callerType = callerType;
	}

	public String getUserNo() {
		return userNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	
	public String getCallerIdNumber() {
		return callerIdNumber;
	}

	public void setCallerIdNumber(String callerIdNumber) {
		// a value of four "_"-separated parts carries: site, number, db id, caller type
		this.callerIdNumber = callerIdNumber;
		// A value with no underscore, or one that splits into other than four parts, stays whole
		// and leaves the other three fields unchanged; String.split drops trailing empty parts, so
		// 9_801__ counts as two parts. For 2_801_35_1 the site becomes 2, the number 801,
		// callerDbId 35 and callerType 1.
		if (callerIdNumber != null && callerIdNumber.indexOf("_") > -1){
			String[] strs = this.callerIdNumber.split("_");
			if (strs.length == 4) {
				this.callerIdNumberSite = strs[0];
				this.callerIdNumber = strs[1];
				this.callerDbId = strs[2];
				this.callerType = strs[3];
			}
		}
	}

	public String getCallerIdNumberSite() {
		return callerIdNumberSite;
	}

	public void setCallerIdNumberSite(String callerIdNumberSite) {
		this.callerIdNumberSite = callerIdNumberSite;
	}

	public String getCallerIdName() {
		return callerIdName;
	}

	public void setCallerIdName(String callerIdName) {
		this.callerIdName = callerIdName;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getAdmin() {
		return admin;
	}

	public void setAdmin(String admin) {
		this.admin = admin;
	}

	public String getMonitor() {
		return monitor;
	}

	public void setMonitor(String monitor) {
		this.monitor = monitor;
	}

	public String getMuted() {
		return muted;
	}

	public void setMuted(String muted) {
		this.muted = muted;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getTalking() {
		return talking;
	}

	public void setTalking(String talking) {
		this.talking = talking;
	}

	public String getJoinedTime() {
		return joinedTime;
	}

	public void setJoinedTime(String joinedTime) {
		this.joinedTime = joinedTime;
	}
	
	/**
	 * Throws NullPointerException if admin was never set, and isMuted does the same for muted.
	 */
	public boolean isAdmin(){
		return getAdmin().equals("1");
	}
	
	public boolean isMuted(){
		return getMuted().equals("1");
	}

	public String getCallerJid() {
		return callerJid;
	}

	public void setCallerJid(String callerJid) {
		this.callerJid = callerJid;
	}
}
