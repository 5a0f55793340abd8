// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjsua_call_media_status {
    public final static int PJSUA_CALL_MEDIA_NONE = 0;
    public final static int PJSUA_CALL_MEDIA_ACTIVE = 1;
    public final static int PJSUA_CALL_MEDIA_LOCAL_HOLD = 2;
    public final static int PJSUA_CALL_MEDIA_REMOTE_HOLD = 3;
}
