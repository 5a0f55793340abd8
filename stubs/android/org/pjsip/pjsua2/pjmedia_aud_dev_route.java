// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public final class pjmedia_aud_dev_route {
    public final static int PJMEDIA_AUD_DEV_ROUTE_EARPIECE = 2;
}
