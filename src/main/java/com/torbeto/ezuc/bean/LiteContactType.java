/*
 * Lists four contact kinds, each with a fixed integer id, and maps an id back to its constant.
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

/**
 * 搜索联系人类型枚举类
 */

public enum LiteContactType {
    CONTACT(0),
    EMPLOYEE(1),
	CHATROOM(2),
    UNKNOWN(9);

    private int id;

	LiteContactType(int id) {
        this.id = id;
    }
	
	public int getId() {
        return id;
    }

    /**
     * Static fields initialize after the enum constants, so values() already holds all four here.
     */
    private static final Map<Integer, LiteContactType> LOOKUP_MAP = EnumUtils.createLookupMap(
            values(), LiteContactType::getId);

    /**
     * An id with no constant, such as 5, is not turned into UNKNOWN here; the result is whatever
     * the map gives for a missing key.
     */
    public static LiteContactType getValue(int id) {
        return LOOKUP_MAP.get(id);
    }
}
