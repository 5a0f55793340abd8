/*
 * Drop-down menu entry that toggles do not disturb: it reads the current state from preferences,
 * asks the fragment's web agent to flip it, and only when the agent reports success writes the new
 * flag into the stored voice setting and refreshes the fragment's DND view.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.util.Log;

import com.torbeto.mobile.ezuc.util.DropDownAction;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DropDownActionDnd extends DropDownAction {

    private final FragmentContactHistory mFragmentContactHistory;

    public DropDownActionDnd(FragmentContactHistory fragmentContactHistory, String labelText) {
        super(labelText);
        mFragmentContactHistory = fragmentContactHistory;
    }

    public DropDownActionDnd(FragmentContactHistory fragmentContactHistory, String labelText, int resId) {
        super(labelText, resId);
        mFragmentContactHistory = fragmentContactHistory;
    }

    @Override
    public void execute() {
        boolean dnd = PreferencesUtil.isDndOn(mFragmentContactHistory.getActivity());

        boolean success;
        // A failed enable or disable call leaves the stored setting and the view untouched.
        if (dnd) {
            success = mFragmentContactHistory.getWebAgent().disableDND();
        } else {
            success = mFragmentContactHistory.getWebAgent().enableDND();
        }

        if (success) {
            String configStr = PreferencesUtil.getVoiceSetting(mFragmentContactHistory.getActivity());
            // If no voice setting is stored, or it fails to parse, the flag is not saved but the
            // view is still refreshed.
            if (configStr != null) {
                try {
                    JSONObject config = new JSONObject(configStr);
                    // Stores the new state, the opposite of the one read above.
                    config.put("dndFlag", !dnd);
                    PreferencesUtil.saveVoiceSetting(mFragmentContactHistory.getActivity(), config.toString());
                } catch (JSONException e) {
                    Log.e("FragmentContactHistory", " UPDATE_VOICECONFIG_EVENT :", e);
                }
            }
            mFragmentContactHistory.updateDNDView();
        }
    }
}
