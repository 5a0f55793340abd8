/*
 * Drop-down menu entry that opens the punch service screen from the fragment's activity with a
 * slide-in-from-right transition.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.punch.PunchServiceActivity;
import com.torbeto.mobile.ezuc.util.DropDownAction;

public class DropDownActionPunchService extends DropDownAction {

    private final FragmentContactHistory mFragmentContactHistory;

    public DropDownActionPunchService(FragmentContactHistory fragmentContactHistory, String labelText) {
        super(labelText);
        mFragmentContactHistory = fragmentContactHistory;
    }

    public DropDownActionPunchService(FragmentContactHistory fragmentContactHistory, String labelText, int resId) {
        super(labelText, resId);
        mFragmentContactHistory = fragmentContactHistory;
    }

    @Override
    public void execute() {
        FragmentActivity fragmentActivity = mFragmentContactHistory.getActivity();
        Intent intent = new Intent(fragmentActivity, PunchServiceActivity.class);
        fragmentActivity.startActivity(intent);
        // The transition override applies to the activity start just made, so it has to follow
        // startActivity; calling it earlier would not animate this launch.
        fragmentActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
