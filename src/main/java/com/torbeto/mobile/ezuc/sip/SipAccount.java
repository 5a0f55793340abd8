package com.torbeto.mobile.ezuc.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;

import org.apache.commons.lang3.StringUtils;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipRxData;
import org.pjsip.pjsua2.pjsip_inv_state;

public class SipAccount extends Account {

    private static final String TAG = "SipAccount";

    private final SipServiceHelper sipServiceHelper;
    private final String makeCallSuffix;
    /**
     * Call slots indexed by line number, where null means the line is free. The constructor fixes
     * the length at 2, so a line outside 0..1 throws ArrayIndexOutOfBoundsException in any
     * per-line method.
     */
    private final SipCall[] currentCall;
    /**
     * Read and written only through getAccCfg and setAccCfg; modifyAcc hands its argument to the
     * library without storing it here.
     */
    private AccountConfig accCfg;

    /**
     * Time of the previous registration callback. onRegState logs the whole seconds since it, e.g.
     * callbacks 3,600,500 ms apart log 3600, and then moves it to the current time.
     */
    private long lastSystemTime = System.currentTimeMillis();

    /**
     * Auto-hangup settings given at construction and changeable later through the setters at the
     * end of the class.
     */
    private boolean autoHangupEnabled;
    private int autoHangupTimeoutSec;

    /**
     * Counts the occupied slots and returns true for zero or one, so with no calls at all the
     * result is still true.
     */
    public boolean onlyOneCall() {
        int count = 0;
        for (SipCall sipCall : currentCall) {
            if (sipCall != null) {
                count++;
            }
        }
        return count <= 1;
    }

    /**
     * makeCallSuffix is appended by getSipNum to every number dialed or blind-transferred from
     * this account.
     */
    public SipAccount(SipServiceHelper sipServiceHelper, String makeCallSuffix, AccountConfig accCfg, boolean autoHangupEnabled, int autoHangupTimeoutSec) {
        this.sipServiceHelper = sipServiceHelper;
        this.makeCallSuffix = makeCallSuffix;
        this.currentCall = new SipCall[2];
        this.accCfg = accCfg;
        this.autoHangupEnabled = autoHangupEnabled;
        this.autoHangupTimeoutSec = autoHangupTimeoutSec;
    }

    /**
     * Account.modify throws a checked exception; it is rethrown unchanged inside a
     * RuntimeException so callers need no throws clause.
     */
    public void modifyAcc(AccountConfig accCfg) {
        try {
            modify(accCfg);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like each per-line command below it, this looks the call up by slot and returns quietly when
     * the line is empty.
     */
    public void reinvite(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "reinvite call:" + currentCall[line]);
            currentCall[line].reinvite();
            Log.i(TAG, "reinvite call:" + currentCall[line] + " done!");
        }
    }

    public void answerCall(int line, boolean hasVideo) {
        if (currentCall[line] != null) {
            Log.i(TAG, "answerCall call:" + currentCall[line]);
            currentCall[line].answer(hasVideo);
            Log.i(TAG, "answerCall call:" + currentCall[line] + " done!");
        }
    }

