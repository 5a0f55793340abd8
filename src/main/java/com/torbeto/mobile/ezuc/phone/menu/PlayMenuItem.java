/*
 * Plays the voicemail record of a phone history message by passing the message to
 * PhoneHistoryActivity.playVoicemailRecord, under the shared play label.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;

public class PlayMenuItem implements PhoneHistoryMenuItem {
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;

    public PlayMenuItem(PhoneHistoryFragment fragment, Message msg) {
        mFragment = fragment;
        mMsg = msg;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.chat_btn_play);
    }

    @Override
    public void execute() {
        // The result of getActivity is cast directly, so the fragment must be hosted by a
        // PhoneHistoryActivity, which does the playback.
        PhoneHistoryActivity activity = (PhoneHistoryActivity)mFragment.getActivity();
        activity.playVoicemailRecord(mMsg);
    }
}
