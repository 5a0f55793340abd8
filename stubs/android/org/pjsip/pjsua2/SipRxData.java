// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

/** The network's part: a test sets the received message; info is its first line. */
public class SipRxData {
    private String wholeMsg;

    public String getInfo() {
        return wholeMsg.split("\r?\n", 2)[0];
    }

    public String getWholeMsg() {
        return wholeMsg;
    }

    public void setWholeMsg(String wholeMsg) {
        this.wholeMsg = wholeMsg;
    }
}
