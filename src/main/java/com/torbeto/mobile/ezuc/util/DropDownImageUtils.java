/*
 * Shows the rows of a caller-supplied adapter in a focusable popup list dropped below an anchor
 * view. The constructor inflates the list layout, sizes the popup to the widest row plus the
 * list's padding and attaches the click listener; show() reopens it with a fixed offset, and
 * dismiss() and isShow() wrap the popup's showing state.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;

public class DropDownImageUtils {
    private final PopupWindow mPopupContactWindow;
    private final ListView mListView;
    private final View mParent;
    private final Activity mAct;

    private final BaseAdapter mAdapter;

    public DropDownImageUtils(Activity act, View parent, String[] item,
                         AdapterView.OnItemClickListener listener, boolean showIcon, BaseAdapter adapter) {
        mAct = act;
        mParent = parent;
        LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dropdown_menu, null);
        mListView = layout.findViewById(R.id.listview);
        mAdapter = adapter;
        mListView.setAdapter(mAdapter);
        int width = 0;
        View itemView = null;
        // measure(0, 0) passes UNSPECIFIED specs so each row reports its natural width; the
        // previous row is passed back as convertView. With rows of 120, 180 and 150 px and 8 px
        // padding on each side, the popup is 196 px wide.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            itemView = mAdapter.getView(i, itemView, mListView);
            itemView.measure(0, 0);
            if (itemView.getMeasuredWidth() > width) {
                width = itemView.getMeasuredWidth();
            }
        }
        width = width + mListView.getPaddingLeft() + mListView.getPaddingRight();
        mPopupContactWindow = new PopupWindow(layout, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopupContactWindow.setBackgroundDrawable(ContextCompat.getDrawable(mAct, R.drawable.drawable_transparent));
        // set:click outside can be canceled
        mPopupContactWindow.setOutsideTouchable(true);
        mPopupContactWindow.setTouchable(true);
        mListView.setOnItemClickListener(listener);
    }


    public void show() {
        if (isShow()) {
            dismiss();
        }
        mPopupContactWindow.setClippingEnabled(true);
        // A y offset of -30 px pulls the popup 30 px up over the anchor's bottom edge.
        mPopupContactWindow.showAsDropDown(mParent, 0, -30);
    }

    public void dismiss() {
        if (mPopupContactWindow.isShowing()) {
            mPopupContactWindow.dismiss();
        }
    }

    public boolean isShow() {
        return mPopupContactWindow.isShowing();
    }

}
