/*
 * Opens the device address-book screen, PhoneAddressBookActivity, with a slide-in-from-right
 * animation once permission is granted; a refusal opens nothing.
 */
package com.torbeto.mobile.ezuc.action;

import android.app.Activity;
import android.content.Intent;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.PhoneAddressBookActivity;

public class ShowMobilePhoneContactAction implements PermissionAction {

    private final Activity mAct;

    public ShowMobilePhoneContactAction(Activity mAct) {
        this.mAct = mAct;
    }

    @Override
    public void execute() {
        mAct.startActivity(new Intent(mAct, PhoneAddressBookActivity.class));
        // overridePendingTransition has to follow startActivity for it to apply to this
        // transition.
        mAct.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    @Override
    public void reject() {
    }

}
