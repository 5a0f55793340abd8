/*
 * Before each measure pass, computes a text size from the height the parent offers, then lets
 * TextView measure with it.
 */
package com.torbeto.mobile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line TextView whose text shrinks, never grows past its starting size, so that the line
 * fits the height it is given.
 */
public class AutoResizeTextView extends AppCompatTextView {
    /**
     * The size from XML or theme at construction, in pixels; it caps every later resize.
     */
    private final float mMaxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
        setSingleLine(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // An unspecified height, or none left after padding, leaves the size as it is.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > 0) {
            // Font spacing is the line height at the current size, so the size scales in
            // proportion, e.g. 40 px height, 20 px size, 25 px spacing gives 32 px, capped to the
            // starting size.
            float size = Math.min(mMaxTextSize, height * getTextSize() / getPaint().getFontSpacing());
            // setTextSize requests another layout, so it runs only when the size really changes.
            if (size != getTextSize()) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
