/*
 * Plays the system recording of a phone history message by passing it to
 * PhoneHistoryActivity.playSystemRecording. It shows the same play label as PlayMenuItem and
 * differs only in which activity method it calls.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;

public class PlaySystemRecording implements PhoneHistoryMenuItem {
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;

    public PlaySystemRecording(PhoneHistoryFragment fragment, Message msg) {
        mFragment = fragment;
        mMsg = msg;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.chat_btn_play);
    }

    /**
     * The result of getActivity is cast directly, so the fragment must be hosted by a
     * PhoneHistoryActivity.
     */
    @Override
    public void execute() {
        ((PhoneHistoryActivity) mFragment.getActivity()).playSystemRecording(mMsg);
    }
}
