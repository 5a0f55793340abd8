/*
 * Builds a dropdown menu of DropDownAction rows in a focusable PopupWindow anchored below a view.
 * The three constructors differ only in how the DropDownMenuAdapter is built, from plain strings
 * wrapped as actions or from an action list with or without a showIcon flag; each then sizes the
 * popup to the widest row plus list padding. show() places the popup so its right edge sits 60 px
 * right of the anchor's centre, and setFocusItem passes a highlighted position to the adapter.
 */
package com.torbeto.mobile.ezuc.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.DropDownMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class DropDownUtils {
    private final PopupWindow mPopupContactWindow;
    private final ListView mListView;
    private final DropDownMenuAdapter mAdapter;
    private final View mParent;
    private final Activity mAct;

    public DropDownUtils(Activity act, View parent, String[] item,
                         AdapterView.OnItemClickListener listener, boolean showIcon) {
        List<DropDownAction> mDropdownMenu = new ArrayList<>();
        // Each string serves as both the action's constructor argument and its label.
        for (String aItem : item) {
            DropDownAction dai = new DropDownAction(aItem);
            dai.setLabel(aItem);
            mDropdownMenu.add(dai);
        }
        mAct = act;
        mParent = parent;
        LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.dropdown_menu, null);
        mListView = layout.findViewById(R.id.listview);
        mAdapter = new DropDownMenuAdapter(mDropdownMenu, showIcon);
        mListView.setAdapter(mAdapter);
        int width = 0;
        View itemView = null;
        // measure(0, 0) uses UNSPECIFIED specs so each row reports its natural width, and the last
        // view is reused as convertView; an empty list leaves width at the padding alone.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            itemView = mAdapter.getView(i, itemView, mListView);
            itemView.measure(0, 0);
            if (itemView.getMeasuredWidth() > width) {
                width = itemView.getMeasuredWidth();
            }
        }
        width = width + mListView.getPaddingLeft() + mListView.getPaddingRight();
        // The true argument makes the popup focusable; with outside touches enabled a tap outside
        // it dismisses it.
        mPopupContactWindow = new PopupWindow(layout, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        mPopupContactWindow.setBackgroundDrawable(ContextCompat.getDrawable(mAct, R.drawable.drawable_transparent));
        // set:click outside can be canceled
        mPopupContactWindow.setOutsideTouchable(true);
        mPopupContactWindow.setTouchable(true);
        mListView.setOnItemClickListener(listener);
    }

    public DropDownUtils(Activity act, View parent, List<DropDownAction> item,
                         AdapterView.OnItemClickListener listener, boolean showIcon) {
        mAct = act;
        mParent = parent;
        LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.dropdown_menu, null);
        mListView = layout.findViewById(R.id.listview);
        mAdapter = new DropDownMenuAdapter(item, showIcon);
        mListView.setAdapter(mAdapter);
        int width = 0;
        View itemView = null;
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

    /**
     * Without showIcon the adapter's one-argument constructor decides the icon setting.
     */
    public DropDownUtils(Activity act, View parent, List<DropDownAction> item,
                         AdapterView.OnItemClickListener listener) {
        mAct = act;
        mParent = parent;
        LayoutInflater layoutInflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = layoutInflater.inflate(R.layout.dropdown_menu, null);
        mListView = layout.findViewById(R.id.listview);
        mAdapter = new DropDownMenuAdapter(item);
        mListView.setAdapter(mAdapter);
        int width = 0;
        View itemView = null;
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

    /**
     * Dismisses first if already showing, so each call re-shows the popup from a closed state.
     */
    public void show() {
        if (isShow()) {
            dismiss();
        }
        mPopupContactWindow.setClippingEnabled(true);
        // horizontal offset relative to the middle of the parent view
        int xpos;
        int mWidth = mPopupContactWindow.getWidth();
        // Falls back to measuring the content view when the popup reports no width.
        if (mWidth <= 0) {
            if (mPopupContactWindow.getContentView() != null) {
                mPopupContactWindow.getContentView().measure(0, 0);
                mWidth = mPopupContactWindow.getContentView().getMeasuredWidth();
            }
        }
        int pWidth = mParent.getWidth();
        // Before layout the anchor's width is 0, so its measured width is used instead.
        if (pWidth <= 0) {
            pWidth = mParent.getMeasuredWidth();
        }
        // xpos is relative to the anchor's left edge: a 200 px popup under a 100 px anchor gives
        // -200 + 60 + 50 = -90, putting the popup's right edge at 110, 60 px past the anchor's
        // middle.
        xpos = -1 * mWidth + 60 + pWidth / 2;
        // The y offset of -10 px lifts the popup 10 px over the anchor's bottom edge.
        mPopupContactWindow.showAsDropDown(mParent, xpos, -10);
    }

    public void dismiss() {
        if (mPopupContactWindow.isShowing()) {
            mPopupContactWindow.dismiss();
        }
    }

    public boolean isShow() {
        return mPopupContactWindow.isShowing();
    }

    /**
     * The index goes straight to the adapter with no bounds check here.
     */
    public void setFocusItem(int index) {
        mAdapter.setFocusPosition(index);
    }

}
