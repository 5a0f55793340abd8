/*
 * Shows status choices as text, with a status icon on the left chosen by row position.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;

public class StatusDialogListAdapter extends SimpleDialogListAdapter {

    private static final int INDEX_ONLINE = 0;
    private static final int INDEX_INVISIBLE = 1;
    private static final int INDEX_LEAVE = 2;
    private static final int INDEX_BUSY = 3;

    public StatusDialogListAdapter(int layoutResource) {
        super(layoutResource);
    }

    @Override
    public void setView(View v, Context context, int position) {
        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);

        txtTitle.setText(getItem(position));
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(getIcon(position), 0, 0, 0);
    }

    /**
     * Positions 0 to 3 map to the four listed status icons. Any other position, such as 4, falls
     * to the offline icon rather than to no icon.
     */
    private int getIcon(int position) {
        switch (position) {
            case INDEX_ONLINE:
                return R.drawable.status_online;
            case INDEX_INVISIBLE:
                return R.drawable.status_invisible;
            case INDEX_LEAVE:
                return R.drawable.status_away;
            case INDEX_BUSY:
                return R.drawable.status_busy;
            default:
                return R.drawable.status_offline;
        }
    }
}
