/*
 * Holds a single title; two instances are equal, and hash alike, exactly when their titles are
 * equal, including both null.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.Objects;

public class ChatMsgSearchSingleTitle {

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		return Objects.equals(title, ((ChatMsgSearchSingleTitle) o).title);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null title.
		return Objects.hashCode(title);
	}
}
