/*
 * Builds the chat history list as a background call: without a search key it gathers every room
 * that has messages, and with one it gathers rooms whose address book name, contact history or
 * customer record matches, plus rooms whose messages contain the key. The ids go into one
 * deduplicated set that drives the database lookups for rooms, contacts, participants, unread and
 * has-me counts, last messages and pending text. Rooms are filtered, stamped with their last
 * message time and sorted by ChatRoomTimeSorter; when not searching, synthetic external call and
 * fax rows are added. Everything is packed into a new ContactHistoryData.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ContactHistoryManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.sorter.ChatRoomTimeSorter;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.MobileAddressBookUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ContactHistoryTask implements Callable<ContactHistoryData> {
    /**
     * Raw key as given; it is trimmed on each call, so surrounding spaces alone never start a
     * search.
     */
    private final String mSearchKey;
    private final Context mCtx;

    public ContactHistoryTask(Context ctx, String searchKey) {
        // Only the application context is kept, so the task holds no reference to the activity or
        // other context passed in.
        mCtx = ctx.getApplicationContext();
        this.mSearchKey = searchKey;
    }

    @Override
    public ContactHistoryData call() {
        // A null key stays null and, being blank, switches the task to the plain history list.
        String searchKey = null;
        if (mSearchKey != null) {
            searchKey = mSearchKey.trim();
        }
        ContactHistoryData data = new ContactHistoryData();
        data.setDoSearch(StringUtils.isNotBlank(searchKey));
        // Ordered list of candidate room ids; it may hold duplicates, since several sources append
        // to it.
        List<String> chatRoomIds = new ArrayList<>();
        // Stays null when not searching, which later skips building the message result list.
        Map<String, Integer> msgMatchResult = null;

        if (data.isDoSearch()) {
            //全部會話
            //會話框搜索
            List<String> contactList = UCDBChatRoom.findPhoneAddressBookChatRoomJids(mCtx);
            // In a Traditional Chinese setting names are matched as written; otherwise the name
            // becomes toneless pinyin with words split by spaces, e.g. a name rendered as "zhang
            // san" matches the key "San" since both sides are lowercased with Locale.US.
            boolean isTW = CommonUtil.isTraditionalChinese(mCtx);
            for (int contactIdx = 0; contactIdx < contactList.size(); contactIdx++) {
                String contactKey = contactList.get(contactIdx);
                // The address book id is taken from the room jid so the name can be read from the
                // phone's address book.
                long mobileId = JidUtil.trimMobileContactId(contactKey);
                String contactKeyName = MobileAddressBookUtil.getName(mCtx, mobileId);

                // Rooms whose name is blank or unavailable never match.
                if (!StringUtils.isBlank(contactKeyName) && searchKey != null) {
                    if (isTW) {
                        if (contactKeyName.toLowerCase(Locale.US).contains(searchKey.toLowerCase(Locale.US))) {
                            chatRoomIds.add(contactKey);
                        }
                    } else {
                        try {
                            final String pinyin = PinyinHelper.convertToPinyinString(contactKeyName, " ", PinyinFormat.WITHOUT_TONE);
                            if (pinyin.toLowerCase(Locale.US).contains(searchKey.toLowerCase(Locale.US))) {
                                chatRoomIds.add(contactKey);
                            }
                        } catch (PinyinException e) {
                            // A conversion failure is rethrown unchecked, so the whole call fails
                            // rather than skipping one contact.
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
            List<String> contactHistories = ContactHistoryManager.getContactHistory(mCtx, searchKey);
            if (!contactHistories.isEmpty()) {
                chatRoomIds.addAll(contactHistories);
            }
            List<String> customerList = CustomerManager.searchCustomer(mCtx, searchKey);
            if (!customerList.isEmpty()) {
                chatRoomIds.addAll(customerList);
            }
            // Room id to count of messages whose content matches; these ids are merged into the
            // lookup set below but not into chatRoomIds.
            msgMatchResult = UCDBMessage.findContent(mCtx, searchKey);
        } else {
            chatRoomIds = UCDBMessage.findHasMsgChatRoomIds(mCtx);
        }

        // Deduplicated ids used for every batch lookup; a HashSet keeps no order, so row order
        // below comes from chatRoomIds.
        HashSet<String> chatRoomIdSet = new HashSet<>(chatRoomIds); //排除重複項目

        // Rooms found only through message content are looked up too, so they can appear in the
        // message result list even though the room filter never sees them.
        if (data.isDoSearch() && msgMatchResult != null) {
            chatRoomIdSet.addAll(msgMatchResult.keySet());
        }
        List<ChatRoomInfo> roomInfoList = UCDBChatRoom.getChatRoomsByContactJids(mCtx, chatRoomIdSet);
        //房間對映
        HashMap<String, ChatRoomInfo> chatRoomInfoMap = new HashMap<>();
        for (final ChatRoomInfo chatRoomInfo : roomInfoList) {
            chatRoomInfoMap.put(chatRoomInfo.getChatRoomId(), chatRoomInfo);
        }
        //聯絡人對映
        Map<String, LiteContact> contactMap = UCDBContact.findAllRelatedContactsByJids(mCtx, chatRoomIdSet);
        //群組成員Id對映
        Map<String, List<String>> participantJidMap = UCDBChatRoom.findChatRoomParticipants(mCtx, chatRoomIdSet);

        //1.先將有效房間排進list(若成員人數為0時,這些房間也視為無效)
        ArrayList<ChatRoomInfo> filterLiteChatRoomList = new ArrayList<>();
        HashSet<String> addedRoomIds = new HashSet<>();
        // Walks chatRoomIds in order; addedRoomIds.add returns false on a repeat, so each room is
        // kept once, and ids with no room record are dropped.
        for (final String chatRoomId : chatRoomIds) {
            ChatRoomInfo chatRoomInfo = chatRoomInfoMap.get(chatRoomId);
            if (chatRoomInfo == null || !addedRoomIds.add(chatRoomId)) {
                continue;
            }

            //成員已為0時,視為無效房間
            if (JidUtil.isChatJid(chatRoomInfo.getChatRoomId())) {
                if (participantJidMap.containsKey(chatRoomInfo.getChatRoomId())) {
                    List<String> userIds = participantJidMap.get(chatRoomInfo.getChatRoomId());
                    if (userIds != null && !userIds.isEmpty()) {
                        //有人
                    } else {
                        //沒人
                        continue; //略過
                    }
                } else {
                    continue; //略過
                }
            }
            filterLiteChatRoomList.add(chatRoomInfo);
        }

        String userJid = PreferencesUtil.getUserJid(mCtx);
        //未讀訊息統計
        Map<String, Integer> notReadCountMap = UCDBMessage.countNotReadMsgForAllRooms(mCtx, chatRoomIdSet, userJid);
        Map<String, Integer> hasMeCountMap = UCDBMessage.hasMeCountForAllRooms(mCtx, chatRoomIdSet, userJid);

        //最後一則訊息
        Map<String, Message> lastMsgMap = UCDBMessage.getLastMsgMap(mCtx, chatRoomIdSet);
        //會議室
        Map<String, LiteConferenceRoom> conferenceRoomMap = UCDBConf.getAllConfRoomMapByJidSet(mCtx);
        // Conference rooms are loaded without the id set; their counts are derived from the
        // participant and contact maps gathered above.
        Map<String, Integer> conferenceRoomCountMap = AppUtils.getConferenceRoomCount(mCtx, conferenceRoomMap, participantJidMap, contactMap);

        //更新房間最後更新訊息的時間
        for (final String chatRoomId : lastMsgMap.keySet()) {
            Message message = lastMsgMap.get(chatRoomId);
            if (message == null) {
                continue;
            }

            for (ChatRoomInfo target : filterLiteChatRoomList) {
                if (chatRoomId.equals(target.getChatRoomId())) {
                    target.setLastMsgTime(message.getServerTime());
                    break;
                }
            }
        }

        boolean externalOnTop = PreferencesUtil.isExternalPhoneOnTop(mCtx);
        Message lastCallLog = UCDBMessage.lastExternalCallMsg(mCtx);
        // The external call row is added only outside a search and only when an external call
        // message exists; its unread count and preview go under the same synthetic id so the row
        // is looked up like any room.
        if (null != lastCallLog && !data.isDoSearch()) {
            int unreadCallLogCnt = UCDBMessage.lastExternalCallUnread(mCtx, userJid);
            ChatRoomInfo externalChatRoomInfo = new ChatRoomInfo();
            externalChatRoomInfo.setLastMsgTime(lastCallLog.getServerTime());
            externalChatRoomInfo.setChatRoomId("__EXTERNAL_TRUNK_CALL_GROUP__");
            externalChatRoomInfo.setOnTop(externalOnTop);
            notReadCountMap.put("__EXTERNAL_TRUNK_CALL_GROUP__", unreadCallLogCnt);
            lastMsgMap.put("__EXTERNAL_TRUNK_CALL_GROUP__", lastCallLog);
            filterLiteChatRoomList.add(externalChatRoomInfo);
        }

        //傳真群組顯示判斷
        boolean isFaxEnabled = PreferencesUtil.isFaxEnabled(mCtx);
        boolean isSyncOldChatEventDone = PreferencesUtil.isSyncOldChatEventDone(mCtx);
        // The fax row may show once old chat events are synced, or earlier if any room id was
        // found.
        boolean isSyncOldChatEventGroupAvailable = isSyncOldChatEventDone || !chatRoomIdSet.isEmpty();
        if (isFaxEnabled && isSyncOldChatEventGroupAvailable && !data.isDoSearch()) {
            boolean faxOnTop = PreferencesUtil.isFaxOnTop(mCtx);
            LiteFaxDoc lastFax = UCDBFaxDoc.getLastFaxDoc(mCtx);
            if (lastFax != null) {
                int toDoFaxCount = UCDBFaxDoc.lastFaxInUnread(mCtx);

                ChatRoomInfo cri = new ChatRoomInfo();
                cri.setLastMsgTime(lastFax.getCreateTime());
                cri.setChatRoomId("__FAX_DOC_GROUP__");
                cri.setOnTop(faxOnTop);

                Message message = new Message();
                // Direction 0 becomes an incoming fax preview and any other value an outgoing one;
                // the fax status is stored as its decimal string.
                if (lastFax.getDirection() == 0) {
                    message.setMsgType(ChatRoomDBConst.MSG_TYPE_FAX_IN);
                } else {
                    message.setMsgType(ChatRoomDBConst.MSG_TYPE_FAX_OUT);
                }
                message.setContent(lastFax.getPhoneNumber());
                message.setServerTime(lastFax.getCreateTime());
                message.setStatus(String.valueOf(lastFax.getStatus()));

                notReadCountMap.put("__FAX_DOC_GROUP__", toDoFaxCount);
                lastMsgMap.put("__FAX_DOC_GROUP__", message);
                filterLiteChatRoomList.add(cri);
            } else {
                //若不存在最後一筆傳真大概可判斷為無製作,但仍需要顯示
                long serverTime = System.currentTimeMillis();

                ChatRoomInfo cri = new ChatRoomInfo();
                cri.setLastMsgTime(serverTime);
                cri.setChatRoomId("__FAX_DOC_GROUP__");
                cri.setOnTop(faxOnTop);

                Message message = new Message();
                message.setMsgType(ChatRoomDBConst.MSG_TYPE_FAX_NONE);

                message.setServerTime(serverTime);

                notReadCountMap.put("__FAX_DOC_GROUP__", 0);
                lastMsgMap.put("__FAX_DOC_GROUP__", message);
                filterLiteChatRoomList.add(cri);
            }
        }

        List<ChatRoomInfo> tmpList = new ArrayList<>();
        int roomSearchCount = 0;
        // Every kept row, synthetic ones included, gets a search count of 1 and adds 1 to
        // roomSearchCount, so the count equals the row count.
        if (!filterLiteChatRoomList.isEmpty()) {
            for (ChatRoomInfo room : filterLiteChatRoomList) {
                room.setSearchCount(1);
                tmpList.add(room);
                roomSearchCount++;
            }
        }

        if (!tmpList.isEmpty()) {
            Collections.sort(tmpList, new ChatRoomTimeSorter());
        }
        List<ChatRoomInfo> mMsgSearchResultList = new ArrayList<>();
        int msgSearchCount = 0;
        // Builds the message result list from the match map, skipping rooms with no record. These
        // ChatRoomInfo objects come from the same map as the room rows, so a room in both lists
        // ends with its match count, not 1, in both.
        if (data.isDoSearch() && msgMatchResult != null) {
            for (String s : msgMatchResult.keySet()) {
                Integer count = msgMatchResult.get(s);
                ChatRoomInfo roomInfo = chatRoomInfoMap.get(s);
                if (roomInfo == null) {
                    continue;
                }
                // A null count leaves the room in the list but adds nothing; e.g. counts 3 and 2
                // give msgSearchCount 5.
                if (count != null) {
                    roomInfo.setSearchCount(count);
                    msgSearchCount += count;
                }
                mMsgSearchResultList.add(roomInfo);
            }
        }
        // Repeats the last message time stamping for the message results, since rooms found only
        // by content never passed through the earlier loop.
        for (final String chatRoomId : lastMsgMap.keySet()) {
            Message lastMsg = lastMsgMap.get(chatRoomId);
            if (lastMsg == null) {
                continue;
            }
            for (ChatRoomInfo target : mMsgSearchResultList) {
                if (chatRoomId.equals(target.getChatRoomId())) {
                    target.setLastMsgTime(lastMsg.getServerTime());
                    break;
                }
            }
        }
        if (!mMsgSearchResultList.isEmpty()) {
            Collections.sort(mMsgSearchResultList, new ChatRoomTimeSorter());
        }
        // The result lists are copied into the holder; the maps are stored as built here,
        // including the synthetic entries added above.
        data.updateData(tmpList, mMsgSearchResultList, contactMap, participantJidMap);
        data.setNotReadMsgCountMap(notReadCountMap);
        data.setHasMeCountMap(hasMeCountMap);
        data.setLastMsgMap(lastMsgMap);
        data.setMsgMatchMap(msgMatchResult);
        data.setConferenceRoomMap(conferenceRoomMap);
        data.setConferenceRoomCountMap(conferenceRoomCountMap);
        data.setRoomSearchCount(roomSearchCount);
        data.setMsgSearchCount(msgSearchCount);
        // Pending text is looked up for the whole id set, including rooms the filter dropped.
        data.setPandingTextMap(UserDatabaseManager.getPendingMessage(mCtx, chatRoomIdSet));//暫存訊息
        return data;
    }

}
