/*
 * Fills a PhoneLineInfo for an incoming or conference call from BL_CALLER_* header values and
 * local data. Each prepare method sets some of type, JID, site id, number and the two name lines,
 * using local contacts, chat rooms or conference rooms. When the local lookup finds nothing, some
 * branches put a random 20-character token on the info and start a WebAgent request that carries
 * the same token. Others request the meetme room by chat room id. The two static parsers extract
 * the number and quoted name from a SIP From value for prepareInboundInfo.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IncomingDataHelper {

    // 特殊專有名詞
    private final static String ASTERISK = "asterisk";

    public static void prepareInviteJoinConfInfo(Context ctx, PhoneLineInfo info,
                                                 String chatRoomId, String bliCallType, String exten, String jid) {
        String number = OutboundPrefixManager.getMeetmePrefix(ctx) + exten;
        boolean confJid = JidUtil.isConfJid(jid);
        String names1 = "";

        if (confJid) {
            info.setType(5);
        } else {
            info.setType(4);
        }

        info.setNumber(number);
        info.setJid(jid);

        if (bliCallType != null) {
            // All three recognised call types map to the same string, and any other value leaves
            // the name empty. The two i18n keys match in any case, but the Dyna- prefix is
            // case-sensitive.
            if ("i18n.three.way.calling".equalsIgnoreCase(bliCallType)) {
                names1 = ctx.getString(R.string.call_type_three_way_calling);
            } else if ("i18n.multi.conference".equalsIgnoreCase(bliCallType)) {
                names1 = ctx.getString(R.string.call_type_three_way_calling);
            } else if (bliCallType.startsWith("Dyna-")) {
                names1 = ctx.getString(R.string.call_type_three_way_calling);
            }
        }

        // Fetched before the branch because the conference title helper also receives it; there it
        // may be null.
        ChatRoomInfo chatRoom = ChatRoomManager.getChatRoom(ctx, jid);
        if (confJid) {
            LiteConferenceRoom meetme = MeetmeManager.getStaticMeetme(ctx, jid);
            if (meetme != null) {
                names1 = ChatRoomUtil.getConfRoomTitle(ctx, chatRoom, meetme, false);
            }
        } else if (JidUtil.isChatJid(jid)) {
            if (chatRoom != null) {
                names1 = ChatRoomUtil.getChatRoomTitle(ctx, chatRoom);
            }
        }

        info.setName1(names1);
        info.setName2(null);

        // When no conference room is cached for the chat room id, a web request for it is started
        // and not awaited. The title set above comes only from local data. A non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        if (StringUtils.isNotBlank(chatRoomId)) {
            LiteConferenceRoom conf = UCDBConf.getConfRoomByChatRoomId(ctx, chatRoomId);
            if (conf == null) {
                WebAgent.getInstance(ctx).getOneMeetMe(Long.parseLong(chatRoomId));
            }
        }
    }

    /**
     * Sets only the number: the meetme prefix plus the caller extension with its first six
     * characters removed. A blank BL_CALLER_EXT logs an error and returns, leaving info untouched.
     */
    public static void prepareConferenceInfo(Context ctx, PhoneLineInfo info, Map<String, Object> headers) {

        String extenTo = (String) headers.get("BL_CALLER_EXT");
        if (StringUtils.isBlank(extenTo)) {
            Log.e("IncomingDataHelper", "callerExt is null");
            return;
        }

        String chatRoomId = (String) headers.get("BL_CALLER_DBID");

        String prefixMeetme = OutboundPrefixManager.getMeetmePrefix(ctx);
        String extension;
        // substring(6) throws for values shorter than six characters, and the catch then keeps the
        // whole value. For example, "123456789" gives "789" and "1234" stays "1234". Exactly six
        // characters gives an empty extension, so the number is the bare prefix.
        try {
            extension = extenTo.substring(6);
        } catch (Throwable ignore) {
            extension = extenTo;
        }

        info.setNumber(prefixMeetme + extension);

        // 先查一次是否關聯的 Conference Room 資訊.
        // 如果沒有則要向後端查.
        if (StringUtils.isNotBlank(chatRoomId)) {
            LiteConferenceRoom conf = UCDBConf.getConfRoomByChatRoomId(ctx, chatRoomId);
            if (conf == null) {
                // Outbound web-service-call for getting conf room info from Web
                WebAgent.getInstance(ctx).getOneMeetMe(Long.parseLong(chatRoomId));
            }
        }
    }

    /**
     * There are three outcomes. An employee id found in local contacts gives type 1 with JID and
     * both names. An id not found locally gives type 8 with no names and starts an employee query
     * by id. No id gives type 8 with the header caller name. Every path parses the site id from
     * BL_CALLER_SITE when present and builds the number through setNumberBySite.
     */
    public static void prepareEmployeeInfo(Context ctx, PhoneLineInfo info,
                                           HashMap<String, Object> headers) {

        String extenTo = (String) headers.get("BL_CALLER_EXT");
        String empIdStr = (String) headers.get("BL_CALLER_DBID");
        String pbxIdStr = (String) headers.get("BL_CALLER_SITE");
        String name = (String) headers.get("BL_CALLER_NAME");

        if (StringUtils.isNotBlank(empIdStr)) {
            // A non-numeric id throws NumberFormatException, which is not caught here.
            long empId = Long.parseLong(empIdStr);

            LiteContact contact = UCDBContact.getContactByEmpId(ctx, empId);
            if (contact != null) {
                info.setType(1);
                info.setJid(contact.getJid());

                Long pbxSiteId = null;
                if (!StringUtils.isBlank(pbxIdStr)) {
                    pbxSiteId = Long.parseLong(pbxIdStr);
                }
                info.setSiteId(pbxSiteId);
                info.setNumberBySite(ctx, pbxIdStr, extenTo);

                info.setName1(ContactManager.getNonEnglishName(contact));
                info.setName2(ContactManager.getFullEnglishName(contact));
                return;
            }
            // The token is stored on the info and sent with the query below, so both hold the same
            // value.
            String token = CommonUtil.randomString(20);
            info.setType(8);
            info.setJid(null);

            Long pbxSiteId = null;
            if (StringUtils.isNotBlank(pbxIdStr)) {
                pbxSiteId = Long.parseLong(pbxIdStr);
            }
            info.setSiteId(pbxSiteId);
            info.setNumberBySite(ctx, pbxIdStr, extenTo);

            info.setName1(null);
            info.setName2(null);
            info.setToken(token);

            HashSet<Long> empIds = new HashSet<>();
            empIds.add(empId);
            WebAgent.getInstance(ctx).queryEmployeeListByIds(token, empIds); // Web-service-call
            return;
        } // 只給Extension. 直接呈現。 注意甚麼號碼都有可能, e.g. 400, 100, 501+261

        info.setType(8);
        info.setJid(null);
        Long pbxSiteId = null;
        if (StringUtils.isNotBlank(pbxIdStr)) {
            pbxSiteId = Long.parseLong(pbxIdStr);
        }
        info.setSiteId(pbxSiteId);
        info.setNumberBySite(ctx, pbxIdStr, extenTo);

        info.setName1(name);
        info.setName2(null);
    }

    /**
     * Looks up a contact by site id and extension only when both are non-blank. The type is first
     * set to 2 and kept when a contact is found. Otherwise it becomes 8, with the header name and
     * no JID. No web query is made on either path, and name2 is cleared on both.
     */
    public static void prepareLocationInfo(Context ctx, PhoneLineInfo phoneLineInfo,
                                           HashMap<String, Object> extraHeaders) {
        String extenTo = (String) extraHeaders.get("BL_CALLER_EXT");
        String pbxIdStr = (String) extraHeaders.get("BL_CALLER_SITE");
        String name = (String) extraHeaders.get("BL_CALLER_NAME");

        LiteContact contact = null;
        if (StringUtils.isNotBlank(pbxIdStr) && StringUtils.isNotBlank(extenTo)) {
            contact = UCDBContact.getContactByLodId(ctx, pbxIdStr, extenTo);
        }
        phoneLineInfo.setType(2);

        if (contact != null) {
            phoneLineInfo.setJid(contact.getJid());
            Long pbxSiteId = null;
            if (StringUtils.isNotBlank(pbxIdStr)) {
                pbxSiteId = Long.parseLong(pbxIdStr);
            }
            phoneLineInfo.setSiteId(pbxSiteId);
            phoneLineInfo.setNumberBySite(ctx, pbxIdStr, extenTo);
            phoneLineInfo.setName1(ContactManager.getContactFullName(contact));
        } else {  // can't find in contacts, and location-type can't qery
            phoneLineInfo.setType(8);
            phoneLineInfo.setJid(null);
            Long pbxSiteId = null;
            if (StringUtils.isNotBlank(pbxIdStr)) {
                pbxSiteId = Long.parseLong(pbxIdStr);
            }
            phoneLineInfo.setSiteId(pbxSiteId);

            phoneLineInfo.setNumberBySite(ctx, pbxIdStr, extenTo);
            phoneLineInfo.setName1(name);
        }

        phoneLineInfo.setName2(null);
    }

    /**
     * The caller number comes from BL_CALLER_EXT or, if that is blank, from the SIP From value;
     * the display name comes from the quoted part of From. When neither exists, the result is type
     * 10 with the unknown-caller label. Otherwise the number goes to PhoneMatcher. With no match,
     * the result is type 8, routeType and prefix are kept as rule info, and a web match request
     * starts with a new token.
     */
    public static void prepareInboundInfo(Context ctx,
                                          PhoneLineInfo info,
                                          HashMap<String, Object> extraHeaders,
                                          String from,
                                          String routeType,
                                          String prefix

    ) {
        Long pbxSiteId = null;

        String extenTo = (String) extraHeaders.get("BL_CALLER_EXT");
        String pbxIdStr = (String) extraHeaders.get("BL_CALLER_SITE");

        // possible ip:extension@ip
        if (StringUtils.isBlank(extenTo)) {
            extenTo = getCallerNumberFromSipInfo(from);
        }
        // possible extension:name,name=asterisk
        String name = getCallerName(from);

        // For example, a From of <sip:asterisk@host> gives number null, because of ASTERISK, and
        // name "", because there is no quote. Both are blank, so the type becomes 10.
        if (StringUtils.isBlank(extenTo) && StringUtils.isBlank(name)) {
            info.setType(10);
            info.setJid(null);
            pbxSiteId = null;

            if (StringUtils.isNotBlank(pbxIdStr)) {
                // Only this parse trims the site header, so surrounding spaces are accepted on
                // this path alone.
                pbxSiteId = Long.parseLong(pbxIdStr.trim());
            }
            info.setSiteId(pbxSiteId);
            info.setNumber(null);
            info.setName1(ctx.getString(R.string.call_caller_unknown));
            info.setName2(null);
            return;
        }

        // A null result means no local match. A result whose match type is not 0, 1, 4, 5 or 6
        // sets nothing further, leaving type, JID and names as they were before the call.
        PhoneMatcherResult result = PhoneMatcher.match(ctx, extenTo, false);
        if (result == null) {
            String token = CommonUtil.randomString(20);
            info.setType(8);

            info.setJid(null);
            pbxSiteId = null;
            if (StringUtils.isNotBlank(pbxIdStr)) {
                pbxSiteId = Long.parseLong(pbxIdStr);
            }
            info.setSiteId(pbxSiteId);
            info.setNumberBySite(ctx, pbxIdStr, extenTo);
            info.setName1(null);
            info.setName2(null);
            info.setToken(token);
            info.setRuleInfo(routeType);
            info.setRulePattern(prefix);
            // The web request uses the PBX site stored in preferences, not the BL_CALLER_SITE
            // header parsed above.
            long pbxId = PreferencesUtil.getSipUsePbxSite(ctx);
            WebAgent.getInstance(ctx).matchEmployeeByIncomingPhoneNo(token, pbxId, extenTo);

            return;
        }

        // Match types 0 and 4 both give type 1 with both name lines. Types 1, 5 and 6 give types
        // 2, 6 and 7 with name1 only. The site id comes from the match result, while the number is
        // still built from the header site.
        if (result.getMatchType() == 0) { // Contact
            info.setType(1);
            info.setJid(result.getTargetJid());
            info.setSiteId(result.getTargetSiteId());

            info.setNumberBySite(ctx, pbxIdStr, extenTo);
            info.setName1(result.getTargetName());
            info.setName2(result.getTargetEngName());
        } else if (result.getMatchType() == 1) {
            info.setType(2);
            info.setJid(result.getTargetJid());
            info.setSiteId(result.getTargetSiteId());

            info.setNumberBySite(ctx, pbxIdStr, extenTo);
            info.setName1(result.getTargetName());
            info.setName2(null);
        } else if (result.getMatchType() == 4) {
            info.setType(1);
            info.setJid(result.getTargetJid());
            info.setSiteId(result.getTargetSiteId());

            info.setNumberBySite(ctx, pbxIdStr, extenTo);
            info.setName1(result.getTargetName());
            info.setName2(result.getTargetEngName());
        } else if (result.getMatchType() == 5) {
            info.setType(6);
            info.setJid(result.getTargetJid());
            info.setSiteId(result.getTargetSiteId());

            info.setNumberBySite(ctx, pbxIdStr, extenTo);
            info.setName1(result.getTargetName());
            info.setName2(null);

        } else if (result.getMatchType() == 6) {
            info.setType(7);
            info.setJid(result.getTargetJid());
            info.setSiteId(result.getTargetSiteId());

            info.setNumberBySite(ctx, pbxIdStr, extenTo);
            info.setName1(result.getTargetName());
            info.setName2(null);
        }
    }

    /**
     * Returns the text between the first and last double quote, null for blank input, and "" when
     * there is no quote. For example, "Front Desk" <sip:100@host> gives Front Desk. A single quote
     * character makes begin exceed end, so substring throws.
     */
    public static String getCallerName(String extenTo) {
        if (StringUtils.isBlank(extenTo)) {
            return null;
        }
        if (extenTo.contains("\"")) {
            int indexOf = extenTo.indexOf("\"");
            int lastIndexOf = extenTo.lastIndexOf("\"");
            return extenTo.substring(indexOf + 1, lastIndexOf);
        }
        return "";
    }

    /**
     * Returns the text between the first "sip:" and the first "@"; input missing either marker is
     * returned unchanged. For example, <sip:501@host> gives 501. A result equal to asterisk in any
     * case becomes null.
     */
    public static String getCallerNumberFromSipInfo(String callerName1) {
        if (StringUtils.isBlank(callerName1)) {
            return null;
        }

        if (callerName1.contains("sip:") && callerName1.contains("@")) {
            callerName1 = callerName1.substring(callerName1.indexOf("sip:") + "sip:".length(), callerName1.indexOf("@"));
        }

        if (ASTERISK.equalsIgnoreCase(callerName1)) {
            return null;
        }

        return callerName1;
    }
}
