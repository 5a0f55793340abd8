/*
 * Pairs a member id with its contact type, and both are read-only.
 */
package com.torbeto.ezuc.bean;

public class LiteGroupMember {

	private String memberId;
	private LiteContactType type;

	public String getMemberId() {
		return memberId;
	}

	public LiteContactType getType() {
		return type;
	}
}
