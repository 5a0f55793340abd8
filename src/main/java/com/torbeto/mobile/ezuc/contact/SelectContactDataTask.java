/*
 * Builds the data for a contact picker screen: call() picks one branch by the adapter's picker
 * mode, reads chat rooms, contacts, favorites, conference rooms, devices or external contacts from
 * the local database helpers and managers, and returns them in one AddressBookData. Each branch
 * fills the group list and, where it needs to, lookup maps keyed by jid (contacts, chat room
 * participants) or by employee id (chairman contacts). getParticipants turns purposeMode, chatId
 * and groupName into a jid set that several queries take as their last argument. The task does no
 * caching, so each call() re-reads the database.
 */
package com.torbeto.mobile.ezuc.contact;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerAdapter;
import com.torbeto.mobile.ezuc.addressbook.AddressBookData;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity.PickerMode;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ContactHistoryManager;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.sorter.ChatRoomTimeSorter;
import com.torbeto.mobile.ezuc.sorter.ConferenceListSorter;
import com.torbeto.mobile.ezuc.sorter.LiteContactListSorter;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Callable whose single call() does all the work; the constructor only captures inputs, so one
 * instance can be run again with the same inputs.
 */
public class SelectContactDataTask implements Callable<AddressBookData<Object>> {

    private final Context mCtx;
    private final String mSearchKey;
    private final PickerAdapter mAdapter;
    /**
     * Selects both the flags given to the favorite query and the jid set built by getParticipants;
     * the values 0 to 4 are each handled, and any other falls through to defaults.
     */
    private final int purposeMode;
    private final String chatId;
    private final String groupName;
    private final PickerMode mMode;

    public SelectContactDataTask(Context ctx, String searchKey, PickerAdapter adapter, int purposeMode, String chatId, String groupName, PickerMode mMode) {
        // The application context is kept instead of the caller's, so the task does not hold an
        // activity-scoped context while it runs.
        this.mCtx = ctx.getApplicationContext();
        mSearchKey = searchKey;
        mAdapter = adapter;
        this.purposeMode = purposeMode;
        this.chatId = chatId;
        this.groupName = groupName;
        this.mMode = mMode;
    }

