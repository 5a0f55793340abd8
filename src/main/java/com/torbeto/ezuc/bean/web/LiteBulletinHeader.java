/*
 * Carries a bulletin's list-level data: id, type name, subject, summary, start value and the read
 * and mark flags.
 */
package com.torbeto.ezuc.bean.web;

public class LiteBulletinHeader {

	private Long id;
	private String typeName;
	private String subject;
	private String summary;
	/**
	 * A primitive long, so it reads 0 when unset, whereas id is boxed and reads null.
	 */
	private long start;
	/**
	 * Both read and mark default to false, and setRead or setMark is the only way to change them
	 * here.
	 */
	private boolean read;
	private boolean mark;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isMark() {
		return mark;
	}

	public void setMark(boolean mark) {
		this.mark = mark;
	}
}
