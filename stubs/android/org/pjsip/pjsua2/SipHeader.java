// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class SipHeader {
    private String hName;
    private String hValue;

    public void setHName(String hName) {
        this.hName = hName;
    }

    public void setHValue(String hValue) {
        this.hValue = hValue;
    }
}
