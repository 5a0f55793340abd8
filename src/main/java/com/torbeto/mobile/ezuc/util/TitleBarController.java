/*
 * Finds the title bar widgets by id inside a given view, or inside an activity's decor view, and
 * starts with all of them hidden by calling reset. Each enable method makes one widget visible,
 * optionally attaches a click listener, and mostly returns the widget so the caller can adjust it
 * further. hideView undoes that work for one widget, and reset applies it to the whole bar. The
 * Context is kept only when the controller is built from an Activity, and it is read only to
 * decide the add button's badge.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;

public class TitleBarController {
    private final ImageView mStatusView;
    private final ImageView mBackBtn;
    private final LinearLayout mBackGroup;
    private final TextView mUnreadView;
    private final TextView mBackActionBtn;

    private final RelativeLayout mMainTitleGroup;
    private final TextView mMainTitleView;

    private final LinearLayout mBtnGroup;
    private final ImageView mSortView;
    private final ImageView mAddView;
    private final TextView mAddBtnUnreadAmountView;
    private final TextView mActionBtnView;
    private final CheckBox mCheckBox;

    /**
     * Set only by the Activity constructor, so it stays null when the controller is built from a
     * bare View. It is read only by enableAddBtn when its unreadFlag is true.
     */
    private Context context;

    /**
     * Delegates with the decor view, so every id is searched across the whole activity layout. The
     * reset inside that constructor runs before context is assigned, which works because reset
     * never reads it.
     */
    public TitleBarController(Activity activity) {
        this(activity.getWindow().getDecorView());
        this.context = activity.getApplicationContext();
    }

    /**
     * Any lookup may yield null if the layout lacks that id. reset and hideView check for null,
     * but the enable methods use their view directly.
     */
    public TitleBarController(View titleBarView) {
        mStatusView = titleBarView.findViewById(R.id.imgStatus);

        mBackGroup = titleBarView.findViewById(R.id.backGroup);
        mBackBtn = titleBarView.findViewById(R.id.backBtn);
        mUnreadView = titleBarView.findViewById(R.id.unreadCountBtn);
        mBackActionBtn = titleBarView.findViewById(R.id.backActionBtn);

        mMainTitleGroup = titleBarView.findViewById(R.id.mainTitleGroup);
        mMainTitleView = titleBarView.findViewById(R.id.mainTitle);

        mBtnGroup = titleBarView.findViewById(R.id.btnGroup);
        mSortView = titleBarView.findViewById(R.id.sortBtn);
        mAddView = titleBarView.findViewById(R.id.addBtn);
        mAddBtnUnreadAmountView = titleBarView.findViewById(R.id.addBtnUnreadAmount);
        mActionBtnView = titleBarView.findViewById(R.id.actionBtn);
        mCheckBox = titleBarView.findViewById(R.id.photoChkBox);

        // The bar starts blank, so only the widgets a screen enables afterwards become visible.
        this.reset();
    }

    /**
     * Leaves mBackGroup and mBtnGroup untouched, so their visibility and any listener set on
     * mBackGroup by enableNaviBackGroup survive a reset.
     */
    public void reset() {
        hideView(mStatusView);

        // back hide
        hideView(mBackBtn);
        hideView(mUnreadView);
        hideView(mBackActionBtn);

        // maintab  hide
        hideView(mMainTitleGroup);
        if (mMainTitleView != null) {
            mMainTitleView.setText("");
            mMainTitleView.setVisibility(View.GONE);
            mMainTitleView.setOnClickListener(null);
            mMainTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // btn hide
        hideView(mAddView);
        hideView(mAddBtnUnreadAmountView);
        hideView(mSortView);
        hideView(mActionBtnView);
        hideView(mCheckBox);
    }

    /**
     * Besides setting GONE, this drops the click listener. For any TextView, including the
     * CheckBox because it extends TextView, it also clears the text and compound drawables, so a
     * later enable call starts from an empty widget.
     */
    public void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
            view.setOnClickListener(null);
            if (view instanceof TextView) {
                ((TextView) view).setText("");
                ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * Clears the four right-side widgets but leaves mCheckBox as it is.
     */
    public void hideRightBtnGroup() {
        hideView(mSortView);
        hideView(mAddView);
        hideView(mAddBtnUnreadAmountView);
        hideView(mActionBtnView);
    }

    /**
     * A null listener keeps whatever listener was attached before; this holds for every enable
     * method, and only hideView or reset removes it.
     */
    public ImageView enableStatusBtn(View.OnClickListener onClickListener) {
        mStatusView.setVisibility(View.VISIBLE);
        if (null != onClickListener)
            mStatusView.setOnClickListener(onClickListener);

        return mStatusView;
    }

    public void enableNaviBackGroup(View.OnClickListener onClickListener) {
        mBackBtn.setVisibility(View.VISIBLE);
        if (null != onClickListener) {
            // The listener is set on both the group and the button, so a tap on either reaches it.
            // Only the button is made visible; the group's visibility is left as it is.
            mBackGroup.setOnClickListener(onClickListener);
            mBackBtn.setOnClickListener(onClickListener);
        }

    }

    public TextView enableUnreadBtn(View.OnClickListener onClickListener) {
        // INVISIBLE keeps the view's layout space without drawing it. The view is returned so the
        // caller can change its text or visibility.
        mUnreadView.setVisibility(View.INVISIBLE);
        if (null != onClickListener)
            mUnreadView.setOnClickListener(onClickListener);

        return mUnreadView;
    }

    public void enableBackActionBtn(int textResId, View.OnClickListener onClickListener) {
        mBackActionBtn.setText(textResId);
        mBackActionBtn.setVisibility(View.VISIBLE);
        if (null != onClickListener)
            mBackActionBtn.setOnClickListener(onClickListener);
    }

    /**
     * Returns the title view without setting any text. The String overload below sets the text but
     * returns nothing.
     */
    public TextView enableMainTitle() {
        mMainTitleGroup.setVisibility(View.VISIBLE);
        mMainTitleView.setVisibility(View.VISIBLE);
        return mMainTitleView;
    }

    public void enableMainTitle(String titleStr) {
        mMainTitleGroup.setVisibility(View.VISIBLE);
        mMainTitleView.setVisibility(View.VISIBLE);
        mMainTitleView.setText(titleStr);
    }

    public TextView enableMainTitle(int titleStrId) {
        mMainTitleGroup.setVisibility(View.VISIBLE);
        mMainTitleView.setVisibility(View.VISIBLE);
        mMainTitleView.setText(titleStrId);
        return mMainTitleView;
    }

    public ImageView enableSortBtn(View.OnClickListener onClickListener) {
        mSortView.setVisibility(View.VISIBLE);
        if (null != onClickListener)
            mSortView.setOnClickListener(onClickListener);

        return mSortView;
    }

    public ImageView enableAddBtn(View.OnClickListener onClickListener, boolean unreadFlag) {
        mAddView.setVisibility(View.VISIBLE);
        // With unreadFlag true, the badge shows only if the PUNCH_REMINDER_FLAG preference is
        // true, which defaults to false. With unreadFlag false, the badge keeps whatever
        // visibility it had.
        if (unreadFlag) {
            boolean unreadAmountFlag = PreferencesUtil.getBoolean(context, "PUNCH_REMINDER_FLAG", false);
            if (unreadAmountFlag) {
                mAddBtnUnreadAmountView.setVisibility(View.VISIBLE);
            } else {
                mAddBtnUnreadAmountView.setVisibility(View.GONE);
            }
        }
        if (null != onClickListener)
            mAddView.setOnClickListener(onClickListener);

        return mAddView;
    }

    public TextView enableActionBtn(int textResId, View.OnClickListener onClickListener) {
        mActionBtnView.setText(textResId);
        mActionBtnView.setVisibility(View.VISIBLE);
        if (null != onClickListener) {
            mActionBtnView.setOnClickListener(onClickListener);
        }
        return mActionBtnView;
    }

    /**
     * 取得新增按鈕的未讀數
     */
    public TextView getAddBtnUnreadAmountView() {
        return mAddBtnUnreadAmountView;
    }

    /**
     * 從文字按鈕切換到新增聯絡人按鈕
     */
    public ImageView switchFromActionBtnToAddContactBtn(View.OnClickListener onClickListener) {
        hideView(mActionBtnView);
        // Passing false means this switch leaves the badge's visibility unchanged.
        return enableAddBtn(onClickListener, false);
    }

    /**
     * 從新增聯絡人按鈕切換到文字按鈕
     */
    public void switchFromAddContactToActionBtn(int textResId, View.OnClickListener onClickListener) {
        hideView(mAddView);
        // Hiding the badge as well means no badge stays on screen once the add button is gone.
        hideView(mAddBtnUnreadAmountView);
        enableActionBtn(textResId, onClickListener);
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

}
