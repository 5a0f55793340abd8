/*
 * Shows and edits call options: the ring tone, a link to the volume page, and four on/off switches
 * for incoming vibration, the P sensor screen lock, conference auto mute and automatic speaker on.
 * updateView reads each stored switch value into a boolean field. onClick writes the opposite of
 * that cached value, shows a toast, and calls updateView again so that the icon and the cache
 * follow storage. Vibration and ring tone are kept through UserDatabaseManager, and the other
 * switches through PreferencesUtil. The ring tone is chosen in the system ringtone picker, whose
 * result comes back through the launcher registered in onCreate.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class Fragment_Advance_SettingCall extends BaseFragment implements View.OnClickListener{

	/**
	 * Registered in onCreate because registerForActivityResult must be called before the fragment
	 * is created. Launching it later from pickerRingSound delivers the picked tone to the
	 * callback.
	 */
	private ActivityResultLauncher<Intent> launcher;
	private TextView mRingSummary;
	private Button mVibration;
	private Button mPsensor;
	private Button mConfAutoMute;
	private Button mAutoHandsfree;

	/**
	 * Cached switch states. onClick decides each new value from these, so they must be refreshed
	 * by updateView after every write.
	 */
	private boolean mEnableVibrate;
	private boolean mEnablePsensor;
	private boolean mEnableConfAutoMute;
	private boolean mEnableAutoHandsfree;
	/**
	 * Stored ring tone URI as a string; a blank value means the system option.
	 */
	private String mRingSound;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launcher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// Only an OK result that carries a picked URI changes the tone. Cancelling, or
					// a result without data or without a URI, leaves the stored tone as it was.
					if (result.getResultCode() == Activity.RESULT_OK) {
						if (result.getData() != null) {
							Uri uri = result.getData()
									.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
							if (uri != null) {
								String ringTonePath = uri.toString();

								UserDatabaseManager.updateRingSound(getActivity(), ringTonePath);
								// Read back from storage after writing, so the field holds what
								// was actually saved.
								mRingSound = UserDatabaseManager.getRingSound(getActivity());

								updateRingFile();

								Log.i(this.getClass().getSimpleName(), "ringTonePath :" + ringTonePath);
							}
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_call_settings, container, false);

		// title
		setTitle();

		LinearLayout ring_item = (LinearLayout) v.findViewById(R.id.setting_ring_item);
		ring_item.setOnClickListener(this);
		mRingSummary = (TextView) v.findViewById(R.id.setting_ring_summary);
		
		LinearLayout volumn_item = (LinearLayout) v.findViewById(R.id.setting_volumn_item);
		volumn_item.setOnClickListener(this);
		
		mVibration = (Button) v.findViewById(R.id.setting_incoming_vibrate);
		mVibration.setOnClickListener(this);
		mPsensor = (Button) v.findViewById(R.id.setting_psensor_lockscreen);
		mPsensor.setOnClickListener(this);
		mConfAutoMute = (Button) v.findViewById(R.id.setting_conf_automute);
		mConfAutoMute.setOnClickListener(this);
		mAutoHandsfree = v.findViewById(R.id.setting_auto_speaker_on);
		mAutoHandsfree.setOnClickListener(this);

		// The ring tone summary and switch icons are filled in before the view is returned, so the
		// screen opens showing the stored values.
		mRingSound = UserDatabaseManager.getRingSound(getContext());

		updateRingFile();

		updateView();
		
		return v;
	}
	
	/**
	 * Reads each of the four switch settings, caches it, and sets the right-hand drawable to
	 * selecton or selectoff. This is the only place the cached flags are set, so every toggle path
	 * ends by calling it.
	 */
	private void updateView(){
		mEnableVibrate = UserDatabaseManager.isRingVibrationOn(getActivity());
		
		if(mEnableVibrate){
			mVibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
		}else{
			mVibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
		}
		
		mEnablePsensor = PreferencesUtil.isEnablePsensor(getActivity());
		if(mEnablePsensor){
			mPsensor.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
        }else{
        	mPsensor.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
        }

		mEnableConfAutoMute = PreferencesUtil.isConfAutomute(getActivity());
		if(mEnableConfAutoMute) {
			mConfAutoMute.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
		}else{
			mConfAutoMute.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
		}

		mEnableAutoHandsfree = PreferencesUtil.isAutoHandsfree(getActivity());
		if(mEnableAutoHandsfree) {
			mAutoHandsfree.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
		}else {
			mAutoHandsfree.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
		}
	}
	
	private void setTitle(){
		FragmentActivity activity = getActivity();
		if(activity instanceof UCBaseActivity){
			TitleBarController titleBar = ((UCBaseActivity)activity).getTitleBarController();
			titleBar.enableMainTitle(R.string.setting_label_call);
			titleBar.hideRightBtnGroup();
		}
	}

	/**
	 * Shows the ring tone title. A blank stored value shows the system option label; otherwise the
	 * title comes from RingtoneManager. If no Ringtone is found for the URI, the summary keeps its
	 * previous text.
	 */
	private void updateRingFile() {


		// Guards calls made while no view has been created yet, when mRingSummary is still null.
		if (mRingSummary != null) {

			if (StringUtils.isBlank(mRingSound)) {
				mRingSummary.setText(R.string.notification_notifysetting_option_popup_system);
			} else {
				Uri value = Uri.parse(mRingSound);
				Ringtone ringTone = RingtoneManager.getRingtone(getActivity(), value);
				if (ringTone != null) {
					String name = ringTone.getTitle(getActivity());
					mRingSummary.setText(name);

					Log.i(this.getClass().getSimpleName(), "ringTone :" + name);
				}
			}
		}
	}

	private void pickerRingSound(AdvanceSettingsActivity advanceActivity) {

		// The system default ringtone URI is offered as the picker's default entry, and the silent
		// entry is not offered.
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		Log.i(this.getClass().getSimpleName(), "uri :" + uri.toString());

		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.setting_label_popup_ring_sound));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		// Wrapped in a chooser so the user can pick which picker app to use; the result still
		// comes back through the launcher.
		Intent chooser = Intent.createChooser(intent, getString(R.string.notification_notifysetting_picker));
		launcher.launch(chooser);
	}

	@Override
	public void onClick(View v) {
		// The cast assumes the host is AdvanceSettingsActivity. The ring and switch branches use
		// it only as a Context, while the volume branch uses it for navigation.
		AdvanceSettingsActivity advanceActivity = (AdvanceSettingsActivity)getActivity();
		int id = v.getId();
		if(id == R.id.setting_ring_item){ // ring
			pickerRingSound(advanceActivity);
		}else if(id == R.id.setting_volumn_item){ // volumn
			advanceActivity.showMediaPage();
		}else if(id == R.id.setting_incoming_vibrate){ // vibrate
			// Each switch branch writes the inverse of its cached flag and then calls updateView.
			// For example, with mEnableVibrate false it stores true and shows the enable toast,
			// and updateView then re-reads true.
			if(!mEnableVibrate){
				UserDatabaseManager.setRingVibrationOn(advanceActivity, true);
				ToastUtil.show(advanceActivity, getString(R.string.setting_incoming_vibrate_enable), Toast.LENGTH_SHORT);
			}else{
				UserDatabaseManager.setRingVibrationOn(advanceActivity, false);
				ToastUtil.show(advanceActivity, getString(R.string.setting_incoming_vibrate_disable), Toast.LENGTH_SHORT);
			}
			updateView();
		}else if(id == R.id.setting_psensor_lockscreen){ // P sensor
			if(!mEnablePsensor){
				PreferencesUtil.setEnablePsensor(getActivity(), true);
				ToastUtil.show(this.getContext(), getString(R.string.setting_psensor_screen_off_enable), Toast.LENGTH_SHORT);
			}else{
				PreferencesUtil.setEnablePsensor(advanceActivity, false);
				ToastUtil.show(this.getContext(), getString(R.string.setting_psensor_screen_off_disable), Toast.LENGTH_SHORT);
			}
			updateView();
		} else if(id == R.id.setting_conf_automute){ // Conference auto mute
			if(!mEnableConfAutoMute){
				PreferencesUtil.setEnableConfAutomute(advanceActivity, true);
				ToastUtil.show(this.getContext(), getString(R.string.setting_conf_automute_enable), Toast.LENGTH_SHORT);
			}else{
				PreferencesUtil.setEnableConfAutomute(advanceActivity, false);
				ToastUtil.show(this.getContext(), getString(R.string.setting_conf_automute_disable), Toast.LENGTH_SHORT);
			}
			updateView();
		} else if(id == R.id.setting_auto_speaker_on){ // Automatic speaker on
			if(!mEnableAutoHandsfree){
				PreferencesUtil.setEnableAutoHandsfree(advanceActivity, true);
				ToastUtil.show(this.getContext(), getString(R.string.setting_auto_speaker_on_enable), Toast.LENGTH_SHORT);
			}else{
				PreferencesUtil.setEnableAutoHandsfree(advanceActivity, false);
				ToastUtil.show(this.getContext(), getString(R.string.setting_auto_speaker_on_disable), Toast.LENGTH_SHORT);
			}
			updateView();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the ring tone title on every resume; the switch icons are not re-read here.
		updateRingFile();
	}
}
