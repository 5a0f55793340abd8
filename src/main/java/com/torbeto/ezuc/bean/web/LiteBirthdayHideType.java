/*
 * Maps birthday-hiding ids 0, 1 and 2 to constants and back through a lookup map.
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteBirthdayHideType {
	NONE(0), YEAR(1), ALL(2);

	private static final Map<Integer, LiteBirthdayHideType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteBirthdayHideType::getId);

	private int id;

	LiteBirthdayHideType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null for any id outside 0 to 2.
	 */
	public static LiteBirthdayHideType getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
