/*
 * Builds a HashMap from each enum constant's key to the constant itself, so ids can be looked up.
 */
package com.torbeto.ezuc.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class EnumUtils {

	public static <K, E extends Enum<E>> Map<K, E> createLookupMap(E[] values, Function<E, K> keyOf) {
		Map<K, E> map = new HashMap<>();
		for (E e : values) {
			// If two constants share a key, the later one wins.
			map.put(keyOf.apply(e), e);
		}
		return map;
	}
}
