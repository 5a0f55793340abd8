/*
 * A view that draws one dot per page of a ViewPager, centred across its width, with the current
 * page's dot dark grey and the rest light grey. Calling setViewPager hooks a page listener and an
 * adapter observer that both just invalidate the view. onDraw then reads the page count and
 * current item from the pager each time, so nothing is cached between draws.
 */
package com.torbeto.mobile.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of the pager, with the current page's dot filled dark. It follows
 * page changes and changes of the adapter's page count.
 */
public class PageIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mPager;

    public PageIndicator(Context context) {
        super(context);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call adds another listener and observer; none are removed.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // Only the adapter present at this call is observed; one set on the pager later is not
        // watched, though onDraw still reads it.
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    invalidate();
                }
            });
        }
        // Draws once right away, so the dots appear without waiting for a page change.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPager == null || mPager.getAdapter() == null) {
            return;
        }
        int count = mPager.getAdapter().getCount();
        // A single page or no pages draws no dots.
        if (count <= 1) {
            return;
        }
        // Radius 3 dp; dot centres lie 12 dp apart.
        float radius = getResources().getDisplayMetrics().density * 3;
        float gap = radius * 4;
        // Centres the row. E.g. density 2, 3 pages, width 200: radius 6, gap 24, start (200 - 48)
        // / 2 = 76, dots at 76, 100 and 124.
        float x = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mPager.getCurrentItem() ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x + gap * i, y, radius, mPaint);
        }
    }
}
