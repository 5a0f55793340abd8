/*
 * Builds a vertical strip of letter labels, A to Z plus "#", inside a LinearLayout, with two blank
 * rows above and two below, and turns touches on it into jumps to groups of an ExpandableListView.
 * updateListHeight must run first: it splits the given height into 31 equal rows, rebuilds the
 * labels at that height, then enables the bar if the adapter allows it. Whether the bar shows
 * depends on three things at once: the enabled flag, the bar-visible flag and a blank search text.
 * The list's group indicator bounds move with that choice. Touching a letter selects and expands
 * the matching group and echoes the letter in a separate popup view.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.AutoResizeTextView;
import com.torbeto.mobile.view.ExEditText;

import org.apache.commons.lang3.StringUtils;

/**
 * 控制 IndexBar
 */
public class IndexBarController implements View.OnTouchListener, View.OnFocusChangeListener, ExEditText.EditTextImeBackListener {
    /**
     * Order matters: onTouch maps touch row y to INDEXSTR[y - 2], so the labels built in
     * getIndexView must follow this array exactly.
     */
    private static final String[] INDEXSTR = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Bar background colours: the press colour while a letter row is touched, transparent
     * otherwise.
     */
    private final int mResPressColor;
    private final int mResColor;

    /**
     * Popup view that echoes the touched letter; it is hidden on blank rows and when the finger
     * lifts.
     */
    private final TextView mClickView;
    private final LinearLayout mIndexBar;
    private final ExpandableListView mListView;
    private final IIndexAdapter mAdapter;
    private final ExEditText mEditText;

    private final int mTextResColor;
    private final int mInVisibleLeftPadding;
    private final int mInVisibleRightPadding;
    private final int mVisibleLeftPadding;
    private final int mVisibleRightPadding;
    private final Activity mAct;
    /**
     * Second visibility flag; it starts true and is set true again whenever the search text
     * becomes blank.
     */
    private boolean mIndexBarVisible;

    /**
     * 每個索引項目的高度
     */
    private int mHeight;

    /**
     * 搜尋字
     */
    private String mSearchText;
    /**
     * Starts false, so the bar stays hidden until setEnable(true) runs, either directly or through
     * updateListHeight.
     */
    private boolean mEnable;

    public interface IIndexAdapter {
        /**
         * 該Group是否存在，並回傳Group Index
         * @param keyWord Group KeyWord
         * @return Group Idx / -1
         */
        int getGroupIndex(String keyWord);

        void setShowGroup(boolean v);

        /**
         * 通訊錄是否啟用 IndexBar
         * @return Boolean
         */
         boolean enableIndexBar();
    }

    /**
     * Registers this object as the bar's touch listener and as the edit text's focus and IME-back
     * listener, so it must be built after those views exist.
     */
    public IndexBarController(final Activity act, final LinearLayout indexBar, final TextView clickView,
                              final ExpandableListView listView, final IIndexAdapter adapter, final ExEditText editText) {
        mAct = act;
        mResPressColor = ContextCompat.getColor(act, R.color.open_voice_click);
        mResColor = ContextCompat.getColor(act, android.R.color.transparent);
        mTextResColor = ContextCompat.getColor(act, R.color.DimGray);

        mIndexBar = indexBar;
        mClickView = clickView;
        mIndexBar.setOnTouchListener(this);
        mIndexBar.setBackgroundColor(mResColor);

        mIndexBarVisible = true;

        mEditText = editText;
        mEditText.setOnFocusChangeListener(this);
        mEditText.setOnEditTextImeBackListener(this);

        mListView = listView;
        mAdapter = adapter;

        mEnable = false;

        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int startPosition = dm.widthPixels;
        Drawable expandDrawable = ContextCompat.getDrawable(act, R.drawable.ic_fold);
        int width = 0;
        if (expandDrawable != null) {
            width = expandDrawable.getIntrinsicWidth();
        }
        // Bounds are measured from the screen width: the right bound sits a dimension inset from
        // the right edge and the left bound one fold-icon width further left. For example, a 1080
        // px screen, a 48 px inset and a 36 px icon give 996 to 1032. If the drawable is missing,
        // width stays 0 and both bounds are equal.
        mVisibleLeftPadding = startPosition - act.getResources().getDimensionPixelSize(R.dimen.addressbook_indicator_right) - width;
        mVisibleRightPadding = startPosition - act.getResources().getDimensionPixelSize(R.dimen.addressbook_indicator_right);

        mInVisibleLeftPadding = startPosition - act.getResources().getDimensionPixelSize(R.dimen.voicemail_indicator_right) - width;
        mInVisibleRightPadding = startPosition - act.getResources().getDimensionPixelSize(R.dimen.voicemail_indicator_right);
    }

