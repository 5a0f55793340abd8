/*
 * Holds a LiteContactType with two linked strings, an int count and a long last-contact time, each
 * in a plain field with a getter and setter and no validation or derived values.
 */
package com.torbeto.ezuc.bean;

public class LiteContactRecord {
	
	private LiteContactType contactType;
	
	private String linkedInfo;
	
	private String linkedid;
	
	/**
	 * Primitive, so it starts at 0, as lastContactTime does.
	 */
	private int count;
	
	private long lastContactTime;

	public LiteContactType getContactType() {
		return contactType;
	}

	public void setContactType(LiteContactType contactType) {
		this.contactType = contactType;
	}

	public String getLinkedid() {
		return linkedid;
	}

	public void setLinkedid(String linkedid) {
		this.linkedid = linkedid;
	}

	public String getLinkedInfo() {
		return linkedInfo;
	}

	public void setLinkedInfo(String linkedInfo) {
		this.linkedInfo = linkedInfo;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getLastContactTime() {
		return lastContactTime;
	}

	public void setLastContactTime(long lastContactTime) {
		this.lastContactTime = lastContactTime;
	}

}
