package com.torbeto.mobile.ezuc.audio;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * class to convert a PCM audio file to a WAV audio file
 */
public class PcmToWav {

    /**
     * Convert PCM file to WAV file
     *
     * @param inFilename    source file path
     * @param outFilename   destination file path
     * @param deleteSrcFile whether to delete the source file after conversion
     */
    public static void makePCMFileToWAVFile(String inFilename, String outFilename,
                                            boolean deleteSrcFile) {
        // A missing source returns without writing anything, so no WAV file is produced.
        File file = new File(inFilename);
        if (!file.exists()) {
            return;
        }
        // The int cast holds because recordings are capped at one minute, a few megabytes.
        int pcmAudioByteCount = (int) file.length();
        WavHeader header = new WavHeader();
        /* RIFF chunk size: data length plus the header bytes after the size field */
        header.fileLength = pcmAudioByteCount + (44 - 8);
        header.FmtHdrLeth = 16;
        header.BitsPerSample = 16;
        header.Channels = 1;
        header.FormatTag = 0x0001;
        header.SamplesPerSec = 16000;
        // One channel of 16-bit samples gives 1 * 16 / 8 = 2 bytes per frame, so AvgBytesPerSec =
        // 2 * 16000 = 32000.
        header.BlockAlign = (short) (header.Channels * header.BitsPerSample / 8);
        header.AvgBytesPerSec = header.BlockAlign * header.SamplesPerSec;
        // The data chunk size is the raw PCM length. For example, 32000 bytes gives a RIFF size of
        // 32000 + 36 = 32036.
        header.DataHdrLeth = pcmAudioByteCount;

        byte[] h;
        try {
            h = header.getHeader();
        } catch (IOException e1) {
            Log.e("PcmToWav", "ERROR:" + e1.getMessage());
            return;
        }

        // A header of any other size aborts without writing the destination.
        if (h.length != 44) { // WAV standard, PCM audio format code, Header is 44 bytes
            return;
        }

        File destfile = new File(outFilename);
        if (destfile.exists() && !destfile.delete()) {
            Log.e("PcmToWav", "exist cannot delete " + destfile.getAbsolutePath());
        }
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFilename));
             BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            byte[] data = new byte[4096];
            bos.write(h, 0, h.length);
            int size = bis.read(data);
            while (size != -1) {
                bos.write(data, 0, size);
                size = bis.read(data);
            }
        } catch (IOException e) {
            Log.e("PcmToWav", "ERROR:" + e.getMessage());
            return;
        }

        // The source is kept if copying failed, because the IOException path returns before this
        // point.
        if (deleteSrcFile && !file.delete()) {
            Log.e("PcmToWav", "exist cannot delete " + file.getAbsolutePath());
        }
    }
}
