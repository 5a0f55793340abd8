/*
 * Drop-down menu entry that opens the contacts picker in employee mode for the fragment's
 * activity, passing the launcher so the picked result is delivered to the launcher's callback.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.DropDownAction;

public class DropDownActionChatGroup extends DropDownAction {

    private final FragmentContactHistory mFragmentContactHistory;
    private final ActivityResultLauncher<Intent> mLauncher;

    public DropDownActionChatGroup(FragmentContactHistory fragmentContactHistory, String labelText, int resId, ActivityResultLauncher<Intent> launcher) {
        super(labelText, resId);
        mFragmentContactHistory = fragmentContactHistory;
        mLauncher = launcher;
    }

    @Override
    public void execute() {
        // The picker goes through the launcher rather than startActivity, so the launcher must
        // already be registered when this runs.
        AppUtils.showContactsPicker(mFragmentContactHistory.getActivity(), "xxxx", SelectContactsActivity.PickerMode.Empolyee.name(), false, 1, mLauncher);
    }

}
