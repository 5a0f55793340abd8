/*
 * Dialog asking the user to confirm deleting the checked history entries, reporting the answer to
 * a PhoneHistoryFragment. setPhoneHistoryFragment must be called before any button is clicked.
 */
package com.torbeto.mobile.ezuc.phone;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.view.DialogUtil;

public class PhoneHistoryDeleteConfirmAll extends DialogFragment implements View.OnClickListener {
	private PhoneHistoryFragment mPhoneHistoryFragment = null;

    @Override
    public Dialog onCreateDialog(Bundle pSavedInstanceState) {
		Dialog dlg = DialogUtil.showSimpleDialog(this.getContext(),getString(R.string.generic_history_delete_multi_check));
		DialogUtil.setButton(dlg, getString(R.string.common_btn_cancel), this, getString(R.string.common_btn_ok), this);
		return dlg;
	}

	public void onClick(View pView) {
		int _rID = pView.getId();

		if (_rID == R.id.negativebtn)
			this.dismiss();

		else if (_rID == R.id.positivebtn) {
			mPhoneHistoryFragment.doDeleteList();
			this.dismiss();
		}

		// Runs after either button, and also for any other clicked id, so the fragment always
		// leaves delete mode; on OK the deletion runs first.
		mPhoneHistoryFragment.switchMode(false);
	}
	public void setPhoneHistoryFragment(PhoneHistoryFragment pPhoneHistoryFragment) {
		mPhoneHistoryFragment = pPhoneHistoryFragment;
	}

}
