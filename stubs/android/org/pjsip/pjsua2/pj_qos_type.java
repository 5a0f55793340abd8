// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pj_qos_type {
    public final static int PJ_QOS_TYPE_VOICE = 2;
}
