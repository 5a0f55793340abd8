/*
 * Controls the views of a chat-room title bar, found by id under a given root view. Everything
 * starts hidden, listener-free and cleared. Each enable or get method then reveals one view,
 * attaches a click listener if one is given, and returns the view for the caller to fill in.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;

public class TitleBarChatRoomController {

    private final LinearLayout mBackGroup;
    private final ImageView mBackBtn;
    private final TextView mUnreadView;
    private final TextView mRoomTitleView;
    private final TextView mRoomNoView;
    private final ImageView mDisableNoticeView;
    private final ImageView mDetailInfoView;

    public TitleBarChatRoomController(Activity activity) {
        // The decor view lets the ids be found anywhere in the activity window.
        this(activity.getWindow().getDecorView());
    }

    public TitleBarChatRoomController(View view) {
        mBackGroup = view.findViewById(R.id.backGroup);
        mBackBtn = view.findViewById(R.id.backBtn);
        mUnreadView = view.findViewById(R.id.unreadCountBtn);
        mRoomTitleView = view.findViewById(R.id.roomTitle);
        mRoomNoView = view.findViewById(R.id.roomNoTitle);
        mDisableNoticeView = view.findViewById(R.id.disableNotice);
        mDetailInfoView = view.findViewById(R.id.moreBtn);
        reset();
    }

    public void reset() {
        hideView(mBackBtn);
        hideView(mUnreadView);
        hideView(mRoomTitleView);
        hideView(mRoomNoView);
        hideView(mDisableNoticeView);
        hideView(mDetailInfoView);
    }

    /**
     * Null views are skipped, so a layout without some of these ids still resets safely. The
     * enable and get methods, however, dereference their view directly.
     */
    public void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
            view.setOnClickListener(null);
            if (view instanceof TextView) {
                TextView tview = (TextView) view;
                tview.setText("");
                tview.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * The back group gets the same listener as the back button, which widens the tap area. The
     * group's own visibility is left unchanged.
     */
    public void enableNaviBackGroup(View.OnClickListener listener) {
        mBackBtn.setVisibility(View.VISIBLE);
        if (listener != null) {
            mBackGroup.setOnClickListener(listener);
            mBackBtn.setOnClickListener(listener);
        }
    }

    public TextView enableUnreadBtn(View.OnClickListener listener) {
        // The view is made INVISIBLE rather than VISIBLE, so it keeps its layout space until the
        // caller shows it. A null listener leaves the current listener in place, and there is none
        // after reset.
        mUnreadView.setVisibility(View.INVISIBLE);
        if (listener != null) {
            mUnreadView.setOnClickListener(listener);
        }
        return mUnreadView;
    }

    public TextView getRoomTitle() {
        mRoomTitleView.setVisibility(View.VISIBLE);
        return mRoomTitleView;
    }

    public TextView getRoomNoView() {
        mRoomNoView.setVisibility(View.VISIBLE);
        return mRoomNoView;
    }

    /**
     * Passing false leaves the current visibility as it is; it does not hide the view.
     */
    public ImageView getDisaleNoticeBtn(boolean visible) {
        if (visible) {
            mDisableNoticeView.setVisibility(View.VISIBLE);
        }
        return mDisableNoticeView;
    }

    public ImageView enableDetailInfoBtn(View.OnClickListener listener) {
        mDetailInfoView.setVisibility(View.VISIBLE);
        if (listener != null) {
            mDetailInfoView.setOnClickListener(listener);
        }
        return mDetailInfoView;
    }
}
