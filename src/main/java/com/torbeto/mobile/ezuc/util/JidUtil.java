/*
 * Sorts JID strings into categories by exact match, suffix, prefix or separator pattern, and pulls
 * out the ids or numbers some of them carry. Each single check returns false for null.
 * isEmployeeJid is the catch-all: a string counts as an employee when no other category matches,
 * so null also yields true there. The extract methods return -1 or "NA" when the pattern is
 * absent. jidTranslate rewrites API-user and customer ids on the base domain to their own domains.
 */
package com.torbeto.mobile.ezuc.util;

import android.text.TextUtils;

public class JidUtil {
    public static final String API_USER_JID_SUFFIX = "@apiuser.ucvendor.example";
    public static final String SOCIAL_JID_SUFFIX = "@social.ucvendor.example";
    public static final String BLISS_BASE_JID_SUFFIX = "@ucvendor.example";
    public static final String RINGGROUP_JID_SUFFIX = "@ringgroup.ucvendor.example";
    /**
     * Placeholder group ids, matched by exact string only.
     */
    public static final String EXTERNAL_CALL_FAKE_JID = "__EXTERNAL_TRUNK_CALL_GROUP__";
    public static final String FAX_DOC_FAKE_JID = "__FAX_DOC_GROUP__";

    public static boolean isFakeExternalCallJid(String jid) {
        if (jid == null) return false;
        return EXTERNAL_CALL_FAKE_JID.equals(jid);
    }

    public static boolean isFakeFaxDocJid(String jid) {
        if (jid == null) return false;
        return FAX_DOC_FAKE_JID.equals(jid);
    }

    public static boolean isEmployeeJid(String jid) {
        return !isFakeExternalCallJid(jid)
                && !isFakeFaxDocJid(jid)
                && !isRingGroupJid(jid)
                && !isNotEmpPattern(jid)
                && !isChatConfJid(jid)
                && !isLocationJid(jid)
                && !isMobileContactJid(jid)
                && !isMyContactJid(jid)
                && !isCustomerJid(jid)
                && !isBcAnnouncerJid(jid)
                && !isAPIUserJid(jid)
                && !isPhoneNumberJid(jid)
                && !isPhoneNumberJid2(jid)
                && !isPhoneNumberOld(jid);
    }

    public static boolean isRingGroupJid(String jid) {
        if (jid == null) return false;
        return jid.endsWith(RINGGROUP_JID_SUFFIX);
    }

    public static boolean isNotEmpPattern(String jid) {
        if (jid == null) return false;
        // Any string with no '@' falls here; for example, "1234" matches.
        return jid.indexOf('@') < 0;
    }

    public static boolean isPhoneNumberOld(String jid) {
        if (jid == null) return false;

        // Exactly two parts are required; "__NUMBER__@@0912" matches, while "__NUMBER__@@" splits
        // to one part because split drops trailing empty strings.
        String[] parts = jid.split("@@");
        if (parts.length != 2) return false;

        String jPrefix = parts[0];
        return jPrefix != null && jPrefix.equals("__NUMBER__");
    }

    public static boolean isPhoneNumberJid(String jid) {
        if (jid == null) return false;

        return jid.endsWith("@phonenumber");
    }

    public static boolean isPhoneNumberJid2(String jid) {
        if (jid == null) return false;

        // "a_@@_b" matches; "a_@@_" gives one part and "a_@@_b_@@_c" gives three, so neither
        // matches.
        return jid.contains("_@@_") && jid.split("_@@_").length == 2;
    }

    public static boolean isBcAnnouncerJid(String jid) {
        if (jid == null) return false;

        return "bc_announcer_ucvendor@ucvendor.example".equalsIgnoreCase(jid);
    }

    public static boolean isAPI000001UserJid(String jid) {
        if (jid == null) return false;

        // Both comparisons ignore case, so any casing of these two ids matches.
        return "__api_user__000001@ucvendor.example".equalsIgnoreCase(jid)
                || ("__api_user__000001" + API_USER_JID_SUFFIX).equalsIgnoreCase(jid);
    }

    public static boolean isAPIUserJid(String jid) {
        if (jid == null) return false;

        if (jid.endsWith(API_USER_JID_SUFFIX)) {
            return true;
        }

        // The prefix test alone accepts the id on any domain.
        return jid.startsWith("__api_user__");
    }

