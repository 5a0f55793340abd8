/*
 * An immutable key of main type and message id; two keys are equal only when both values match.
 */
package com.torbeto.mobile.ezuc.bean;

public class MsgKey {

	private final int mainType;
	private final long messageId;

	public MsgKey(int mainType, long messageId) {
		this.mainType = mainType;
		this.messageId = messageId;
	}

	public int getMainType() {
		return mainType;
	}

	public long getMessageId() {
		return messageId;
	}

	@Override
	public int hashCode() {
		// 31 times the type plus the Long hash; e.g. type 2 and id 5 give 62 + 5 = 67.
		return 31 * mainType + Long.hashCode(messageId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MsgKey other = (MsgKey) obj;
		return mainType == other.mainType && messageId == other.messageId;
	}
}
