/*
 * Mutable holder that pairs a LiteContact with a reader employee id and a read timestamp. Both
 * long values stay 0 until set. The setters store what they are given, including the contact
 * reference.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.bean.LiteContact;

public class ContactReadTime {
	
    private LiteContact contact;
    private long readerEmpId;
    private long readTimestamp;
    
    public LiteContact getContact() {
        return contact;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }

    public void setContact(LiteContact contact) {
        this.contact = contact;
    }

    public void setReadTimestamp(long readTimestamp) {
        this.readTimestamp = readTimestamp;
    }

    public long getReaderEmpId() {
        return readerEmpId;
    }

    public void setReaderEmpId(long readerEmpId) {
        this.readerEmpId = readerEmpId;
    }
}
