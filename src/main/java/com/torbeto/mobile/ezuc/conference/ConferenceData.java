/*
 * Plain holder for one loaded snapshot of the conference screen. ConferenceDataTask fills it and
 * ConferenceList reads it field by field to refresh its adapter. Each setter stores the given
 * collection as it is.
 */
package com.torbeto.mobile.ezuc.conference;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConferenceData {
	private List<LiteConferenceRoom> meetmeList;
	/**
	 * Chat-room ids that the local database reports as having participants, as returned by
	 * UCDBChatRoom.hasParticipantChatRoomIds.
	 */
	private Set<String> joinChatRoomSet;
	private Map<Long, LiteContact> chairmanContactMap;
	/**
	 * Counts keyed by chat-room id, computed by AppUtils.getConferenceRoomCount.
	 */
	private Map<String, Integer> confRoomCountMap;

	public List<LiteConferenceRoom> getMeetmeList() {
		return meetmeList;
	}

	public void setMeetmeList(List<LiteConferenceRoom> meetmeList) {
		this.meetmeList = meetmeList;
	}

	public Set<String> getJoinChatRoomSet() {
		return joinChatRoomSet;
	}

	public void setJoinChatRoomSet(Set<String> joinChatRoomSet) {
		this.joinChatRoomSet = joinChatRoomSet;
	}

	public Map<Long, LiteContact> getChairmanContactMap() {
		return chairmanContactMap;
	}

	public void setChairmanContactMap(Map<Long, LiteContact> chairmanContactMap) {
		this.chairmanContactMap = chairmanContactMap;
	}

	public Map<String, Integer> getConfRoomCountMap() {
		return confRoomCountMap;
	}

	public void setConfRoomCountMap(Map<String, Integer> confRoomCountMap) {
		this.confRoomCountMap = confRoomCountMap;
	}
}
