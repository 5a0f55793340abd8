/*
 * Builds the address-book data for a fragment as a Callable, taking one of two paths depending on
 * the search key. With a non-blank key it queries favorite groups, chat rooms, department contacts
 * and external contacts, and merges them into one flat result list while dropping repeats. Without
 * a key it returns favorite groups as the result list and chat rooms as the group list, unmerged.
 * Duplicate checks are linear scans over the list built so far.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class FragmentAddressBookDataTask implements Callable<FragmentAddressBookData> {

    private final String mSearchKey;

    private final Context mCtx;

    public FragmentAddressBookDataTask(Context ctx,String searchKey) {

        // Only the application context is kept, so the task does not hold on to the caller, such
        // as an activity, while it runs.
        mCtx = ctx.getApplicationContext();

        mSearchKey = searchKey;
    }

    @Override
    public FragmentAddressBookData call() {

        FragmentAddressBookData addressbookData = new FragmentAddressBookData();
        // A key made only of spaces counts as no key and takes the else branch, where the same
        // null or blank key is still passed to both queries.
        if (mSearchKey != null && !mSearchKey.trim().isEmpty()) {
            //have search key get the same matched item.
            List<Object> finalList = new ArrayList<>();
            List<Object> orgGroupList = UCDBGroup.findFavoriteGroup(
                    mCtx,
                    mSearchKey,
                    true,
                    true, null);
            // The set starts empty for each call and is not read again here.
            HashSet<String> friendSet = new HashSet<>();
            List deptContactList = UCDBContact.getContactsOrderByName(
                    mCtx,
                    mSearchKey,
                    -1,
                    friendSet);
            List exEmployeeList = UCDBExternalContact.findExternalContacts(mCtx,mSearchKey);
            List<Object> publicChatList = UCDBGroup.findMyChatRoomGroup(
                    mCtx,
                    mSearchKey);
            // The union order fixes the order of the result: favorite groups first, then chat
            // rooms, then contacts group by group, then external contacts. A repeated item keeps
            // its first position.
            doUnionResult(orgGroupList,finalList);
            doUnionResult(publicChatList,finalList);

            // Both contact queries return AddressBookGroup entries rather than flat items, so each
            // group's inner data list is merged in turn; a null list is skipped.
            if (deptContactList != null) {
                for (AddressBookGroup deptContact : (List<AddressBookGroup>) deptContactList) {
                    doUnionResult(deptContact.getDataList(),finalList);
                }
            }

            if (exEmployeeList != null) {
                for (AddressBookGroup exEmployeeContact : (List<AddressBookGroup>) exEmployeeList) {
                    doUnionResult(exEmployeeContact.getDataList(),finalList);
                }
            }

            addressbookData.setResultList(finalList);
        } else {
            List<Object> orgGroupList = UCDBGroup.findFavoriteGroup(
                    mCtx,
                    mSearchKey,
                    true,
                    true, null);
            List<Object> publicChatList = UCDBGroup.findMyChatRoomGroup(
                    mCtx,
                    mSearchKey);
            addressbookData.setResultList(orgGroupList);
            addressbookData.setGroupList(publicChatList);
        }

        return addressbookData;
    }

    /**
     * Appends each source item to checkList unless an item of the same type with the same key is
     * already there: jid for LiteContact, id for LiteMyContact, room id for ChatRoomInfo. Items of
     * any other type are always appended, even if repeated. Example: merging [contact a, contact
     * a] into an empty list leaves one entry, because the second finds the first already added.
     * Each check scans the whole list, so merging n items into m costs about n*m comparisons.
     */
    private void  doUnionResult(
            List<Object> sourceList,
            List<Object> checkList) {
        for (Object obj : sourceList) {
            if (obj instanceof LiteContact) {
                LiteContact liteContact = (LiteContact) obj;
                if (!isInSearchList(checkList,liteContact)) {
                    checkList.add(liteContact);
                }
            } else if (obj instanceof LiteMyContact) {
                LiteMyContact myContact = (LiteMyContact) obj;
                if (!isInSearchList(checkList,myContact)) {
                    checkList.add(myContact);
                }
            } else if (obj instanceof ChatRoomInfo) {
                ChatRoomInfo roomInfo = (ChatRoomInfo) obj;
                if (!isInSearchList(checkList,roomInfo)) {
                    checkList.add(roomInfo);
                }
            } else {
                checkList.add(obj);
            }
        }
    }

    private boolean isInSearchList(List<Object> itemList, LiteContact liteContact) {
        for (Object item : itemList) {
            if (item instanceof LiteContact) {
                LiteContact checkContact = (LiteContact) item;
                String checkJid = checkContact.getJid();
                String contactJid = liteContact.getJid();
                // equals is called on the incoming contact's jid, so that jid must not be null; a
                // listed contact with a null jid never matches.
                if (contactJid.equals(checkJid)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isInSearchList(List<Object> itemList, LiteMyContact myContact) {
        for (Object item : itemList) {
            if (item instanceof LiteMyContact) {
                LiteMyContact checkContact = (LiteMyContact) item;
                Long checkJid = checkContact.getId();
                Long contactJid = myContact.getId();
                // The Longs are unboxed before comparing, so two separate Long objects with the
                // same id match; both ids must be non-null.
                if (contactJid.longValue() == checkJid.longValue()) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isInSearchList(List<Object> itemList, ChatRoomInfo roomInfo) {
        for (Object item : itemList) {
            if (item instanceof ChatRoomInfo) {
                ChatRoomInfo checkRoom = (ChatRoomInfo) item;
                String checkId = checkRoom.getChatRoomId();
                String roomId = roomInfo.getChatRoomId();
                // As with contacts, the incoming room id must be non-null; a listed room with a
                // null id never matches.
                if (roomId.equals(checkId)) {
                    return true;
                }
            }
        }

        return false;
    }


}
