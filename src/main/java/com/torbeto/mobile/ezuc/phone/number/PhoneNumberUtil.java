/*
 * Turns a call-history message into a PhoneNumberItem by reading its message type, its content and
 * its JSON props. Call messages carry fields joined by "_@@_". Field 1 is a site id and field 2 is
 * the raw number. A numeric site id is run through PhoneNoUtil for display and stored for dialing.
 * For outbound calls, the display number may be fuzzed through WebAgent, unless the props mark the
 * message with smask.
 */
package com.torbeto.mobile.ezuc.phone.number;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberUtil {

    /**
     * Throws RuntimeException for any message type outside the phone, voice-message and
     * personal-record types handled below. The fields start as null, null and -1. Each branch then
     * fills them before the three setters run.
     */
    public static PhoneNumberItem convertToPhoneNumber(Context context, Message message) {
        PhoneNumberItem phoneNumber = new PhoneNumberItem();
        int msgType = message.getMsgType();
        String numberToDisp = null;
        String numberToDial = null;
        long siteIdToDial = -1L;
        String props = message.getProps();
        boolean isSmask = false;
        // Blank props, malformed JSON, or a non-integer "smask" all leave isSmask false. The JSON
        // error is only printed. Only the value 1 turns fuzzing off.
        if (StringUtils.isNotBlank(props)) {
            try {
                JSONObject jsonProps = new JSONObject(props);
                if (jsonProps.has("smask") && jsonProps.getInt("smask") == 1) {
                    isSmask = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String[] split;
        if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_CANCEL) {
            // A missing phone number becomes "". The dial and display fields then fall back to
            // that empty string rather than null.
            numberToDisp = message.getPhoneNumber() != null ? message.getPhoneNumber() : "";
            if ("[PHONE_CANCEL_IN]".equals(message.getContent())) {
                Log.d("PhoneNumberUtil", message.getContent());
                numberToDial = numberToDisp;
            } else if (StringUtils.startsWith(message.getContent(), "[PHONE_CANCEL_IN2]")) {
                Log.d("PhoneNumberUtil", message.getContent());
                split = message.getContent().split("_@@_");
                if (split.length >= 3) {
                    String siteIdStr = split[1];
                    if (StringUtils.isNotBlank(siteIdStr) && TextUtils.isDigitsOnly(siteIdStr)) {
                        numberToDisp = PhoneNoUtil.getPhoneNumDisp(context, siteIdStr, split[2]);
                        numberToDial = split[2];
                        siteIdToDial = Long.parseLong(siteIdStr);
                    } else {
                        numberToDisp = split[2];
                        numberToDial = numberToDisp;
                    }
                } else {
                    numberToDial = numberToDisp;
                }
            } else {
                numberToDial = numberToDisp;
            }
        } else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_INBOUND_TALK) {
            numberToDisp = message.getPhoneNumber() != null ? message.getPhoneNumber() : "";
            // Content without the separator keeps the message's own phone number for both fields.
            if (StringUtils.isNotBlank(message.getContent()) && message.getContent().contains("_@@_")) {
                split = message.getContent().split("_@@_");
                // This branch needs at least four parts, but only parts 1 and 2 are read.
                // Three-part content falls back to the phone number.
                if (split.length >= 4) {
                    String siteIdStr = split[1];
                    if (StringUtils.isNotBlank(siteIdStr) && TextUtils.isDigitsOnly(siteIdStr)) {
                        numberToDisp = PhoneNoUtil.getPhoneNumDisp(context, siteIdStr, split[2]);
                        numberToDial = split[2];
                        siteIdToDial = Long.parseLong(siteIdStr);
                    } else {
                        numberToDial = split[2];
                        numberToDisp = numberToDial;
                    }
                } else {
                    numberToDial = numberToDisp;
                }
            } else {
                numberToDial = numberToDisp;
            }
        } else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_TALK) {
            numberToDisp = message.getPhoneNumber() != null ? message.getPhoneNumber() : "";
            if (StringUtils.isNotBlank(message.getContent()) && message.getContent().contains("_@@_")) {
                split = message.getContent().split("_@@_");
                if (split.length >= 4) {
                    String siteIdStr = split[1];
                    numberToDial = split[2];
                    // Fuzzing only changes the display text. numberToDial keeps the raw part 2.
                    if (!isSmask && PreferencesUtil.isFuzzyOutboundNumber(context)) {
                        numberToDisp = WebAgent.getInstance(context).fuzzyNum(numberToDial);
                    } else {
                        numberToDisp = numberToDial;
                    }

                    // Site formatting runs after fuzzing, so PhoneNoUtil receives the fuzzed text
                    // when fuzzing is on.
                    if (StringUtils.isNotBlank(siteIdStr) && TextUtils.isDigitsOnly(siteIdStr)) {
                        numberToDisp = PhoneNoUtil.getPhoneNumDisp(context, siteIdStr, numberToDisp);
                        siteIdToDial = Long.parseLong(siteIdStr);
                    }
                } else {
                    numberToDial = numberToDisp;
                }
            } else {
                numberToDial = numberToDisp;
            }
        } else if (msgType == ChatRoomDBConst.MSG_TYPE_PHONE_OUTBOUND_CANCEL) {
            numberToDisp = message.getPhoneNumber() != null ? message.getPhoneNumber() : "";
            if (StringUtils.isNotBlank(message.getContent()) && message.getContent().contains("_@@_")) {
                split = message.getContent().split("_@@_");
                // Unlike outbound talk, outbound cancel content needs only three parts.
                if (split.length >= 3) {
                    boolean isFuzzy = false;
                    String siteIdStr = split[1];
                    numberToDial = split[2];
                    if (!isSmask && PreferencesUtil.isFuzzyOutboundNumber(context)) {
                        isFuzzy = true;
                    }

                    if (isFuzzy) {
                        numberToDisp = WebAgent.getInstance(context).fuzzyNum(split[2]);
                    } else {
                        numberToDisp = numberToDial;
                    }

                    if (StringUtils.isNotBlank(siteIdStr) && TextUtils.isDigitsOnly(siteIdStr)) {
                        numberToDisp = PhoneNoUtil.getPhoneNumDisp(context, siteIdStr, numberToDisp);
                        siteIdToDial = Long.parseLong(siteIdStr);
                    }
                } else {
                    numberToDial = numberToDisp;
                }
            } else {
                numberToDial = numberToDisp;
            }
        } else if (msgType != ChatRoomDBConst.MSG_TYPE_PERSONALRECORD_SERVER && msgType != ChatRoomDBConst.MSG_TYPE_PERSONALRECORD) {
            if (msgType != ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE_SERVER && msgType != ChatRoomDBConst.MSG_TYPE_VOICEMESSAGE) {
                Log.e("PhoneNumberItem", "convertToPhoneNumber: msgType " + msgType + " is invalid.");
                throw new RuntimeException("msgType " + msgType + " is invalid.");
            }

            numberToDisp = message.getPhoneNumber() != null ? message.getPhoneNumber() : "";
            numberToDial = numberToDisp;
        } else {
            numberToDisp = message.getPhoneNumber() != null ? message.getPhoneNumber() : "";
            // the real number is dialed, only the displayed one may be fuzzed
            numberToDial = numberToDisp;
            boolean isFuzzy = false;
            // In this branch only outbound recordings are fuzzed. Inbound personal records always
            // show the plain number.
            boolean isOutboundRecording = message.isOutboundRecording(context);
            if (!isSmask && isOutboundRecording && PreferencesUtil.isFuzzyOutboundNumber(context)) {
                isFuzzy = true;
            }

            if (isFuzzy) {
                numberToDisp = WebAgent.getInstance(context).fuzzyNum(numberToDisp);
            }
        }

        phoneNumber.setNumberToDisp(numberToDisp);
        phoneNumber.setNumberToDial(numberToDial);
        phoneNumber.setSiteIdToDial(siteIdToDial);
        return phoneNumber;
    }
}
