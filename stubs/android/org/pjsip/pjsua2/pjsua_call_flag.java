// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjsua_call_flag {
    public final static int PJSUA_CALL_UNHOLD = 1;
    public final static int PJSUA_CALL_UPDATE_CONTACT = 2;
    public final static int PJSUA_CALL_INCLUDE_DISABLED_MEDIA = 4;
    public final static int PJSUA_CALL_REINIT_MEDIA = 8;
}
