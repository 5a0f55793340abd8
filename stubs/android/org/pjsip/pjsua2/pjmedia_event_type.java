// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjmedia_event_type {
    public final static int PJMEDIA_EVENT_FMT_CHANGED = 1;
}
