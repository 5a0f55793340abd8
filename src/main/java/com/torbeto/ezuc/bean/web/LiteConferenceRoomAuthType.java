/*
 * Maps conference room auth ids 0, 1 and 2 to constants and back through a lookup map.
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteConferenceRoomAuthType {
	NONE(0), PIN_CODE(1), MEMBER_COMPARE(2);

	private static final Map<Integer, LiteConferenceRoomAuthType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteConferenceRoomAuthType::getId);

	private int id;

	LiteConferenceRoomAuthType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns null for any id other than 0, 1 or 2, so callers must handle an unknown id.
	 */
	public static LiteConferenceRoomAuthType getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
