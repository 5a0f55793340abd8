/*
 * Lists the jids whose chat messages changed, plus a selfSentOut flag; it starts empty, with one
 * jid, or with only the flag.
 */
package com.torbeto.mobile.ezuc.event;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgChangedEvent {
    private final List<String> jidList = new ArrayList<>();
    private boolean selfSentOut;

    public ChatMsgChangedEvent() {
    }

    public ChatMsgChangedEvent(String jid) {
        jidList.add(jid);
    }

    public ChatMsgChangedEvent(boolean selfSentOut) {
        this.selfSentOut = selfSentOut;
    }

    public void addJid(String jid) {
        jidList.add(jid);
    }

    public List<String> getJidList() {
        return jidList;
    }

    /**
     * Uses List.contains, so duplicates added through addJid are kept and still match once.
     */
    public boolean hasJid(String jid) {
        return jidList.contains(jid);
    }

    public boolean isSelfSentOut() {
        return selfSentOut;
    }
}
