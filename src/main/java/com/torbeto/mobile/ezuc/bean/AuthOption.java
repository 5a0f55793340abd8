/*
 * Two authentication options with fixed ids 0 and 1; getValue resolves an id through a map built
 * once from values().
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum AuthOption {
	UC_ONLY(0), AD_ONLY(1);

	private static final Map<Integer, AuthOption> LOOKUP_MAP = EnumUtils.createLookupMap(values(), AuthOption::getId);

	private int id;

	AuthOption(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static AuthOption getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
