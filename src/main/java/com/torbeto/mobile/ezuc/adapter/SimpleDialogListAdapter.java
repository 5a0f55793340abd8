/*
 * A text-only dialog list of strings. It overrides two hooks of BaseListAdapter: one fills
 * txtTitle, and the other picks a row background by position.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;

public class SimpleDialogListAdapter extends BaseListAdapter<String> {

    public SimpleDialogListAdapter(int layoutResource) {
        super(layoutResource);
    }

    @Override
    protected void setRoundCornerBackground(View v, int position) {
        // With 4 rows, positions 0 to 2 get selector_middle and position 3 gets selector_bottom. A
        // single row counts as last and gets the bottom background.
        if (position == getCount() - 1) {
            v.setBackgroundResource(R.drawable.selector_bottom);
        } else {
            v.setBackgroundResource(R.drawable.selector_middle);
        }
    }

    @Override
    public void setView(View v, Context context, int position) {
        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);

        txtTitle.setText(getItem(position));
    }
}
