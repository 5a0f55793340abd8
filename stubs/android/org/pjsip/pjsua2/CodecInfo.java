// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;
    private final short priority;

    CodecInfo(String codecId, short priority) {
        this.codecId = codecId;
        this.priority = priority;
    }

    public String getCodecId() {
        return codecId;
    }

    public short getPriority() {
        return priority;
    }
}
