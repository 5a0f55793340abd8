/*
 * Calls back the number of a phone history message as an audio or video call. execute converts the
 * message to a phone number item and hands the activity a DialOutboundNum2 action built from its
 * dial form. It then starts the permission check that matches the call type.
 */
package com.torbeto.mobile.ezuc.phone.menu;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.action.DialOutboundNum2;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryFragment;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberItem;
import com.torbeto.mobile.ezuc.phone.number.PhoneNumberUtil;

public class DialBackMenuItem implements PhoneHistoryMenuItem {
    private final PhoneHistoryFragment mFragment;
    private final Message mMsg;
    private final boolean mVideoEnabled;

    public DialBackMenuItem(PhoneHistoryFragment fragment, Message msg, boolean videoEnabled) {
        mFragment = fragment;
        mMsg = msg;
        mVideoEnabled = videoEnabled;
    }

    @Override
    public String getName() {
        return mFragment.getString(R.string.call_btn_callback);
    }

    @Override
    public void execute() {
        PhoneHistoryActivity activity = (PhoneHistoryActivity) mFragment.getActivity();
        // Returns quietly when the fragment is no longer attached to an activity.
        if (activity == null) {
            return;
        }

        PhoneNumberItem item = PhoneNumberUtil.convertToPhoneNumber(activity, mMsg);
        // The action is handed to the activity before any permission check starts, and it carries
        // the dial form of the number rather than the display form.
        activity.setPermissionAction(new DialOutboundNum2(activity, item.getNumberToDial(), mVideoEnabled));
        // Video calls check both microphone and camera; audio calls check the microphone only.
        if (mVideoEnabled) {
            activity.checkMicAndCameraPermission();
        } else {
            activity.checkMicPermission();
        }
    }
}
