// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/** Plays without sound: onEof2 arrives on the engine's worker once the WAV file's length has passed. */
public class AudioMediaPlayer extends AudioMedia {
    private long durationMs = -1;

    public void createPlayer(String fileName, long options) {
        File file = new File(fileName);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(28);
            int byteRate = Integer.reverseBytes(in.readInt());
            durationMs = byteRate > 0 ? (file.length() - 44) * 1000 / byteRate : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void startTransmit(AudioMedia sink) {
        if (durationMs >= 0) {
            Endpoint.instance().post(this::onEof2, durationMs);
            durationMs = -1;
        }
    }

    public void onEof2() {
    }

    public void delete() {
    }
}
