/*
 * A ChatDataItem carrying one content string, null until set.
 */
package com.torbeto.mobile.ezuc.bean;

public class MessageUnreadNotice implements ChatDataItem {

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
