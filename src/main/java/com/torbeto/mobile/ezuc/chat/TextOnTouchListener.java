/*
 * Turns touches on a message's text into clicks and long clicks on its bubble group. DOWN
 * highlights the bubble and records the time. UP restores the background and compares elapsed time
 * with 600 ms: shorter is a click, longer is a long click on the group. If the touch is on a
 * ClickableSpan, a short press fires the span instead of the bubble click. Two near-identical
 * branches serve MixtureTextView, which finds the character offset itself, and a plain TextView,
 * which finds it through its Layout.
 */
package com.torbeto.mobile.ezuc.chat;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.MixtureTextView;

public class TextOnTouchListener implements View.OnTouchListener {

    /**
     * Time of the last ACTION_DOWN that hit text; UP measures the press duration from it.
     */
    private long lastClickTime = 0L;
    private final ViewGroup mGroup;
    /**
     * Selects the green bubble backgrounds when true and the white ones otherwise.
     */
    private final boolean mIsLeftSide;

    public TextOnTouchListener(ViewGroup group, boolean isLeftSide) {
        mGroup      = group;
        mIsLeftSide = isLeftSide;
    }

    /**
     * Restores the unpressed background for the current side.
     */
    private void resetBackground() {
        if (mIsLeftSide) {
            mGroup.setBackgroundResource(R.drawable.greendialog);
        } else {
            mGroup.setBackgroundResource(R.drawable.whitedialog);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The MixtureTextView branch is tested before the generic TextView branch.
        if (v instanceof MixtureTextView) {
            MixtureTextView widget = (MixtureTextView) v;

            CharSequence text = widget.getText();
            // A spannable copy of the text, used only to look up spans at the touched offset.
            Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);

            int action = event.getAction();
            // CANCEL only undoes the highlight and then falls through to return false.
            if (action == MotionEvent.ACTION_CANCEL) {
                resetBackground();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Moves the touch point from view coordinates into text coordinates by removing
                // padding and adding scroll.
                x -= widget.getPaddingLeft();
                y -= widget.getPaddingTop();

                int off = widget.getOffSetByPosition(x + widget.getScrollX(), y + widget.getScrollY());

                // -1 means no character is under the touch; the event is not consumed and the
                // background is left unchanged.
                if(off==-1){
                    return false;
                }
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        resetBackground();
                        // Example: DOWN at t and UP at t+450 ms fires the span; UP at t+700 ms
                        // long-clicks the bubble instead.
                        if(System.currentTimeMillis() - lastClickTime < 600){
                            widget.performClick();
                            link[0].onClick(widget);
                        } else {
                            mGroup.performLongClick();
                        }
                    } else {
                        // A DOWN on a link records the time but does not highlight the bubble.
                        lastClickTime = System.currentTimeMillis();
                    }
                } else {
                    // change color
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (mIsLeftSide) {
                            mGroup.setBackgroundResource(R.drawable.greendialog_click);
                        } else {
                            mGroup.setBackgroundResource(R.drawable.whitedialog_click);
                        }
                        lastClickTime = System.currentTimeMillis();
                    } else {
                        if (mIsLeftSide) {
                            mGroup.setBackgroundResource(R.drawable.greendialog);
                        } else {
                            mGroup.setBackgroundResource(R.drawable.whitedialog);
                        }
                        // Same 600 ms rule: a short press clicks the text view and then the bubble
                        // group.
                        if(System.currentTimeMillis() - lastClickTime < 600){
                            widget.performClick();
                            mGroup.performClick();
                        } else {
                            mGroup.performLongClick();
                        }
                    }
                }
                // Both DOWN and UP are consumed; MOVE and other actions return false.
                return true;
            }
        } else if (v instanceof TextView) {
            TextView widget = (TextView) v;

            CharSequence text = widget.getText();
            Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);

            int action = event.getAction();
            if (action == MotionEvent.ACTION_CANCEL) {
                resetBackground();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // Total padding is used here, which also covers compound drawables and text
                // positioning.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                // Layout lookups return the nearest line and character, never -1, so this branch
                // has no early exit; a tap past a line's end maps to that line's end.
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        resetBackground();
                        if(System.currentTimeMillis() - lastClickTime < 600){
                            widget.performClick();
                            link[0].onClick(widget);
                        } else {
                            mGroup.performLongClick();
                        }
                    } else {
                        lastClickTime = System.currentTimeMillis();
                    }
                } else {
                    if (action == MotionEvent.ACTION_DOWN) {
                        if (mIsLeftSide) {
                            mGroup.setBackgroundResource(R.drawable.greendialog_click);
                        } else {
                            mGroup.setBackgroundResource(R.drawable.whitedialog_click);
                        }
                        lastClickTime = System.currentTimeMillis();
                    } else {
                        if (mIsLeftSide) {
                            mGroup.setBackgroundResource(R.drawable.greendialog);
                        } else {
                            mGroup.setBackgroundResource(R.drawable.whitedialog);
                        }
                        if(System.currentTimeMillis() - lastClickTime < 600){
                            // Clicks the touched view, which is the same object as widget.
                            v.performClick();
                            mGroup.performClick();
                        } else {
                            mGroup.performLongClick();
                        }
                    }
                }
                return true;
            }
        }
        // Views of other types, and actions other than DOWN and UP, are left to normal handling.
        return false;
    }
}
