// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void startTransmit(AudioMedia sink) {
    }

    public void stopTransmit(AudioMedia sink) {
    }

    public void adjustTxLevel(float level) {
    }

    public void adjustRxLevel(float level) {
    }
}
