/*
 * Name prefixes, bracket formats and MAX_EMOTIOMID limits shared by the emoticon code. The two KEY
 * formats are String.format patterns; for example, "smile" becomes "[smile]".
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

public class EmoticonConsts {
    public static final String EMOTICON_V1 = "emoticon_";
    public static final String STICKERFOLDER="sticker";
    public static final String STICKERDSLASH = "/";
    public static final String EMOTICON_V2 = "emo";
    public static final String KEYFORMAT = "[%s]";
    public static final String KEYSTICKERFORMAT = "[sticker:%s]";
    public static final int MAX_EMOTIOMID_v1 = 57;
    public static final int MAX_EMOTIOMID_v2 = 130;
}
