/*
 * Holds a footer row of the chat history list and routes taps and long presses on it to the
 * adapter's listeners as the row's current position.
 */
package com.torbeto.mobile.ezuc.adapter.holder;

import android.app.Activity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.adapter.ChatHistoryAdapter;

public class ChatFooterHolder extends RecyclerView.ViewHolder {

    private final Activity mActivity;

    public ChatFooterHolder(@NonNull View v, @NonNull Activity activity, ChatHistoryAdapter.OnItemClickListener listener, ChatHistoryAdapter.OnItemLongClickListener longListener) {
        super(v);

        this.mActivity = activity;

        // The listener is captured once at construction; a null listener makes taps do nothing.
        v.setOnClickListener(view -> {
            if (listener != null) {
                // This is NO_POSITION while the holder is not bound to an adapter position, for
                // example during removal. The guard keeps -1 from reaching the listener.
                int position = getBindingAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });

        v.setOnLongClickListener(view -> {
            if (longListener != null) {
                int position = getBindingAdapterPosition();

                if (position != RecyclerView.NO_POSITION) {
                    // The listener's return value decides whether the long press is consumed.
                    return longListener.onItemLongClick(position);
                }
            }

            // Returns false when no listener ran, so the long press is not consumed.
            return false;
        });
    }

    public void bind(Object obj) {
    }
}
