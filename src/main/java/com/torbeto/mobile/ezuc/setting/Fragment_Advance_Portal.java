/*
 * Builds the advanced-settings menu as a list of SettingItem rows and routes taps to the hosting
 * AdvanceSettingsActivity or to a PBX site dialog. getDataSource rebuilds the whole row list from
 * preference, licence and permission checks. It runs when the view is created, on every resume,
 * and whenever reloadData is called, either by a matching EventBus message or by
 * ChoosePBXSiteUtils through the PBXDataReload callback. Each row gets one of the tag constants,
 * and onItemClick compares the row id against those same constants, so rows that appear only under
 * some conditions do not change how the others are handled.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.SettingsAdapter;
import com.torbeto.mobile.ezuc.bean.SettingItem;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.ChoosePBXSiteUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_Advance_Portal extends BaseFragment implements AdapterView.OnItemClickListener, PBXDataReload {

	/**
	 * Row tags that onItemClick matches the row id against, so each value must stay distinct. They
	 * need not equal list positions, because the video, outbound prefix and PBX area rows are
	 * optional and shift everything after them.
	 */
	private static final int SYSTEM = 0;
	private static final int CALL = 1;
	private static final int NOTIFICATION = 2;
	private static final int CHAT_SETTING = 3;
	private static final int VOICE_SETTING = 4;
	private static final int TRANSFER_SETTING = 5;
	private static final int OUTBOUND_PREFIX_SETTING = 6;
	private static final int PHONEAREA = 7;
	private static final int VIDEO = 8;

	
	private ListView mListView;
	private SettingsAdapter mAdapter;
	private ChoosePBXSiteUtils mPbxSiteUtils;
	
	@Override
	public void onResume() {
		super.onResume();
		getDataSource();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.single_roundlistview, container, false);

		setTitle();
		mListView = (ListView) v.findViewById(R.id.listview);
		mAdapter = new SettingsAdapter(R.layout.adapter_item_setting_list);
	    // Passing this fragment as the PBXDataReload lets the site helper call reloadData. It is
	    // created before the first getDataSource call so that the PBX area row can already be
	    // evaluated there.
	    mPbxSiteUtils = new ChoosePBXSiteUtils(this.getActivity(), mListView, 0, this);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		getDataSource();
		
		// Registered here and unregistered in onDestroyView, so messages are handled only while
		// the list view exists.
		EventBus.getDefault().register(this); 
		
		return v;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)      
	public void onMessage(EventBusMessage message) {
		int tag = message.getTag();
		
		// events that change one of the listed settings
		if (tag == 2015 || 
			tag == 2016 ||
			tag == 4006 ||
            tag == 4108 ||
            tag == 8001) {
			// Any tag not listed is ignored; a matching one rebuilds the list from scratch rather
			// than patching a single row.
			reloadData();
		}
	}
	
	@Override
	public void reloadData() {
		getDataSource();
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Recreates every row in display order: system, call, optional video, notification, chat, auto
	 * attendant, transfer, optional outbound prefix and optional PBX area. Nothing is kept from
	 * the previous list, so each call reflects the current stored values.
	 */
	private void getDataSource(){
		List<SettingItem> content = new ArrayList<SettingItem>();

		Context context = this.getContext();
		//EZ UC system setting
		
		SettingItem item_system = new SettingItem();
		item_system.setTitle(getString(R.string.fun_title_system_setting));
		item_system.setTag(SYSTEM);
		content.add(item_system);
		
		//EZ UC call setting
		SettingItem item_call = new SettingItem();
		item_call.setTitle(getString(R.string.setting_label_call));
		// The call row's summary mirrors the isEnablePsensor preference, which
		// Fragment_Advance_SettingCall toggles; onResume rebuilds the list, so the summary is
		// current after returning from that screen.
		if (PreferencesUtil.isEnablePsensor(getActivity())) {
			item_call.setSummary(getString(R.string.setting_pickscreen_status_on_off));
		} else {
			item_call.setSummary(getString(R.string.setting_pickscreen_status_off_off));
		}
		item_call.setTag(CALL);
		content.add(item_call);

		//EZ UC video setting
		if(PreferencesUtil.hasVideoCallLicense(context)) {
			SettingItem item_video = new SettingItem();
			item_video.setTitle(getString(R.string.setting_label_video));
			item_video.setTag(VIDEO);
			content.add(item_video);
		}
		
		//EZ UC notification setting
		SettingItem item_notification = new SettingItem();
		item_notification.setTitle(getString(R.string.notification_notifysetting));
		item_notification.setTag(NOTIFICATION);
		content.add(item_notification);

		// ezUC Chat setting
		SettingItem item_chat = new SettingItem();
		item_chat.setTitle(getString(R.string.fun_title_chat_setting));
		item_chat.setTag(CHAT_SETTING);
		content.add(item_chat);

		// ezUC auto attendant setting
		SettingItem item_voice = new SettingItem();
		item_voice.setTitle(getString(R.string.fun_title_auto_attendant_setting));
		item_voice.setTag(VOICE_SETTING);
		content.add(item_voice);

		// ezUC Transfer setting
		SettingItem item_transfer = new SettingItem();
		item_transfer.setTitle(getString(R.string.fun_title_callforward_setting));
		item_transfer.setTag(TRANSFER_SETTING);
		content.add(item_transfer);

		// The outbound prefix row needs both the edit permission and prefix selection enabled.
		// Without a current prefix the row is still added, but it has no summary.
		if (PreferencesUtil.hasOutboundPrefixEditPermission(context)) {
			SettingItem item_outbound_prefix = new SettingItem();
			item_outbound_prefix.setTitle(getString(R.string.fun_title_outbound_prefix_setting));


			if (OutboundPrefixManager.prefixSelectionEnabled(context)) {
				LiteOutboundPrefix prefix = ContactManager.getMySelfOutboundPrefix(context);

				if (prefix != null) {
					// When isApiLater14 holds, getName is used as is. Otherwise one of three
					// localized names is chosen from the device language: traditional Chinese
					// first, then simplified Chinese, else English.
					if (ApiVersion.isApi14Later(context))
						item_outbound_prefix.setSummary(prefix.getName());
					else{
						if(CommonUtil.isTraditionalChinese(context))
							item_outbound_prefix.setSummary(prefix.getNameTw());
						else if(CommonUtil.isSimpleChinese(context))
							item_outbound_prefix.setSummary(prefix.getNameCn());
						else
							item_outbound_prefix.setSummary(prefix.getNameEn());
					}
				}

				item_outbound_prefix.setTag(OUTBOUND_PREFIX_SETTING);
				content.add(item_outbound_prefix);
			}
		}
		// The PBX area row is shown only when there is more than one site, since with one site
		// there is nothing to choose.
		if( mPbxSiteUtils != null && mPbxSiteUtils.getMyPbxSiteSize() > 1) {
			SettingItem item_PBX_Area = new SettingItem();
			item_PBX_Area.setTitle(getString(R.string.fun_title_pbx_area));
			String summary = "";
			// The summary is the name of the site whose id equals the stored SIP site. For
			// example, stored 12 with siteIds {"5","12"} gives siteNames[1]. With no match, or
			// with null siteIds, the summary stays empty.
			long sipUseSite = PreferencesUtil.getSipUsePbxSite(getActivity());
			for (int i = 0; mPbxSiteUtils.siteIds != null && i < mPbxSiteUtils.siteIds.length; i++) {
				if(sipUseSite == Long.parseLong(mPbxSiteUtils.siteIds[i])) {
					summary = mPbxSiteUtils.siteNames[i];
					break;
				}
			}
			item_PBX_Area.setSummary(summary);
			item_PBX_Area.setTag(PHONEAREA);
			content.add(item_PBX_Area);
		}
		mAdapter.setContent(content);
		mAdapter.notifyDataSetChanged();
	}
	
	private void setTitle(){
		FragmentActivity activity = getActivity();
		// The title is set only when the host is a UCBaseActivity; any other host keeps its own
		// title bar.
		if(activity instanceof UCBaseActivity){
			TitleBarController titleBar = ((UCBaseActivity)activity).getTitleBarController();
			titleBar.enableMainTitle(R.string.fun_title_advanced_setting);
			titleBar.hideRightBtnGroup();
		}
	}
	
	private void showPBXSiteDialog() {
		if(mPbxSiteUtils != null) {
			Log.d(getClass().getSimpleName(),"showPBXSiteDialog show");
			mPbxSiteUtils.show();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FragmentActivity activity = getActivity();
		// Taps are ignored unless the host is AdvanceSettingsActivity, which supplies every
		// navigation target except the PBX area dialog.
		if(!(activity instanceof AdvanceSettingsActivity))
			return;
		
		AdvanceSettingsActivity advancActivity = ((AdvanceSettingsActivity)activity);
		
		// The row id is compared with the tag constants rather than the position, so each case
		// handles its row wherever that row lands in the list; an unknown id does nothing.
		switch((int)id){
		case SYSTEM: // system
			advancActivity.settingNetwork();
			break;
		case CALL: // call
			advancActivity.settingCall();
			break;
		case VIDEO: // video
			advancActivity.settingVideo();
			break;
		case NOTIFICATION: // notification
			advancActivity.settingNotification();
			break;
		case CHAT_SETTING:
			advancActivity.settingChatSetting();
			break;
		case VOICE_SETTING:
			advancActivity.showVoiceSettingPage();
			break;
		case TRANSFER_SETTING:
			advancActivity.showTransferSettingPage();
			break;
		case OUTBOUND_PREFIX_SETTING:
			advancActivity.showOutboundPrefixSettingPage();
			break;
		case PHONEAREA:
			showPBXSiteDialog();
			break;

		}
	}
}
