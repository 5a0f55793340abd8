// Stand-in of the native SIP/media engine pjsua2, for running the app here.
package org.pjsip.pjsua2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records silence: a 16 kHz mono 16-bit WAV file whose data grows with the time recorded (the
 * header is kept valid all along) and is finished on delete.
 */
public class AudioMediaRecorder extends AudioMedia {
    private static final int BYTES_PER_MS = 32;

    private RandomAccessFile out;
    private long startedAt;

    public synchronized void createRecorder(String fileName) {
        try {
            out = new RandomAccessFile(fileName, "rw");
            out.setLength(0);
            startedAt = System.currentTimeMillis();
            grow();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Endpoint.instance().post(this::tick, 100);
    }

    public synchronized void delete() {
        if (out == null) {
            return;
        }
        try {
            grow();
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            out = null;
        }
    }

    private synchronized void tick() {
        if (out == null) {
            return;
        }
        try {
            grow();
        } catch (IOException e) {
            return;
        }
        Endpoint.instance().post(this::tick, 100);
    }

    private void grow() throws IOException {
        long data = (System.currentTimeMillis() - startedAt) * BYTES_PER_MS;
        long have = Math.max(out.length() - 44, 0);
        if (data > have) {
            out.seek(44 + have);
            out.write(new byte[(int) (data - have)]);
        }
        // The header is rewritten with the current length on every grow, whereas pjsua2's WAV
        // writer fills in the lengths only when the recorder is deleted.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + Math.max(data, have))).put("WAVE".getBytes());
        h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        h.putInt(16000).putInt(16000 * 2).putShort((short) 2).putShort((short) 16);
        h.put("data".getBytes()).putInt((int) Math.max(data, have));
        out.seek(0);
        out.write(h.array());
    }
}
