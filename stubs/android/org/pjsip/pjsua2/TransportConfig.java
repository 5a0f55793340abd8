// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class TransportConfig {
    private int qosType;
    private long port;
    private TlsConfig tlsConfig;

    public void setQosType(int qosType) {
        this.qosType = qosType;
    }

    public void setPort(long port) {
        this.port = port;
    }

    public void setTlsConfig(TlsConfig tlsConfig) {
        this.tlsConfig = tlsConfig;
    }
}
