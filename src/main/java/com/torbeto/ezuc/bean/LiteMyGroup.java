/*
 * A group with an id, a name and its member list, all read-only here.
 */
package com.torbeto.ezuc.bean;

import java.util.List;

public class LiteMyGroup {

	private Long id;
	private String name;
	private List<LiteGroupMember> members;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<LiteGroupMember> getMembers() {
		return members;
	}
}
