/*
 * Three dial types with fixed ids 0, 1 and 2; getValue maps an id back to its constant through a
 * map built once at class load.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum DialType {
	NORMAL(0), CONSULT_TRANSFER(1), CONSULT_INVITE(2);

	private static final Map<Integer, DialType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), DialType::getId);

	private int id;

	DialType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static DialType getValue(int id) {
		return LOOKUP_MAP.get(id);
	}
}
