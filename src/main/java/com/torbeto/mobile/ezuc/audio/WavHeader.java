/*
 * Builds the 44-byte RIFF/WAVE header from public fields that callers fill in first; getHeader
 * packs them in fixed order between the four-character tags, and any field left unset is written
 * as zero.
 */
package com.torbeto.mobile.ezuc.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte header of a PCM WAV file. Field names follow the RIFF layout; all values are written
 * little-endian.
 */
class WavHeader {
    public int fileLength;
    public int FmtHdrLeth;
    public short FormatTag;
    public short Channels;
    public int SamplesPerSec;
    public int AvgBytesPerSec;
    public short BlockAlign;
    public short BitsPerSample;
    public int DataHdrLeth;

    public byte[] getHeader() throws IOException {
        // Exactly 44 bytes: RIFF tag and length (8), WAVEfmt tag and length (12), format block
        // (16), data tag and length (8); one more put would overflow the buffer.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt(fileLength);
        b.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(FmtHdrLeth);
        b.putShort(FormatTag).putShort(Channels).putInt(SamplesPerSec).putInt(AvgBytesPerSec);
        b.putShort(BlockAlign).putShort(BitsPerSample);
        b.put(new byte[]{'d', 'a', 't', 'a'}).putInt(DataHdrLeth);
        return b.array();
    }
}
