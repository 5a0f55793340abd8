// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjsip_status_code {
    public final static int PJSIP_SC_RINGING = 180;
    public final static int PJSIP_SC_OK = 200;
    public final static int PJSIP_SC_BUSY_HERE = 486;
    public final static int PJSIP_SC_DECLINE = 603;
}
