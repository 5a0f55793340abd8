/*
 * Holds a contact group's name, which is read-only here because no setter is declared.
 */
package com.torbeto.ezuc.bean;

public class LiteContactGroup {

	private String groupName;

	public String getGroupName() {
		return groupName;
	}
}
