// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class CallOpParam {
    int statusCode;
    private long options;
    private final CallSetting opt = new CallSetting();
    private final SipTxOption txOption = new SipTxOption();

    public CallOpParam() {
    }

    /**
     * useDefaultCallSetting is ignored; pjsua2 loads its default call setting into opt when it is
     * true.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setOptions(long options) {
        this.options = options;
    }

    public CallSetting getOpt() {
        return opt;
    }

    public SipTxOption getTxOption() {
        return txOption;
    }
}
