/*
 * Pairs a phone contact's int id with its name; both mutable, identity equality.
 */
package com.torbeto.mobile.ezuc.bean;

public class MobilePhoneContact {

	private int contactId;
	private String name;

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
