/*
 * Adds the number of a phone history message to the outbound block list. The number is resolved
 * once in the constructor. execute opens AddNumToOutboundBlackListDialog with its display form,
 * unless the fragment has no activity.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.outboundfilter.AddNumToOutboundBlackListDialog;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberItem;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberUtil;

public class OutboundBlockMenuItem implements PhoneHistoryMenuItem {
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;
    private final PhoneNumberItem mPhoneNumber;

    public OutboundBlockMenuItem(PhoneHistoryFragment fragment, Message msg) {
        mFragment = fragment;
        mMsg = msg;

        // Resolved when the menu item is built, so it reads the fragment's context at that moment
        // rather than when the item is chosen.
        mPhoneNumber = PhoneNumberUtil.convertToPhoneNumber(mFragment.getContext(), mMsg);
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.phone_history_btn_add_to_outbound_black_list);
    }

    @Override
    public void execute() {
        // Without an activity there is nowhere to show the dialog, so the item does nothing.
        if (mFragment.getActivity() == null) {
            return;
        }
        new AddNumToOutboundBlackListDialog(mFragment.getActivity(), mPhoneNumber.getNumberToDisp()).show();
    }
}
