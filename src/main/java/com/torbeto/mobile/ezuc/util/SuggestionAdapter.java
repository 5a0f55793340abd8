/*
 * Binds a list of HistoryItem objects to a RecyclerView, each row being the platform one-line list
 * item that shows the item's label. One click listener, supplied by the caller, is shared by every
 * row. Because each bind stores the current item on the row view, the listener can read the tapped
 * item from the view it is given.
 */
package com.torbeto.mobile.ezuc.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the keypad's number suggestions; each row carries its HistoryItem as tag.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.ViewHolder> {

    /**
     * Held by reference; the adapter must be notified after the caller changes the list, or the
     * rows and getItemCount fall out of step.
     */
    private final List<HistoryItem> mItems;

    private final View.OnClickListener mListener;

    public SuggestionAdapter(List<HistoryItem> items, View.OnClickListener listener) {
        mItems = items;
        mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        // Attached once per created view, not per bind; recycled views keep the same listener.
        view.setOnClickListener(mListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryItem item = mItems.get(position);
        holder.text.setText(item.getLabel());
        // Reset on every bind, so a recycled row never reports the item it showed before.
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            // text1 is the TextView id inside simple_list_item_1.
            text = itemView.findViewById(android.R.id.text1);
        }
    }
}
