/*
 * Mutable holder for one chat room's identity, subject data, timing values, pin flag and a search
 * count, with getters and setters that store values unchanged. Equality and hashing use all nine
 * fields, so two instances match only when every value agrees.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.Objects;

public class ChatRoomInfo {

	private String chatRoomId;
	private String subject;
	private String subjectOwnerId;
	private int type;
	private String errorMsg;
	private long lastMsgTime;
	private long lastNotifyTime = 0;
	private boolean isOnTop;
	private int searchCount;

	public boolean isOnTop() {
		return isOnTop;
	}

	public void setOnTop(boolean isOnTop) {
		this.isOnTop = isOnTop;
	}

	public String getSubjectOwnerId() {
		return subjectOwnerId;
	}

	public void setSubjectOwnerId(String subjectOwnerId) {
		this.subjectOwnerId = subjectOwnerId;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getChatRoomId() {
		return chatRoomId;
	}

	public void setChatRoomId(String chatRoomId) {
		this.chatRoomId = chatRoomId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(long lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	public long getLastNotifyTime() {
		return lastNotifyTime;
	}

	public void setLastNotifyTime(long lastNotifyTime) {
		this.lastNotifyTime = lastNotifyTime;
	}

	public int getSearchCount() {
		return searchCount;
	}

	public void setSearchCount(int searchCount) {
		this.searchCount = searchCount;
	}

	/**
	 * The getClass check means a subclass instance never equals a plain ChatRoomInfo. Strings are
	 * compared with Objects.equals, so two null subjects count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ChatRoomInfo chatRoomInfo = (ChatRoomInfo) o;
		return type == chatRoomInfo.type
				&& lastMsgTime == chatRoomInfo.lastMsgTime
				&& lastNotifyTime == chatRoomInfo.lastNotifyTime
				&& isOnTop == chatRoomInfo.isOnTop
				&& searchCount == chatRoomInfo.searchCount
				&& Objects.equals(chatRoomId, chatRoomInfo.chatRoomId)
				&& Objects.equals(subject, chatRoomInfo.subject)
				&& Objects.equals(subjectOwnerId,
						chatRoomInfo.subjectOwnerId)
				&& Objects.equals(errorMsg, chatRoomInfo.errorMsg);
	}

	/**
	 * Hashes the same nine fields that equals compares, so equal objects hash alike. Changing any
	 * field after the object is stored as a HashMap key or HashSet element alters its hash, and
	 * lookups then miss.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(chatRoomId, subject, subjectOwnerId, type,
				errorMsg, lastMsgTime, lastNotifyTime, isOnTop, searchCount);
	}
}