    public static boolean isMyContactJid(String jid) {
        if (jid == null) return false;
        return jid.endsWith("@externalcontact");
    }

    public static boolean isMobileContactJid(String jid) {
        if (jid == null) return false;
        return jid.endsWith("@mobilecontact");
    }

    public static boolean isChatConfJid(String jid) {
        return isChatJid(jid) || isConfJid(jid);
    }

    public static boolean isChatJid(String jid) {
        if (jid == null) return false;
        return jid.startsWith("chatroom_");
    }

    public static boolean isConfJid(String jid) {
        if (jid == null) return false;
        return jid.startsWith("conferenceroom_");
    }

    public static boolean isLocationJid(String jid) {
        if (jid == null) return false;
        return jid.contains("@location.");
    }

    public static boolean isCustomerJid(String jid) {
        if (jid == null) return false;

        // Any one of the suffix or the two prefixes is enough.
        if (jid.endsWith(SOCIAL_JID_SUFFIX)) {
            return true;
        } else if (jid.startsWith("wechat_")) {
            return true;
        } else {
            return jid.startsWith("__customer__");
        }
    }

    public static long trimExternalContactId(String jid) {
        // The marker may appear anywhere. For example, "42@externalcontact" gives 42. It returns
        // -1 when the marker is missing, when the text before it is not all digits, or when
        // parsing fails, such as an empty string or a number too large for a long.
        if (jid == null || !jid.contains("@externalcontact")) {
            return -1;
        }

        String cid = jid.substring(0, jid.indexOf("@externalcontact"));
        if (TextUtils.isDigitsOnly(cid)) {
            try {
                return Long.parseLong(cid);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        return -1;
    }

    public static long trimMobileContactId(String jid) {
        if (jid == null || !jid.contains("@mobilecontact")) {
            return -1;
        }

        // Same rules as trimExternalContactId, keyed on the mobile marker instead.
        String cid = jid.substring(0, jid.indexOf("@mobilecontact"));
        if (TextUtils.isDigitsOnly(cid)) {
            try {
                return Long.parseLong(cid);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        return -1;
    }

    public static String trimPhoneNumberOld(String jid) {
        if (jid == null) return "NA";

        String[] parts = jid.split("@@");
        if (parts.length != 2) return "NA";

        String jPrefix = parts[0];
        if (jPrefix != null && jPrefix.equals("__NUMBER__")) {
            // Returns the text after "@@", e.g. "0912" from "__NUMBER__@@0912"; every other shape
            // gives "NA".
            return parts[1];
        } else {
            return "NA";
        }
    }

    public static String trimPhoneNumber(String jid) {
        if (jid == null) return "NA";

        if (jid.contains("@phonenumber")) {
            // Cuts before the first marker, so "0912@phonenumber" gives "0912".
            return jid.substring(0, jid.indexOf("@phonenumber"));
        }

        return "NA";
    }

    /**
     * 剔除 JID 後綴，回傳使用者名稱
     *
     * @param jid Employee JID
     * @return String Employee Name
     */
    public static String getJidName(String jid) {
        if (jid == null) return "";

        int i = jid.indexOf("@");

        if (i == -1) return jid;

        jid = jid.substring(0, i);

        // The local part is cut again at its first underscore, so "abc_1@x" gives "abc" and
        // "abc@x" gives "abc".
        i = jid.indexOf("_");
        if (i == -1) return jid;

        return jid.substring(0, i);
    }

    public static String convertKey(String jid) {
        if (jid == null) return null;

        if (!jid.contains("@")) {
            return jid;
        }

        // Keeps only the text before the first '@', so "k@a@b" gives "k".
        String[] splits = jid.split("@");
        return splits[0];
    }

    public static String jidTranslate(String jid) {
        // The API-user test runs first, so an id matching both categories gets the API suffix. A
        // JID already on the API or social domain does not end with the base suffix, because the
        // character before the shared tail is a '.' rather than '@', so it is returned unchanged.
        // Null passes both tests as false and comes back as null.
        if(isAPIUserJid(jid)) {
            if (jid.endsWith(BLISS_BASE_JID_SUFFIX)) {
                return convertKey(jid) + API_USER_JID_SUFFIX;
            }
        } else if(isCustomerJid(jid)) {
            if (jid.endsWith(BLISS_BASE_JID_SUFFIX)) {
                return convertKey(jid) + SOCIAL_JID_SUFFIX;
            }
        }

        return jid;
    }

}
