/*
 * Wraps a single text content as a ChatDataItem, set either through the constructor or through
 * setContent.
 */
package com.torbeto.mobile.ezuc.bean;

public class MessageNotice implements ChatDataItem {
	private String content;

	public MessageNotice() {

	}

	public MessageNotice(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
