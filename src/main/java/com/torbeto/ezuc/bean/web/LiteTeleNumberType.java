/*
 * Maps phone number type ids 0, 1 and 2 to constants and back through a lookup map.
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteTeleNumberType {
	OFFICE(0), MOBILE(1), HOME(2);

	private static final Map<Integer, LiteTeleNumberType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteTeleNumberType::getId);

	private int id;

	LiteTeleNumberType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null for any id outside 0 to 2.
	 */
	public static LiteTeleNumberType getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
