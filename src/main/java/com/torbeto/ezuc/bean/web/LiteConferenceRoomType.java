/*
 * Maps the numeric ids 1 and 2 to the STATIC and DYNAMIC constants; getValue looks an id up in a
 * map built once from values(), keyed by getId.
 */
package com.torbeto.ezuc.bean.web;

import com.torbeto.ezuc.util.EnumUtils;

import java.util.Map;

public enum LiteConferenceRoomType {
	
	STATIC(1),DYNAMIC(2);

	private static final Map<Integer, LiteConferenceRoomType> LOOKUP_MAP = EnumUtils.createLookupMap(values(), LiteConferenceRoomType::getId);

	private int id;
	
	private LiteConferenceRoomType(int id) {
	    this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public static LiteConferenceRoomType getValue(int i){
		return LOOKUP_MAP.get(i);
	}
}
