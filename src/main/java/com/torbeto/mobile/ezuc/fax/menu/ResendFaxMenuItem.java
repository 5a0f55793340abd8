/*
 * Menu entry with a fixed resend label; execute asks the WebAgent instance, obtained with the
 * fragment's activity, to resend the fax by its id.
 */
package com.torbeto.mobile.ezuc.fax.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.fax.FaxDoc;
import com.torbeto.mobile.ezuc.fax.FaxDocActivity;
import com.torbeto.mobile.ezuc.fax.FaxDocFragment;

public class ResendFaxMenuItem implements FaxDocMenuItem {

    private final FaxDocFragment mFaxDocFragment;
    private final FaxDoc mFaxDoc;

    public ResendFaxMenuItem(FaxDocFragment fragment, FaxDoc faxDoc) {
        mFaxDocFragment = fragment;
        mFaxDoc = faxDoc;
    }

    @Override
    public String getName() {
        return mFaxDocFragment.getString(R.string.fax_btn_resend);
    }

    @Override
    public void execute() {
        // Only the document's id is passed, so the request uses nothing else from mFaxDoc.
        WebAgent.getInstance((FaxDocActivity) mFaxDocFragment.getActivity())
                .resendFaxDoc(mFaxDoc.getId());
    }
}