    /**
     * 更新高度
     * @param height int
     */
    public void updateListHeight(int height) {
        // Example: 1550 px over 27 labels plus 4 blank rows gives 50 px per row; integer division
        // drops the remainder.
        mHeight = height / (INDEXSTR.length + 4);
        // Labels are rebuilt here because every row's LayoutParams takes the current mHeight.
        getIndexView();

        // setEnable(true) already calls updateVisibility, so only the else branch needs to refresh
        // visibility with the current flag.
        if(mAdapter != null && mAdapter.enableIndexBar()) {
            setEnable(true);
        } else {
            updateVisibility();
        }
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        this.mSearchText = searchText;

        // A non-blank search leaves the flags alone, but updateVisibility still hides the bar
        // because it checks the search text itself.
        if (StringUtils.isBlank(searchText)) {
            mIndexBarVisible = true;
        }
        updateVisibility();
    }

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        this.mEnable = enable;
        updateVisibility();
    }

    public void updateVisibility() {
        // All three conditions must hold. Otherwise the bar is GONE and the list indicator uses
        // the other pair of bounds.
        if (mEnable && mIndexBarVisible && StringUtils.isBlank(getSearchText())) {
            mIndexBar.setVisibility(View.GONE);
            mIndexBar.setVisibility(View.VISIBLE);
            mListView.setIndicatorBoundsRelative(mVisibleLeftPadding, mVisibleRightPadding);
        } else {
            mListView.setIndicatorBoundsRelative(mInVisibleLeftPadding, mInVisibleRightPadding);
            mIndexBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no list to scroll, the event is consumed and nothing else happens.
        if (mListView == null) {
            return true;
        }

        //須排除上下的空白列：先塞空白 → 索引字母 → 再塞空白
        int y = (int) (event.getY() / mHeight);

        // Touch row index: with mHeight 50, a touch at 160 px gives row 3, which is INDEXSTR[1],
        // "B". Rows 0, 1, 29 and 30 are padding. Touches outside rows 0 to 30 skip this block and
        // reach only the ACTION_UP handling.
        if (0 <= y && y < (INDEXSTR.length + 4)) {
            // Blank rows clear the popup and highlight and return at once, so the ACTION_UP
            // handling below is not reached for them.
            if ((y == 0) || (y == 1) || (y == (INDEXSTR.length+2)) || (y == (INDEXSTR.length + 3))) {
                mClickView.setVisibility(View.GONE);
                mIndexBar.setBackgroundColor(mResColor);
                return true;
            }

            String column = INDEXSTR[y - 2];
            mIndexBar.setBackgroundColor(mResPressColor);

            // When the adapter returns -1, the bar stays highlighted but the list and the popup
            // are left unchanged.
            int index = mAdapter.getGroupIndex(column);
            if (index >= 0) {
                mListView.setSelectedGroup(index);
                // Expanding only when collapsed means moving over the same letter again never
                // collapses the group.
                if (!mListView.isGroupExpanded(index)) {
                    mListView.expandGroup(index);
                }
                mClickView.setVisibility(View.VISIBLE);
                mClickView.setText(INDEXSTR[y - 2]);
            }
        }

        // On finger lift, the popup and highlight are cleared; performClick keeps the touch
        // reported as a click.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
            mClickView.setVisibility(View.GONE);
            mIndexBar.setBackgroundColor(mResColor);
        }

        // Returning true on every path keeps the rest of the gesture, MOVE and UP, coming to this
        // listener.
        return true;
    }

    /**
     * 依據 mHeight 取得最新的View
     */
    private void getIndexView() {
        // Clearing first stops repeated updateListHeight calls from stacking duplicate rows.
        mIndexBar.removeAllViews();
        // One LayoutParams is shared by all 31 rows, each mHeight tall, which matches the division
        // in onTouch.
        LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, mHeight);

        // 塞入兩列空白，保持 Padding
        for (int i = 0; i < 2; i++) {
            AutoResizeTextView tv = new AutoResizeTextView(mIndexBar.getContext());
            tv.setLayoutParams(paramsText);
            tv.setText(" ");
            tv.setPadding(10, 0, 10, 0);
            tv.setTextColor(mTextResColor);
            mIndexBar.addView(tv);
        }

        // 塞入索引用字母
        for (int i = 0; i < INDEXSTR.length; i++) {
            AutoResizeTextView tv = new AutoResizeTextView(mIndexBar.getContext());
            tv.setLayoutParams(paramsText);
            tv.setText(INDEXSTR[i]);
            tv.setPadding(10, 0, 10, 0);
            tv.setTextColor(mTextResColor);
            mIndexBar.addView(tv);
        }

        // 底部再塞兩列空白，保持 Padding
        for (int i = 0; i < 2; i++) {
            AutoResizeTextView tv = new AutoResizeTextView(mIndexBar.getContext());
            tv.setLayoutParams(paramsText);
            tv.setText(" ");
            tv.setPadding(10, 0, 10, 0);
            tv.setTextColor(mTextResColor);
            mIndexBar.addView(tv);
        }
    }

    @Override
    public void onImeBack() {
        // Pressing back while the keyboard is up moves focus from the search box to the list.
        mListView.requestFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {}
}
