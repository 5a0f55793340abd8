/*
 * Holds one int type; equality is by type alone and the hash is the type itself, so type 3 hashes
 * to 3.
 */
package com.torbeto.mobile.ezuc.bean;

public class ContactHistoryFooter {

	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		return type == ((ContactHistoryFooter) o).type;
	}

	@Override
	public int hashCode() {
		return type;
	}
}
