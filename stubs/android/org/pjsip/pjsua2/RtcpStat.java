// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class RtcpStat {
    private final RtcpStreamStat rxStat;

    RtcpStat(long rxBytes) {
        rxStat = new RtcpStreamStat(rxBytes);
    }

    public RtcpStreamStat getRxStat() {
        return rxStat;
    }
}
