/*
 * Base for single-layout list adapters: getView inflates the layout only when no recycled view is
 * given, sets the row's rounded-corner background by position, then hands the view to the
 * subclass's setView to fill in. setContent replaces the backing list without notifying observers.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbeto.mobile.ezuc.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    private final int mResLayoutId;
    private final List<T> mData;

    public BaseListAdapter(int resLayoutId) {
        mResLayoutId = resLayoutId;
        mData = new ArrayList<>();
    }

    public synchronized void setContent(List<T> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * A single row gets the fully rounded drawable; otherwise the first gets the top, the last the
     * bottom and the rest the middle one, so with three rows positions 0, 1, 2 get top, middle,
     * bottom.
     */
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

    /**
     * Final so every row keeps the background rule; subclasses customise rows only through
     * setView.
     */
    @Override
    public final View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = View.inflate(parent.getContext(), mResLayoutId, null);
        }
        setRoundCornerBackground(v, position);
        setView(v, parent.getContext(), position);
        return v;
    }

    public abstract void setView(View v, Context ctx, int position);
}
