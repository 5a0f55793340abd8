/*
 * Lists the host services a SIP component such as SipEndPoint calls. These cover posting an event
 * code with a Bundle to the main side, the app context, audio device media, and Bluetooth and
 * audio-mode control.
 */
package com.torbeto.mobile.ezuc.sip;

import android.content.Context;
import android.os.Bundle;

import org.pjsip.pjsua2.AudioMedia;

public interface SipServiceHelper {
	public void sendMessageToMain(int event, Bundle args);

	public Context getAppContext();
	
	public String getHangupSound();

	public AudioMedia getCaptureDevMedia();

	public AudioMedia getPlaybackDevMedia();

	public void startBluetooth();

	public void stopBluetooth();

	public void setAudioModeCommunication();

	public void startBlueToothForRing();

	public void registerCurrentThread();
}
