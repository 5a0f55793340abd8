/*
 * Stand-in for libmp3_lame_util, the JNI library the app's package would carry for
 * com.torbeto.mobile.ezuc.util.Mp3Converter (not served). Only the members the app calls are here:
 * init, convertMp3 and close, written from their callers (audio/AudioWavRecordUtils,
 * agent/PhoneAgent). The encoding is handed on to Debian's LAME (libmp3lame).
 *
 * The callers' arguments, as they use them:
 *   init(inSampleRate, channels, vbr, outSampleRate, kbps, quality), e.g. (16000, 1, 0, 16000, 48, 5)
 *   convertMp3(inPath, outPath, sampleRate, channels): 16-bit little-endian PCM, interleaved when
 *   stereo, either raw or in a WAV file (its samples start after the "data" chunk header; the
 *   layout is the one given, as the callers' WAV headers may not tell it).
 * Mp3Converter's declarations name these parameters otherwise (inChannelNum, outChannelNum, ...,
 * bufferSize, buffer_per_seconds); what the callers pass is what is followed here.
 */
#include <jni.h>
#include <lame/lame.h>
#include <stdio.h>
#include <string.h>

#define FRAMES 4096

static lame_global_flags *lame;
static int inRate, inChannels;

static void fail(JNIEnv *env, const char *what) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), what);
}

JNIEXPORT void JNICALL Java_com_torbeto_mobile_ezuc_util_Mp3Converter_init(JNIEnv *env, jclass cls,
        jint sampleRate, jint channels, jint vbr, jint outSampleRate, jint kbps, jint quality) {
    if (lame) {
        lame_close(lame);
    }
    lame = lame_init();
    inRate = sampleRate;
    inChannels = channels;
    lame_set_in_samplerate(lame, sampleRate);
    lame_set_num_channels(lame, channels);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, kbps);
    lame_set_quality(lame, quality);
    lame_set_VBR(lame, vbr ? vbr_default : vbr_off);
    if (channels < 1 || channels > 2 || lame_init_params(lame) < 0) {
        lame_close(lame);
        lame = NULL;
        fail(env, "LAME refuses these settings");
    }
}

/* Positions the file at its first sample: after a WAV file's "data" chunk header; returns the
 * number of sample bytes (-1: to the end of the file). A file without a RIFF header is raw PCM. */
static long skipHeader(FILE *in) {
    unsigned char h[12];
    if (fread(h, 1, 12, in) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        rewind(in);
        return -1;
    }
    while (fread(h, 1, 8, in) == 8) {
        long size = h[4] | h[5] << 8 | h[6] << 16 | (long) h[7] << 24;
        if (!memcmp(h, "data", 4)) {
            return size;
        }
        fseek(in, size + (size & 1), SEEK_CUR);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_com_torbeto_mobile_ezuc_util_Mp3Converter_convertMp3(JNIEnv *env, jclass cls,
        jstring inPath, jstring outPath, jint sampleRate, jint channels) {
    if (!lame) {
        fail(env, "convertMp3 before init");
        return;
    }
    if (sampleRate != inRate || channels != inChannels) {
        fail(env, "convertMp3's sample rate and channels differ from init's");
        return;
    }
    const char *inName = (*env)->GetStringUTFChars(env, inPath, NULL);
    const char *outName = (*env)->GetStringUTFChars(env, outPath, NULL);
    FILE *in = fopen(inName, "rb");
    FILE *out = in ? fopen(outName, "w+b") : NULL;
    (*env)->ReleaseStringUTFChars(env, inPath, inName);
    (*env)->ReleaseStringUTFChars(env, outPath, outName);
    if (!out) {
        if (in) {
            fclose(in);
        }
        fail(env, "cannot open the PCM input or the MP3 output");
        return;
    }

    static unsigned char raw[FRAMES * 4];
    static short left[FRAMES], right[FRAMES];
    static unsigned char mp3[FRAMES * 5 / 4 + 7200];
    long remaining = skipHeader(in);
    int frameBytes = 2 * channels, n, i, got = 0;
    for (;;) {
        size_t want = (size_t) (FRAMES * frameBytes);
        if (remaining >= 0 && (size_t) remaining < want) {
            want = (size_t) remaining;
        }
        if (want == 0 || (n = (int) (fread(raw, 1, want, in) / frameBytes)) <= 0) {
            break;
        }
        if (remaining > 0) {
            remaining -= (long) n * frameBytes;
        }
        for (i = 0; i < n; i++) {
            unsigned char *s = raw + i * frameBytes;
            left[i] = (short) (s[0] | s[1] << 8);
            right[i] = channels > 1 ? (short) (s[2] | s[3] << 8) : left[i];
        }
        got = lame_encode_buffer(lame, left, right, n, mp3, sizeof mp3);
        if (got < 0 || fwrite(mp3, 1, got, out) != (size_t) got) {
            got = -1;
            break;
        }
    }
    if (got >= 0) {
        got = lame_encode_flush(lame, mp3, sizeof mp3);
    }
    if (got >= 0 && fwrite(mp3, 1, got, out) == (size_t) got) {
        lame_mp3_tags_fid(lame, out);
    } else {
        got = -1;
    }
    fclose(in);
    if (fclose(out) || got < 0) {
        fail(env, "cannot encode or write the MP3 output");
    }
}

JNIEXPORT void JNICALL Java_com_torbeto_mobile_ezuc_util_Mp3Converter_close(JNIEnv *env, jclass cls) {
    if (lame) {
        lame_close(lame);
        lame = NULL;
    }
}
