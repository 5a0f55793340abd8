/*
 * A section-header row in message search results. The constructor finds the title view and sends
 * taps to the adapter's listener by bound position, skipping NO_POSITION. bind sets the text only
 * for a ChatMsgSearchSingleTitle.
 */
package com.torbeto.mobile.ezuc.adapter.holder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.ChatMsgSearchAdapter;
import com.torbeto.mobile.ezuc.bean.ChatMsgSearchSingleTitle;

public class ChatMsgTitleHolder extends RecyclerView.ViewHolder {
    private final Activity mActivity;
    private final TextView mHeaderTitle;

    public ChatMsgTitleHolder(View view, Activity activity, ChatMsgSearchAdapter.OnItemClickListener listener) {
        super(view);
        mActivity = activity;

        // 取得 widget
        mHeaderTitle = itemView.findViewById(R.id.header_title);

        view.setOnClickListener(v -> {
            if (listener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    public void bind(Object object) {
        // Any other object leaves the previous header text in place on a recycled row, with no
        // error.
        if (object instanceof ChatMsgSearchSingleTitle) {
            final ChatMsgSearchSingleTitle chatMsgSingleTitle = (ChatMsgSearchSingleTitle) object;
            mHeaderTitle.setText(chatMsgSingleTitle.getTitle());
        }
    }
}
