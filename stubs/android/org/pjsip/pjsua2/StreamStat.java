// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class StreamStat {
    private final RtcpStat rtcp;

    StreamStat(long rxBytes) {
        rtcp = new RtcpStat(rxBytes);
    }

    public RtcpStat getRtcp() {
        return rtcp;
    }
}
