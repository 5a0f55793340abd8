/*
 * Maps gender ids 0, 1 and 2 to constants and back through a lookup map.
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteGenderType {
	OTHERS(0), MALE(1), FEMALE(2);

	private static final Map<Integer, LiteGenderType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteGenderType::getId);

	private int id;

	LiteGenderType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null for any id other than 0, 1 or 2.
	 */
	public static LiteGenderType getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
