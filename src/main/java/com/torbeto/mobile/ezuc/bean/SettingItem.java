/*
 * One settings row: title, summary, an int tag and an arbitrary data object, all mutable; data is
 * typed Object, so callers must cast it back to what they stored.
 */
package com.torbeto.mobile.ezuc.bean;

public class SettingItem {

	private String title;
	private String summary;
	private int tag;
	private Object data;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
