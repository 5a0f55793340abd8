/*
 * Menu entry that shows the document's phone number in its label and, when run, hands that number
 * to the hosting FaxDocActivity's searchPhoneNumber.
 */
package com.torbeto.mobile.ezuc.fax.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.fax.FaxDoc;
import com.torbeto.mobile.ezuc.fax.FaxDocActivity;
import com.torbeto.mobile.ezuc.fax.FaxDocFragment;

public class SearchNumberMenuItem implements FaxDocMenuItem {

    private final FaxDocFragment mFaxDocFragment;
    private final FaxDoc mFaxDoc;

    public SearchNumberMenuItem(FaxDocFragment fragment, FaxDoc faxDoc) {
        mFaxDocFragment = fragment;
        mFaxDoc = faxDoc;
    }

    @Override
    public String getName() {
        // The number fills the format argument of the search-number string; the label and the
        // searched value both come from getPhoneNumber.
        return mFaxDocFragment.getString(R.string.fax_btn_search_number, mFaxDoc.getPhoneNumber());
    }

    @Override
    public void execute() {
        ((FaxDocActivity) mFaxDocFragment.getActivity())
                .searchPhoneNumber(mFaxDoc.getPhoneNumber());
    }
}
