// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class CallInfo {
    int state;
    String lastReason;
    String callIdString;
    boolean remOfferer;
    final CallMediaInfoVector media = new CallMediaInfoVector();

    public int getState() {
        return state;
    }

    public String getLastReason() {
        return lastReason;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public boolean getRemOfferer() {
        return remOfferer;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }

    /**
     * Always 0 here; pjsua2 reports the video count of the remote offer.
     */
    public long getRemVideoCount() {
        return 0;
    }
}
