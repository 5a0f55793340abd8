package com.torbeto.ezuc.util;

public class MaskNumberUtil {

	/**
	 * Shows up to preferPrefix leading and preferSuffix trailing characters and masks the rest.
	 * At least ceil(length * minMaskedRatio) characters are masked; the visible ends shrink, the
	 * longer one first (the prefix on a tie), until that holds. Output length equals input length.
	 */
	public static String convert(String number, MaskOptions options) {
		int len = number.length();
		int pre = options.getPreferPrefix();
		int suf = options.getPreferSuffix();
		int visible = len - (int) Math.ceil(len * options.getMinMaskedRatio());
		while (pre + suf > visible) {
			if (pre >= suf) {
				pre--;
			} else {
				suf--;
			}
		}
		StringBuilder sb = new StringBuilder(number.substring(0, pre));
		for (int i = pre; i < len - suf; i++) {
			sb.append(options.getMaskChar());
		}
		sb.append(number.substring(len - suf));
		return sb.toString();
	}

	/**
	 * The options that reproduce the fixed rule of FuzzyNumberUtil for a number of this length.
	 */
	public static MaskOptions legacyRuleOptions(String number) {
		int len = number.length();
		if (len <= 3) {
			return new MaskOptions(0, 1, 0F, '*');
		} else if (len == 4) {
			return new MaskOptions(1, 1, 0F, '*');
		} else if (len == 5) {
			return new MaskOptions(2, 1, 0F, '*');
		}
		return new MaskOptions(2, 2, 0F, '*');
	}
}
