/*
 * Wraps one Message with two boolean flags, top and bottom; equality and hashing cover all three,
 * and the message is compared with Objects.equals, so two null messages match.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.Objects;

public class ChatMsgSearchSingleDetail {

	private Message msg;
	private boolean top;
	private boolean bottom;

	public Message getMsg() {
		return msg;
	}

	public void setMsg(Message msg) {
		this.msg = msg;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public boolean isBottom() {
		return bottom;
	}

	public void setBottom(boolean bottom) {
		this.bottom = bottom;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// getClass check, so subclasses never compare equal to this type.
		if (o == null || getClass() != o.getClass())
			return false;
		ChatMsgSearchSingleDetail that = (ChatMsgSearchSingleDetail) o;
		return top == that.top && bottom == that.bottom && Objects.equals(msg, that.msg);
	}

	@Override
	public int hashCode() {
		return Objects.hash(msg, top, bottom);
	}
}
