package com.torbeto.mobile.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import android.widget.TextView;

/**
 * Text of a chat bubble that mixes words, emoticon images and links. Touches are mapped to text
 * offsets so TextOnTouchListener can find the link under a finger.
 */
public class MixtureTextView extends TextView {

    public MixtureTextView(Context context) {
        super(context);
    }

    public MixtureTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Text offset at a point in content coordinates (padding already taken off), or -1 when no
     * text lies there.
     */
    public int getOffSetByPosition(int x, int y) {
        Layout layout = getLayout();
        if (layout == null || getText().length() == 0 || y < 0 || y > layout.getHeight()) {
            return -1;
        }
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return -1;
        }
        return layout.getOffsetForHorizontal(line, x);
    }

    /**
     * Releases what a recycled row held: its text (and any emoticon images in it) and its touch
     * listener.
     */
    public void cleanup() {
        setText(null);
        setOnTouchListener(null);
    }
}
