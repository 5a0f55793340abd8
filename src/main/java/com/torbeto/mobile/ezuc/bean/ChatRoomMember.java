/*
 * Mutable description of one chat room participant that can go in a ChatRoomItem list. It holds an
 * id string, admin, kick and mute flags, meetme state and number, a title, an action resource id
 * and a linked LiteContact. The accessors only read and write fields; nothing is derived or
 * validated.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.bean.LiteContact;

public class ChatRoomMember implements ChatRoomItem {
	
	private String jid;
	private boolean isAdmin = false;
	private boolean isMeetmeOn = false;
	private String meetmeUserNo;
	private boolean meetmeIsMute = false;
	/**
	 * Stays -1 until setActionResId runs, since nothing else here assigns it, so -1 marks "never
	 * set".
	 */
	private int actionResId = -1;
	
	private boolean kickFlag;	
	private String title;
	private boolean muteFlag;
	/**
	 * setContact keeps the caller's reference, so changes made through that LiteContact are seen
	 * here too.
	 */
	private LiteContact contact;
	
	public String getJid() {
		return jid;
	}
	
	public void setJid(String jid) {
		this.jid = jid;
	}
	
	public boolean isAdmin() {
		return isAdmin;
	}
	
	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}
	
	public boolean isMeetmeOn() {
		return isMeetmeOn;
	}
	
	public void setMeetmeOn(boolean isMeetmeOn) {
		this.isMeetmeOn = isMeetmeOn;
	}
	
	public String getMeetmeUserNo() {
		return meetmeUserNo;
	}
	
	public void setMeetmeUserNo(String meetmeUserNo) {
		this.meetmeUserNo = meetmeUserNo;
	}
	
	public boolean isMeetmeIsMute() {
		return meetmeIsMute;
	}
	
	public void setMeetmeIsMute(boolean meetmeIsMute) {
		this.meetmeIsMute = meetmeIsMute;
	}
	
	public int getActionResId() {
		return actionResId;
	}
	
	public void setActionResId(int actionResId) {
		this.actionResId = actionResId;
	}

	public boolean isKickFlag() {
		return kickFlag;
	}
	
	public void setKickFlag(boolean kickFlag) {
		this.kickFlag = kickFlag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public boolean isMuteFlag() {
		return muteFlag;
	}

	public void setMuteFlag(boolean muteFlag) {
		this.muteFlag = muteFlag;
	}

	public LiteContact getContact() {
		return contact;
	}
	
	public void setContact(LiteContact contact) {
		this.contact = contact;
	}
	

}
