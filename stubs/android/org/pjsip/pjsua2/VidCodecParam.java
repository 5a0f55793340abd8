// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class VidCodecParam {
    private MediaFormatVideo encFmt = new MediaFormatVideo();
    private MediaFormatVideo decFmt = new MediaFormatVideo();
    private CodecFmtpVector decFmtp = new CodecFmtpVector();
    private boolean ignoreFmtp;

    public MediaFormatVideo getEncFmt() {
        return encFmt;
    }

    public void setEncFmt(MediaFormatVideo encFmt) {
        this.encFmt = encFmt;
    }

    public MediaFormatVideo getDecFmt() {
        return decFmt;
    }

    public void setDecFmt(MediaFormatVideo decFmt) {
        this.decFmt = decFmt;
    }

    public CodecFmtpVector getDecFmtp() {
        return decFmtp;
    }

    public void setDecFmtp(CodecFmtpVector decFmtp) {
        this.decFmtp = decFmtp;
    }

    /**
     * Stored only; pjsua2's VidCodecParam also offers getIgnoreFmtp to read it back.
     */
    public void setIgnoreFmtp(boolean ignoreFmtp) {
        this.ignoreFmtp = ignoreFmtp;
    }
}
