/*
 * PhotoLoadTask carrying one boxed contact id, null until setContactId runs, and showing that id
 * in toString.
 */
package com.torbeto.mobile.ezuc.bean;

public class ContactPhotoTask implements PhotoLoadTask {

	private Long mContactId = null;
	
	public ContactPhotoTask() {	
	}

	public Long getContactId() {
		return mContactId;
	}

	public void setContactId(Long contactId) {
		this.mContactId = contactId;
	}

	@Override
	public String toString() {
		return "ContactPhotoTask [mContactId=" + mContactId + "]";
	}
}
