/*
 * A mutable holder of a jid and three name parts, each null until set; it defines no equals, so
 * instances compare by identity.
 */
package com.torbeto.mobile.ezuc.bean;

public class DeletedContact {

	private String jid;
	private String otherName;
	private String surName;
	private String givenName;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}

	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}
}
