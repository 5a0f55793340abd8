/*
 * Menu entry for starting a new fax to the document's phone number: getName puts the number into
 * the label string, and execute passes it to the hosting FaxDocActivity.
 */
package com.torbeto.mobile.ezuc.fax.menu;

import android.util.Log;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.fax.FaxDoc;
import com.torbeto.mobile.ezuc.fax.FaxDocActivity;
import com.torbeto.mobile.ezuc.fax.FaxDocFragment;

public class NewFaxMenuItem implements FaxDocMenuItem {

    private final FaxDocFragment mFaxDocFragment;
    private final FaxDoc mFaxDoc;

    public NewFaxMenuItem(FaxDocFragment fragment, FaxDoc faxDoc) {
        mFaxDocFragment = fragment;
        mFaxDoc = faxDoc;
    }

    @Override
    public String getName() {
        return mFaxDocFragment.getString(R.string.fax_btn_new_fax_number, mFaxDoc.getPhoneNumber());
    }

    @Override
    public void execute() {
        FaxDocActivity fAct = (FaxDocActivity) mFaxDocFragment.getActivity();
        // getActivity returns null once the fragment is detached; the call is then logged and
        // skipped rather than dereferenced.
        if (fAct == null) {
            Log.e(getClass().getSimpleName(), "execute failed: fAct is null");
            return;
        }

        fAct.newFaxToNumber(mFaxDoc.getPhoneNumber());
    }
}
