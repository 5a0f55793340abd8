/*
 * Shows message search results for one search as a RecyclerView list: a title row followed by one
 * detail row per matching message. setData turns the search data into that flat item list, diffs
 * it against the previous list with ChatMsgSearchDiffCallback and dispatches the changes, so rows
 * update without a full refresh. View type 0 is the title and 1 a detail; onCreateViewHolder and
 * onBindViewHolder must agree with getItemViewType on these numbers. Click events are passed
 * through to each holder.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.holder.ChatMsgDetailHolder;
import com.torbeto.mobile.ezuc.adapter.holder.ChatMsgTitleHolder;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearchSingleDetail;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearchSingleTitle;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.contacthistory.ChatMsgSearchData;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater mInflater;
    private final Activity mActivity;
    private final OnItemClickListener itemClickListener;

    /**
     * Starts as an empty list, so the first setData diff inserts every row.
     */
    private List<Object> mItemList = null;

    /**
     * Last data given to setData; detail holders bind against it and getSearchKey reads its key.
     */
    private ChatMsgSearchData mData;

    public ChatMsgSearchAdapter(Activity mActivity, OnItemClickListener listener) {
        this.mActivity = mActivity;
        this.mInflater = LayoutInflater.from(mActivity);
        this.itemClickListener = listener;
        this.mItemList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = mInflater.inflate(R.layout.contact_history_header, parent, false);
            return new ChatMsgTitleHolder(view, this.mActivity, this.itemClickListener);
        } else {
            View view = mInflater.inflate(R.layout.contact_history_item_log, parent, false);
            return new ChatMsgDetailHolder(view, this.mActivity, this.itemClickListener);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object object = mItemList.get(position);
        int type = holder.getItemViewType();
        if (type == 0) {
            ChatMsgTitleHolder holderQ = (ChatMsgTitleHolder) holder;
            holderQ.bind(object);
        } else if (type == 1) {
            ChatMsgDetailHolder holderQ = (ChatMsgDetailHolder) holder;
            holderQ.bind(object, mData);
        }
    }

    @Override
    public int getItemCount() {
        if (this.mItemList != null)
            return this.mItemList.size();
        else
            return 0;
    }

    /**
     * Requires non-null data with a message list. The title is formatted with the message count
     * and search key; each detail is flagged top when first and bottom when last, so three
     * messages give title, top, middle, bottom, one message is both top and bottom, and no
     * messages leave only the title.
     */
    public void setData(ChatMsgSearchData data) {
        this.mData = data;
        List<Object> items = new ArrayList<Object>();

        ChatMsgSearchSingleTitle title = new ChatMsgSearchSingleTitle();
        List<Message> msgList = data.getMsgList();
        String key = data.getSearchKey();
        int counts = msgList.size();
        title.setTitle(mActivity.getString(R.string.contact_history_room_msg_title, counts, key));
        items.add(title);

        int listSize = msgList.size();

        for (int i = 0; i < listSize; i++) {
            ChatMsgSearchSingleDetail item = new ChatMsgSearchSingleDetail();
            Message msg = msgList.get(i);
            item.setMsg(msg);
            item.setTop(i == 0);
            item.setBottom((listSize - 1) == i);
            items.add(item);
        }
        final ChatMsgSearchDiffCallback diffCallback = new ChatMsgSearchDiffCallback(this.mItemList, items);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);
        // The new list must be in place before dispatching, because the dispatched notifications
        // can make the RecyclerView rebind rows from mItemList.
        this.mItemList = items;
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Null until setData has been called.
     */
    public String getSearchKey() {
        return (this.mData != null) ? mData.getSearchKey() : null;
    }

    public Object getItem(int position) {
        return mItemList.get(position);
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    @Override
    public int getItemViewType(int position) {
        Object o = this.mItemList.get(position);
        if (o instanceof ChatMsgSearchSingleTitle)
            return 0;
        else
            return 1;
    }

}
