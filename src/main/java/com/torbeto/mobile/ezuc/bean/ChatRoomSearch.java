/*
 * Mutable row model that pairs a ChatRoomInfo with display values for one chat room entry. These
 * are position flags, counters, text fields, a photo timestamp, a conference user count,
 * preformatted last-message strings and a participant list. The setters store values as given, and
 * no field is computed from another. equals and hashCode cover all fifteen fields and defer to
 * ChatRoomInfo for the nested room, so a change inside that room also changes this object's
 * equality and hash.
 */
package com.torbeto.mobile.ezuc.bean;

import java.util.List;
import java.util.Objects;

public class ChatRoomSearch {
	private boolean isTop;
	private boolean isBottom;
	/**
	 * Held by reference, so setter calls on the shared ChatRoomInfo after it is assigned change
	 * this object's equals and hashCode results.
	 */
	private ChatRoomInfo chatRoomInfo;
	private String status = null;
	private int unread = 0;
	private int hasMeCount = 0;
	private String pendingText;
	private String title;
	/**
	 * Starts at -1 and stays there until setPhotoTime runs. It takes part in equals and hashCode
	 * like any other field.
	 */
	private long photoTime = -1;
	private String roomNo;
	private int confRoomUserCount = 0;
	private String lastMsgTimeDisp;
	private String lastMsgContent;
	private String lastMsgOwnerName;
	/**
	 * setParticipants keeps the caller's list. Objects.equals falls through to List.equals, which
	 * compares elements one by one in order.
	 */
	private List<String> participants;
	
    public ChatRoomInfo getChatRoomInfo() {
        return chatRoomInfo;
    }

    public void setChatRoomInfo(ChatRoomInfo chatRoomInfo) {
        this.chatRoomInfo = chatRoomInfo;
    }

	public boolean isTop() {		
		return isTop;
	}

	public void setTop(boolean isTop) {
		this.isTop = isTop;
	}
	
	public boolean isBottom() {
		return isBottom;
	}

	public void setBottom(boolean isBottom) {
		this.isBottom = isBottom;
	}

	/**
	 * Returns status, which is null until setStatus is called.
	 */
	public String geteStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public String getPendingText() {
		return pendingText;
	}

	public void setPendingText(String pendingText) {
		this.pendingText = pendingText;
	}

	public int getHasMeCount() {
		return hasMeCount;
	}

	public void setHasMeCount(int hasMeCount) {
		this.hasMeCount = hasMeCount;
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

    public String getLastMsgContent() {
        return lastMsgContent;
    }

    public void setLastMsgContent(String lastMsgContent) {
        this.lastMsgContent = lastMsgContent;
    }

    public String getLastMsgOwnerName() {
        return lastMsgOwnerName;
    }

    public void setLastMsgOwnerName(String lastMsgOwnerName) {
        this.lastMsgOwnerName = lastMsgOwnerName;
    }

    public String getLastMsgTimeDisp() {
        return lastMsgTimeDisp;
    }

    public void setLastMsgTimeDisp(String lastMsgTimeDisp) {
        this.lastMsgTimeDisp = lastMsgTimeDisp;
    }

    public List<String> getParticipants() {
		return participants;
	}

	public void setParticipants(List<String> participants) {
		this.participants = participants;
	}

	public long getPhotoTime() {
		return photoTime;
	}

	public void setPhotoTime(long photoTime) {
		this.photoTime = photoTime;
	}

	/**
	 * The getClass check excludes subclasses. Null-safe Objects.equals is used for every reference
	 * field, so matching nulls count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ChatRoomSearch search = (ChatRoomSearch) o;
		return isTop == search.isTop
				&& isBottom == search.isBottom
				&& unread == search.unread
				&& hasMeCount == search.hasMeCount
				&& photoTime == search.photoTime
				&& confRoomUserCount == search.confRoomUserCount
				&& Objects.equals(chatRoomInfo, search.chatRoomInfo)
				&& Objects.equals(status, search.status)
				&& Objects.equals(pendingText, search.pendingText)
				&& Objects.equals(title, search.title)
				&& Objects.equals(roomNo, search.roomNo)
				&& Objects.equals(lastMsgTimeDisp, search.lastMsgTimeDisp)
				&& Objects.equals(lastMsgContent, search.lastMsgContent)
				&& Objects.equals(lastMsgOwnerName,
						search.lastMsgOwnerName)
				&& Objects.equals(participants, search.participants);
	}

	/**
	 * Hashes exactly the fields that equals compares, which keeps equal instances in the same hash
	 * bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(isTop, isBottom, chatRoomInfo, status, unread,
				pendingText, hasMeCount, title, photoTime, roomNo,
				confRoomUserCount, lastMsgTimeDisp, lastMsgContent,
				lastMsgOwnerName, participants);
	}

}
