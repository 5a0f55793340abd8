/*
 * Shows four video encoding settings (resolution, frame rate, average bitrate and maximum bitrate)
 * as rows and edits each one through a single-choice dialog. updateScreen rebuilds all rows from
 * stored values. A row tap opens the matching dialog, except resolution, which first passes the
 * host activity's permission check and builds its options from a stored JSON list of camera
 * preview sizes. onItemClick saves the pick according to the dialog's tag, sets doUpdate and
 * redraws, and onDestroyView posts an EventBus message when doUpdate is set.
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
import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.adapter.SettingsAdapter;
import com.torbeto.mobile.ezuc.bean.SettingItem;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferenceConsts;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Advance_VideoEncoding extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Resolution options in the order last shown in the dialog; kept as a field because
	 * onItemClick maps the chosen position back into this list.
	 */
	private final ArrayList<String> resolutionList = new ArrayList<>();
	/**
	 * Set by the first saved change and never reset, so every later view teardown also posts the
	 * update event.
	 */
	private boolean doUpdate = false;
	private SettingsAdapter mAdapter;
	private ListView mListView;
	private Dialog mDialog;

	/**
	 * Row positions; these must match the order in which updateScreen adds rows, because the click
	 * listener switches on position.
	 */
	private static class ItemIndex {
		static final int BL_VIDEO_ENCODING_RESOLUTION = 0;
		static final int BL_VIDEO_ENCODING_FPS = 1;
		static final int BL_VIDEO_ENCODING_AVG_BITRATE = 2;
		static final int BL_VIDEO_ENCODING_MAX_BITRATE = 3;
	}

	private static class DialogTag {
		static final String BL_VIDEO_ENCODING_RESOLUTION = "BL_VIDEO_ENCODING_RESOLUTION";
		static final String BL_VIDEO_ENCODING_FPS = "BL_VIDEO_ENCODING_FPS";
		static final String BL_VIDEO_ENCODING_AVG_BITRATE = "BL_VIDEO_ENCODING_AVG_BITRATE";
		static final String BL_VIDEO_ENCODING_MAX_BITRATE = "BL_VIDEO_ENCODING_MAX_BITRATE";
	}

	/**
	 * Finds the stored frame rate, or defValue, in the value array by exact string match and
	 * copies the matching display entry into the summary. With no match, summary and data stay
	 * unset. The loop does not stop at a hit, so when values repeat the last one wins.
	 */
	private void fillFPS(Context context, SettingItem settingItem, String defValue, int valueId, int displayValueId) {
		String savedValue = UserDatabase.getInstance(context).getVideoEncodingFPS(defValue);
		String valueArray[] = getResources().getStringArray(valueId);
		String displayValueArray[] = getResources().getStringArray(displayValueId);
		for (int i = 0; i < valueArray.length; i++) {
			if (savedValue != null && savedValue.equals(getResources().getStringArray(valueId)[i])) {
				settingItem.setSummary(displayValueArray[i]);
				settingItem.setData(savedValue);
			}
		}
	}

	/**
	 * Same lookup as fillFPS, applied to the stored average bitrate.
	 */
	private void fillAvgBitrate(Context context, SettingItem settingItem, String defValue, int valueId, int displayValueId) {
		String savedValue = UserDatabase.getInstance(context).getVideoEncodingAvgBitrate(defValue);
		String valueArray[] = getResources().getStringArray(valueId);
		String displayValueArray[] = getResources().getStringArray(displayValueId);
		for (int i = 0; i < valueArray.length; i++) {
			if (savedValue != null && savedValue.equals(getResources().getStringArray(valueId)[i])) {
				settingItem.setSummary(displayValueArray[i]);
				settingItem.setData(savedValue);
			}
		}
	}

	/**
	 * Same lookup as fillFPS, applied to the stored maximum bitrate.
	 */
	private void fillMaxBitrate(Context context, SettingItem settingItem, String defValue, int valueId, int displayValueId) {
		String savedValue = UserDatabase.getInstance(context).getVideoEncodingMaxBitrate(defValue);
		String valueArray[] = getResources().getStringArray(valueId);
		String displayValueArray[] = getResources().getStringArray(displayValueId);
		for (int i = 0; i < valueArray.length; i++) {
			if (savedValue != null && savedValue.equals(getResources().getStringArray(valueId)[i])) {
				settingItem.setSummary(displayValueArray[i]);
				settingItem.setData(savedValue);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (doUpdate) {
			EventBus.getDefault().post(new EventBusMessage(4003, "video encode config updated"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.single_roundlistview, container, false);
		setTitle();
		mListView = v.findViewById(R.id.listview);
		mAdapter = new SettingsAdapter(R.layout.adapter_item_settings_detail);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener((parent, view, position, id) -> {
			SettingItem item = (SettingItem) parent.getItemAtPosition(position);
			// Resolution has no fixed value array and so takes its own path; the other three rows
			// share showDialog with their own string and array resources.
			switch (position) {
				case ItemIndex.BL_VIDEO_ENCODING_RESOLUTION:
					showEncodingResolutionWithPermissionCheck(item);
					break;
				case ItemIndex.BL_VIDEO_ENCODING_FPS:
					mDialog = showDialog(item, DialogTag.BL_VIDEO_ENCODING_FPS, R.string.setting_video_encoding_fps, R.array.bl_video_encoding_fps_disp_values, R.array.bl_video_encoding_fps_values);
					break;
				case ItemIndex.BL_VIDEO_ENCODING_AVG_BITRATE:
					mDialog = showDialog(item, DialogTag.BL_VIDEO_ENCODING_AVG_BITRATE, R.string.setting_video_encoding_avg_bps, R.array.bl_video_encoding_avg_bitrate_disp_values, R.array.bl_video_encoding_avg_bitrate_values);
					break;
				case ItemIndex.BL_VIDEO_ENCODING_MAX_BITRATE:
					mDialog = showDialog(item, DialogTag.BL_VIDEO_ENCODING_MAX_BITRATE, R.string.setting_video_encoding_max_bps, R.array.bl_video_encoding_max_bitrate_disp_values, R.array.bl_video_encoding_max_bitrate_values);
					break;
				default:
					break;
			}
		});
		updateScreen();
		return v;
	}

	/**
	 * Requires the host to be AdvanceSettingsActivity, because the cast fails otherwise. The
	 * dialog opens only from execute; reject leaves the screen unchanged.
	 */
	private void showEncodingResolutionWithPermissionCheck(final SettingItem data) {
		final AdvanceSettingsActivity act = (AdvanceSettingsActivity) getActivity();
		act.showEncodingOptionCheckPermission(new PermissionAction() {

			@Override
			public void reject() {
			}

			@Override
			public void execute() {
				// Called before showEncodingResolution, so the dialog reads stored data only after
				// this call has run.
				PreferenceConsts.verifyEncodingResolution(act);
				showEncodingResolution(data);
			}
		});
	}

	private void showEncodingResolution(SettingItem item) {
		UserDatabase database = UserDatabase.getInstance(getActivity());
		String currentValue = (String) item.getData();
		String previewSizeList = database.getVideoCameraPreviewSizeList();
		// With no stored preview sizes there is nothing to offer, so no dialog opens.
		if (StringUtils.isBlank(previewSizeList)) {
			return;
		}
		try {
			JSONArray jsonArray = new JSONArray(previewSizeList);
			// Cleared before refilling so positions refer only to the dialog about to be shown.
			resolutionList.clear();
			JSONObject jsonObject;
			String resolution;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonObject = jsonArray.getJSONObject(i);
				// Each entry becomes width and height joined by a capital X, e.g.
				// {"w":1280,"h":720} gives "1280X720"; onItemClick splits on the same X.
				resolution = jsonObject.getInt("w") + "X" + jsonObject.getInt("h");
				resolutionList.add(resolution);
			}
			// Reversed so the last JSON entry is listed first.
			Collections.reverse(resolutionList);

			int currentIndex = -1;
			// There is no break, so the last match wins; the index stays -1 when the row's data
			// equals none of the built strings.
			for (int i = 0; i < resolutionList.size(); i++) {
				if (currentValue.equals(resolutionList.get(i))) {
					currentIndex = i;
				}
			}
			mDialog = DialogUtil.createSingleSelectListViewDialog(getActivity(), getString(R.string.setting_video_encoding_resolution), resolutionList, this, false, currentIndex, DialogTag.BL_VIDEO_ENCODING_RESOLUTION);
		} catch (JSONException e) {
			Log.e("Fragment_Advance_VideoEncoding", "ERROR:" + e.getLocalizedMessage(), e);
		}
	}

	private void updateScreen() {
		FragmentActivity activity = getActivity();
		List<SettingItem> arrayList = new ArrayList<>();

		SettingItem item = new SettingItem();
		item.setTitle(getString(R.string.setting_video_encoding_resolution));
		// Summary and data both take the display name from PreferenceConsts;
		// showEncodingResolution later compares that data with the strings it builds to preselect
		// an option.
		String value = PreferenceConsts.getEncodingResolutionDispName(activity);
		item.setSummary(value);
		item.setData(value);
		arrayList.add(item);

		// Defaults are fixed indexes into each value array (second, third and fifth), so those
		// arrays need at least two, three and five entries.
		String defValue = getResources().getStringArray(R.array.bl_video_encoding_fps_values)[1];
		item = new SettingItem();
		item.setTitle(getString(R.string.setting_video_encoding_fps));
		fillFPS(activity, item, defValue, R.array.bl_video_encoding_fps_values, R.array.bl_video_encoding_fps_disp_values);
		arrayList.add(item);

		defValue = getResources().getStringArray(R.array.bl_video_encoding_avg_bitrate_values)[2];
		item = new SettingItem();
		item.setTitle(getString(R.string.setting_video_encoding_avg_bps));
		fillAvgBitrate(activity, item, defValue, R.array.bl_video_encoding_avg_bitrate_values, R.array.bl_video_encoding_avg_bitrate_disp_values);
		arrayList.add(item);

		defValue = getResources().getStringArray(R.array.bl_video_encoding_max_bitrate_values)[4];
		item = new SettingItem();
		item.setTitle(getString(R.string.setting_video_encoding_max_bps));
		fillMaxBitrate(activity, item, defValue, R.array.bl_video_encoding_max_bitrate_values, R.array.bl_video_encoding_max_bitrate_disp_values);
		arrayList.add(item);
		mAdapter.setContent(arrayList);
		mAdapter.notifyDataSetChanged();
	}

	private void setTitle() {
		FragmentActivity activity = getActivity();
		if (activity instanceof UCBaseActivity) {
			TitleBarController titleBarController = ((UCBaseActivity) activity).getTitleBarController();
			titleBarController.enableMainTitle(R.string.setting_video_encoding_setting);
			titleBarController.hideRightBtnGroup();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Dismissed before saving and cleared, so a later pick does not act on a dialog that is
		// already closed.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		UserDatabase database = UserDatabase.getInstance(getActivity());
		Object tag = parent.getTag();
		if (DialogTag.BL_VIDEO_ENCODING_RESOLUTION.equals(tag)) {
			Log.d("Fragment_Advance_VideoEncoding", DialogTag.BL_VIDEO_ENCODING_RESOLUTION);
			// For example "1280X720" splits into width "1280" and height "720".
			String[] resolution = resolutionList.get(position).split("X");
			database.setVideoEncodingWidth(resolution[0]);
			database.setVideoEncodingHeight(resolution[1]);
			doUpdate = true;
			updateScreen();
		} else if (DialogTag.BL_VIDEO_ENCODING_FPS.equals(tag)) {
			Log.d("Fragment_Advance_VideoEncoding", DialogTag.BL_VIDEO_ENCODING_FPS);
			// Position indexes the value array, which must follow the order of the display array
			// shown in the dialog.
			database.setVideoEncodingFPS(getResources().getStringArray(R.array.bl_video_encoding_fps_values)[position]);
			doUpdate = true;
			updateScreen();
		} else if (DialogTag.BL_VIDEO_ENCODING_AVG_BITRATE.equals(tag)) {
			Log.d("Fragment_Advance_VideoEncoding", DialogTag.BL_VIDEO_ENCODING_AVG_BITRATE);
			database.setVideoEncodingAvgBitrate(getResources().getStringArray(R.array.bl_video_encoding_avg_bitrate_values)[position]);
			doUpdate = true;
			updateScreen();
		} else if (DialogTag.BL_VIDEO_ENCODING_MAX_BITRATE.equals(tag)) {
			Log.d("Fragment_Advance_VideoEncoding", DialogTag.BL_VIDEO_ENCODING_MAX_BITRATE);
			database.setVideoEncodingMaxBitrate(getResources().getStringArray(R.array.bl_video_encoding_max_bitrate_values)[position]);
			doUpdate = true;
			updateScreen();
		}
	}

	/**
	 * Preselects the option whose value equals the row's data exactly; -1 means no preselection,
	 * which also covers blank data.
	 */
	private Dialog showDialog(SettingItem item, String dialogTag, int titlebarStringId, int displayNameArray, int valueArray) {
		String currentValue = (String) item.getData();
		String alertDialogStringValues[] = getResources().getStringArray(displayNameArray);
		String values[] = getResources().getStringArray(valueArray);
		List<String> list = Arrays.asList(alertDialogStringValues);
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
}
