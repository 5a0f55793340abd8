/*
 * Builds one phone-history menu entry that offers to search for the number of a single message.
 * The number is resolved once, in the constructor, through PhoneNumberUtil. The same display text
 * is used for the entry's label and for the search. Building the entry throws if the message type
 * is one PhoneNumberUtil does not accept.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberItem;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberUtil;

public class SearchNumberMenuItem implements PhoneHistoryMenuItem {
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;
    private final PhoneNumberItem mPhoneNumber;

    public SearchNumberMenuItem(PhoneHistoryFragment fragment, Message msg) {
        this.mFragment = fragment;
        this.mMsg = msg;

        // Resolved here rather than on each call, so getName and execute always work on the same
        // PhoneNumberItem.
        mPhoneNumber = PhoneNumberUtil.convertToPhoneNumber(fragment.getContext(), msg);
    }

    public String getName() {
        // The display number fills the placeholder of the string resource, so a fuzzed or
        // site-formatted number is shown as such.
        return mFragment.getString(R.string.fax_btn_search_number, mPhoneNumber.getNumberToDisp());
    }

    /**
     * Casts the host activity to PhoneHistoryActivity, so the fragment must sit in that activity.
     * The search uses the display text, not the dial number.
     */
    public void execute() {
        ((PhoneHistoryActivity)mFragment.getActivity()).searchNumber(mPhoneNumber.getNumberToDisp());
    }
}
