/*
 * Keeps SelectDialogListAdapter's selection behaviour but gives the rows rounded-corner
 * backgrounds by position.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.view.View;

import com.torbeto.mobile.ezuc.R;

public class SingleSelectListAdapter extends SelectDialogListAdapter {

    public SingleSelectListAdapter(int layoutResource, boolean singleMode, boolean buttonMode) {
        super(layoutResource, singleMode, buttonMode);
    }

    /**
     * The button flag does not affect this override. Example: 1 row is fully rounded; 3 rows give
     * top, middle and bottom; 2 rows give top and bottom.
     */
    @Override
    protected void setRoundCornerBackground(View v, int position) {
        if (getCount() == 1) {
            v.setBackgroundResource(R.drawable.selector_rounded_corner);
        } else if (position == 0) {
            v.setBackgroundResource(R.drawable.selector_rounded_corner_top);
        } else if (position == getCount() - 1) {
            v.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
        } else {
            v.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
        }
    }
}