    /**
     * Reads the call state first and skips the hangup when the call is already DISCONNECTED. An
     * exception from getInfo or the hangup is logged rather than thrown, because the underlying
     * call may already be gone. The slot stays filled; only cleanCall empties it.
     */
    void hangupCall1(int line) {
        SipCall sipCall = currentCall[line];
        if (sipCall != null) {
            Log.w(TAG, "hangupCall call 1:" + currentCall[line]);
            try {
                CallInfo callInfo = sipCall.getInfo();
                Log.i(TAG, "hangup & call state:" + callInfo.getState());
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    sipCall.hangup1();
                }
            } catch (Exception e) {
                Log.w("Call already invalid: " + e.getMessage(), e);
            }
            Log.w(TAG, "hangupCall call 1:" + sipCall + " done!");
        }
    }

    /**
     * Same state check and error handling as hangupCall1, but ends the call with hangup2.
     */
    void hangupCall2(int line) {
        SipCall sipCall = currentCall[line];
        if (sipCall != null) {
            Log.w(TAG, "hangupCall call 2:" + currentCall[line]);
            try {
                CallInfo callInfo = sipCall.getInfo();
                Log.i(TAG, "hangup & call state:" + callInfo.getState());
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    sipCall.hangup2();
                }
            } catch (Exception e) {
                Log.w("Call already invalid: " + e.getMessage(), e);
            }
            Log.w(TAG, "hangupCall call 2:" + sipCall + " done!");
        }
    }

    /**
     * Same state check and error handling again, ending the call with hangup3.
     */
    void hangupCall3(int line) {
        SipCall sipCall = currentCall[line];
        if (sipCall != null) {
            Log.w(TAG, "hangupCall call 3:" + currentCall[line]);
            try {
                CallInfo callInfo = sipCall.getInfo();
                Log.i(TAG, "hangup & call state:" + callInfo.getState());
                if (callInfo.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    sipCall.hangup3();
                }
            } catch (Exception e) {
                Log.w("Call already invalid: " + e.getMessage(), e);
            }
            Log.w(TAG, "hangupCall call 3:" + sipCall + " done!");
        }
    }

    public void rejectCall(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "rejectCall call:" + currentCall[line]);
            currentCall[line].reject();
            Log.i(TAG, "rejectCall call:" + currentCall[line] + " done!");
        }
    }

    public void bridgeCall(int line) {
        if (currentCall[line] != null) {
            Log.w(TAG, "bridgeCall call:" + currentCall[line]);
            currentCall[line].bridgeCall();
            Log.w(TAG, "bridgeCall call:" + currentCall[line] + " done!");
        }
    }

    public void sendDTMF(int line, String dtmf) {
        if (currentCall[line] != null) {
            Log.i(TAG, "sendDTMF call:" + currentCall[line] + ", dtmf:"+dtmf);
            currentCall[line].sendDTMF(dtmf);
            Log.i(TAG, "sendDTMF call:" + currentCall[line] + ", dtmf:"+dtmf+" done!");
        }
    }

    public void holdCall(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "holdCall call:" + currentCall[line]);
            currentCall[line].holdCall();
            Log.i(TAG, "holdCall call:" + currentCall[line] + " done!");
        }
    }

    public void unHoldCall(int line, boolean isRemoteHolding) {
        if (currentCall[line] != null) {
            Log.i(TAG, "unHoldCall call:" + currentCall[line]);
            currentCall[line].unHoldCall(isRemoteHolding);
            Log.i(TAG, "unHoldCall call:" + currentCall[line] + " done!");
        }
    }

    /**
     * The target is expanded into a SIP URI, e.g. "1002" becomes "sip:1002" followed by
     * makeCallSuffix.
     */
    public void transferCall(int line, String transferTargetCall) {
        if (currentCall[line] != null) {
            Log.i(TAG, "transferCall call:" + currentCall[line]);
            currentCall[line].transferCall(getSipNum(transferTargetCall));
            Log.i(TAG, "transferCall call:" + currentCall[line] + " done!");
        }
    }

    /**
     * The second argument is a slot index, not a number: the call in that slot, which may be null,
     * is passed to the call on the first line.
     */
    public void transferReplaceCall(int line, int transferReplaceTargetCall) {
        if (currentCall[line] != null) {
            Log.w(TAG, "transferCall call:" + currentCall[line]);
            currentCall[line].transferReplaceCall(currentCall[transferReplaceTargetCall]);
            Log.w(TAG, "transferCall call:" + currentCall[line] + " done!");
        }
    }

    public void muteCall(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "muteCall call:" + currentCall[line]);
            currentCall[line].muteCall();
            Log.i(TAG, "muteCall call:" + currentCall[line] + " done!");
        }
    }

    public void unMuteCall(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "unMuteCall call:" + currentCall[line]);
            currentCall[line].unMuteCall();
            Log.i(TAG, "unMuteCall call:" + currentCall[line] + " done!");
        }
    }

    public void preAutoAnswer(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "preAutoAnswer call:" + currentCall[line]);
            currentCall[line].preAutoAnswer();
            Log.i(TAG, "preAutoAnswer call:" + currentCall[line] + " done!");
        }
    }

    public void playRingTone(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "playRingTone call:" + currentCall[line]);
            currentCall[line].playRingTone();
            Log.i(TAG, "playRingTone call:" + currentCall[line] + " done!");
        }
    }

    public void stopRingTone(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "stopRingTone call:" + currentCall[line]);
            currentCall[line].stopRingTone();
            Log.i(TAG, "stopRingTone call:" + currentCall[line] + " done!");
        }
    }

    public void adjustVolumnGain(int line, Bundle bundle) {
        if (currentCall[line] != null) {
            Log.i(TAG, "adjustVolumnGain call:" + currentCall[line]);
            currentCall[line].adjustVolumnGain(bundle);
            Log.i(TAG, "adjustVolumnGain call:" + currentCall[line] + " done!");
        }
    }

    public void startRecording(int line, PhoneLineInfo phoneLineInfo) {
        if (currentCall[line] != null) {
            Log.i(TAG, "startRecording call:" + currentCall[line]);
            currentCall[line].startRecording(phoneLineInfo);
            Log.i(TAG, "startRecording call:" + currentCall[line] + " done!");
        }
    }

    public void stopRecording(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "stopRecording call:" + currentCall[line]);
            currentCall[line].stopRecording();
            Log.i(TAG, "stopRecording call:" + currentCall[line] + " done!");
        }
    }

    public void checkSipMsg(String msg) {
        // SIP reason header
        if (currentCall[0] != null && msg.contains("Reason")) {
            // store the reason on the current call
            String reason = SipUtils.getHeaderData(msg, "Reason");
            currentCall[0].setReason(reason);
        }
    }

    /**
     * Whatever call occupies the line is cleaned first, so dialing on a busy line ends the call
     * that was there. empId and contactId use -1 for "absent". Any failure is caught, the line is
     * cleaned again and the error logged, so the caller never sees an exception.
     */
    public void makeCall(int line, String uri, String delayDtmf, boolean hasVideo, long empId, long contactId) {
        // clean call first
        cleanCall(line);

        try {
            // make a call
            SipCall sipCall = new SipCall(sipServiceHelper, this, -1);
            sipCall.setMyLine(line);
            sipCall.setCaller(getSipNum(uri));

            // call options
            CallOpParam callOpParam = new CallOpParam();
            SipHeaderVector headers = new SipHeaderVector();
            if (empId != -1) {
                SipHeader hCustom = new SipHeader();
                hCustom.setHName("ucEmpId");
                hCustom.setHValue(String.valueOf(empId));
                headers.add(hCustom);
            }
            if (contactId != -1) {
                SipHeader hCustom = new SipHeader();
                hCustom.setHName("ucContactId");
                hCustom.setHValue(String.valueOf(contactId));
                headers.add(hCustom);
            }
            // A null, empty or whitespace-only delayDtmf adds no header.
            if (StringUtils.isNotBlank(delayDtmf)) {
                SipHeader hCustom = new SipHeader();
                hCustom.setHName("delayDtmf");
                hCustom.setHValue(delayDtmf);
                headers.add(hCustom);
            }
            // Headers are attached only when at least one of the three custom headers was added.
            if (!headers.isEmpty()) {
                callOpParam.getTxOption().setHeaders(headers);
            }

            CallSetting callSetting = callOpParam.getOpt();
            // One audio stream always; one video stream only when hasVideo is true, otherwise
            // zero.
            callSetting.setAudioCount(1L);
            callSetting.setVideoCount(hasVideo ? 1L : 0L);

            // The slot is filled before dialing so the call can be reached through this account
            // while makeCall runs; if makeCall throws, the catch block empties the slot again.
            currentCall[line] = sipCall;
            // make this call
            sipCall.makeCall(sipCall.getCaller(), callOpParam);
            currentCall[line] = sipCall;
        } catch (Exception e) {
            cleanCall(line);
            Log.e("SipPhoneService", "make call fail", e);
        }
    }

    private String getSipNum(String num) {
        return "sip:" + num + makeCallSuffix;
    }

    /**
     * Calls cleanSelf on the old call and nulls the slot. The audio-mode reset depends only on
     * both slots being empty afterwards, so it also runs when this slot was already empty.
     */
    public void cleanCall(int line) {
        if (currentCall != null) {
            SipCall oldCall = currentCall[line];
            if (oldCall != null) {
                oldCall.cleanSelf();
                currentCall[line] = null;
            }
            if (currentCall[0] == null && currentCall[1] == null) {
                AudioManager audioManager = (AudioManager) sipServiceHelper.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }

    public void cleanAllCall() {
        // clean call first
        cleanCall(0);
        cleanCall(1);
    }

    public boolean hasCurrentCall(int line) {
        return currentCall[line] != null;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        try {
            long now = System.currentTimeMillis();
            Log.i(TAG, "onRegState id:" + getId() + ", status:" + prm.getStatus() + ", code:" + prm.getCode() + ", reason:" + prm.getReason() + ", expiration:" + prm.getExpiration() + ", last:" + (now - lastSystemTime) / 1000);

            // An expiration of 0 is reported as UNREG_STATE; any other expiration as REG_STATE.
            // Both events carry the status code and reason text.
            if (prm.getExpiration() == 0) {
                // unregister
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_STATUS_CODE", prm.getCode());
                bundle.putString("KEY_SIP_REASON", prm.getReason());
                sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_UNREG_STATE, bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_SIP_STATUS_CODE", prm.getCode());
                bundle.putString("KEY_SIP_REASON", prm.getReason());
                sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_REG_STATE, bundle);
            }
            lastSystemTime = now;
        } catch (Throwable throwable) {
            Log.e("SipPhoneService", "==>" + throwable.getLocalizedMessage(), throwable);
        }
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        try {
            // The SipCall is created before the busy check because it is needed to send the
            // refusal. It is deleted in the finally block whether or not the refusal succeeds.
            SipCall call = new SipCall(sipServiceHelper, this, prm.getCallId());
            if (currentCall[0] != null) {
                try {
                    call.noAvailableLine();
                } catch (Exception e) {
                    Log.e(TAG, "Reject call failed: " + e.getMessage());
                } finally {
                    call.delete();
                }
                return;
            }

            cleanCall(0);

            SipRxData rdata = prm.getRdata();
            Log.i(TAG, "info:" + rdata.getInfo());
            Log.i(TAG, "WholeMsg: " + rdata.getWholeMsg());

            String wholeMsg = rdata.getWholeMsg();
            // Each value comes from the raw message text. BL_INFO is always put in the bundle,
            // while the rule and pattern values are put only when they are non-blank.
            String blInfo = SipUtils.getHeaderData(wholeMsg, "BL_INFO");
            String blRuleInfo = SipUtils.getHeaderData(wholeMsg, "BL_RULE_INFO");
            String blCalleePattern = SipUtils.getHeaderData(wholeMsg, "BL_PATTERN");

            call.setMyLine(0);
            // The caller is the raw From header value and is not passed through getSipNum, unlike
            // the caller of an outgoing call.
            String caller = SipUtils.getHeaderData(wholeMsg, "From");
            call.setCaller(caller);

            CallInfo info = call.getInfo();

            Log.i(TAG, "getRemVideoCount():" + info.getRemVideoCount());

            // The slot is filled before the event is sent, so a command that responds to it, such
            // as answerCall(0), finds the call.
            currentCall[0] = call;
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_SIP_LINE", call.getMyLine());
            bundle.putString("KEY_SIP_CALLER", call.getCaller());
            bundle.putString("KEY_SIP_BL_INFO", blInfo);
            if (StringUtils.isNotBlank(blRuleInfo)) {
                bundle.putString("KEY_SIP_BL_RULE_INFO", blRuleInfo);
            }
            if (StringUtils.isNotBlank(blCalleePattern)) {
                bundle.putString("KEY_SIP_BL_PATTERN", blCalleePattern);
            }
            // video
            bundle.putLong("KEY_SIP_VIDEO_COUNT", info.getRemVideoCount());
            bundle.putString("KEY_SIP_CALL_ID", info.getCallIdString());
            sipServiceHelper.sendMessageToMain(SipConstants.SERVICE_EVENT_INCOMING_CALL, bundle);
        } catch (Throwable throwable) {
            Log.e(TAG, "==>" + throwable.getLocalizedMessage(), throwable);
        }
    }

    public AccountConfig getAccCfg() {
        return accCfg;
    }

    public void setAccCfg(AccountConfig accCfg) {
        this.accCfg = accCfg;
    }

    public void openRemoteVideo(int line, Bundle bundle) {
        if (currentCall[line] != null) {
            Log.i(TAG, "openRemoteVideo call:" + currentCall[line]);
            currentCall[line].openRemoteVideo(bundle);
            Log.i(TAG, "openRemoteVideo call:" + currentCall[line] + " done!");
        }
    }

    public void closeRemoteVideo(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "closeRemoteVideo call:" + currentCall[line]);
            currentCall[line].closeRemoteVideo();
            Log.i(TAG, "closeRemoteVideo call:" + currentCall[line] + " done!");
        }
    }

    public void switchVideoCaptureDevice(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "switchVideoCaptureDevice call:" + currentCall[line]);
            currentCall[line].switchVideoCaptureDevice();
            Log.i(TAG, "switchVideoCaptureDevice call:" + currentCall[line] + " done!");
        }
    }

    public void enableVideoCall(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "enableVideoCall call:" + currentCall[line]);
            currentCall[line].enableVideoCall();
            Log.i(TAG, "enableVideoCall call:" + currentCall[line] + " done!");
        }
    }

    public void disableVideoCall(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "disableVideoCall call:" + currentCall[line]);
            currentCall[line].disableVideoCall();
            Log.i(TAG, "disableVideoCall call:" + currentCall[line] + " done!");
        }
    }

    public void sendKeyFrame(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "sendKeyFrame call:" + currentCall[line]);
            currentCall[line].sendKeyFrame();
            Log.i(TAG, "sendKeyFrame call:" + currentCall[line] + " done!");
        }
    }

    public void startVideoPreview(int line, Bundle bundle) {
        if (currentCall[line] != null) {
            Log.i(TAG, "startVideoPreview call:" + currentCall[line]);
            currentCall[line].startVideoPreview(bundle);
            Log.i(TAG, "startVideoPreview call:" + currentCall[line] + " done!");
        }
    }

    public void stopVideoPreview(int line) {
        if (currentCall[line] != null) {
            Log.i(TAG, "stopVideoPreview call:" + currentCall[line]);
            currentCall[line].stopVideoPreview();
            Log.i(TAG, "stopVideoPreview call:" + currentCall[line] + " done!");
        }
    }

    public boolean isAutoHangupEnabled() {
        return autoHangupEnabled;
    }

    public void setAutoHangupEnabled(boolean autoHangupEnabled) {
        this.autoHangupEnabled = autoHangupEnabled;
    }

    public int getAutoHangupTimeoutSec() {
        return autoHangupTimeoutSec;
    }

    public void setAutoHangupTimeoutSec(int autoHangupTimeoutSec) {
        this.autoHangupTimeoutSec = autoHangupTimeoutSec;
    }

}
