/*
 * Holds the mutable state of one phone line: a numeric line id and its CallState, which starts at
 * IDLE. It also carries mute, recording, first-time-in-call and bridged flags, plus the line's
 * PhoneLineInfo and SIP call id. It holds no logic, and every field is read and written only
 * through plain getters and setters.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.phone.CallState;

public class CallLine {
    private int lineId;
    /**
     * Nothing in this class moves the state, so callers own every transition away from IDLE.
     */
    private CallState state = CallState.IDLE;

    /**
     * All four flags start false and change only when a caller sets them.
     */
    private boolean isMute = false;
    private boolean isRecordingFlag = false;
    private boolean firstTimeInCall = false;
    private boolean isBridged = false;
    /**
     * Stays null until setLineInfo is called.
     */
    private PhoneLineInfo lineInfo;
    /**
     * Stays null until setSipCallId is called, so readers must allow for a line with no SIP call
     * yet.
     */
    private String sipCallId;
    
    public CallLine(int lineId) {
        this.lineId = lineId;
    }

    public int getLineId() {
        return lineId;
    }

    public void setLineId(int lineId) {
        this.lineId = lineId;
    }

    public CallState getState() {
        return state;
    }

    public void setState(CallState state) {
        this.state = state;
    }

    public PhoneLineInfo getLineInfo() {
        return lineInfo;
    }

    public void setLineInfo(PhoneLineInfo lineInfo) {
        this.lineInfo = lineInfo;
    }

    public boolean isRecordingFlag() {
        return isRecordingFlag;
    }

    public void setRecordingFlag(boolean isRecordingFlag) {
        this.isRecordingFlag = isRecordingFlag;
    }

    public boolean isMute() {
        return isMute;
    }

    public boolean isFirstTimeInCall() {
        return firstTimeInCall;
    }

    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    public void setFirstTimeInCall(boolean firstTimeInCall) {
        this.firstTimeInCall = firstTimeInCall;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
    }

    public boolean isBridged() {
        return isBridged;
    }

    public void setBridged(boolean isBriged) {
        this.isBridged = isBriged;
    }
}
