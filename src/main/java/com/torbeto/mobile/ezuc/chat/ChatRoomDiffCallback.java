/*
 * Compares two snapshots of chat items for RecyclerView's DiffUtil, which asks for both list sizes
 * and then calls the two comparison methods with positions in each list. Items of different
 * runtime classes never match. Two Messages are the same item when their ids match, and unchanged
 * only when equals holds; notices and unread notices are compared by content text for both checks,
 * with two null contents counting as equal. Any other ChatDataItem subclass is never matched, so
 * DiffUtil treats it as removed and reinserted.
 */
package com.torbeto.mobile.ezuc.chat;

import androidx.recyclerview.widget.DiffUtil;

import com.torbeto.mobile.ezuc.bean.ChatDataItem;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageNotice;
import com.torbeto.mobile.ezuc.bean.MessageUnreadNotice;

import java.util.List;

public class ChatRoomDiffCallback extends DiffUtil.Callback {
    private final List<ChatDataItem> oldList;
    private final List<ChatDataItem> newList;

    public ChatRoomDiffCallback(List<ChatDataItem> oldList, List<ChatDataItem> newList) {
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
        ChatDataItem old = oldList.get(oldItemPosition);
        ChatDataItem current = newList.get(newItemPosition);
        // Compares exact classes first, so a subclass of Message never matches a plain Message
        // even though instanceof would accept both; the casts below then always succeed.
        if (old.getClass() != current.getClass()) {
            return false;
        }
        if (old instanceof Message && current instanceof Message) {
            Message o = (Message) old;
            Message c = (Message) current;
            return o.getId() == c.getId();
        }
        if (old instanceof MessageNotice && current instanceof MessageNotice) {
            MessageNotice o = (MessageNotice) old;
            MessageNotice c = (MessageNotice) current;
            // For example, two notices whose content is "Today" match, two with null content
            // match, and null against "Today" does not.
            return o.getContent() == null ? c.getContent() == null : (o.getContent().equals(c.getContent()));
        }
        if (old instanceof MessageUnreadNotice && current instanceof MessageUnreadNotice) {
            MessageUnreadNotice o = (MessageUnreadNotice) old;
            MessageUnreadNotice c = (MessageUnreadNotice) current;
            return o.getContent() == null ? c.getContent() == null : (o.getContent().equals(c.getContent()));
        }
        return false;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ChatDataItem old = oldList.get(oldItemPosition);
        ChatDataItem current = newList.get(newItemPosition);
        if (old.getClass() != current.getClass()) {
            return false;
        }
        if (old instanceof Message && current instanceof Message) {
            Message o = (Message) old;
            Message c = (Message) current;
            // Delegates the decision to Message.equals, so what counts as a visible change for a
            // message is defined there.
            return o.equals(c);
        }
        if (old instanceof MessageNotice && current instanceof MessageNotice) {
            MessageNotice o = (MessageNotice) old;
            MessageNotice c = (MessageNotice) current;
            return o.getContent() == null ? c.getContent() == null : (o.getContent().equals(c.getContent()));
        }
        if (old instanceof MessageUnreadNotice && current instanceof MessageUnreadNotice) {
            MessageUnreadNotice o = (MessageUnreadNotice) old;
            MessageUnreadNotice c = (MessageUnreadNotice) current;
            return o.getContent() == null ? c.getContent() == null : (o.getContent().equals(c.getContent()));
        }
        return false;
    }
}
