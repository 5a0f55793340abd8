/*
 * Shows the volume settings as two rows, playback gain and microphone gain, and lets each be
 * changed in a single-choice dialog. updateScreen reads the stored gains from UserDatabase, with
 * "1.0" as default, and maps each to its label through parallel value and display string arrays.
 * Tapping a row opens a dialog whose clicks come back to the same onItemClick and are told apart
 * by the list's tag. A choice in the dialog saves the value, passes it to the phone agent and
 * rebuilds the rows.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.SettingsAdapter;
import com.torbeto.mobile.ezuc.bean.SettingItem;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Fragment_Advance_Media extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;

    private SettingsAdapter mAdapter;

    /**
     * The dialog currently open, if any; every item click dismisses it and clears the field first.
     */
    private Dialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getActivity();

        View v = inflater.inflate(R.layout.single_roundlistview, container, false);

        setTitle();
        mListView = v.findViewById(R.id.listview);
        // The adapter is filled by updateScreen, here and again after each gain change.
        mAdapter = new SettingsAdapter(R.layout.adapter_item_settings_detail);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        updateScreen();

        return v;
    }

    /**
     * Rebuilds both rows from scratch; play must come first and mic second, because onItemClick
     * maps positions 0 and 1 through DialogIndex.
     */
    private void updateScreen() {
        FragmentActivity activity = getActivity();
        List<SettingItem> data = new ArrayList<SettingItem>();

        SettingItem play = new SettingItem();
        play.setTitle(getString(R.string.setting_pjsip_play_gain));
        // "1.0" is used when nothing is stored, and the play row's summary comes from the matching
        // display entry.
        fillPlay(activity, "1.0", R.array.pjsip_play_gain_values, R.array.pjsip_play_gain_display_values, play);
        data.add(play);

        SettingItem mic = new SettingItem();
        mic.setTitle(getString(R.string.setting_pjsip_mic_gain));
        fillMic(activity, "1.0", R.array.pjsip_mic_gain_values, R.array.pjsip_mic_gain_display_values, mic);
        data.add(mic);

        mAdapter.setContent(data);
        mAdapter.notifyDataSetChanged();
    }

    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            TitleBarController controller = ((UCBaseActivity) activity).getTitleBarController();
            controller.enableMainTitle(R.string.fun_title_volume_setting);
            controller.hideRightBtnGroup();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Runs for both settings-list clicks and dialog clicks, so a choice in the dialog also
        // closes it.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        FragmentActivity activity = getActivity();

        // Clicks from a selection dialog carry its tag; clicks from the settings list do not
        Object tag = parent.getTag();

        if (DialogTag.PJSIP_AUDIO_MIC_GAIN.equals(tag)) {
            Log.d("Fragment_Advance_Media", "PJSIP_AUDIO_MIC_GAIN");
            // Here position indexes the mic value array, since the dialog lists the mic display
            // strings in the same order.
            updateMicValue(activity, R.array.pjsip_mic_gain_values, position);
            return;
        }
        if (DialogTag.PJSIP_AUDIO_PLAY_GAIN.equals(tag)) {
            Log.d("Fragment_Advance_Media", "PJSIP_AUDIO_PLAY_GAIN");
            updatePlayValue(activity, R.array.pjsip_play_gain_values, position);
            return;
        }
        Log.d("Fragment_Advance_Media", "TAG:" + tag);

        // Untagged click from the settings list: position picks which dialog to open, and the
        // row's stored data preselects its entry.
        SettingItem item = (SettingItem) parent.getItemAtPosition(position);
        // Positions other than 0 and 1 open no dialog.
        switch (position) {
            case DialogIndex.PJSIP_AUDIO_PLAY_GAIN:
                mDialog = showDialog(item, DialogTag.PJSIP_AUDIO_PLAY_GAIN, R.string.setting_pjsip_play_gain, R.array.pjsip_play_gain_display_values, R.array.pjsip_play_gain_values);
                break;
            case DialogIndex.PJSIP_AUDIO_MIC_GAIN:
                mDialog = showDialog(item, DialogTag.PJSIP_AUDIO_MIC_GAIN, R.string.setting_pjsip_mic_gain, R.array.pjsip_mic_gain_display_values, R.array.pjsip_mic_gain_values);
                break;
        }

    }

    /**
     * Finds the checked index by matching the row's stored value against the values array; if the
     * stored value is the third entry, checkedIndex is 2. It stays -1 when the value is blank or
     * matches nothing.
     */
    private Dialog showDialog(SettingItem item, String tag, int titleResId, int displayResId, int dataResId) {
        String data = (String) item.getData();
        String[] displays = getResources().getStringArray(displayResId);
        String[] datas = getResources().getStringArray(dataResId);
        // The dialog shows display labels, while the returned position is later used as an index
        // into the parallel values array.
        List content = Arrays.asList(displays);

        int checkedIndex = -1;
        int dataSize = datas.length;

        if (StringUtils.isNotBlank(data)) {
            for (int i = 0; i < dataSize; i++) {
                if (data.equals(datas[i])) {
                    checkedIndex = i;
                    break;
                }
            }
        }

        // Passes this fragment as the click listener together with the tag, which is how dialog
        // clicks reach onItemClick marked as a dialog choice.
        return DialogUtil.createSingleSelectListViewDialog(getActivity(), getString(titleResId), content, this, false, checkedIndex, tag);
    }


    /**
     * Row positions in the settings list, matching the order updateScreen adds rows.
     */
    private static class DialogIndex {
        static final int PJSIP_AUDIO_PLAY_GAIN = 0;
        static final int PJSIP_AUDIO_MIC_GAIN = 1;
    }

    /**
     * Tags attached to each dialog's list; onItemClick compares them with equals to choose the
     * gain to update.
     */
    private static class DialogTag {
        static final String PJSIP_AUDIO_PLAY_GAIN = "PJSIP_AUDIO_PLAY_GAIN";
        static final String PJSIP_AUDIO_MIC_GAIN = "PJSIP_AUDIO_MIC_GAIN";
    }


    /**
     * which must be a valid index into the values array. The value is saved, then applied to live
     * audio through the phone agent, then the screen is redrawn so the summary shows the new
     * label.
     */
    private void updatePlayValue(Context context, int array, int which) {
        String[] values = this.getResources().getStringArray(array);
        String newValue = values[which];
        UserDatabase.getInstance(context).setPjsipPlayGain(newValue);
        this.getPhoneAgent().adjustAudioPlayVolumnGain(newValue);
        updateScreen();
    }

    /**
     * Same steps as updatePlayValue, but for microphone gain: save, apply to the phone agent,
     * redraw.
     */
    private void updateMicValue(Context context, int array, int which) {
        String[] values = this.getResources().getStringArray(array);
        String newValue = values[which];
        UserDatabase.getInstance(context).setPjsipMicGain(newValue);
        this.getPhoneAgent().adjustAudioMicVolumnGain(newValue);
        updateScreen();
    }

    /**
     * Scans the values array for the stored mic gain; on a match it sets the summary to the
     * display entry at the same index and stores the raw value as data. With no match the item
     * gets neither.
     */
    private void fillMic(Context context, String defaultValue, int values, int items, SettingItem mic) {
        String levelValue = UserDatabase.getInstance(context).getPjsipMicGain(defaultValue);
        String[] levelValues = this.getResources().getStringArray(values);
        String[] levelItems = this.getResources().getStringArray(items);

        for (int i = 0; i < this.getResources().getStringArray(values).length; i++) {
            if (levelValue != null && levelValue.equals(levelValues[i])) {
                mic.setSummary(levelItems[i]);
                mic.setData(levelValue);
            }
        }
    }

    /**
     * Same lookup as fillMic for the playback gain: a matching value sets the summary label and
     * data, and no match leaves both unset.
     */
    private void fillPlay(Context context, String defaultValue, int values, int items, SettingItem play) {
        String levelValue = UserDatabase.getInstance(context).getPjsipPlayGain(defaultValue);
        String[] levelValues = this.getResources().getStringArray(values);
        String[] levelItems = this.getResources().getStringArray(items);

        for (int i = 0; i < this.getResources().getStringArray(values).length; i++) {
            if (levelValue != null && levelValue.equals(levelValues[i])) {
                play.setSummary(levelItems[i]);
                play.setData(levelValue);
            }
        }
    }
}
