/*
 * Wraps one pjsua2 call so the SIP service can ring, answer, hold, transfer, record, show video
 * for and hang up a call, and reports each change to the main side as a Bundle event through
 * SipServiceHelper. pjsua invokes onCallState and onCallMediaState; these wire the call's audio
 * between the capture and playback devices, start the silence check and schedule the disconnect
 * cleanup. Cleanup runs once per call, guarded by isHangupDone under the SipCall monitor, and ends
 * with account.cleanCall for this call's line. A private three-thread scheduler runs the ringtone
 * restart, the RTP silence check and the delayed cleanup tasks. cleanSelf shuts that scheduler
 * down and deletes the native call, so it must be the last call made on an instance.
 */
package com.torbeto.mobile.ezuc.sip;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;

import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.UserDatabaseManager;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.CallVidSetStreamParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.VideoPreview;
import org.pjsip.pjsua2.VideoPreviewOpParam;
import org.pjsip.pjsua2.VideoWindow;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.VideoWindowInfo;
import org.pjsip.pjsua2.pjmedia_event_type;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_call_vid_strm_op;

/**
 * Class to handle incoming/outgoing call. This class implements callback that
 * will be called by pjsua, e.g: to notify call state changed. Some updates to
 * UI then being made on the callback.
 */
public class SipCall extends Call {
	/**
	 * Line slot given by the account; -1 means no slot was assigned, and then a DISCONNECTED state
	 * schedules no cleanup task.
	 */
	private int myLine = -1;
	private String caller = null;
	private final SipAccount account;
	private final SipServiceHelper sipServiceHelper;

	private Ringtone ringTonePlayerNew = null;
	private ToneGenerator dialRing = null;
	/**
	 * Passed to Vibrator.vibrate with repeat index 1: wait 1 s, vibrate 1 s, pause 1 s, then loop
	 * from index 1 (vibrate 1 s, pause 1 s) until cancel.
	 */
	private static final long[] vibratePattern = { 1000, 1000, 1000 };
	private Vibrator v;

	/**
	 * Conference port of the call's active audio stream, set in onCallMediaState; recording, mute,
	 * gain and hold all return early or skip while it is null.
	 */
	private AudioMedia audioMedia = null;
	private VideoWindow vidWin;
	private VideoPreview prevWin;
 
	private boolean isMute = false;
	private String reason = null;
	/**
	 * Set by whichever cleanup task runs first; hangup, reject, preAutoAnswer and playRingTone do
	 * nothing once it is true.
	 */
	private boolean isHangupDone = false;

	private long recStartTime = 0;
	private long recStopTime = 0;
	/**
	 * Set by hangup and reject; sent in the idle event as KEY_SIP_SELF_HANGUP and blocks a second
	 * hangup or reject.
	 */
	private boolean selfHangup = false;

	private File recordingFile = null;
	private AudioMediaRecorder recorder = null;
	private PhoneLineInfo currentLineInfo = null;
	/**
	 * Becomes true once an audio stream is connected; the remote-hangup sound plays only for calls
	 * that reached this point.
	 */
	private boolean media_establish = false;

	public static final int DEFAULT_RENDER_DEVICE = 0;
	public static final int FRONT_CAMERA_CAPTURE_DEVICE = 1;
	public static final int BACK_CAMERA_CAPTURE_DEVICE = 2;
	/**
	 * Which camera is in use; starts true, so the first switch selects BACK_CAMERA_CAPTURE_DEVICE.
	 */
	private boolean frontCamera = true;

