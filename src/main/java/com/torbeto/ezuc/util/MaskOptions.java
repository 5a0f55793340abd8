/*
 * Immutable settings read by MaskNumberUtil.convert: the preferred visible prefix and suffix
 * lengths, the minimum masked share and the mask character.
 */
package com.torbeto.ezuc.util;

public class MaskOptions {

	private final int preferPrefix;
	private final int preferSuffix;
	/**
	 * For example, a ratio of 0.5 on a 10-character number forces at least 5 masked characters.
	 */
	private final float minMaskedRatio;
	private final char maskChar;

	public MaskOptions(int preferPrefix, int preferSuffix, float minMaskedRatio, char maskChar) {
		this.preferPrefix = preferPrefix;
		this.preferSuffix = preferSuffix;
		this.minMaskedRatio = minMaskedRatio;
		this.maskChar = maskChar;
	}

	public int getPreferPrefix() {
		return preferPrefix;
	}

	public int getPreferSuffix() {
		return preferSuffix;
	}

	public float getMinMaskedRatio() {
		return minMaskedRatio;
	}

	public char getMaskChar() {
		return maskChar;
	}
}
