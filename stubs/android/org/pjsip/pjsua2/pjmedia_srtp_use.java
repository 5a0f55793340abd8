// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjmedia_srtp_use {
    public final static int PJMEDIA_SRTP_DISABLED = 0;
    public final static int PJMEDIA_SRTP_MANDATORY = 2;
}
