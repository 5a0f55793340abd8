/*
 * Tells DiffUtil how the contact-history list changed between two lists of mixed item types. Both
 * checks first require the two items to be of exactly the same class. Item identity is decided per
 * type, notices by their content text and search results by chat room id, while content equality
 * falls back to each type's equals. Any type not handled returns false.
 */
package com.torbeto.mobile.ezuc.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.torbeto.mobile.ezuc.bean.ChatMsgSearch;
import com.torbeto.mobile.ezuc.bean.ChatRoomSearch;
import com.torbeto.mobile.ezuc.bean.ContactHistoryFooter;
import com.torbeto.mobile.ezuc.bean.ContactHistoryHeader;
import com.torbeto.mobile.ezuc.bean.MessageNotice;
import com.torbeto.mobile.ezuc.bean.MessageUnreadNotice;

import java.util.List;

public class ChatHistoryDiffCallback extends DiffUtil.Callback {
    private final List<Object> oldList;
    private final List<Object> newList;

    public ChatHistoryDiffCallback(List<Object> oldList, List<Object> newList) {

        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        // Exact class comparison, so a subclass never matches its parent type.
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        if (oldItem instanceof MessageNotice) {
            MessageNotice mOldNotice = (MessageNotice) oldItem;
            if (newItem instanceof MessageNotice) {
                MessageNotice mNewNotice = (MessageNotice) newItem;
                // Two notices are the same item when both contents are null or the contents are
                // equal; a null old content with a non-null new one is a different item.
                if (mOldNotice.getContent() == null) {
                    return mNewNotice.getContent() == null;
                }
                return mOldNotice.getContent().equals(mNewNotice.getContent());
            }
        }
        // Unread notices follow the same content rule as plain notices.
        if (oldItem instanceof MessageUnreadNotice) {
            MessageUnreadNotice mOldNotice = (MessageUnreadNotice) oldItem;
            if (newItem instanceof MessageUnreadNotice) {
                MessageUnreadNotice mNewNotice = (MessageUnreadNotice) newItem;
                if (mOldNotice.getContent() == null) {
                    return mNewNotice.getContent() == null;
                }
                return mOldNotice.getContent().equals(mNewNotice.getContent());
            }
        }

        // A room search result keeps its identity while its chat room id stays the same, so
        // changes to its other fields are reported as content changes instead of a remove and
        // insert.
        if (oldItem instanceof ChatRoomSearch) {
            ChatRoomSearch oChatRoom = (ChatRoomSearch) oldItem;
            if (newItem instanceof ChatRoomSearch) {
                ChatRoomSearch nChatRoom = (ChatRoomSearch) newItem;
                return oChatRoom.getChatRoomInfo().getChatRoomId().equals(nChatRoom.getChatRoomInfo().getChatRoomId());
            }
        }
        // Message search results are keyed by the chat room they belong to, so two results in the
        // same room count as the same item.
        if (oldItem instanceof ChatMsgSearch) {
            ChatMsgSearch oChatMsg = (ChatMsgSearch) oldItem;
            if (newItem instanceof ChatMsgSearch) {
                ChatMsgSearch nChatMsg = (ChatMsgSearch) newItem;
                return oChatMsg.getChatRoomInfo().getChatRoomId().equals(nChatMsg.getChatRoomInfo().getChatRoomId());
            }
        }
        return false;
    }

    /**
     * DiffUtil calls this only for pairs that areItemsTheSame accepted; it decides whether the row
     * needs rebinding by each type's equals.
     */
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        if (oldItem instanceof ContactHistoryHeader) {
            ContactHistoryHeader oCH = (ContactHistoryHeader) oldItem;
            if (newItem instanceof ContactHistoryHeader) {
                ContactHistoryHeader nCH = (ContactHistoryHeader) newItem;
                return oCH.equals(nCH);
            }
        }
        if (oldItem instanceof ContactHistoryFooter) {
            ContactHistoryFooter oCHF = (ContactHistoryFooter) oldItem;
            if (newItem instanceof ContactHistoryFooter) {
                ContactHistoryFooter nCH = (ContactHistoryFooter) newItem;
                return oCHF.equals(nCH);
            }
        }
        if (oldItem instanceof ChatRoomSearch) {
            ChatRoomSearch oChatRoom = (ChatRoomSearch) oldItem;
            if (newItem instanceof ChatRoomSearch) {
                ChatRoomSearch nChatRoom = (ChatRoomSearch) newItem;
                return oChatRoom.equals(nChatRoom);
            }
        }
        if (oldItem instanceof ChatMsgSearch) {
            ChatMsgSearch oChatMsg = (ChatMsgSearch) oldItem;
            if (newItem instanceof ChatMsgSearch) {
                ChatMsgSearch nChatMsg = (ChatMsgSearch) newItem;
                return oChatMsg.equals(nChatMsg);
            }
        }

        // Any other type counts as changed content.
        return false;
    }
}
