/*
 * Offers a menu entry that copies the phone number of a phone history message to the system
 * clipboard. The number is resolved once in the constructor. Both the label and the copied text
 * use its display form, so what the menu shows is what gets pasted.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberItem;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberUtil;

public class CopyNumberMenuItem implements PhoneHistoryMenuItem {
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;
    private final PhoneNumberItem mPhoneNumber;

    public CopyNumberMenuItem(PhoneHistoryFragment fragment, Message msg) {
        mFragment = fragment;
        mMsg = msg;

        // Resolved when the item is built, so getName and execute share one converted number; it
        // reads the fragment's context at construction time, not when the item is chosen.
        mPhoneNumber = PhoneNumberUtil.convertToPhoneNumber(mFragment.getContext(), mMsg);
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.fax_btn_copy_number, mPhoneNumber.getNumberToDisp());
    }

    @Override
    public void execute() {
        PhoneHistoryActivity activity = (PhoneHistoryActivity) mFragment.getActivity();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is only the clip's description label; the clip content is the display
        // form of the number, not its dial form.
        ClipData clip = ClipData.newPlainText("Copy phone number", mPhoneNumber.getNumberToDisp());
        clipboard.setPrimaryClip(clip);
    }
}
