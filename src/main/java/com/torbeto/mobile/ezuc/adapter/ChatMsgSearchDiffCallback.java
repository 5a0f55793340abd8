/*
 * Compares two flat message-search lists for DiffUtil, where each item is either a title or a
 * detail row wrapping a message. Both checks first require the same class. A title keeps its
 * identity while its text is unchanged and a detail while its message id is unchanged; content
 * equality is left to each type's equals.
 */
package com.torbeto.mobile.ezuc.adapter;

import androidx.recyclerview.widget.DiffUtil;

import com.torbeto.mobile.ezuc.bean.ChatMsgSearchSingleDetail;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearchSingleTitle;

import java.util.List;

public class ChatMsgSearchDiffCallback extends DiffUtil.Callback {
    private final List<Object> oldList;
    private final List<Object> newList;

    public ChatMsgSearchDiffCallback(List<Object> oldList, List<Object> newList) {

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
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        if (oldItem instanceof ChatMsgSearchSingleTitle) {
            ChatMsgSearchSingleTitle oTitle = (ChatMsgSearchSingleTitle) oldItem;
            if (newItem instanceof ChatMsgSearchSingleTitle) {
                ChatMsgSearchSingleTitle nTitle = (ChatMsgSearchSingleTitle) newItem;
                // Null titles match only null titles. The title text is formatted with the result
                // count and search key, so when that text changes the title is treated as a new
                // item rather than an updated one.
                if (oTitle.getTitle() == null) {
                    return nTitle.getTitle() == null;
                }
                return oTitle.getTitle().equals(nTitle.getTitle());
            }
        }
        if (oldItem instanceof ChatMsgSearchSingleDetail) {
            ChatMsgSearchSingleDetail oDetail = (ChatMsgSearchSingleDetail) oldItem;
            if (newItem instanceof ChatMsgSearchSingleDetail) {
                ChatMsgSearchSingleDetail nDetail = (ChatMsgSearchSingleDetail) newItem;
                // A detail pair with different message ids, and any other type, falls through to
                // false.
                if (oDetail.getMsg().getId() == nDetail.getMsg().getId()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldList.get(oldItemPosition);
        Object newItem = newList.get(newItemPosition);
        if (oldItem.getClass() != newItem.getClass()) {
            return false;
        }
        // Matched rows are rebound only when their type's equals reports a difference.
        if (oldItem instanceof ChatMsgSearchSingleTitle) {
            ChatMsgSearchSingleTitle oTitle = (ChatMsgSearchSingleTitle) oldItem;
            if (newItem instanceof ChatMsgSearchSingleTitle) {
                ChatMsgSearchSingleTitle nTitle = (ChatMsgSearchSingleTitle) newItem;
                return oTitle.equals(nTitle);
            }
        }
        if (oldItem instanceof ChatMsgSearchSingleDetail) {
            ChatMsgSearchSingleDetail oDetail = (ChatMsgSearchSingleDetail) oldItem;
            if (newItem instanceof ChatMsgSearchSingleDetail) {
                ChatMsgSearchSingleDetail nDetail = (ChatMsgSearchSingleDetail) newItem;
                return oDetail.equals(nDetail);
            }
        }

        // Unknown types always count as changed.
        return false;
    }
}
