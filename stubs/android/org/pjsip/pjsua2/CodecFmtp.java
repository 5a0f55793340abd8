// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class CodecFmtp {
    private String name;
    private String val;

    public String getName() {
        return name;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
