/*
 * Carries what a room information screen needs: participant strings, member contacts with their
 * jids and employee ids, a role string and conference user statuses. Each setter stores the
 * caller's list reference and each getter returns that same list, so later changes by either side
 * are shared. All fields start null, so a getter called before its setter returns null.
 */
package com.torbeto.mobile.ezuc.chat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;

import java.util.List;

/**
 * What ChatRoomInfoDataTask loads for the room information screen. contactsMap, jidList and
 * empIdList are parallel: index i of each describes the same member.
 */
public class ChatRoomInfoData {
    private List<String> chatParticipants;
    /**
     * A List, not a map: members are found by index, not by key.
     */
    private List<LiteContact> contactsMap;
    private List<String> jidList;
    private List<Long> empIdList;
    private String role;
    private List<LiteConferenceUserStatus> meetmeUsers;

    public List<String> getChatParticipants() {
        return chatParticipants;
    }

    public void setChatParticipants(List<String> chatParticipants) {
        this.chatParticipants = chatParticipants;
    }

    public List<LiteContact> getContactsMap() {
        return contactsMap;
    }

    public void setContactsMap(List<LiteContact> contactsMap) {
        this.contactsMap = contactsMap;
    }

    public List<String> getJidList() {
        return jidList;
    }

    public void setJidList(List<String> jidList) {
        this.jidList = jidList;
    }

    public List<Long> getEmpIdList() {
        return empIdList;
    }

    public void setEmpIdList(List<Long> empIdList) {
        this.empIdList = empIdList;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public List<LiteConferenceUserStatus> getMeetmeUsers() {
        return meetmeUsers;
    }

    public void setMeetmeUsers(List<LiteConferenceUserStatus> meetmeUsers) {
        this.meetmeUsers = meetmeUsers;
    }
}
