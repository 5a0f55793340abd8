package com.torbeto.mobile.ezuc.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.contacthistory.DropDownActionPunchService;
import com.torbeto.mobile.ezuc.util.DropDownAction;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

/**
 * Drop-down menu over DropDownAction items. It either marks the focused row or shows each action's
 * icon.
 */
public class DropDownMenuAdapter extends BaseAdapter {
    private final List<DropDownAction> mItemList;
    private boolean mMarkCurrentSelected;
    private int mFocusPosition;

    public DropDownMenuAdapter(List<DropDownAction> itemList, boolean markCurrentSelected) {
        mItemList = itemList;
        mFocusPosition = 0;
        mMarkCurrentSelected = markCurrentSelected;
    }

    /**
     * Leaves mMarkCurrentSelected false, so rows show their action icons.
     */
    public DropDownMenuAdapter(List<DropDownAction> itemList) {
        mItemList = itemList;
        mFocusPosition = 0;
    }
    
    public int getFocusPosition() {
        return mFocusPosition;
    }

    public void setFocusPosition(int focusPosition) {
        mFocusPosition = focusPosition;
    }

    public int getCount() {
        return mItemList != null ? mItemList.size() : 0;
    }

    /**
     * Returns null for a null list or an out-of-range position instead of throwing.
     */
    public String getItem(int position) {
        final DropDownAction item = getDropDownAction(position);
        if (item != null) {
            return item.getLabel();
        } else {
            return null;
        }
    }

    /**
     * -1 means no icon, and getView hides the icon view for it.
     */
    public int getItemIcon(int position) {
        final DropDownAction item = getDropDownAction(position);
        if (item != null) {
            return item.getImageId();
        } else {
            return -1;
        }
    }

    /**
     * This bounds check keeps getItem and getItemIcon usable with any position.
     */
    public DropDownAction getDropDownAction(int position) {
        if ((mItemList != null) && (position >= 0) && (position < mItemList.size())) {
            return mItemList.get(position);
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = View.inflate(parent.getContext(), R.layout.adapter_item_dropdown, null);
        }

        final ImageView icon = (ImageView) rowView.findViewById(R.id.icon);

        // Show the unread amount TextView only when PUNCH_REMINDER_FLAG is
        // true and the current position's item is DropDownActionPunchService.
        final TextView txtUnReadAmount = (TextView) rowView.findViewById(R.id.dropDownUnreadAmount);
        if (getDropDownAction(position) instanceof DropDownActionPunchService) {
            if (PreferencesUtil.getBoolean(parent.getContext(), "PUNCH_REMINDER_FLAG", false)) {
                txtUnReadAmount.setVisibility(View.VISIBLE);
            } else {
                txtUnReadAmount.setVisibility(View.GONE);
            }
        } else {
            txtUnReadAmount.setVisibility(View.GONE);
        }

        final TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        final String label = getItem(position);
        final int imageResId = getItemIcon(position);
        txtTitle.setText(label);
        // In marking mode the icon view serves as the mark on the focused row only. The actions'
        // own icons are not shown.
        if (mMarkCurrentSelected) {
            if (mFocusPosition == position) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
                rowView.setBackgroundResource(0);
            }
        } else {
            if (imageResId == -1) {
                icon.setVisibility(View.INVISIBLE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(imageResId);
            }
        }
        return rowView;
    }
}
