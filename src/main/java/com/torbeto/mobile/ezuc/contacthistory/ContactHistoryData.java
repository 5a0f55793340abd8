/*
 * Holds one snapshot of the chat history list: the room search results, the message search
 * results, and the contact, participant, unread, last message, conference room and pending text
 * maps used to show them. ContactHistoryTask fills it once through updateData and the setters and
 * returns it. The four final collections are owned by the holder and refilled by copying, while
 * the other maps are stored by reference as passed in. The channel, personal contact and customer
 * maps are filled separately through the add methods, keyed by string.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactHistoryData {

    /**
     * These four collections are final; updateData clears and refills them in place, so a
     * reference taken from a getter sees the next refill.
     */
    private final List<ChatRoomInfo> mRoomSeacrhResultList = new ArrayList<>();
    private final List<ChatRoomInfo> mMsgSearchResultList = new ArrayList<>();
    private final HashMap<String, LiteContact> mContactMap = new HashMap<>();
    private final HashMap<String, List<String>> mParticipantJidMap = new HashMap<>();
    /**
     * Null until setNotReadMsgCountMap is called, like the other non-final maps below that start
     * without a value; reading them before the task fills the holder gives null.
     */
    private Map<String, Integer> notReadMsgCountMap;
    /**
     * Unlike the maps around it, this one starts as an empty map, so getLastMsgMap returns
     * non-null until a setter stores null.
     */
    private Map<String, Message> lastMsgMap = new HashMap<>();
    private final HashMap<String, LiteCustomer> mCustomerMap = new HashMap<>();
    private final HashMap<String, LiteMyContact> mMyContactMap = new HashMap<>();
    private Map<String, LiteConferenceRoom> conferenceRoomMap;
    private Map<String, Integer> conferenceRoomCountMap;
    private Map<String, String> pandingTextMap;
    private Map<String, Integer> hasMeCountMap;
    private final HashMap<String, MessageChannel> mMessageChannelMap = new HashMap<>();
    /**
     * True when the trimmed search key was not blank; decides whether the snapshot holds search
     * results or the plain history list.
     */
    private boolean doSearch;
    /**
     * Room id to number of matching messages; ContactHistoryTask leaves it null when no search was
     * run.
     */
    private Map<String, Integer> msgMatchMap;
    /**
     * Number of rows in the room result list as counted by the task, synthetic rows included.
     */
    private int roomSearchCount;
    /**
     * Sum of the per-room match counts, e.g. rooms with 3 and 2 matches give 5.
     */
    private int msgSearchCount;

    /**
     * Replaces the four owned collections with copies of the arguments; a null argument leaves
     * that collection empty rather than keeping old contents. Elements are copied by reference, so
     * the ChatRoomInfo objects are shared with the caller's lists.
     */
    public void updateData(List<ChatRoomInfo> roomSeacrhResultList, List<ChatRoomInfo> msgSearchResultList, Map<String, LiteContact> contactMap, Map<String, List<String>> participantJidMap) {
        mRoomSeacrhResultList.clear();
        if (roomSeacrhResultList != null) {
            mRoomSeacrhResultList.addAll(roomSeacrhResultList);
        }

        mMsgSearchResultList.clear();
        if (msgSearchResultList != null) {
            mMsgSearchResultList.addAll(msgSearchResultList);
        }

        mContactMap.clear();
        if (contactMap != null) {
            mContactMap.putAll(contactMap);
        }

        mParticipantJidMap.clear();
        if (participantJidMap != null) {
            mParticipantJidMap.putAll(participantJidMap);
        }
    }

    /**
     * A second put with the same key replaces the earlier channel.
     */
    public void addMessageChannel(String phoneFqdn, MessageChannel ch) {
        mMessageChannelMap.put(phoneFqdn, ch);
    }

    public MessageChannel getMessageChannel(String phoneFqdn) {
        return mMessageChannelMap.get(phoneFqdn);
    }

    /**
     * Keyed by chat room id; unlike the search results, this map is not cleared by updateData.
     */
    public void addMyContact(String chatRoomId, LiteMyContact myContact) {
        mMyContactMap.put(chatRoomId, myContact);
    }

    public LiteMyContact getMyContact(String chatRoomId) {
        return mMyContactMap.get(chatRoomId);
    }

    public LiteContact getContact(String userJid) {
        return mContactMap.get(userJid);
    }

    public void addCustomer(String customerPN, LiteCustomer customer) {
        mCustomerMap.put(customerPN, customer);
    }

    public LiteCustomer getCustomer(String customerPN) {
        return mCustomerMap.get(customerPN);
    }

    /**
     * Returns the live owned map, not a copy; changes made through it show in getContact.
     */
    public Map<String, LiteContact> getContactMap() {
        return mContactMap;
    }

    public Map<String, List<String>> getParticipantJidMap() {
        return mParticipantJidMap;
    }

    /**
     * Returns whatever was last set, which may be null.
     */
    public Map<String, Integer> getNotReadMsgCountMap() {
        return notReadMsgCountMap;
    }

    public void setNotReadMsgCountMap(Map<String, Integer> notReadMsgCountMap) {
        this.notReadMsgCountMap = notReadMsgCountMap;
    }

    public Map<String, Message> getLastMsgMap() {
        return lastMsgMap;
    }

    public void setLastMsgMap(Map<String, Message> lastMsgMap) {
        this.lastMsgMap = lastMsgMap;
    }

    public Map<String, LiteConferenceRoom> getConferenceRoomMap() {
        return conferenceRoomMap;
    }

    public void setConferenceRoomMap(Map<String, LiteConferenceRoom> conferenceRoomMap) {
        this.conferenceRoomMap = conferenceRoomMap;
    }

    public Map<String, Integer> getConferenceRoomCountMap() {
        return conferenceRoomCountMap;
    }

    public void setConferenceRoomCountMap(Map<String, Integer> conferenceRoomCountMap) {
        this.conferenceRoomCountMap = conferenceRoomCountMap;
    }

    public Map<String, String> getPandingTextMap() {
        return pandingTextMap;
    }

    public void setPandingTextMap(Map<String, String> pandingTextMap) {
        this.pandingTextMap = pandingTextMap;
    }

    public Map<String, Integer> getHasMeCountMap() {
        return hasMeCountMap;
    }

    public void setHasMeCountMap(Map<String, Integer> hasMeCountMap) {
        this.hasMeCountMap = hasMeCountMap;
    }

    public boolean isDoSearch() {
        return doSearch;
    }

    public void setDoSearch(boolean doSearch) {
        this.doSearch = doSearch;
    }

    public Map<String, Integer> getMsgMatchMap() {
        return msgMatchMap;
    }

    public void setMsgMatchMap(Map<String, Integer> msgMatchMap) {
        this.msgMatchMap = msgMatchMap;
    }

    public int getRoomSearchCount() {
        return roomSearchCount;
    }

    public void setRoomSearchCount(int roomSearchCount) {
        this.roomSearchCount = roomSearchCount;
    }

    public int getMsgSearchCount() {
        return msgSearchCount;
    }

    public void setMsgSearchCount(int msgSearchCount) {
        this.msgSearchCount = msgSearchCount;
    }

    /**
     * Returns the owned list itself, in the order the task sorted it before updateData.
     */
    public List<ChatRoomInfo> getRoomSeacrhResultList() {
        return mRoomSeacrhResultList;
    }

    public List<ChatRoomInfo> getMsgSearchResultList() {
        return mMsgSearchResultList;
    }
}
