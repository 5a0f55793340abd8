// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final int code;
    private final String reason;
    private final long expiration;

    OnRegStateParam(int code, String reason, long expiration) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    public int getStatus() {
        return 0;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public long getExpiration() {
        return expiration;
    }
}
