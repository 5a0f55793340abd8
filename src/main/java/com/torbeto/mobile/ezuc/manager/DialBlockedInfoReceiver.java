/*
 * Handles the server's blocked-call check for one outgoing call: it opens a confirmation dialog
 * when the reply holds a blacklist entry or contact records, and otherwise dials at once.
 */
package com.torbeto.mobile.ezuc.manager;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.event.CallBlockedEvent;
import com.torbeto.mobile.ezuc.outboundfilter.DialoutBlockCheckDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DialBlockedInfoReceiver {

	final FragmentActivity mAct;

	public DialBlockedInfoReceiver(FragmentActivity act) {
		mAct = act;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessage(CallBlockedEvent o) {
		try {
			// Unregisters before anything else, so each registration handles one reply even if
			// parsing then fails.
			EventBus.getDefault().unregister(this);

			JSONObject dataObj = o.getDataObj();
			JSONObject paraObj = o.getParaObj();

			// The blackList key being present is enough, whatever its value.
			boolean flag = dataObj.has("blackList") ? true : false;

			if (dataObj.has("contactRecordSize") && dataObj.getInt("contactRecordSize") > 0) {
				flag = true;
			}

			if (flag == false) {
				DialoutManager.doDialOut(mAct, paraObj);
				return;
			}

			new DialoutBlockCheckDialog(mAct, dataObj, paraObj).show();
		} catch (JSONException e) {
			Log.e("DialBlockedInfoReceiver", "ERROR:" + e.getMessage(), e);
		}
	}
}