    @Override
    public AddressBookData<Object> call() {
        AddressBookData<Object> groupData = new AddressBookData<Object>();
        ArrayList<AddressBookGroup<Object>> contactList = new ArrayList<AddressBookGroup<Object>>();
        groupData.setGroupList(contactList);
        // Initial value only: most branches below reset it to false, and only the MyContact,
        // Empolyee and default branches keep this search-dependent value.
        groupData.setShowGroup(StringUtils.isBlank(mSearchKey));
        // Both UCPlus modes share this path; they differ only in which kinds of chat room jid the
        // filter loop below accepts.
        if (mAdapter.isEqualMode(PickerMode.UCPlusList) || mAdapter.isEqualMode(PickerMode.UCPlusListEmpOnly)) {
            List<String> jids;
            if (StringUtils.isNotBlank(mSearchKey)) {
                // With a search key the candidates come from contact history; without one, from
                // every chat room that has messages.
                jids = ContactHistoryManager.getContactHistory(mCtx, mSearchKey);
            } else {
                jids = UCDBMessage.findHasMsgChatRoomIds(mCtx);
            }
            // The set drops duplicate jids and is reused as the key set for all four lookups
            // below.
            Set<String> chatRoomJidsSets = new HashSet<String>(jids);
            ArrayList<ChatRoomInfo> infoList = new ArrayList<ChatRoomInfo>();
            //find all chat room
            List<ChatRoomInfo> chatRoomInfos = UCDBChatRoom.getChatRoomsByContactJids(mCtx, chatRoomJidsSets);
            //find contact which chat room need
            Map<String, LiteContact> liteContactMap = UCDBContact.findAllRelatedContactsByJids(mCtx, chatRoomJidsSets);
            groupData.setContactsMap(liteContactMap);
            Map<String, List<String>> chatRoomParticipantMap = UCDBChatRoom.findChatRoomParticipants(mCtx, chatRoomJidsSets);
            groupData.setParticipantJidMap(chatRoomParticipantMap);
            // Keeps a room only if its related data exists: a conference jid needs a static meetme
            // and at least one participant, a chat jid needs at least one participant, and an
            // employee jid needs a contact record. In UCPlusListEmpOnly the first two branches are
            // skipped, so a room can be kept only through the employee check.
            for (ChatRoomInfo info : chatRoomInfos) {
                String chatRoomJid = info.getChatRoomId();
                if (mAdapter.isEqualMode(PickerMode.UCPlusList) && JidUtil.isConfJid(chatRoomJid)) {
                    if (MeetmeManager.getStaticMeetme(mCtx, info.getChatRoomId()) != null) {
                        List<String> participants = chatRoomParticipantMap.get(chatRoomJid);
                        if (participants != null && !participants.isEmpty()) {
                            infoList.add(info);
                        }
                    }
                } else if (mAdapter.isEqualMode(PickerMode.UCPlusList) && JidUtil.isChatJid(chatRoomJid)) {
                    List<String> participants = chatRoomParticipantMap.get(chatRoomJid);
                    if (participants != null && !participants.isEmpty()) {
                        infoList.add(info);
                    }
                } else if (JidUtil.isEmployeeJid(chatRoomJid)) {
                    LiteContact contact = liteContactMap.get(chatRoomJid);
                    if (contact != null) {
                        infoList.add(info);
                    }
                }
            }
            // The last-message lookup uses the full candidate set, so entries for rooms filtered
            // out above find no match in infoList and are skipped.
            Map<String, Message> lastMsgMap = UCDBMessage.getLastMsgMap(mCtx, chatRoomJidsSets);
            //set the last msg time for its chat room.
            Iterator<String> itr = lastMsgMap.keySet().iterator();
            while (itr.hasNext()) {
                String chatRoomId = itr.next();
                Message message = lastMsgMap.get(chatRoomId);
                if (message == null) {
                    //do nothing
                } else {
                    // Linear scan that stops at the first room with the same id; rooms with no
                    // message keep whatever last-message time they already had, which then drives
                    // the sort below.
                    for (ChatRoomInfo chatRoomInfo : infoList) {
                        if (chatRoomId.equals(chatRoomInfo.getChatRoomId())) {
                            chatRoomInfo.setLastMsgTime(message.getServerTime());
                            break;
                        }
                    }
                }
            }
            //sort by last message time.
            Collections.sort(infoList, new ChatRoomTimeSorter());
            // All results go into one "#" group, and group headers are turned off since the list
            // is ordered by time, not by name.
            AddressBookGroup<Object> group = new AddressBookGroup<Object>("#", "#");
            group.getDataList().addAll(infoList);
            contactList.add(group);
            groupData.setShowGroup(false);
        } else if (mAdapter.isEqualMode(PickerMode.ConferenceRoom)) {
            List<LiteConferenceRoom> staticMeetmes = MeetmeManager.getStaticMeetmeList(mCtx);
            // Sorting before filtering is enough, because the loop below copies matches in their
            // existing order.
            Collections.sort(staticMeetmes, new ConferenceListSorter(mCtx));
            Set<String> chatRooms = UCDBChatRoom.hasParticipantChatRoomIds(mCtx);
            //filter out static meetme that not in chat room.
            List<LiteConferenceRoom> staticMeetmes1 = new ArrayList<LiteConferenceRoom>();
            for (LiteConferenceRoom c : staticMeetmes) {
                if (chatRooms.contains(c.getChatRoomId())) {
                    staticMeetmes1.add(c);
                }
            }
            // The search filter runs after the chat-room filter, so only rooms that have
            // participants can match a key.
            staticMeetmes1 = AppUtils.doFilterContactData(staticMeetmes1, mSearchKey);
            //get participant info
            HashSet<Long> participantIds = new HashSet<Long>();
            // Ids are gathered from every static meetme, not only the filtered ones, so the
            // chairman map may also hold contacts for rooms not shown. Null manager ids and
            // chairman lists are skipped.
            for (LiteConferenceRoom c : staticMeetmes) {
                if (c.getManagerId() != null) {
                    participantIds.add(c.getManagerId());
                }
                if (c.getChairmanIds() != null) {
                    participantIds.addAll(c.getChairmanIds());
                }
            }
            Map<Long, LiteContact> contactMap = UCDBContact.findAllContactsByEmpIdsWithoutNumber(mCtx, participantIds);
            groupData.setChairmanContactMap(contactMap);
            AddressBookGroup<Object> group = new AddressBookGroup<Object>("#", "#");
            group.getDataList().addAll(staticMeetmes1);
            contactList.add(group);
            groupData.setShowGroup(false);
        } else if (mAdapter.isEqualMode(PickerMode.Favoirte)) {
            AddressBookGroup<Object> group;
            group = new AddressBookGroup<Object>("My favorites", "My favorites");
            List<Object> favoriteList = new ArrayList<Object>();
            // Modes 0 and 1 each set one of the two boolean flags; modes 2, 3 and 4 pass both as
            // false; any other mode leaves the list empty.
            if (purposeMode == 0) {
                favoriteList = UCDBGroup.findFavoriteGroup(mCtx, mSearchKey, true, false, getParticipants());
            } else if (purposeMode == 1) {
                favoriteList = UCDBGroup.findFavoriteGroup(mCtx, mSearchKey, false, true, getParticipants());
            } else if (purposeMode == 4) {
                favoriteList = UCDBGroup.findFavoriteGroup(mCtx, mSearchKey, false, false, getParticipants());
            } else if (purposeMode == 2) {
                favoriteList = UCDBGroup.findFavoriteGroup(mCtx, mSearchKey, false, false, getParticipants());
            } else if (purposeMode == 3) {
                favoriteList = UCDBGroup.findFavoriteGroup(mCtx, mSearchKey, false, false, getParticipants());
            }
            // Collects the jids whose contact and participant data the adapter needs; location
            // jids count only when purposeMode is 0, while other contacts and every chat room id
            // are always included.
            Set<String> stringSet = new HashSet<String>();
            for (Object o : favoriteList) {
                if (o instanceof LiteContact) {
                    LiteContact liteContact = (LiteContact) o;
                    if (JidUtil.isLocationJid(liteContact.getJid())) {
                        if (purposeMode == 0) {
                            stringSet.add(liteContact.getJid());
                        }
                    } else {
                        stringSet.add(liteContact.getJid());
                    }
                } else if (o instanceof ChatRoomInfo) {
                    ChatRoomInfo chatRoomInfo = (ChatRoomInfo) o;
                    stringSet.add(chatRoomInfo.getChatRoomId());
                }
            }
            groupData.setContactsMap(UCDBContact.findAllRelatedContactsByJids(mCtx, stringSet));
            groupData.setParticipantJidMap(UCDBChatRoom.findChatRoomParticipants(mCtx, stringSet));
            group.getDataList().addAll(favoriteList);
            contactList.add(group);
            groupData.setShowGroup(false);
        } else if (mAdapter.isEqualMode(PickerMode.ChatRoomParticipantList)) {
            List<LiteContact> contactList1 = new ArrayList<>();
            String allSelected = mCtx.getString(R.string.chat_all_selected_item);
            // The "all" pseudo-entry is shown when there is no search key, or when the localized
            // label contains the key, compared case-insensitively; it is added first, so it stays
            // at the head of the list ahead of the sorted contacts.
            if (StringUtils.isBlank(mSearchKey) || allSelected.toLowerCase().contains(mSearchKey.toLowerCase())) {
                LiteContact liteContact = new LiteContact();
                // Marker jid that lets the adapter tell the "all" row apart from real contacts.
                liteContact.setJid("__ALL_FAKE_CONTACT_ID__");
                contactList1.add(liteContact);
            }
            Set<String> contactIds = new HashSet<String>();
            String meJid = PreferencesUtil.getUserJid(mCtx);
            ChatRoomInfo chatRoomInfo = UCDBChatRoom.getChatRoom(mCtx, chatId);
            // Participants are read only if the room exists; otherwise contactIds stays empty and
            // the list holds at most the "all" entry. The user's own jid is left out.
            if (chatRoomInfo != null) {
                List<String> participantJids = UCDBChatRoom.findChatRoomParticipants(mCtx, chatId);
                for (String participantJid : participantJids) {
                    if (!participantJid.equals(meJid)) {
                        contactIds.add(participantJid);
                    }
                }
            }
            List<LiteContact> liteContacts = UCDBContact.getContactsByJids(mCtx, contactIds);
            // Filtering runs before sorting, so only matching contacts are sorted.
            liteContacts = AppUtils.doFilterContactData(liteContacts, mSearchKey);
            Collections.sort(liteContacts, new LiteContactListSorter(mCtx));
            contactList1.addAll(liteContacts);
            AddressBookGroup<Object> group;
            group = new AddressBookGroup<Object>("contactGroup.participants", "contactGroup.participants");
            group.getDataList().addAll(contactList1);
            contactList.add(group);
            groupData.setShowGroup(false);
        } else if (mAdapter.isEqualMode(PickerMode.MyDevicePhoneList)) {
            AddressBookGroup<Object> group;
            // The user's own SIP user name identifies the local device, which is skipped by a
            // case-insensitive id comparison.
            String meId = PreferencesUtil.getString(mCtx, "SIP_USER_NAME", "");
            Map<Long, List<Device>> deviceInfos = DeviceManager.getDeviceInfos(mCtx);
            List<Object> filterDeviceInfos = new ArrayList<Object>();
            // Devices from every map entry are flattened into one group; map iteration order sets
            // their order, as no sort is applied.
            for (List<Device> list : deviceInfos.values()) {
                for (Device device : list) {
                    if (device.getDeviceId().equalsIgnoreCase(meId)) {
                        continue;
                    }
                    String descr = device.getDescr();
                    boolean addDevice;
                    if (StringUtils.isNotBlank(mSearchKey)) {
                        // Search matches anywhere in the description, case-insensitively, because
                        // both sides are upper-cased; a blank key accepts every device.
                        addDevice = descr.toUpperCase().contains(mSearchKey.toUpperCase());
                    } else {
                        addDevice = true;
                    }
                    //keep registered devices and devices of type 1.
                    if (addDevice && (device.isRegistered() || device.getDeviceType() == 1)) {
                        filterDeviceInfos.add(device);
                    }
                }
            }
            group = new AddressBookGroup<Object>("contactGroup.myDeviceList", "contactGroup.myDeviceList");
            group.getDataList().addAll(filterDeviceInfos);
            contactList.add(group);
            groupData.setShowGroup(false);
        } else if (mAdapter.isEqualMode(PickerMode.MyChatRoom)) {
            AddressBookGroup<Object> group;
            List<Object> chatRooms = UCDBGroup.findMyChatRoomGroup(mCtx, mSearchKey);
            group = new AddressBookGroup<Object>("contactGroup.Group", "contactGroup.Group");
            group.getDataList().addAll(chatRooms);
            contactList.add(group);
            groupData.setShowGroup(false);
            // Only ChatRoomInfo items add ids; other item types in the result get no contact or
            // participant lookup.
            Set<String> stringSet = new HashSet<String>();
            for (Object o : chatRooms) {
                if (o instanceof ChatRoomInfo) {
                    ChatRoomInfo chatRoomInfo = (ChatRoomInfo) o;
                    stringSet.add(chatRoomInfo.getChatRoomId());
                }
            }
            groupData.setContactsMap(UCDBContact.findAllRelatedContactsByJids(mCtx, stringSet));
            groupData.setParticipantJidMap(UCDBChatRoom.findChatRoomParticipants(mCtx, stringSet));
        } else if (mAdapter.isEqualMode(PickerMode.MyContact)) {
            // The external contact query returns ready-made groups, so no wrapping group is
            // created here and showGroup keeps its search-dependent value.
            contactList.addAll(UCDBExternalContact.findExternalContacts(mCtx, mSearchKey));
        } else if (mAdapter.isEqualMode(PickerMode.Empolyee)) {
            // Same limit rule as the default branch: -1 when purposeMode is 0, otherwise 0, passed
            // unchanged to the query.
            int limit = 0 == purposeMode ? -1 : 0;
            List<AddressBookGroup<Object>> temp;
            if (StringUtils.isBlank(mSearchKey)) {
                //show all employees
            }
            // The adapter's sort mode chooses the query; if it matches none of the three,
            // contactList stays empty.
            if (mAdapter.isEqualSortMode(PickerAdapter.SortMode.Alphabet)) {
                temp = UCDBContact.getContactsOrderByName(mCtx, mSearchKey, limit, getParticipants());
                contactList.addAll(temp);
            } else if (mAdapter.isEqualSortMode(PickerAdapter.SortMode.Department)) {
                temp = UCDBContact.getContactsOrderByGroup(mCtx, mSearchKey, limit, getParticipants());
                contactList.addAll(temp);
            } else if (mAdapter.isEqualSortMode(PickerAdapter.SortMode.PhoneStatus)) {
                temp = UCDBContact.getContactsOrderByPresence(mCtx, mSearchKey, limit, getParticipants());
                contactList.addAll(temp);
            }
        } else {
            int limit = 0;
            if (purposeMode == 0) {
                limit = -1;
            }
            // Fallback for any other picker mode: contacts ordered by group, with the same
            // purposeMode-based limit as the Empolyee branch.
            List<AddressBookGroup<Object>> temp = UCDBContact.getContactsOrderByGroup(mCtx, mSearchKey, limit, getParticipants());
            contactList.addAll(temp);
        }
        return groupData;
    }
    /**
     * Always starts with the user's own jid. Modes 0 and 4 add chatId when present; mode 1 keeps
     * only the user's jid; mode 2 adds chatId plus that room's participants if the room exists;
     * mode 3 adds the participants of the group named groupName. Any other mode returns just the
     * user's jid. The set collapses duplicates, for example when the user is also a room
     * participant.
     */
    private Set<String> getParticipants() {
        Set<String> contactJids = new HashSet<String>();
        String meJid = PreferencesUtil.getUserJid(mCtx);
        contactJids.add(meJid);
        if (0 == purposeMode) {
            if (chatId != null) {
                contactJids.add(chatId);
            }
            return contactJids;
        }
        if (1 == purposeMode) {
            Log.d("SelectContactDataTask", "mPurposeMode:" + purposeMode);
            return contactJids;
        }
        if (4 == purposeMode) {
            if (chatId != null) {
                contactJids.add(chatId);
            }
            return contactJids;
        }
        if (2 == purposeMode) {
            if (chatId != null) {
                contactJids.add(chatId);
                // The room row is checked before its participants are read; a chatId with no room
                // still adds chatId itself, but no participants.
                ChatRoomInfo chatRoomInfo = UCDBChatRoom.getChatRoom(mCtx, chatId);
                if (chatRoomInfo != null) {
                    List<String> chatRoomParticipants = UCDBChatRoom.findChatRoomParticipants(mCtx, chatId);
                    contactJids.addAll(chatRoomParticipants);
                }
            }
            return contactJids;
        }
        if (3 == purposeMode) {
            if (groupName != null) {
                List<String> groupParticipants = UCDBGroup.findGroupParticipants(mCtx, groupName);
                contactJids.addAll(groupParticipants);
            }
            return contactJids;
        }
        return contactJids;
    }
}
