/*
 * Holds one chat room's entry: room info, title, room number, conference user count, participants
 * and two boolean flags, top and bottom. equals and hashCode cover all seven fields, so two
 * entries built from the same data match and hash alike.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.List;
import java.util.Objects;

public class ChatMsgSearch {

	private boolean top;
	private boolean bottom;
	private ChatRoomInfo chatRoomInfo;
	private String title;
	private String roomNo;
	private int confRoomUserCount;
	private List<String> participants;

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public boolean isBottom() {
		return bottom;
	}

	public void setBottom(boolean bottom) {
		this.bottom = bottom;
	}

	public ChatRoomInfo getChatRoomInfo() {
		return chatRoomInfo;
	}

	public void setChatRoomInfo(ChatRoomInfo chatRoomInfo) {
		this.chatRoomInfo = chatRoomInfo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public int getConfRoomUserCount() {
		return confRoomUserCount;
	}

	public void setConfRoomUserCount(int confRoomUserCount) {
		this.confRoomUserCount = confRoomUserCount;
	}

	public List<String> getParticipants() {
		return participants;
	}

	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// getClass rather than instanceof, so a subclass instance never equals a plain
		// ChatMsgSearch.
		if (o == null || getClass() != o.getClass())
			return false;
		ChatMsgSearch that = (ChatMsgSearch) o;
		// Primitives are checked first as cheap rejects; object fields go through Objects.equals,
		// so two null values count as equal.
		return top == that.top
				&& bottom == that.bottom
				&& confRoomUserCount == that.confRoomUserCount
				&& Objects.equals(chatRoomInfo, that.chatRoomInfo)
				&& Objects.equals(title, that.title)
				&& Objects.equals(roomNo, that.roomNo)
				&& Objects.equals(participants, that.participants);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, keeping equal objects' hashes equal; changing a
		// field, or the participants list's contents, after storing the object in a hash set
		// changes its hash.
		return Objects.hash(top, bottom, chatRoomInfo, title, roomNo, confRoomUserCount, participants);
	}
}
