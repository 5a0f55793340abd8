/*
 * Reports a recording change on a phone line by line number and recording flag; unset they read 0
 * and false.
 */
package com.torbeto.mobile.ezuc.event;

public class PhoneRecordingEvent {
    private int line;
    private boolean recording;

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }
}
