/*
 * Spaces fixed-width items evenly across the visible width of a horizontal scroller. When the size
 * changes, it works out how many items of the configured width fit, and splits the leftover width
 * into a gap between items and side padding. Layout then applies that side padding and gives the
 * first item of the inner ViewGroup a right margin. The item width must be set before a size
 * change to have any effect.
 */
package com.torbeto.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class ExHorizontalScrollView extends HorizontalScrollView {
    private int mPadding;
    private int mDx;
    private int mSelectedViewWidth;
    private int mMaxCount;

    public ExHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int totalgap = 0;
        // With no positive item width nothing is recomputed, so mDx and mPadding keep their
        // previous values (zero at first).
        if(mSelectedViewWidth > 0) {
            mMaxCount = w/ mSelectedViewWidth;
            totalgap = w% mSelectedViewWidth;
            // Too small a remainder drops one item to widen the gap, e.g. w=902, item 300: 3 fit
            // with gap 2, below 4, so 2 fit with gap 302.
            if(totalgap < mMaxCount +1) {
                --mMaxCount;
                totalgap = w- mSelectedViewWidth* mMaxCount;
            }
            calculatePadding(mMaxCount +1,totalgap);
        }

        Log.i(getClass().getSimpleName(),"ExHorizontalScrollView onSizeChanged: SelectedViewWidth:" + mSelectedViewWidth+" mMaxCount:"+mMaxCount+" width:"+w+" totalgap :"+totalgap);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    // Splits the leftover width into per-item spacing and equal side padding.
    private void calculatePadding(int visibleCount, int totalgap)
    {
        mPadding = 0;
        mDx = 0;
        // Two or fewer items get no spacing, e.g. gap 302 over 3 gives padding 100, sides
        // 302-100=202, dx 101.
        if(visibleCount > 2) {
            mPadding = totalgap/ visibleCount;
            int width = totalgap - mPadding* (visibleCount -2);
            mDx = width/2;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        Log.i(getClass().getSimpleName(),"ExHorizontalScrollView onLayout:" + changed + " dx:" + mDx+" padding:"+mPadding);

        // Padding and margin are written only when the bounds changed, before the superclass lays
        // out children.
        if(changed) {
            this.setPadding(mDx,0,mDx,0);
            View child = this.getChildAt(0);
            if(child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                ViewGroup group = (ViewGroup) child;
                ViewGroup.LayoutParams params = group.getChildAt(0).getLayoutParams();
                if(params instanceof LinearLayout.LayoutParams){
                    ((LinearLayout.LayoutParams) params).setMargins(0,0,mPadding,0);
                }
            }
        }



        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Read only in onSizeChanged, so a new width applies at the next size change.
     */
    public void setSelectedViewWidth(int width) {
        mSelectedViewWidth = width;
    }
}
