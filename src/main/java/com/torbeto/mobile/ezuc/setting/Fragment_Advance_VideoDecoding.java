/*
 * Shows a single setting row for the video decoding resolution and lets the user change it through
 * a single-choice dialog. onCreateView builds the list and calls updateScreen, which reads the
 * stored value through fill. Tapping the row opens the dialog built by showDialog, with this
 * fragment as the dialog's click listener. onItemClick saves the pick through updateValue and
 * redraws the row, and onDestroyView posts an EventBus message if anything was changed.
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
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class Fragment_Advance_VideoDecoding extends BaseFragment implements AdapterView.OnItemClickListener {

	private SettingsAdapter mAdapter;
	private ListView mListView;
	/**
	 * Dialog currently open, kept so onItemClick can dismiss it once a choice is made; null when
	 * none is open.
	 */
	private Dialog mDialog;
	/**
	 * Set by the first saved change and never reset, so every later view teardown also posts the
	 * update event.
	 */
	private boolean doUpdate = false;

	/**
	 * Row positions; updateScreen must add rows in this order for the click listener's position
	 * check to match the right row.
	 */
	private static class ItemIndex {
		static final int BL_VIDEO_DECODING_RESOLUTION = 0;
	}

	private static class DialogTag {
		static final String BL_VIDEO_DECODING_RESOLUTION = "BL_VIDEO_DECODING_RESOLUTION";
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (doUpdate) {
			EventBus.getDefault().post(new EventBusMessage(4003, "video decode config updated"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		View v = inflater.inflate(R.layout.single_roundlistview, container, false);
		setTitle();
		mListView = v.findViewById(R.id.listview);
		mAdapter = new SettingsAdapter(R.layout.adapter_item_settings_detail);
		mListView.setAdapter(mAdapter);
		// Row taps open the picker, but picks inside the picker arrive at this fragment's own
		// onItemClick, because the fragment is passed to the dialog as its listener.
		mListView.setOnItemClickListener((parent, view, position, id) -> {
			SettingItem item = (SettingItem) parent.getItemAtPosition(position);
			if (position == ItemIndex.BL_VIDEO_DECODING_RESOLUTION) {
				mDialog = showDialog(item, DialogTag.BL_VIDEO_DECODING_RESOLUTION, R.string.setting_video_decoding_resolution, R.array.bl_video_decoding_resolution_disp_values, R.array.bl_video_decoding_resolution_values);
			}
		});
		updateScreen();
		return v;
	}

	/**
	 * Finds the stored resolution, or defValue, in the value array by numeric comparison, so a
	 * stored "08" matches an entry "8", and copies the parallel display entry into the summary. If
	 * nothing matches, summary and data stay unset; a non-numeric stored or array value throws
	 * NumberFormatException.
	 */
	private void fill(Context context, SettingItem settingItem, String defValue, int valueId, int displayValueId) {
		String savedValue = UserDatabase.getInstance(context).getVideoDecodingResolution(defValue);
		String valueArray[] = getResources().getStringArray(valueId);
		String displayValueArray[] = getResources().getStringArray(displayValueId);
		for (int i = 0; i < valueArray.length; i++) {
			if (Integer.parseInt(savedValue) == Integer.parseInt(valueArray[i])) {
				settingItem.setSummary(displayValueArray[i]);
				settingItem.setData(savedValue);
			}
		}
	}

	private void updateScreen() {
		FragmentActivity activity = getActivity();
		List<SettingItem> arrayList = new ArrayList<>();
		// The default is the fifth entry of the value array, so that array needs at least five
		// entries.
		String defValue = getResources().getStringArray(R.array.bl_video_decoding_resolution_values)[4];

		SettingItem item = new SettingItem();
		item.setTitle(getString(R.string.setting_video_decoding_resolution));
		fill(activity, item, defValue, R.array.bl_video_decoding_resolution_values, R.array.bl_video_decoding_resolution_disp_values);
		arrayList.add(item);
		mAdapter.setContent(arrayList);
		mAdapter.notifyDataSetChanged();
	}

	private void setTitle() {
		FragmentActivity activity = getActivity();
		if (activity instanceof UCBaseActivity) {
			TitleBarController titleBarController = ((UCBaseActivity) activity).getTitleBarController();
			titleBarController.enableMainTitle(R.string.setting_video_decoding_setting);
			titleBarController.hideRightBtnGroup();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		Object tag = parent.getTag();
		// Acts only when the clicked list carries this dialog's tag; position then indexes the
		// value array, which must follow the display array's order.
		if (DialogTag.BL_VIDEO_DECODING_RESOLUTION.equals(tag)) {
			Log.d("Fragment_Advance_VideoDecoding", DialogTag.BL_VIDEO_DECODING_RESOLUTION);
			updateValue(getActivity(), R.array.bl_video_decoding_resolution_values, position);
		}
	}

	/**
	 * Preselects the option whose value string equals the row's data; currentIndex stays -1 when
	 * the data is blank or matches no entry.
	 */
	private Dialog showDialog(SettingItem item, String dialogTag, int titlebarStringId, int displayNameArray, int valueArray) {
		String currentValue = (String) item.getData();
		String displayNameValues[] = getResources().getStringArray(displayNameArray);
		String values[] = getResources().getStringArray(valueArray);
		List<String> list = Arrays.asList(displayNameValues);
		int currentIndex = -1;
		if (StringUtils.isNotBlank(currentValue)) {
			for (int i = 0, count = values.length; i < count; i++) {
				if (currentValue.equals(values[i])) {
					currentIndex = i;
					break;
				}
			}
		}
		return DialogUtil.createSingleSelectListViewDialog(getActivity(), getString(titlebarStringId), list, this, false, currentIndex, dialogTag);
	}

	/**
	 * Saves the entry at position, marks the change for onDestroyView, and redraws so the summary
	 * shows the new choice.
	 */
	private void updateValue(Context context, int arrayId, int position) {
		String value = getResources().getStringArray(arrayId)[position];
		UserDatabase.getInstance(context).setVideoDecodingResolution(value);
		doUpdate = true;
		updateScreen();
	}
}
