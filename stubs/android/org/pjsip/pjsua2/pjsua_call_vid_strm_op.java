// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjsua_call_vid_strm_op {
    public final static int PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV = 1;
    public final static int PJSUA_CALL_VID_STRM_SEND_KEYFRAME = 2;
}
