/*
 * A section-header row in the chat history list. The constructor finds the title view and sends
 * taps and long presses to the adapter's listeners by bound position. bind sets the text only for
 * a ContactHistoryHeader.
 */
package com.torbeto.mobile.ezuc.adapter.holder;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.ChatHistoryAdapter;
import com.torbeto.mobile.ezuc.bean.ContactHistoryHeader;

public class ChatTitleHolder extends RecyclerView.ViewHolder {

    private final Activity mActivity;
    private final TextView mHeaderTitle;

    public ChatTitleHolder(View view, Activity activity, ChatHistoryAdapter.OnItemClickListener listener, ChatHistoryAdapter.OnItemLongClickListener longClickListener) {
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
        // Returns the listener's result so that it decides whether the long press is consumed.
        // With no listener or a NO_POSITION holder it returns false, so the event is not consumed.
        view.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                int position = getBindingAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    return longClickListener.onItemLongClick(position);
                }
            }
            return false;
        });
    }

    public void bind(Object object) {
        // Objects that are not a ContactHistoryHeader are ignored, so a recycled header keeps its
        // old title.
        if (object instanceof ContactHistoryHeader) {
            final ContactHistoryHeader chatHistoryHeader = (ContactHistoryHeader) object;
            mHeaderTitle.setText(chatHistoryHeader.getTitle());
        }
    }
}
