// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Callbacks that answer the network (registration, the far end ringing and answering, re-INVITE
 * results) run on one worker thread, "pjsua-worker"; a callback caused by the app's own call
 * (CALLING on makeCall, EARLY/CONNECTING on answer, DISCONNECTED on hangup) runs inside that call.
 */
public class Endpoint {
    private static volatile Endpoint current;

    private final Set<Thread> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, Short> codecs = new LinkedHashMap<>();
    private final Map<String, Short> videoCodecs = new LinkedHashMap<>();
    private CodecOpusConfig opusConfig = new CodecOpusConfig();
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();
    private ScheduledThreadPoolExecutor worker;
    private int state = pjsua_state.PJSUA_STATE_NULL;
    private int transports;

    /**
     * A second Endpoint replaces the current one here; pjsua2 throws when an instance already
     * exists.
     */
    public Endpoint() {
        current = this;
        for (String id : new String[] {"opus/48000/2", "G722/16000", "PCMU/8000", "PCMA/8000"}) {
            codecs.put(id, (short) 128);
        }
        videoCodecs.put("H264/97", (short) 128);
    }

    /**
     * Gives null when none exists or after delete; pjsua2 throws instead.
     */
    public static Endpoint instance() {
        return current;
    }

    public void libCreate() {
        worker = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "pjsua-worker");
            t.setDaemon(true);
            registered.add(t);
            return t;
        });
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        registered.add(Thread.currentThread());
        state = pjsua_state.PJSUA_STATE_CREATED;
    }

    public void libInit(EpConfig cfg) {
        state = pjsua_state.PJSUA_STATE_INIT;
    }

    public void libStart() {
        state = pjsua_state.PJSUA_STATE_RUNNING;
    }

    public void libDestroy() {
        libDestroy(0);
    }

    public void libDestroy(long flags) {
        if (worker != null) {
            worker.shutdown();
        }
        state = pjsua_state.PJSUA_STATE_NULL;
    }

    public int libGetState() {
        return state;
    }

    public Version libVersion() {
        return new Version();
    }

    public void libRegisterThread(String name) {
        registered.add(Thread.currentThread());
    }

    public boolean libIsThreadRegistered() {
        return registered.contains(Thread.currentThread());
    }

    public int transportCreate(int type, TransportConfig cfg) {
        return transports++;
    }

    public void handleIpChange(IpChangeParam param) {
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }

    public CodecInfoVector2 codecEnum2() {
        return list(codecs);
    }

    public CodecInfoVector2 videoCodecEnum2() {
        return list(videoCodecs);
    }

    /**
     * Matches the id exactly and adds unknown ids; pjsua2 treats it as a prefix of existing codec
     * ids and throws when none match.
     */
    public void codecSetPriority(String codecId, short priority) {
        codecs.put(codecId, priority);
    }

    public void videoCodecSetPriority(String codecId, short priority) {
        videoCodecs.put(codecId, priority);
    }

    public CodecOpusConfig getCodecOpusConfig() {
        return opusConfig;
    }

    public void setCodecOpusConfig(CodecOpusConfig opusConfig) {
        this.opusConfig = opusConfig;
    }

    /**
     * Always a fresh default and setVideoCodecParam keeps nothing, while pjsua2 returns the
     * codec's current parameters.
     */
    public VidCodecParam getVideoCodecParam(String codecId) {
        return new VidCodecParam();
    }

    public void setVideoCodecParam(String codecId, VidCodecParam param) {
    }

    public void delete() {
        if (current == this) {
            current = null;
        }
    }

    public void onTransportState(OnTransportStateParam prm) {
    }

    public void onIpChangeProgress(OnIpChangeProgressParam prm) {
    }

    /** Runs r on the worker after delayMs; dropped once the library is destroyed. */
    void post(Runnable r, long delayMs) {
        try {
            worker.schedule(r, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // destroyed: nothing more is delivered
        }
    }

    private static CodecInfoVector2 list(Map<String, Short> m) {
        CodecInfoVector2 v = new CodecInfoVector2();
        m.forEach((id, priority) -> v.add(new CodecInfo(id, priority)));
        return v;
    }
}
