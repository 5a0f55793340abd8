/*
 * Hosts the advanced settings pages as fragments in the fragementcontent container, with the
 * portal page as the root. Each public show or setting method opens one page through showPage, and
 * several first check a license, a loaded voice setting or stored outbound prefixes, showing a
 * toast instead of opening when the check fails. Video pages go through the inherited camera
 * permission check with a PermissionAction whose both outcomes open the page. When the launching
 * intent asks for the network tab, the activity runs in quick-set mode, where back finishes
 * instead of walking the back stack.
 */
package com.torbeto.mobile.ezuc.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.action.PermissionAction;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.PreferenceConsts;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class AdvanceSettingsActivity extends UCBaseActivity implements android.view.View.OnClickListener {

	public static final String TAB_NETWORK = "TAB_NETWORK";
	public static final String ADVANCED_TAB = "ADVANCED_TAB";
	/**
	 * Set when launched with ADVANCED_TAB equal to TAB_NETWORK; makes back close the activity
	 * directly rather than return to the portal.
	 */
	private boolean quickSetMode = false;
	@Override
	public void onClick(View v) {	}

	@Override
	public int getViewLayoutId() {
		// Shares the about screen's layout; showPage places every page into its fragementcontent
		// container.
		return R.layout.activity_about;
	}

	@Override
	public void initialView(Bundle savedInstanceState) {

		initialGlobalView();
		
		// Pages are added only on a fresh start; after recreation the fragment manager restores
		// them, and adding again would replace the restored page.
		if( savedInstanceState == null ) {
			settingPortal();
		}
		// Read on every start, including after recreation, because quickSetMode itself is not
		// saved and is rebuilt from the extra.
		String quickSet_Tab = getIntent().getStringExtra( ADVANCED_TAB );
		if( TAB_NETWORK.equals(quickSet_Tab) ) {
			quickSetMode = true;
			if( savedInstanceState == null ) {
				// Pushed on top of the portal with a back stack entry, although back in quick-set
				// mode finishes without popping it.
				settingNetwork();
			}
		}
	}

	private void initialGlobalView() {
	    final TitleBarController titleBar = getTitleBarController();
	    titleBar.reset();
		titleBar.enableNaviBackGroup(v -> onBackClicked());
		getSearchBarController().showSearch(false);
	}

	private void onBackClicked() {
		if( quickSetMode ) {
			finish();
		}else {
			// Example: portal plus two pushed pages gives a count of 2; back pops to the first
			// pushed page, then to the portal, and a third back finishes because the portal has no
			// back stack entry.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
			}else {
				finish();
			}
		}
	}

	//-----------------------------------------------------------------------------
	// Network Settings
	//-----------------------------------------------------------------------------
	public void settingNetwork() {
		showPage(new Fragment_Advance_System(), true);
	}
	
	//-----------------------------------------------------------------------------
	// Phone Settings
	//-----------------------------------------------------------------------------
	public void settingCall() {
		if( PreferencesUtil.hasPhoneCallLicense(this) ){
			showPage(new Fragment_Advance_SettingCall(), true);
		} else {
			ToastUtil.show(this,getString(R.string.permission_no_voice_license),Toast.LENGTH_SHORT);
		}
	}

	public void showEncodingOptionCheckPermission(PermissionAction permissionAction) {
		if( PreferencesUtil.hasVideoCallLicense(this) ) {
			// Stored in the inherited field before the check so the action is in place when
			// checkCameraPermission runs.
			this.permissionAction = permissionAction;
			checkCameraPermission();
		} else {
			ToastUtil.show(this,getString(R.string.permission_no_video_license),Toast.LENGTH_SHORT);
		}
	}

	//-----------------------------------------------------------------------------
	// Video Settings
	//-----------------------------------------------------------------------------
	public void settingVideo() {
		if( !PreferencesUtil.hasVideoCallLicense(this) ) {
			ToastUtil.show(this,getString(R.string.permission_no_video_license),Toast.LENGTH_SHORT);
			return;
		}
		// execute runs verifyEncodingResolution before opening the video page; reject opens the
		// same page without it.
		permissionAction = new PermissionAction() {
			@Override
			public void execute() {
				PreferenceConsts.verifyEncodingResolution(AdvanceSettingsActivity.this);
				Fragment_Advance_SettingVideo video =  new Fragment_Advance_SettingVideo();
				showPage(video, true);
			}

			@Override
			public void reject() {
				Fragment_Advance_SettingVideo video =  new Fragment_Advance_SettingVideo();
				showPage(video, true);
			}
		};
		checkCameraPermission();

	}
	//-----------------------------------------------------------------------------
	// Notification Settings
	//-----------------------------------------------------------------------------
	public void settingNotification() {
		showPage(new Fragment_Advance_Notification(), true);
	}

	//-----------------------------------------------------------------------------
	// Chat Settings
	//-----------------------------------------------------------------------------
	public void settingChatSetting() {
		showPage(new Fragment_Advance_ChatSetting(), true);
	}


	//-----------------------------------------------------------------------------
	// Portal Settings
	//-----------------------------------------------------------------------------
	private void settingPortal() {
		// Root page, added without a back stack entry so popping never removes it.
		showPage(new Fragment_Advance_Portal(), false);
	}

	//-----------------------------------------------------------------------------
	// Voice and Settings
	//-----------------------------------------------------------------------------
	public void showVoiceSettingPage() {
		if( PreferencesUtil.hasPhoneCallLicense(this) ) {
			// While the stored voice setting is blank only a loading-wait toast is shown and no
			// page opens; the transfer page uses the same guard.
			if( StringUtils.isBlank(PreferencesUtil.getVoiceSetting(this)) ) {
				ToastUtil.show(this,getString(R.string.setting_data_loading_wait),
						Toast.LENGTH_SHORT);
				return;
			}
			showPage(new Fragment_Voicesettings(), true);
		} else {
			ToastUtil.show(this,getString(R.string.permission_no_voice_license),
					Toast.LENGTH_SHORT);
		}
	}

	public void showTransferSettingPage() {
		if( PreferencesUtil.hasPhoneCallLicense(this) )
		{
			if( StringUtils.isBlank(PreferencesUtil.getVoiceSetting(AdvanceSettingsActivity.this)) ) {
				ToastUtil.show(this,getString(R.string.setting_data_loading_wait),
						Toast.LENGTH_SHORT);
				return;
			}
			showPage(Fragment_Advance_TransferSetting.getInstance(), true);
		} else {
			ToastUtil.show(this,getString(R.string.permission_no_voice_license),
					Toast.LENGTH_SHORT);
		}
	}

	public void showOutboundPrefixSettingPage() {
		if( PreferencesUtil.hasPhoneCallLicense(this) ) {
			// Zero stored outbound prefixes blocks the page the same way, with the loading-wait
			// toast.
			if( UCDBSite.getOutboundPrefixCount(this) == 0 ) {
				ToastUtil.show(this,getString(R.string.setting_data_loading_wait),
						Toast.LENGTH_SHORT);
				return;
			}
			showPage(new Fragment_Advance_OutboundPrefix(), true);
		} else {
			ToastUtil.show(this,getString(R.string.permission_no_voice_license),
					Toast.LENGTH_SHORT);
		}
	}

	public void showTransferPikcerPageNew( Bundle args, int index ) {
		showPage(Fragment_Advance_TransferSetting_Detail.getInstance(args, index), true);
	}

	public void showPasswordPage( Bundle args ) {
		showPage(Fragment_Voicesettings_Password.getInstance(args), true);
	}

	public void showLanguagePage( Bundle args ) {
		showPage(Fragment_Voicesettings_Language.getInstance(args), true);
	}


	//-----------------------------------------------------------------------------
	// Message Settings
	//-----------------------------------------------------------------------------
	public void showSettingMapPage() {
		showPage(new Fragment_Advance_ChatSetting_Map(), true);
	}

	public void showSettingAddressLookup() {
		showPage(new Fragment_Advance_ChatSetting_AddressLookup(), true);
	}

	//-----------------------------------------------------------------------------
	// Media Settings
	//-----------------------------------------------------------------------------
	public void showMediaPage() {
		showPage(new Fragment_Advance_Media(), true);
	}
	//-----------------------------------------------------------------------------
	// Encoding
	//-----------------------------------------------------------------------------
	public void showVideoEncodingSettingPage() {
		showPage(new Fragment_Advance_VideoEncoding(), true);
	}
	//-----------------------------------------------------------------------------
	// Decoding
	//-----------------------------------------------------------------------------
	public void showVideoDecodingSettingPage() {
		showPage(new Fragment_Advance_VideoDecoding(), true);
	}
	//-----------------------------------------------------------------------------
	// Show Page
	//-----------------------------------------------------------------------------
	private void showPage(Fragment fragment, boolean addBackStack) {
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// An empty container takes add; once a page is present it is replaced, so one page shows
		// at a time and earlier pages come back only through back stack entries.
		if( getSupportFragmentManager().findFragmentById(R.id.fragementcontent) == null ) {
			ft.add(R.id.fragementcontent, fragment);
		} else {
			ft.replace(R.id.fragementcontent, fragment);
		}

		if( addBackStack ) {
			ft.addToBackStack(null);
		}

		// Permits the commit after state is saved without an exception; such a change can be lost
		// if the activity is then recreated.
		ft.commitAllowingStateLoss();
	}
}
