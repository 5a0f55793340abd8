// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class LogConfig {
    private long msgLogging;
    private LogWriter writer;
    private long level;
    private long consoleLevel;
    private long decor;

    public void setMsgLogging(long msgLogging) {
        this.msgLogging = msgLogging;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }

    public void setLevel(long level) {
        this.level = level;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    /**
     * Starts at 0 here; pjsua2 starts decor with default decoration flags.
     */
    public long getDecor() {
        return decor;
    }

    public void setDecor(long decor) {
        this.decor = decor;
    }
}
