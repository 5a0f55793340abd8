/*
 * Recognises bracketed tags such as [emo007], [emoticon_12], [sticker:name], phone-call tags and
 * chat-mode tags inside message text, and turns them into images, colour or plain labels. Every
 * parser uses the same pattern: a '[' followed by characters other than '[', ']', '(', ')' and
 * '|', then ']'. getEmotionsString and getEmotionsInput walk every match and map the tag name to a
 * drawable name through getFileName or getPhoneFile. They hand that name to addSpanToText, which
 * lays an ImageSpan over the tag and returns where the next search starts. getEmotionsTextOnly
 * rewrites tags into text instead, and the sticker helpers inspect only the first tag.
 */
package com.torbeto.mobile.ezuc.chat.emoticon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class EmoticonUtils {



    public final static String STICKERPOSTFIX = ".";
    public final static String STICKERPREFIXSP = ":";
    public final static String STICKERPREFIX = "sticker";
    public final static String STICKERPREFIX_S = "sticker_s_";

    private static final String PHONE_TALKING = "PHONE_TALKING";
    private static final String PHONE_CANCEL = "PHONE_CANCEL";
    private static final String PHONE_CANCEL_IN = "PHONE_CANCEL_IN";
    private static final String PHONE_CANCEL_OUT = "PHONE_CANCEL_OUT";

    private static final String PHONE_CANCEL_B = "chatcall_miss";
    private static final String PHONE_CANCEL_B_LEFT = "chatcall_miss_left";
    private static final String PHONE_TALKING_B = "chatcall";
    private static final String PHONE_TALKING_B_LEFT = "chatcall_left";
    
    private static final String PHONE_CANCEL_S = "chatcall_miss_s";
    private static final String PHONE_CANCEL_S_LEFT = "chatcall_miss_s_left";
    private static final String PHONE_TALKING_S = "chatcall_s";
    private static final String PHONE_TALKING_S_LEFT = "chatcall_s_left";

    /**
     * Builds the v2 emoticon names emo001 to emo130 with three-digit padding, skipping 28, so 129
     * names in all; i = 7 becomes emo007.
     */
    public static List<String> getFiles(){
        DecimalFormat decimalFormat = new DecimalFormat("#000");

        List<String> emotions = new ArrayList<>();
        for(int i = 1; i <= 130; i++){
            if(i == 28) continue;
            emotions.add("emo" + decimalFormat.format(i));
        }
        return emotions;
    }

    /**
     * Accepts 'emoticon_' followed by digits valued 1 to 57, e.g. emoticon_12.
     */
    public static boolean isEmoticonV1File(String file) {
        if(StringUtils.isNotBlank(file) && file.startsWith("emoticon_")){
            String v1FileNo = file.substring("emoticon_".length());
            if(TextUtils.isDigitsOnly(v1FileNo)){
                int index;
                try {
                    index = Integer.parseInt(v1FileNo);
                } catch (NumberFormatException e) {
                    return false;
                }
                if(index > 0 && index <= 57){
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isEmoticonV2File(String file) {
        // Accepts 'emo' plus digits valued 1 to 130. emoticon_5 is rejected because its suffix
        // 'ticon_5' is not all digits, so v1 and v2 names never overlap.
        if(StringUtils.isNotBlank(file) && file.startsWith("emo")){
            String v2FileNo = file.substring("emo".length());
            if(TextUtils.isDigitsOnly(v2FileNo)){
                int index;
                try {
                    index = Integer.parseInt(v2FileNo);
                } catch (NumberFormatException e) {
                    return false;
                }
                if(index > 0 && index <= 130){
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPhoneFile(String file) {
        // Exact, case-sensitive match against the four phone tags; null gives false.
        return PHONE_TALKING.equals(file) || PHONE_CANCEL.equals(file) || PHONE_CANCEL_IN.equals(file) || PHONE_CANCEL_OUT.equals(file);
    }

    /**
     * Expects the tag with its brackets, e.g. [mode_handset], so callers pass imgTag, not the bare
     * name.
     */
    public static boolean isChatModeType(String mode){
        return "[mode_noticeoff]".equals(mode) || "[mode_handset]".equals(mode) || "[mode_headset]".equals(mode) || "[mode_bluetooth]".equals(mode) || "[mute_s]".equals(mode) || "[video_mute_s]".equals(mode) || "[speaker_s]".equals(mode);
    }

    /**
     * Only the first bracketed tag is examined. For [sticker:cat.png] the inner text splits once
     * on ':' into sticker and cat.png, and the result is whatever EmoticonModel.hasSticker returns
     * for cat.png. A sticker tag with no ':' gives false.
     */
    public static boolean isStickerContent(Context context, String content) {

        if (StringUtils.isBlank(content)) return false;

        Pattern r = Pattern.compile("\\[([^(\\[|\\])]*)]");
        Matcher m = r.matcher(content);

        if(m.find()){
            // The pattern has exactly one capturing group, so this check passes whenever find
            // succeeds.
            if(m.groupCount() == 1) {

                String foundString = m.group(1);
                if(foundString != null && foundString.startsWith(STICKERPREFIX)) {

                    String[] parts = foundString.split(STICKERPREFIXSP, 2);
                    if(parts.length < 2) return false;
                    String name = parts[1];
                    return EmoticonModel.getInstance(context).hasSticker(name);
                }
            }
        }

        return false;
    }

    /**
     * Returns the emoticon name only when the whole content is one tag: the first match must start
     * at 0 and end at the region end, which is the text length by default. [emo007] returns
     * emo007, while 'hi [emo007]' and [emo007][emo008] return null.
     */
    public static String isSingleEmotionContent(Context context, String content) {

        if (StringUtils.isBlank(content)) return null;

        Pattern r = Pattern.compile("\\[([^(\\[|\\])]*)]");
        Matcher m = r.matcher(content);

        if(m.find()){
            int end = m.end();
            int regionEnd = m.regionEnd();

            int start = m.start();
            if(end == regionEnd && start == 0) {
                String name = m.group(1);
                if(isEmoticonV1File(name) || isEmoticonV2File(name)){
                    return name;
                }

            }
        }

        return null;
    }

    /**
     * Same first-tag parsing as isStickerContent, but it returns the part after the first ':'
     * without checking the model, e.g. cat.png for [sticker:cat.png].
     */
    public static String getStickerName(String content) {

        if (StringUtils.isBlank(content)) return null;

        Pattern r = Pattern.compile("\\[([^(\\[|\\])]*)]");
        Matcher m = r.matcher(content);

        if(m.find()) {

            if(m.groupCount() == 1) {

                String name = m.group(1);
                if(name != null && name.startsWith(STICKERPREFIX)) {
                    String[] parts = name.split(STICKERPREFIXSP, 2);
                    if(parts.length < 2) return null;
                    return parts[1];
                }
            }
        }

        return null;
    }

    /**
     * 加入圖片到文字中
     * @param ctx		Context
     * @param imgResId	圖片資源
     * @param imgSize	圖片大小
     * @param imgTag	標記語句
     * @param start		開始查看的位置
     * @param content	原始文字
     * @param span		SpannableString
     * @return			下次開始查看的位置
     */
    public static int addSpanToText(Context ctx, int imgResId, int imgSize, String imgTag, int start, String content, SpannableString span){
        Drawable drawable = AppCompatResources.getDrawable(ctx, imgResId);
        if(drawable == null){
            Log.e("EmoticonController","drawable imgResId:" + imgResId + " does not exist.");
            // With no drawable nothing is spanned and the search position stays where it was, so
            // the next tag is looked up from the same place.
            return start;
        }

        // -1 keeps the drawable's own size; any other value makes a square of imgSize pixels.
        if(imgSize != -1) {
            drawable.setBounds(0, 0, imgSize, imgSize);
        }else{
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        ImageSpan imgSpan = new ImageSpan(drawable, imgTag);
        // Searching from start rather than from 0 ties each call to the next unhandled occurrence,
        // so repeated identical tags each get their own span, in order.
        int idx = content.indexOf(imgTag, start);
        span.setSpan(imgSpan, idx, idx + imgTag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = idx + imgTag.length();
        return start;
    }

    /**
     * Returns null for blank text, and an unstyled copy when the text has no '[' or no ']'.
     * Matches are handled in text order. The draft label and the mentioned-by-others label,
     * compared with the bracket contents, are coloured dark red. v1 and v2 emoticons and chat-mode
     * tags become images of imgSize. Phone tags become images at their own size, picked by
     * isSticker and isLeft. Unrecognised tags stay as text and do not advance start.
     */
    public static SpannableString getEmotionsString(Context ctx, int imgSize, String originContent, boolean isSticker, boolean isLeft){

        if(StringUtils.isBlank(originContent)) return null;

        SpannableString span = new SpannableString(originContent);

        if(!originContent.contains("[") || !originContent.contains("]")){
            return span;
        }

        String msg_draft = ctx.getString(R.string.chat_msg_type_draft);
        String chat_label_at_by_others = ctx.getString(R.string.chat_label_at_by_others);

        int imgResId = -1;

        int start = 0;

        Pattern r = Pattern.compile("\\[([^(\\[|\\])]*)]");
        Matcher m = r.matcher(originContent);

        while (m.find()) {

            String emotionMsg = m.group(1);
            String imgTag = "[" + emotionMsg + "]";

            if (msg_draft.equals(emotionMsg)) {
                int idx = originContent.indexOf(imgTag, start);
                span.setSpan(new ForegroundColorSpan(Color.rgb(0xAD, 0, 0)), idx, idx + imgTag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = idx + imgTag.length();
            } else if(chat_label_at_by_others.equals(emotionMsg)){

                int idx = originContent.indexOf(imgTag, start);
                span.setSpan(new ForegroundColorSpan(Color.rgb(0xAD, 0, 0)), idx, idx + imgTag.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = idx + imgTag.length();
            }else {

                if(isEmoticonV1File(emotionMsg)) {
                    // For emoticon_12 this looks up the drawable named emoticon_v1_12_s.
                    imgResId = AppUtils.getDrawableRes(ctx, getFileName(emotionMsg, 1, false));
                    start = addSpanToText(ctx, imgResId, imgSize, imgTag, start, originContent, span);
                }else if(isEmoticonV2File(emotionMsg)){
                    imgResId = AppUtils.getDrawableRes(ctx, getFileName(emotionMsg, 2, false));
                    start = addSpanToText(ctx, imgResId, imgSize, imgTag, start, originContent, span);
                }else if(isPhoneFile(emotionMsg)){
                    imgResId = AppUtils.getDrawableRes(ctx, getPhoneFile(emotionMsg, isSticker, isLeft));
                    start = addSpanToText(ctx, imgResId, -1, imgTag, start, originContent, span);
                }else if(isChatModeType(imgTag)){
                    imgResId = AppUtils.getDrawableRes(ctx, emotionMsg);
                    start = addSpanToText(ctx, imgResId, imgSize, imgTag, start, originContent, span);
                }
            }
        }

        return span;
    }

    /**
     * A reduced form of getEmotionsString for input text: only v1 and v2 emoticons become images
     * of emotionSize, and every other tag stays plain text.
     */
    public static SpannableString getEmotionsInput(Context ctx, int emotionSize, String originContent) {

        if(StringUtils.isBlank(originContent)) return null;

        SpannableString span = new SpannableString(originContent);

        if(!originContent.contains("[") || !originContent.contains("]")){
            return span;
        }

        int imgResId = -1;

        int start = 0;

        Pattern r = Pattern.compile("\\[([^(\\[|\\])]*)]");
        Matcher m = r.matcher(originContent);

        while (m.find()) {
            String name = m.group(1);
            String imgTag = "[" + name + "]";

            if(isEmoticonV1File(name)){
                imgResId = AppUtils.getDrawableRes(ctx, getFileName(name, 1, false));
                start = addSpanToText(ctx, imgResId, emotionSize, imgTag, start, originContent, span);
            }else if(isEmoticonV2File(name)){
                imgResId = AppUtils.getDrawableRes(ctx, getFileName(name, 2, false));
                start = addSpanToText(ctx, imgResId, emotionSize, imgTag, start, originContent, span);
            }
        }

        return span;
    }

    /**
     * Maps a phone tag to a drawable name. Talking gives chatcall, while cancel, cancel-in and
     * cancel-out all give chatcall_miss. isSticker adds _s and isLeft adds _left, so
     * PHONE_CANCEL_IN with both true gives chatcall_miss_s_left. Any other name gives null.
     */
    public static String getPhoneFile(String file, boolean isSticker, boolean isLeft) {

        if(PHONE_TALKING.equals(file)){

            if(isSticker){

                if(isLeft) return PHONE_TALKING_S_LEFT;
                else return PHONE_TALKING_S;
            }else{

                if(isLeft) return PHONE_TALKING_B_LEFT;
                else return PHONE_TALKING_B;
            }
        }else if(PHONE_CANCEL.equals(file)) {
            if(isSticker){

                if(isLeft) return PHONE_CANCEL_S_LEFT;
                else return PHONE_CANCEL_S;
            }else{

                if(isLeft) return PHONE_CANCEL_B_LEFT;
                else return PHONE_CANCEL_B;
            }
        }else if(PHONE_CANCEL_IN.equals(file)) {
            if(isSticker){

                if(isLeft) return PHONE_CANCEL_S_LEFT;
                else return PHONE_CANCEL_S;
            }else{

                if(isLeft) return PHONE_CANCEL_B_LEFT;
                else return PHONE_CANCEL_B;
            }
        }else if(PHONE_CANCEL_OUT.equals(file)) {
            if(isSticker){

                if(isLeft) return PHONE_CANCEL_S_LEFT;
                else return PHONE_CANCEL_S;
            }else{

                if(isLeft) return PHONE_CANCEL_B_LEFT;
                else return PHONE_CANCEL_B;
            }
        }

        return null;
    }

    /**
     * Strips the version prefix and rebuilds the name: emoticon_12 at version 1 gives
     * emoticon_v1_12_s, and emo007 at version 2 with isBig gives emoticon_v2_007_b. Other versions
     * return the input unchanged. The input must already carry the matching prefix, or substring
     * cuts the wrong characters, or throws for names shorter than the prefix.
     */
    public static String getFileName(String file, int version, boolean isBig) {

        String prefix;
        String subfix;

        if(version == 1){

            prefix = "emoticon_v1_";
            subfix = file.substring("emoticon_".length());
        }else if(version == 2){

            prefix = "emoticon_v2_";
            subfix = file.substring("emo".length());
        }else{

            return file;
        }

        if(isBig) subfix += "_b";
        else subfix += "_s";

        return prefix + subfix;
    }

    /**
     * Produces a text-only form: emoticon tags become the localised emoticon label in brackets,
     * phone and chat-mode tags are removed, and other tags are kept. Blank or null input is
     * returned as given. The matcher scans the original string while replace rewrites every copy
     * of a tag at once, so when a repeated tag matches again the replace finds nothing.
     */
    public static String getEmotionsTextOnly(Context ctx, String originContent){

        if(StringUtils.isBlank(originContent)) return originContent;

        if(!originContent.contains("[") || !originContent.contains("]")){
            return originContent;
        }

        Pattern r = Pattern.compile("\\[([^(\\[|\\])]*)]");
        Matcher m = r.matcher(originContent);

        while (m.find()) {

            String emotionMsg = m.group(1);
            String imgTag = "[" + emotionMsg + "]";

            if(isEmoticonV1File(emotionMsg)) {
                originContent = originContent.replace(imgTag, "[" + ctx.getString(R.string.chat_msg_type_emoticon) + "]");
            }else if(isEmoticonV2File(emotionMsg)){
                originContent = originContent.replace(imgTag, "[" + ctx.getString(R.string.chat_msg_type_emoticon) + "]");
            }else if(isPhoneFile(emotionMsg)){
                originContent = originContent.replace(imgTag, "");
            }else if(isChatModeType(imgTag)){
                originContent = originContent.replace(imgTag, "");
            }
        }

        return originContent;
    }
}
