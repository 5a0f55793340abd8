/*
 * Backs a drop-down menu with a fixed string array. Each row shows its string plus an icon picked
 * by position for the first three rows, and a focus position starting at 0 can be read and set by
 * callers.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;

public class DropDownWechatMenuAdapter extends BaseAdapter {
    private final String[] mData;
    private int mFocusPosition;

    public DropDownWechatMenuAdapter(String[] data) {
        mData = data;
        mFocusPosition = 0;
    }

    public int getFocusPosition() {
        return mFocusPosition;
    }

    public void setFocusPosition(int focusPosition) {
        mFocusPosition = focusPosition;
    }

    @Override
    public int getCount() {
        // A null array is treated as an empty menu.
        return (mData != null) ? mData.length : 0;
    }

    @Override
    public String getItem(int position) {
        // An out-of-range or negative position returns null instead of throwing.
        return ((mData != null) && (position >= 0) && (position < mData.length)) ? mData[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = View.inflate(parent.getContext(), R.layout.adapter_item_dropdown, null);
        }

        final ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
        final TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        txtTitle.setText(getItem(position));

        icon.setVisibility(View.VISIBLE);
        // Icons follow the row position, not the text: rows 0, 1 and 2 get data, close and
        // transform. No icon is set here for later rows.
        if (position == 0) {
            icon.setImageResource(R.drawable.wechat_menu_data);
        } else if (position == 1) {
            icon.setImageResource(R.drawable.wechat_menu_close);
        } else if (position == 2) {
            icon.setImageResource(R.drawable.wechat_menu_transform);
        }

        icon.setVisibility(View.VISIBLE);
        return rowView;
    }
}