	/**
	 * Fallback cleanup scheduled 3 s after a local hangup or reject, for the case where no
	 * DISCONNECTED state arrives first; DisconnectedCallTask cancels it when it does.
	 */
	public class HangupCleanUpTask implements Runnable {
		@Override
		public void run() {
			Log.i("SipCall", "NOTE1: receive disconnected .........................>>>>> ");
			synchronized (SipCall.this) {
				Log.i("SipCall", "NOTE2: receive disconnected .........................>>>>> isHangupDone:" + isHangupDone);
				// DisconnectedCallTask may already have cleaned up; running again would send a
				// second idle event and clean the line twice.
				if (isHangupDone) {
					Log.w("SipCall", "NOTE3: already hangup again .........................OKKKKKK -- ");
					return;
				}

				Log.i("SipCall", "NOTE4: receive disconnected .........................DDDDDD -- ");

				isHangupDone = true;

				sipServiceHelper.stopBluetooth();
				stopRingTone();
				stopRecording();

				Bundle msg = new Bundle();
				msg.putString("KEY_SIP_CALLER", caller);
				msg.putString("KEY_SIP_REASON", reason);
				msg.putInt("KEY_SIP_LINE", myLine);
				msg.putBoolean("KEY_SIP_SELF_HANGUP", selfHangup);
				sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_IDLE, msg);
				// pjsua2 requires threads it did not create to be registered before they touch
				// library objects, and this runs on an executor thread.
				sipServiceHelper.registerCurrentThread();

				account.cleanCall(myLine);
			}
		}
	}

	/**
	 * Cleanup for a DISCONNECTED state, run on the executor 100 ms after onCallState sees it.
	 */
	public class DisconnectedCallTask implements Runnable {
		@Override
		public void run() {
			synchronized (SipCall.this) {
				Log.i("SipCall", "onCallState in PJSIP_INV_STATE_DISCONNECTED line:" + myLine);
				isHangupDone = true;

				// The disconnect arrived, so the 3 s fallback from hangup is no longer needed.
				cancelHangupCallTask();

				sipServiceHelper.stopBluetooth();
				stopRingTone();
				// Unlike stopRecording, this stops only the capture-device transmit before
				// deleting the recorder.
				stopRecordingDisconnected();

				Bundle msg = new Bundle();
				msg.putInt("KEY_SIP_LINE", myLine);
				msg.putString("KEY_SIP_CALLER", caller);

				msg.putString("KEY_SIP_REASON", reason);
				msg.putBoolean("KEY_SIP_SELF_HANGUP", selfHangup);
				sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_IDLE, msg);
				sipServiceHelper.registerCurrentThread();
				account.cleanCall(myLine);
			}

			// Runs outside the monitor and after cleanCall; the sound plays only when audio was
			// set up, the hangup did not come from this side (hangup, reject, transfer or busy),
			// and the account reports a single call.
			if (media_establish && !hangupByLocal) {
				if(account.onlyOneCall()) {
					playHangupByRemoteAudio();
				}
			}
		}
	}

	public SipCall(SipServiceHelper helper, SipAccount acc, int callId) {
		super(acc, callId);
		account = acc;
		sipServiceHelper = helper;
	}

	/**
	 * Records both sides into a new WAV file: the local microphone and the call's audio are both
	 * sent to the recorder, so the file holds the mix.
	 */
	public void startRecording(PhoneLineInfo lineInfo) {
		Log.i("SipCall", "startRecording ==>");
		try {
			// Any earlier recorder is deleted first, even if the method then returns because audio
			// is not yet connected.
			if (recorder != null) {
				recorder.delete();
				recorder = null;
			}

			// No audio stream yet means nothing to record; startRecording must follow
			// onCallMediaState for the recorder to be created.
			if (audioMedia == null)
				return;

			currentLineInfo = lineInfo;
			recStartTime = System.currentTimeMillis();
			recorder = new AudioMediaRecorder();
			File recordingRoot = MediaFileUtil.getRecordingRoot(sipServiceHelper.getAppContext());
			long curr = System.currentTimeMillis();
			// Named from the current time, for example rec_1700000000000.wav, inside the app's
			// recording root.
			recordingFile = new File(recordingRoot, "rec_" + curr + ".wav");
			if (!recordingFile.exists()) {
				recordingFile.createNewFile();
			}

			Log.i("SipCall", "f.getAbsolutePath()=" + recordingFile.getAbsolutePath());
			recorder.createRecorder(recordingFile.getAbsolutePath());

			AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
			if (captureDev != null)
				captureDev.startTransmit(recorder);
			audioMedia.startTransmit(recorder);

			Bundle msg = new Bundle();
			msg.putInt("KEY_SIP_LINE", myLine);
			msg.putBoolean("KEY_SIP_IS_RECORDING", true);
			sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_RECORDING, msg);

		} catch (Throwable e) {

			Log.e("SipCall", "==>" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Detaches the recorder from both audio sources without closing the file, so resumeRecording
	 * can continue into the same WAV; used while the call is on local hold.
	 */
	public void suspendRecording() {
		try {
			if (recorder == null || audioMedia == null)
				return;

			AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
			if (captureDev != null)
				captureDev.stopTransmit(recorder);
			audioMedia.stopTransmit(recorder);
		} catch (Throwable e) {
			Log.e("SipCall", "==>" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Reattaches the recorder; called from onCallMediaState each time audio becomes active, and a
	 * no-op while no recorder exists.
	 */
	public void resumeRecording() {
		try {
			if (recorder == null || audioMedia == null)
				return;

			AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
			if (captureDev != null)
				captureDev.startTransmit(recorder);
			audioMedia.startTransmit(recorder);
		} catch (Throwable e) {
			Log.e("SipCall", "==>" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Finishes recording: detaches both sources, deletes the recorder to close the WAV, announces
	 * the file, then clears the recording state.
	 */
	public void stopRecording() {
		Log.i("SipCall", "stopRecording ==>");
		try {
			// No recorder means nothing was recording; the file reference is dropped and no events
			// are sent.
			if (recorder == null) {
				if (recordingFile != null) {
					recordingFile = null;
				}
				return;
			}

			if (audioMedia == null)
				return;

			recStopTime = System.currentTimeMillis();
			AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
			if (captureDev != null)
				captureDev.stopTransmit(recorder);
			audioMedia.stopTransmit(recorder);
			recorder.delete();
			recorder = null;
			// Must run before recordingFile is cleared, since it sends the ready event only when
			// the file is non-null.
			notifyRecordingReady();
			recordingFile = null;

			Bundle msg = new Bundle();
			msg.putInt("KEY_SIP_LINE", myLine);
			msg.putBoolean("KEY_SIP_IS_RECORDING", false);
			sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_RECORDING, msg);

			currentLineInfo = null; // reset

		} catch (Throwable e) {
			Log.e("SipCall", "==>" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Variant used by DisconnectedCallTask; it keeps currentLineInfo, which notifyRecordingReady
	 * has already sent.
	 */
	public void stopRecordingDisconnected() {
		Log.i("SipCall", "stopRecordingDisconnected ==>");
		try {
			if (recorder == null) {
				if (recordingFile != null) {
					recordingFile = null;
				}
				return;
			}

			if (audioMedia == null)
				return;

			recStopTime = System.currentTimeMillis();
			AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
			if (captureDev != null)
				captureDev.stopTransmit(recorder);

			recorder.delete();
			recorder = null;
			notifyRecordingReady();
			recordingFile = null;

			Bundle msg = new Bundle();
			msg.putInt("KEY_SIP_LINE", myLine);
			msg.putBoolean("KEY_SIP_IS_RECORDING", false);
			sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_RECORDING, msg);

		} catch (Throwable e) {
			Log.e("SipCall", "==>" + e.getLocalizedMessage(), e);
		}
	}

	// Answer the call with 200 OK, with or without video.
	synchronized void answer(boolean withVideo) {
		stopRingTone();

		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		opt.setVideoCount(withVideo ? 1 : 0);

		// With no video, the disabled video stream is still included in the answer's media list
		// rather than removed.
		if (!withVideo)
			opt.setFlag(pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA);
		try {
			super.answer(prm);
		} catch (Exception e) {
			Log.e("SipCall", "answer fail", e);
		}
	}

	@Override
	public void onCallMediaEvent(OnCallMediaEventParam prm) {
		super.onCallMediaEvent(prm);
		// A format change means the remote video size may differ, so the new width and height are
		// sent to the UI.
		if (prm.getEv().getType() == pjmedia_event_type.PJMEDIA_EVENT_FMT_CHANGED) {
			try {
				sendVidSizeChanged();
			} catch (Exception e) {
				Log.i("SipCall", "ERROR:" + e.getLocalizedMessage(), e);
			}
		}
	}

	/**
	 * Reads the incoming video window's current size and sends it as SERVICE_EVENT_MEDIA_CHANGED;
	 * does nothing until onCallMediaState has created vidWin.
	 */
	private void sendVidSizeChanged() throws Exception {
		if (vidWin == null) {
			Log.w("SipCall", "vidWin is null");
			return;
		}

		VideoWindowInfo vidInfo = vidWin.getInfo();
		if (vidInfo == null) {
			Log.w("SipCall", "vidInfo is null");
			return;
		}

		Bundle msg = new Bundle();
		msg.putInt("KEY_SIP_LINE", myLine);
		msg.putLong("KEY_SIP_VIIDEO_WIDTH", vidInfo.getSize().getW());
		msg.putLong("KEY_SIP_VIIDEO_HEIGHT", vidInfo.getSize().getH());
		sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_MEDIA_CHANGED, msg);
	}

	public void switchVideoCaptureDevice() {
		try {
			CallVidSetStreamParam param = new CallVidSetStreamParam();
			// The flag is flipped before vidSetStream, so each call alternates 2, 1, 2, … starting
			// from the back camera.
			int devId = frontCamera ? BACK_CAMERA_CAPTURE_DEVICE : FRONT_CAMERA_CAPTURE_DEVICE;
			param.setCapDev(devId);

			frontCamera = !frontCamera;
			vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV, param);
		} catch (Exception e) {
			Log.e("SipCall", "Error while switching capture device", e);
		}
	}

	/**
	 * Renders incoming video onto the Surface passed under KEY_SIP_SURFACE and then reports the
	 * window size so the UI can scale it.
	 */
	public synchronized void openRemoteVideo(Bundle bundle) {
		Surface remoteSurfaceNew = bundle.getParcelable("KEY_SIP_SURFACE");
		if (vidWin == null) {
			Log.w("SipCall", "vidWin is null");
			return;
		}
		try {
			VideoWindowHandle vWH = new VideoWindowHandle();
			vWH.getHandle().setWindow(remoteSurfaceNew);
			vidWin.setWindow(vWH);
			sendVidSizeChanged();
		} catch (Exception e) {
			Log.e("SipCall", "Unable to setup Incoming Video Feed", e);
		}
	}

	/**
	 * Detaches the rendering surface by giving the window a handle whose window is null.
	 */
	public synchronized void closeRemoteVideo() {
		if (vidWin == null) {
			Log.w("SipCall", "vidWin is null");
			return;
		}
		try {
			VideoWindowHandle vWH = new VideoWindowHandle();
			vWH.getHandle().setWindow(null);
			vidWin.setWindow(vWH);
		} catch (Exception e) {
			Log.e("SipCall", "Unable to setup Incoming Video Feed", e);
		}
	}

	/**
	 * Starts the local camera preview on the Surface under KEY_SIP_SURFACE; requires prevWin from
	 * an active video stream.
	 */
	public void startVideoPreview(Bundle bundle) {
		Surface localSurfaceNew = bundle.getParcelable("KEY_SIP_SURFACE");
		if (prevWin == null) {
			Log.w("SipCall", "prevWin is null");
			return;
		}
		VideoWindowHandle vWH = new VideoWindowHandle();
		vWH.getHandle().setWindow(localSurfaceNew);
		VideoPreviewOpParam param = new VideoPreviewOpParam();
		param.setWindow(vWH);
		try {
			prevWin.start(param);
		} catch (Exception e) {
			Log.e("SipCall", "Unable to start Video Preview", e);
		}
	}

	public synchronized void stopVideoPreview() {
		if (prevWin == null) {
			Log.w("SipCall", "prevWin is null");
			return;
		}
		try {
			prevWin.stop();
		} catch (Exception e) {
			Log.e("SipCall", "Unable to stop preview video feed", e);
		}
	}

	/**
	 * Final teardown: video wrappers, ringing and pending tasks go first, then the scheduler, then
	 * the native call, so no task can touch the call after delete.
	 */
	public void cleanSelf() {
		try {
			cleanVideo();
			stopRingTone();
			cancelHangupCallTask();
			cancelRtpCheck();

			// After this, any schedule call on executorService is rejected; hangup and reject
			// catch that exception and log it.
			shutdownScheduler();
			delete();

		} catch (Throwable e) {
			Log.e("SipCall", "currentCall.delete0 fail", e);
		}
	}

	/**
	 * Waits up to 1 s for running tasks to finish, then interrupts whatever remains; an interrupt
	 * while waiting also forces shutdown and restores the thread's interrupt flag.
	 */
	public void shutdownScheduler() {
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
			}
		} catch (InterruptedException e) {
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Stops the preview before deleting both wrappers; the next active video stream creates new
	 * ones.
	 */
	private synchronized void cleanVideo() {
		stopVideoPreview();
		if (vidWin != null) {
			vidWin.delete();
			vidWin = null;
		}

		if (prevWin != null) {
			prevWin.delete();
			prevWin = null;
		}
	}

	/**
	 * Maps each invite state to its side effects; exceptions are logged so pjsua's callback thread
	 * never receives them.
	 */
	@Override
	public synchronized void onCallState(OnCallStateParam prm) {
		try { 
			CallInfo ci = getInfo();
			Log.i("SipCall", "onCallState:" + ci.getState());
			if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
				Log.i("SipCall", "NOTE: receive disconnected .........................");
				// The silence check is stopped at once, while the heavier cleanup is handed to the
				// executor rather than done inside this callback.
				cancelRtpCheck();
				if (myLine != -1) {
					executorService.schedule(new DisconnectedCallTask(), 100, TimeUnit.MILLISECONDS);
				}
			} else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
				Log.i("SipCall", "getRemOfferer?" + ci.getRemOfferer());

				// A 180 Ringing with no media gets a local ringback tone; if early media is
				// present the tone is stopped so the remote audio is heard.
				if (ci.getLastReason().equals("Ringing")) {
					if (ci.getMedia().isEmpty()) {
						playRingBack();
					} else {
						stopRingTone();
					}
				}
			} else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
				Bundle msg = new Bundle();
				msg.putInt("KEY_SIP_LINE", myLine);
				msg.putString("KEY_SIP_CALLER", caller);
				msg.putString("KEY_SIP_CALL_ID", ci.getCallIdString());
				sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_OUTGOING_CALL, msg);

			} else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
				sipServiceHelper.setAudioModeCommunication();
				stopRingTone();
			} else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
				// cancelRtpCheck first keeps a repeated CONFIRMED state from leaving two checks
				// running; the check polls every 1 s after an initial 1 s delay.
				if (account.isAutoHangupEnabled()) {
					cancelRtpCheck();
					rtpCheckFuture = executorService.scheduleWithFixedDelay(new CheckRTP(), 1000, 1000, TimeUnit.MILLISECONDS);
				}
				stopRingTone();
				sipServiceHelper.setAudioModeCommunication();

				Bundle msg = new Bundle();
				msg.putInt("KEY_SIP_LINE", myLine);
				msg.putString("KEY_SIP_CALLER", caller);
				sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_INCALL, msg);
			}
		} catch (Throwable e) {
			Log.e("SipCall", "==>" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Sends SERVICE_EVENT_RECORDING_READY with the file, start and end times and the line info
	 * saved at startRecording; nothing is sent when no file is set.
	 */
	private void notifyRecordingReady() {
		if (recordingFile != null) {
			Bundle msg = new Bundle();
			msg.putInt("KEY_SIP_LINE", myLine);
			msg.putString("KEY_SIP_CALLER", caller);
			msg.putString("KEY_SIP_REASON", reason);
			msg.putLong("KEY_REC_START_TIME", recStartTime);
			msg.putLong("KEY_REC_END_TIME", recStopTime);
			msg.putSerializable("KEY_RECORDING_FILE_PATH", recordingFile.getAbsoluteFile());
			msg.putSerializable("KEY_SIP_LINE_INFO", currentLineInfo);
			sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_RECORDING_READY, msg);
		}
	}

	/**
	 * Walks every media entry of the call and connects, holds or tears down audio and video to
	 * match each entry's status.
	 */
	@Override
	public void onCallMediaState(OnCallMediaStateParam prm) {
		try {
			CallInfo ci = null;
			try {
				ci = getInfo();
			} catch (Exception e) {
				return;
			}

			Log.i("SipCall", "getRemVideoCount():" + ci.getRemVideoCount());

			CallMediaInfoVector cmiv = ci.getMedia();
			for (int i = 0; i < cmiv.size(); i++) {
				CallMediaInfo cmi = cmiv.get(i);
				Log.i("SipCall", "onCallMediaState status:" + cmi.getStatus() + " type:" + cmi.getType());
				// Remote hold keeps audio connected the same way as active, so the local side
				// still hears any hold audio.
				if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
						&&
						(cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
								cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
					// Connect the call to sound device. When adding a stream to
					// conference, resampling will be done automatically by the conference.
					mAudioIdx = i;

					// Start transmit only if unMuted
					audioMedia = AudioMedia.typecastFromMedia(getMedia(i));

					// The microphone is connected only when not muted; if either transmit fails,
					// continue skips gains, recording and the in-call event for this entry.
					try {
						if (!isMute) {
							AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
							if (captureDev != null)
								captureDev.startTransmit(audioMedia);
						}
						audioMedia.startTransmit(sipServiceHelper.getPlaybackDevMedia());
					} catch (Exception e) {
						continue;
					}

					try {
						UserDatabase userDatabase = UserDatabase.getInstance(sipServiceHelper.getAppContext());
						String playGain = userDatabase.getPjsipPlayGain("1.0");
						String micGain = userDatabase.getPjsipMicGain("1.0");
						// Stored gains are strings defaulting to "1.0"; for example "1.5" becomes
						// 1.5f, play gain goes to the Tx level and mic gain to the Rx level,
						// matching adjustVolumnGain; a bad value is logged and levels stay as they
						// are.
						float txGain = Float.parseFloat(playGain);
						float rxGain = Float.parseFloat(micGain);
						Log.i("SipCall", "txGain:" + txGain + ", rxGain:" + rxGain);
						audioMedia.adjustTxLevel(txGain);
						audioMedia.adjustRxLevel(rxGain);
					} catch (Exception e) {
						Log.e("SipCall", "adjustTxLevel or adjustRxLevel fail", e);
					}

					sipServiceHelper.startBlueToothForRing();

					resumeRecording();
					media_establish = true;

					// Media may become active before the call is confirmed; once confirmed,
					// SERVICE_EVENT_INCALL is sent here as well as from onCallState, so it can
					// arrive more than once.
					if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
						Bundle msg = new Bundle();
						msg.putInt("KEY_SIP_LINE", myLine);
						msg.putString("KEY_SIP_CALLER", caller);
						sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_INCALL, msg);
					}
				} else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
						cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
					// do hold
					suspendRecording();

					// Only the microphone-to-call path is cut; on unhold the active branch
					// restores it unless the call is muted.
					try {
						AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
						if (captureDev != null)
							captureDev.stopTransmit(audioMedia);
					} catch (Throwable e) {
						Log.e("SipCall", "muteCall", e);
					}

					Bundle msg = new Bundle();
					msg.putInt("KEY_SIP_LINE", myLine);
					msg.putString("KEY_SIP_CALLER", caller);
					sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_HOLD, msg);
				} else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO
						&& cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
					// Each active video entry replaces both wrappers; openRemoteVideo and
					// startVideoPreview return early until these exist.
					vidWin = new VideoWindow(cmi.getVideoIncomingWindowId());
					prevWin = new VideoPreview(cmi.getVideoCapDev());
					Bundle msg = new Bundle();
					msg.putInt("KEY_SIP_LINE", myLine);
					sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_VIDEO_MEDIA, msg);
				} else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO
						&& cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
					cleanVideo();
					Bundle msg = new Bundle();
					msg.putInt("KEY_SIP_LINE", myLine);
					sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_VIDEO_HOLD, msg);
				} else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_VIDEO
						&& cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE) {
					cleanVideo();
					Bundle msg = new Bundle();
					msg.putInt("KEY_SIP_LINE", myLine);
					sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_VIDEO_NONE, msg);
				}
			}
		} catch (Throwable e) {
			Log.e("SipCall", "==>" + e.getLocalizedMessage(), e);
		}
	}

    /**
     * Plays the configured hangup sound on the playback device at level 0.8; it reaches the user
     * even though the call's own audio is gone.
     */
    public void playHangupByRemoteAudio() {
        try {
            AudioMedia serviceAudioMedia = Endpoint.instance().audDevManager().getPlaybackDevMedia();
            PjsuaAudioPlayer audioPlayer = new PjsuaAudioPlayer(serviceAudioMedia);
            audioPlayer.createPlayer(sipServiceHelper.getHangupSound(), 1);

            audioPlayer.adjustTxLevel(0.8f);
            audioPlayer.startTransmit(serviceAudioMedia);
        } catch (Exception e) {
            Log.e("SipCall", "ERROR:" + e.getMessage(), e);
        }
    }

	/**
	 * Auto-hangup check run every second while the call is confirmed: counts consecutive ticks in
	 * which no RTCP receive bytes were added while the call is bridged.
	 */
	public class CheckRTP implements Runnable {

		@Override
		public void run() {
			synchronized (SipCall.this) {
				try {
					sipServiceHelper.registerCurrentThread();

					CallInfo ci = getInfo();
					// A NULL invite state means the call is gone, so its stream statistics are not
					// read.
					if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
						Log.e("SipCall", "OOO call state is null... skip!");
						return;
					}
					Log.d("SipCall", "OOO call state is " + ci.getState());

					long rxBytes = getStreamStat(mAudioIdx).getRtcp().getRxStat().getBytes();
					// Counting happens only after bridgeCall; before that each tick stores the
					// byte count and resets the counter.
					if (mRxBytes == rxBytes && isBridged) {
						mTimeoutTimes++;
						Log.i("SipCall", "timeout:" + mTimeoutTimes);
					} else {
						mTimeoutTimes = 0;
						mRxBytes = rxBytes;
						Log.i("SipCall", "rxBytes:" + rxBytes + " isBridged:" + isBridged);
					}

					// Each tick is about 1 s, so with a timeout of 30 the call ends after 30
					// unchanged readings; cancelRtpCheck stops further ticks before hangup.
					if (mTimeoutTimes >= account.getAutoHangupTimeoutSec()) {
						cancelRtpCheck();
						hangup();
					}
				} catch (Throwable e) {
					Log.e("SipCall", "CheckRTP fail", e);
				}
			}
		}
	}

	/**
	 * Index of the audio media entry, set in onCallMediaState and used by CheckRTP to read its
	 * stream statistics.
	 */
	private int mAudioIdx = 0;
	private int mTimeoutTimes = 0;
	private long mRxBytes = 0;
	/**
	 * Set by bridgeCall; enables silence counting in CheckRTP.
	 */
	private boolean isBridged = false;
	/**
	 * Unlike selfHangup, this is also set by noAvailableLine and by transfers; it suppresses the
	 * remote-hangup sound.
	 */
	private boolean hangupByLocal = false;

	private ScheduledFuture<?> ringTaskFuture;
	private ScheduledFuture<?> rtpCheckFuture;
	private ScheduledFuture<?> hangupCheckFuture;
	/**
	 * Shared by the ringtone restart, the RTP check and both cleanup tasks; cleanSelf shuts it
	 * down.
	 */
	private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);

	void hangup1() {
		hangup();
	}

	void hangup2() {
		hangup();
	}

	void hangup3() {
		hangup();
	}

	/**
	 * Sends 603 Decline to end the call and arms a 3 s cleanup fallback; repeated calls after the
	 * first are ignored.
	 */
	private synchronized void hangup() {
		if (selfHangup || isHangupDone) {
			Log.w("SipCall", "hangup skip -- ");
			return;
		}

		Log.i("SipCall", "hangup start -- ");
		// Both flags are set before the request, so a second hangup is skipped even if this one
		// throws.
		hangupByLocal = true; 
    	selfHangup = true;
		try {
			cancelRtpCheck();

			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
			super.hangup(prm);

			cancelHangupCallTask();
			// Any earlier fallback is cancelled first so only one HangupCleanUpTask is pending.
			hangupCheckFuture = executorService.schedule(new HangupCleanUpTask(), 3000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e("SipCall", "hangup fail", e);
		}
		Log.i("SipCall", "hangup end -- ");
	}

	/**
	 * Marks the call as bridged so CheckRTP starts counting silent seconds.
	 */
	synchronized void bridgeCall() {
		isBridged = true;
	}

	// Reject the call with 603 Decline
	synchronized void reject() {
		// Same flow as hangup but also stops ringing; used for a call not yet answered.
		if (selfHangup || isHangupDone) {
			Log.w("SipCall", "reject skip -- ");
			return;
		}

		Log.i("SipCall", "reject start -- ");
		hangupByLocal = true; 
    	selfHangup = true;
		try {
			cancelRtpCheck();
			stopRingTone();

			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
			super.hangup(prm);

			hangupCheckFuture = executorService.schedule(new HangupCleanUpTask(), 3000, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e("SipCall", "reject fail", e);
		}
		Log.i("SipCall", "reject end -- ");
	}

	/**
	 * Ends the call with 486 Busy Here; it does not set selfHangup or schedule the 3 s fallback,
	 * so cleanup waits for the DISCONNECTED state.
	 */
	synchronized void noAvailableLine() {
		// If there are no available call slots, we don't want to make the call.
		Log.i("SipCall", "noAvailableLine start -- ");
		try {
			hangupByLocal = true;
			CallOpParam op = new CallOpParam();
			op.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
			super.hangup(op);
		} catch (Throwable e) {
			Log.e("SipCall", "noAvailableLine fail", e);
		}
		Log.i("SipCall", "noAvailableLine end -- ");
	}

	// Hold the call
	void holdCall() {
		// Puts the call on hold using default call settings, asking pjsua to update the Contact
		// header as well.
		CallOpParam param = new CallOpParam(true);
		param.setOptions(pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT);
		try {
			super.setHold(param);
		} catch (Exception e) {
			Log.e("SipCall", "holdCall fail", e);
		}
	}

	/**
	 * Re-INVITE offering one audio and one video stream; disableVideoCall offers zero video.
	 */
	void enableVideoCall() {
		try {
			CallOpParam param = new CallOpParam();
			CallSetting opt = param.getOpt();
			opt.setAudioCount(1);
			opt.setVideoCount(1);
			opt.setFlag(pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT);
			super.reinvite(param);
		} catch (Exception e) {
			Log.e("SipCall", "xxCall fail", e);
		}
	}

	void reinvite() {
		try {
			CallOpParam param = new CallOpParam(true);
			CallSetting opt = param.getOpt();
			// Asks pjsua to reinitialize the call's media in this re-INVITE.
			opt.setFlag(pjsua_call_flag.PJSUA_CALL_REINIT_MEDIA);
			super.reinvite(param);
		} catch (Exception e) {
			Log.e("SipCall", "xxCall fail", e);
		}
	}

	void sendKeyFrame() {
		try {
			CallVidSetStreamParam param = new CallVidSetStreamParam();
			vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_SEND_KEYFRAME, param);
		} catch (Exception e) {
			Log.e("SipCall", "xxCall fail", e);
		}
	}

	void disableVideoCall() {
		try {
			CallOpParam param = new CallOpParam();
			CallSetting opt = param.getOpt();
			opt.setAudioCount(1);
			opt.setVideoCount(0);
			opt.setFlag(pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT);
			super.reinvite(param);
		} catch (Exception e) {
			Log.e("SipCall", "xxCall fail", e);
		}
	}

	// Unhold the call
	void unHoldCall(boolean hasVideo) {
		// Re-INVITE with the unhold flag; hasVideo decides whether a video stream is offered
		// again.
		try {
			CallOpParam param = new CallOpParam();
			CallSetting opt = param.getOpt();
			opt.setAudioCount(1);
			opt.setVideoCount(hasVideo ? 1 : 0);
			opt.setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD);
			super.reinvite(param);
		} catch (Exception e) {
			Log.e("SipCall", "unholdCall fail", e);
		}
	}

	private void cancelRingTask() {
		if (ringTaskFuture != null) {
			boolean result = ringTaskFuture.cancel(true);
			Log.i("SipCall", "ringTaskFuture cancelled: " + result);
			ringTaskFuture = null;
		}
	}

	private void cancelHangupCallTask() {
		if (hangupCheckFuture != null) {
			boolean result = hangupCheckFuture.cancel(true);
			Log.i("SipCall", "hangupCheckFuture cancelled: " + result);
			hangupCheckFuture = null;
		}
	}

	/**
	 * cancel(false) lets CheckRTP cancel itself from inside run without interrupting its own
	 * thread.
	 */
	private void cancelRtpCheck() {
		if (rtpCheckFuture != null) {
			boolean result = rtpCheckFuture.cancel(false); // do not interrupt a running CheckRTP
			Log.i("SipCall", "rtpCheckFuture cancelled: " + result);
			rtpCheckFuture = null;
		}
	}

	/**
	 * Plays a local ringback tone for an outgoing call; any earlier tone, ringtone or vibration is
	 * stopped first.
	 */
	synchronized void playRingBack() {
		stopRingTone();

		sipServiceHelper.setAudioModeCommunication();

		sipServiceHelper.startBlueToothForRing();

		AudioManager audioManager = (AudioManager) sipServiceHelper.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		// If the voice-call volume is 0 the tone uses the music stream instead, so it is still
		// heard; 100 is the generator's maximum volume.
		int streamType = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
		dialRing = new ToneGenerator(streamType, 100);
		dialRing.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	/**
	 * Sends 180 Ringing without any local ringing; skipped once cleanup has run.
	 */
	synchronized void preAutoAnswer() {
		if (isHangupDone) {
			return;
		}

		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING); //180
		try {
			super.answer(prm);

		} catch (Exception e) {
			Log.e("SipCall", "call.answer ring fail", e);
		}
	}

	/**
	 * Sends 180 Ringing and rings locally with the ringtone and, if enabled, vibration; skipped
	 * once cleanup has run.
	 */
	synchronized void playRingTone() {
		if (isHangupDone) {
			return;
		}

		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
		try {
			super.answer(prm);
		} catch (Exception e) {
			Log.e("SipCall", "call.answer ring fail", e);
		}

		AudioManager audioManager = (AudioManager) sipServiceHelper.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_RINGTONE);
		stopRingTone();

		Context context = sipServiceHelper.getAppContext();
		int volumnMode = audioManager.getRingerMode();

		sipServiceHelper.startBlueToothForRing();
		String ringSound = UserDatabaseManager.getRingSound(context);

		Uri uri = null;
		// With no stored sound, the default ringtone is used only if one is actually set;
		// otherwise uri stays null and no ringtone plays.
		if (StringUtils.isBlank(ringSound)) {
			Uri actualDefaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
			if (actualDefaultRingtoneUri != null)
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		} else {
			uri = Uri.parse(ringSound);
		}

		if (uri != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				if (ringTonePlayerNew != null && ringTonePlayerNew.isPlaying()) {
				} else {
					ringTonePlayerNew = RingtoneManager.getRingtone(context, uri);
					ringTonePlayerNew.setLooping(true);
					ringTonePlayerNew.play();
				}
			} else {
				if (ringTonePlayerNew != null && ringTonePlayerNew.isPlaying()) {
				} else {
					ringTonePlayerNew = RingtoneManager.getRingtone(context, uri);
					ringTonePlayerNew.play();

					// Looping is unavailable before API 28, so restart the ringtone periodically
					cancelRingTask();
					// Restarts the ringtone within 500 ms of it ending, for example a 3 s tone
					// replays at about 3.0–3.5 s, until stopRingTone cancels the task.
					ringTaskFuture = executorService.scheduleAtFixedRate(() -> {
						synchronized (SipCall.this) {
							if (ringTonePlayerNew != null && ringTonePlayerNew.isPlaying() == false) {
								ringTonePlayerNew.play();
							}
						}
					}, 500, 500, TimeUnit.MILLISECONDS);
				}
			}
		}

		// Vibration applies in normal and vibrate ringer modes, never in silent, and only when the
		// user setting is on.
		boolean noVibrateForRingMode = (volumnMode == AudioManager.RINGER_MODE_NORMAL || volumnMode == AudioManager.RINGER_MODE_VIBRATE);
		if (noVibrateForRingMode && UserDatabaseManager.isRingVibrationOn(context)) {
			if (v == null) {
				v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			}
			if (v != null && v.hasVibrator()) {
				v.vibrate(vibratePattern, 1);
			} else {
				v = null;
			}
		}
	}

	/**
	 * Stops every ringing source this call may have started: vibration, the restart task, the
	 * ringtone and the ringback tone generator; each is cleared so repeated calls are harmless.
	 */
	synchronized void stopRingTone() { 
		Log.i("SipCall", "stopRingTone -- ");
		if (v != null) {
			v.cancel();
			v = null;
		}

		// Cancelled before the ringtone is cleared so the repeating task is not left running every
		// 500 ms.
		cancelRingTask();

		if (ringTonePlayerNew != null) {
			ringTonePlayerNew.stop();
			ringTonePlayerNew = null;
		}

		if (dialRing != null) {
			dialRing.stopTone();
			dialRing.release();
			dialRing = null;
		}
	}

	/**
	 * Mutes by cutting the microphone-to-call transmit; the flag and SERVICE_EVENT_MUTE are set
	 * even if audio is not yet connected or the stop fails.
	 */
	void muteCall() {
		if (isMute) {
			return;
		}

		try {
			// Disconnect sound device
			if (audioMedia != null) {
				AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
				if (captureDev != null)
					captureDev.stopTransmit(audioMedia);
			}
		} catch (Exception e) {
			Log.e("SipCall", "muteCall", e);
		}

		// onCallMediaState reads this flag, so a call muted before media starts stays muted when
		// audio connects.
		isMute = true;
		Bundle msg = new Bundle();
		msg.putInt("KEY_SIP_LINE", myLine);
		msg.putBoolean("KEY_SIP_IS_MUTE", isMute);
		sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_MUTE, msg);
	}

	/**
	 * Reconnects the microphone to the call and reports the new state; a no-op when not muted.
	 */
	void unMuteCall() {
		if (!isMute) {
			return;
		}

		try {
			// Connect sound device
			if (audioMedia != null) {
				AudioMedia captureDev = sipServiceHelper.getCaptureDevMedia();
				if (captureDev != null)
					captureDev.startTransmit(audioMedia);
			}
		} catch (Exception e) {
			Log.e("SipCall", "unMuteCall", e);
		}

		isMute = false;
		Bundle msg = new Bundle();
		msg.putInt("KEY_SIP_LINE", myLine);
		msg.putBoolean("KEY_SIP_IS_MUTE", isMute);
		sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_MUTE, msg);
	}

	// Send DTMF
	void sendDTMF(String dtmf) {
		try {
			super.dialDtmf(dtmf);
		} catch (Exception e) {
			Log.e("SipCall", "sendDTMF", e);
		}
	}

	/**
	 * Attended transfer: replaces call c with this one; hangupByLocal keeps the remote-hangup
	 * sound from playing when the transfer ends this call.
	 */
	void transferReplaceCall(Call c) {
		try {
			hangupByLocal = true;
			super.xferReplaces(c, new CallOpParam());
		} catch (Throwable e) {
			Log.e("SipCall", "transferCall", e);
		}
	}

	/**
	 * Blind transfer to dest; hangupByLocal is set for the same reason as in transferReplaceCall.
	 */
	void transferCall(String dest) {
		try {
			hangupByLocal = true;
			super.xfer(dest, new CallOpParam());
		} catch (Exception e) {
			Log.e("SipCall", "transferCall", e); 
		}
	}

	/**
	 * Applies a live gain change: play gain sets the Tx level, mic gain the Rx level; an unknown
	 * key or a value of 0 or less changes nothing, and a missing value means 1.0.
	 */
	void adjustVolumnGain(Bundle data) {
		if (audioMedia == null) {
			return;
		}

		try {
			String key = data.getString("KEY_VOLUMN_GAIN_TYPE");
			float value = data.getFloat("KEY_VOLUMN_GAIN_VALUE", 1.0f);
			if ("SIP_AUDIO_PLAY_GAIN".equals(key)) {
				if (value > 0) {
					audioMedia.adjustTxLevel(value);
					return;
				}
			} else if ("SIP_AUDIO_MIC_GAIN".equals(key)) {
				if (value > 0) {
					audioMedia.adjustRxLevel(value);
					return;
				}
			}
		} catch (Exception e) {
			Log.e("SipCall", "adjustVolumnGain fail", e);
		}
	}

	public int getMyLine() {
		return myLine;
	}

	public void setMyLine(int myLine) {
		this.myLine = myLine;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
