/*
 * Lists the sites from the stored PBX site list for outbound-prefix settings. Each site id is read
 * from the stored JSON, and that site is loaded from the local site table into the adapter. While
 * the view exists, the fragment listens on EventBus: three event tags rebuild the list, and
 * another leaves the screen if edit permission is gone. Registration in onCreateView is paired
 * with unregistration in onDestroyView.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.OutboundPrefixGroupAdapter;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment_Advance_OutboundPrefix extends BaseFragment implements View.OnClickListener, DialogInterface.OnDismissListener {

	private OutboundPrefixGroupAdapter mAdapter;
	private ListView outboundPrefixListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.view_outboundprefix, container, false);

		setTitle();

		mAdapter = new OutboundPrefixGroupAdapter(R.layout.adapter_item_outbound_prefix_list);
		outboundPrefixListView = v.findViewById(R.id.listview);
		outboundPrefixListView.setAdapter(mAdapter);
		initialItem();

		// Registered after the adapter exists, because events rebuild its content.
		EventBus.getDefault().register(this);
		return v;
	}

	private void initialItem() {

		// Takes the "id" field of every entry in the stored site list; each must be numeric text
		// for Long.parseLong below.
		String [] siteIds = CommonUtil.getJsonDataArray(PreferencesUtil.getSipMyPbxSiteList(getContext()), "id");

		List<LiteSite> content = new ArrayList<>();
		for(String siteId : siteIds){
			content.add(UCDBSite.getSite(getContext(), Long.parseLong(siteId)));
		}

		// Replaces the whole list on each call rather than appending, so repeated events don't
		// duplicate sites.
		mAdapter.setContent(content);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Delivered on the main thread because the handlers update the list view or pop the back
	 * stack.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(EventBusMessage message) {
		switch (message.getTag()) {
			case 2015:
			case 4108:
			case 8001:
				initialItem();
				break;
			case 2016:
				// Leave the screen once editing the outbound prefix is no longer allowed
				if(!PreferencesUtil.hasOutboundPrefixEditPermission(getContext())){
					getParentFragmentManager().popBackStack();
				}
				break;
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register call in onCreateView. Without it, a recreated view would
		// register the same fragment twice, which EventBus rejects.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		Log.d("Fragment_Advance_OutboundPrefix", "onClick");
	}

	@Override
	public void onDismiss(DialogInterface v) {

	}

	private void setTitle() {

		FragmentActivity act = getActivity();
		if (act instanceof UCBaseActivity) {
			TitleBarController titleBarController = ((UCBaseActivity) act).getTitleBarController();
			titleBarController.enableMainTitle(R.string.fun_title_outbound_prefix_setting);
			titleBarController.hideRightBtnGroup();
		}
	}
}
