// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjsua_state {
    public final static int PJSUA_STATE_NULL = 0;
    public final static int PJSUA_STATE_CREATED = 1;
    public final static int PJSUA_STATE_INIT = 2;
    public final static int PJSUA_STATE_RUNNING = 3;
}
