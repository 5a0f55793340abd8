// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Outgoing: CALLING, then EARLY (180, no early media) and CONFIRMED with active audio from the far
 * end, and active video (640x480) when the call setting asks for it; a re-INVITE turns video on or
 * off. Incoming: a call whose INVITE arrived through OnIncomingCallParam.
 */
public class Call {
    private static final Map<Integer, SipRxData> arrived = new ConcurrentHashMap<>();
    /** The network's part: the DTMF digits the far ends have received, in order. */
    public static final StringBuffer DTMF_RECEIVED = new StringBuffer();

    private final AudioMedia audio = new AudioMedia();
    private final boolean incoming;
    private int state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String lastReason = "";
    private String callIdString = "";
    private int audioStatus = -1;
    private int videoStatus = -1;
    private long confirmedAt;
    private boolean deleted;

    public Call(Account account, int callId) {
        SipRxData invite = callId < 0 ? null : arrived.remove(callId);
        incoming = invite != null;
        if (incoming) {
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            callIdString = header(invite.getWholeMsg(), "Call-ID");
        }
    }

    static void arrived(int callId, SipRxData rdata) {
        arrived.put(callId, rdata);
    }

    public synchronized void makeCall(String dstUri, CallOpParam prm) {
        callIdString = UUID.randomUUID().toString();
        set(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0);
        long videos = prm.getOpt().videoCount;
        later(200, () -> set(pjsip_inv_state.PJSIP_INV_STATE_EARLY, 180));
        later(400, () -> {
            set(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200);
            media(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, video(videos));
        });
    }

    public synchronized void answer(CallOpParam prm) {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            return;
        }
        // Any code of 200 or more answers the call here; pjsua2 rejects and disconnects the call
        // when the code is 300 or more.
        if (prm.statusCode < 200) {
            set(pjsip_inv_state.PJSIP_INV_STATE_EARLY, prm.statusCode);
            return;
        }
        set(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, prm.statusCode);
        long videos = prm.getOpt().videoCount;
        later(100, () -> {
            set(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200);
            media(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE, video(videos));
        });
    }

    public synchronized void hangup(CallOpParam prm) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        // An incoming call hung up before answer reports prm.statusCode as given, so 0 gives code
        // 0 and an empty reason; pjsua2 sends 603 Decline when the code is 0.
        boolean answered = state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING;
        set(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, answered ? 200 : incoming ? prm.statusCode : 487);
    }

    public synchronized void setHold(CallOpParam prm) {
        later(100, () -> media(pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD,
                videoStatus < 0 ? -1 : pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD));
    }

    public synchronized void reinvite(CallOpParam prm) {
        boolean unhold = (prm.getOpt().flag & pjsua_call_flag.PJSUA_CALL_UNHOLD) != 0;
        boolean keep = (prm.getOpt().flag & pjsua_call_flag.PJSUA_CALL_REINIT_MEDIA) != 0;
        long videos = prm.getOpt().videoCount;
        later(100, () -> media(unhold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : audioStatus, keep ? videoStatus : video(videos)));
    }

    public void dialDtmf(String digits) {
        DTMF_RECEIVED.append(digits);
    }

    public void xfer(String dest, CallOpParam prm) {
        later(200, () -> set(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 200));
    }

    public void xferReplaces(Call dest, CallOpParam prm) {
        xfer(null, prm);
        dest.xfer(null, prm);
    }

    /**
     * Does nothing here, so no media callback follows, while pjsua2 adds, removes or changes the
     * video stream as op asks.
     */
    public void vidSetStream(int op, CallVidSetStreamParam param) {
    }

    public synchronized CallInfo getInfo() {
        if (deleted || state == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new IllegalStateException("no such call");
        }
        CallInfo ci = new CallInfo();
        ci.state = state;
        ci.lastReason = lastReason;
        ci.callIdString = callIdString;
        ci.remOfferer = incoming;
        if (audioStatus >= 0) {
            ci.media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, audioStatus));
        }
        if (videoStatus >= 0) {
            ci.media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_VIDEO, videoStatus));
        }
        return ci;
    }

    /**
     * Ignores medIdx and always gives the one audio object, while pjsua2 gives the media at that
     * index.
     */
    public Media getMedia(int medIdx) {
        return audio;
    }

    /** The far end's audio keeps arriving while the call is confirmed. */
    public synchronized StreamStat getStreamStat(int medIdx) {
        boolean up = state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        return new StreamStat(up ? (System.currentTimeMillis() - confirmedAt) * 8 : 0);
    }

    public synchronized void delete() {
        deleted = true;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onCallMediaEvent(OnCallMediaEventParam prm) {
    }

    private void set(int newState, int code) {
        state = newState;
        lastReason = reason(code);
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            confirmedAt = System.currentTimeMillis();
        } else if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            audioStatus = -1;
            videoStatus = -1;
        }
        onCallState(new OnCallStateParam());
    }

    /** The video line a call setting asks for: active, none (a line that was there), or no line (-1). */
    private int video(long videoCount) {
        return videoCount > 0 ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                : videoStatus >= 0 ? pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE : -1;
    }

    /** New media statuses; video coming up also reports its format (the far end's size). */
    private void media(int audio, int video) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            boolean videoUp = video == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE && videoStatus != video;
            audioStatus = audio;
            videoStatus = video;
            onCallMediaState(new OnCallMediaStateParam());
            if (videoUp) {
                onCallMediaEvent(new OnCallMediaEventParam(new MediaEvent(pjmedia_event_type.PJMEDIA_EVENT_FMT_CHANGED)));
            }
        }
    }

    /** The far end's answer, on the engine's worker; nothing arrives for a deleted or ended call. */
    private void later(long delayMs, Runnable step) {
        Endpoint.instance().post(() -> {
            synchronized (this) {
                if (!deleted && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    step.run();
                }
            }
        }, delayMs);
    }

    private static String reason(int code) {
        switch (code) {
            case 180: return "Ringing";
            case 200: return "OK";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 603: return "Decline";
            default: return "";
        }
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r?\n")) {
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return "";
    }
}
