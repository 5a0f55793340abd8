/*
 * Shows the chat settings screen: a button that flips the voice-message speaker preference, and
 * two rows that show the current map and address-lookup choices and open their pickers.
 * onCreateView sets the title bar, finds the views and wires clicks, then updateView reads
 * PreferencesUtil and draws the state. The button click flips the stored flag and redraws, while
 * the two rows hand navigation to the host activity.
 */
package com.torbeto.mobile.ezuc.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

public class Fragment_Advance_ChatSetting extends BaseFragment implements View.OnClickListener {
    /**
     * Toggle button whose right-hand drawable shows the stored voice-message flag; updateView sets
     * that drawable again on every redraw.
     */
    private Button mEarPhone;
    /**
     * Summary text inside the map row, filled from the stored map type.
     */
    private TextView mMapSummary;
    /**
     * Summary text inside the address-lookup row, filled from the stored geocoder type.
     */
    private TextView mAddressLoopupSummary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_settings, container, false);
        // setTitle only touches the host activity's title bar, so it can run before any view of
        // this fragment is found.
        setTitle();
        mEarPhone = (Button) view.findViewById(R.id.earphone);
        mEarPhone.setOnClickListener(this);
        View mapSettingView = view.findViewById(R.id.mapSetting);
        mapSettingView.setOnClickListener(this);
        mMapSummary = mapSettingView.findViewById(R.id.mapSummary);

        View addressLookupView = view.findViewById(R.id.addressLookupSetting);
        addressLookupView.setOnClickListener(this);
        mAddressLoopupSummary = addressLookupView.findViewById(R.id.addressLookupSummary);

        // Must run after all three views are assigned, since updateView writes to each of them.
        updateView();

        return view;
    }

    /**
     * Reads every value from PreferencesUtil on each call, so calling it again after a preference
     * change is enough to refresh the screen.
     */
    private void updateView() {

        // A true flag shows selectoff and a false flag shows selecton, so the drawable is the
        // opposite of the stored boolean.
        if (PreferencesUtil.getVoiceMessageWithNotSpeaker(getActivity())) {
            mEarPhone.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
        } else {
            mEarPhone.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
        }

        // Map type: 0 = auto, 1 = Google, 3 = AMap
        switch (PreferencesUtil.getMapType(getActivity())) {
            case 1:
                mMapSummary.setText(R.string.setting_map_type_google);
                break;

            case 3:
                mMapSummary.setText(R.string.setting_map_type_amap);
                break;

            case 0:
                mMapSummary.setText(R.string.setting_map_type_auto);
                break;
        }

        // Geocoder type: 0 = auto, 1 and 2 = Google, 3 = AMap
        switch (PreferencesUtil.getGeocoderType(getActivity())) {
            case 1:
            case 2:
                mAddressLoopupSummary.setText(R.string.setting_address_lookup_google);
                break;

            case 3:
                mAddressLoopupSummary.setText(R.string.setting_address_lookup_amap);
                break;

            case 0:
                mAddressLoopupSummary.setText(R.string.setting_address_lookup_auto);
                break;
        }
    }

    /**
     * Does nothing when the host is not a UCBaseActivity, because only that type exposes a title
     * bar controller.
     */
    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            TitleBarController controller = ((UCBaseActivity) activity).getTitleBarController();
            controller.enableMainTitle(R.string.fun_title_chat_setting);
            controller.hideRightBtnGroup();
        }
    }

    @Override
    public void onClick(View v) {
        AdvanceSettingsActivity actMap;
        AdvanceSettingsActivity actAddressLookup;

        int id = v.getId();
        if (id == R.id.earphone) {

            // Read, negate, write, then redraw, so one click turns the flag from false to true and
            // the next click turns it back.
            boolean voiceMessageWithNotSpeaker = PreferencesUtil.getVoiceMessageWithNotSpeaker(getActivity());
            PreferencesUtil.setVoiceMessageWithNotSpeaker(getActivity(), !voiceMessageWithNotSpeaker);
            updateView();

        } else if (id == R.id.mapSetting) {
            // getActivity returns null when the fragment is not attached, so the null check logs
            // and returns rather than calling through a null host.
            actMap = (AdvanceSettingsActivity) getActivity();

            if (actMap == null) {
                Log.e(getClass().getSimpleName(), "onClick failed: actMap is null");
                return;
            }

            // The host activity swaps in the map picker page; this fragment keeps no reference to
            // it.
            actMap.showSettingMapPage();

        } else if (id == R.id.addressLookupSetting) {
            actAddressLookup = (AdvanceSettingsActivity) getActivity();

            if (actAddressLookup == null) {
                Log.e(getClass().getSimpleName(), "onClick failed: actAddressLookup is null");
                return;
            }

            // Same pattern as the map row, but the host opens the address-lookup picker.
            actAddressLookup.showSettingAddressLookup();
        }
    }
}
