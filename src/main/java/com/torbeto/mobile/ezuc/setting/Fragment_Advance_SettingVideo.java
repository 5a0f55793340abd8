/*
 * Shows video options: an auto light up switch and links to the encoding and decoding resolution
 * pages in AdvanceSettingsActivity. Turning auto light up on needs the system write-settings
 * permission. If that permission is already granted, the setting is stored at once. Otherwise the
 * system screen for this app is opened through the launcher, and on return the setting is stored
 * only if the permission was granted. updateView shows the switch as on only when both the stored
 * setting and the permission hold.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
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
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.PreferenceConsts;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

public class Fragment_Advance_SettingVideo extends BaseFragment implements View.OnClickListener{

	private ActivityResultLauncher<Intent> launcher;
	private Button mAutoLightUpBtn;

	/**
	 * The effective switch state computed by updateView; onClick uses it to decide between
	 * enabling and disabling.
	 */
	private boolean mAutoLightUpFlag = false;

	private TextView mVideoEncSummary;
	private TextView mVideoDecSummary;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launcher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					// The result code is not checked; only whether the permission is now granted
					// decides. Passing false keeps this check from reopening the system screen.
					if (checkSystemWritePermission(false)) {
						setAutoLightUp();
					}
					updateView();
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_video_settings, container, false);

		// title
		setTitle();

		mAutoLightUpBtn = (Button) v.findViewById(R.id.setting_video_autolightup);
		mAutoLightUpBtn.setOnClickListener(this);

		LinearLayout encoding_item = (LinearLayout) v.findViewById(R.id.setting_video_encoding);
		encoding_item.setOnClickListener(this);
		mVideoEncSummary = (TextView) v.findViewById(R.id.setting_video_encoding_summary);

		LinearLayout decoding_item = (LinearLayout) v.findViewById(R.id.setting_video_decoding);
		decoding_item.setOnClickListener(this);
		mVideoDecSummary = (TextView) v.findViewById(R.id.setting_video_decoding_summary);

		updateView();
		
		return v;
	}
	
	private void setTitle(){
		FragmentActivity activity = getActivity();
		if(activity instanceof UCBaseActivity){
			TitleBarController titleBar = ((UCBaseActivity)activity).getTitleBarController();
			titleBar.enableMainTitle(R.string.setting_label_video);
			titleBar.hideRightBtnGroup();
		}
	}

	private void updateView(){
		Context context = this.getContext();

		// Returns early when the fragment has no context, for example if the launcher callback
		// runs while it is not attached.
		if (context == null)
			return;

		// If the permission is revoked, the switch shows off even though the stored value is still
		// on, and a tap then takes the enabling path.
		mAutoLightUpFlag = UserDatabaseManager.isAutoLightUpOn(getActivity()) && checkSystemWritePermission(false);

		if(mAutoLightUpFlag){
			mAutoLightUpBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
		}else{
			mAutoLightUpBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
		}

		mVideoEncSummary.setText(PreferenceConsts.getEncodingResolutionDispName(context));
		// The stored decoding resolution string, with "2500" as the fallback, is parsed to a long
		// and passed twice to the format string.
		long decRes = Long.parseLong(UserDatabase.getInstance(context).getVideoDecodingResolution("2500"));
		mVideoDecSummary.setText(getString(R.string.video_resolution_format, decRes, decRes));

	}

	@Override
	public void onClick(View v) {
		AdvanceSettingsActivity advanceActivity = (AdvanceSettingsActivity)getActivity();

		int id = v.getId();
		if(id == R.id.setting_video_autolightup){
			if(!mAutoLightUpFlag){

				// Passing true opens the permission screen when the permission is missing; in that
				// case enabling waits for the launcher callback.
				if(checkSystemWritePermission(true)){
					setAutoLightUp();
				}
			}else{
				// Disabling needs no permission and is stored directly.
				UserDatabaseManager.setAutoLightUpOn(this.getContext(), false);
				ToastUtil.show(this.getContext(), getString(R.string.setting_video_autolightup_disable), Toast.LENGTH_SHORT);
			}
			updateView();
		}else if(id == R.id.setting_video_encoding){

			advanceActivity.showVideoEncodingSettingPage();
		}else if(id == R.id.setting_video_decoding){

			advanceActivity.showVideoDecodingSettingPage();
		}
	}

	public void setAutoLightUp() {
		UserDatabaseManager.setAutoLightUpOn(this.getContext(), true);
		ToastUtil.show(this.getContext(), getString(R.string.setting_video_autolightup_enable), Toast.LENGTH_SHORT);
	}

	/**
	 * Returns whether this app may write system settings. When openMenu is set and it may not,
	 * this also opens the system screen where the permission can be granted.
	 */
	private boolean checkSystemWritePermission(boolean openMenu) {
		boolean retVal = Settings.System.canWrite(this.getContext());
		Log.d("TAG", "Can Write Settings: " + retVal);
		if(openMenu & !retVal){
			openAndroidPermissionsMenu();
		}
		return retVal;
	}

	private void openAndroidPermissionsMenu() {
		Context context = this.getContext();
		if (context == null)
			return;
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		// The package URI points the system screen at this app's own entry.
		intent.setData(Uri.parse("package:" + context.getPackageName()));

		launcher.launch(intent);
	}

}
