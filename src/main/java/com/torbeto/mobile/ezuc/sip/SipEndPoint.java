/*
 * Subclasses the pjsua2 Endpoint to log IP-change progress. It also turns a transport-state
 * callback into a connection-failed event, sent to the main side through the SipServiceHelper
 * given at construction.
 */
package com.torbeto.mobile.ezuc.sip;

import android.os.Bundle;
import android.util.Log;

import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnIpChangeProgressParam;
import org.pjsip.pjsua2.OnTransportStateParam;

public class SipEndPoint extends Endpoint {

	private final SipServiceHelper sipServiceHelper;

	public SipEndPoint(SipServiceHelper sipServiceHelper) {
		this.sipServiceHelper = sipServiceHelper;
	}

	@Override
	public void onIpChangeProgress(OnIpChangeProgressParam prm) {
		Log.i("SipPhoneService", "IP change detected. Progress: " + prm.getStatus());
	}

	@Override
	public void onTransportState(OnTransportStateParam prm) {
		Log.i("SipPhoneService", "YYYYYYYYYYYYYYYYY onTransportState:" + prm.getState() + ", error:" + prm.getLastError());
		// Anything thrown while reporting is caught and logged here, so it does not leave the
		// transport callback.
		try {
			// State value 3 is the only state acted on, and the event carries an empty Bundle.
			if (prm.getState() == 3) { // report a failed connection to main
				Bundle extras = new Bundle();
				sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_CONNECTION_FAILED, extras);

			}
		} catch (Throwable e) {
			Log.e("SipEndPoint", "==>" + e.getLocalizedMessage(), e);
		}
	}

}
