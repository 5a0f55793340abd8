/*
 * Lists dialog rows with a check mark on the right, in either single-select or multi-select mode.
 * In single mode one index, mSelectedIndex, marks the checked row. In multi mode mSelectedList
 * holds every checked position, and select toggles membership. setView reads whichever state the
 * mode uses, and the row background changes when a button is shown with the list.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;

import java.util.ArrayList;
import java.util.List;

public class SelectDialogListAdapter extends SimpleDialogListAdapter {

    private final boolean mSingleSelectMode;
    /**
     * Used only in single mode. It starts at 0, so row 0 shows as checked until setSelectedIndex
     * or select changes it.
     */
    private int mSelectedIndex;
    /**
     * Used only in multi mode; it holds boxed positions, with no duplicates, because select
     * toggles.
     */
    private final List<Integer> mSelectedList;
    private boolean mHasButton;

    public SelectDialogListAdapter(int layoutResource, boolean singleMode, boolean hasButton) {
        super(layoutResource);

        mSingleSelectMode = singleMode;
        mSelectedList = new ArrayList<>();
        mHasButton = hasButton;
    }

    public void setSelectedIndex(int which) {
        mSelectedIndex = which;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public boolean isHasButton() {
        return mHasButton;
    }

    public void setHasButton(boolean hasButton) {
        this.mHasButton = hasButton;
    }

    /**
     * Changes state only; a row shows the new mark the next time setView runs for it. Example in
     * multi mode: with [2, 5], select(5) gives [2] and select(3) gives [2, 3].
     */
    public void select(int which) {
        if (mSingleSelectMode) {
            mSelectedIndex = which;
            return;
        }

        if (mSelectedList.contains(which)) {
            // Integer.valueOf is needed because remove(int) would remove by index. With [2, 5],
            // remove(5) would go out of range instead of removing the value 5.
            mSelectedList.remove(Integer.valueOf(which));
        } else {
            mSelectedList.add(which);
        }
    }

    @Override
    protected void setRoundCornerBackground(View v, int position) {
        // With a button, every row, including the last, gets the middle background. Without one,
        // the parent gives the last row the bottom background.
        if (mHasButton) {
            v.setBackgroundResource(R.drawable.selector_middle);
        } else {
            super.setRoundCornerBackground(v, position);
        }
    }

    @Override
    public void setView(View v, Context context, int position) {
        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtTitle.setText(getItem(position));

        // Single mode uses the checkbox drawables and returns early, so mSelectedList is never
        // consulted.
        if (mSingleSelectMode) {
            if (position == mSelectedIndex) {
                txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
            } else {
                txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);
            }
            return;
        }

        if (mSelectedList.contains(position)) {
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
        } else {
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
        }
    }
}
