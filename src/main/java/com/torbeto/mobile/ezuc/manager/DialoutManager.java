/*
 * Turns a request to call an employee, location, chat room, contact or typed number into a callee
 * string plus a PhoneLineInfo describing the far end, and hands both to PhoneAgent. Most entry
 * points first run shouldRejectDialoutForLine0 for new calls or shouldRejectDialoutForLine1 for
 * consult transfer and invite. They then validate the input, look up the target and fill in the
 * line info. Nearly all of them finish in dialOut, which either defers to a remote outbound check
 * or calls PhoneAgent, opens PhoneActivity for normal dials and reports any dial token to
 * WebAgent. The class holds no fields; its inputs come from preferences, the local database and
 * the PhoneAgent singleton.
 */
package com.torbeto.mobile.ezuc.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.DialType;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.outboundfilter.OubboundBlockCheck;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.phone.PhoneActivity;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class DialoutManager {

    private static boolean shouldRejectDialoutForLine0(Context context) {
        if (PreferencesUtil.hasPhoneCallLicense(context) == false) {
            ToastUtil.show(context, context.getString(R.string.permission_no_voice_license), Toast.LENGTH_SHORT);
            return true;
        }
        if (PhoneAgent.isRegistered != 2) {
            ToastUtil.show(context, context.getString(R.string.phone_notice_not_connected), Toast.LENGTH_SHORT);
            return true;
        }
        PhoneAgent phoneAgent = PhoneAgent.getInstance(context);
        if (phoneAgent.getCallLine(0).getState() != CallState.IDLE) {
            ToastUtil.show(context, context.getString(R.string.phone_notice_in_call_now), Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }
	
	
    private static boolean shouldRejectDialoutForLine1(Context context) {
        if (PreferencesUtil.hasPhoneCallLicense(context) == false) {
            ToastUtil.show(context, context.getString(R.string.permission_no_voice_license), Toast.LENGTH_SHORT);
            return true;
        }
        if (PhoneAgent.isRegistered != 2) {
            ToastUtil.show(context, context.getString(R.string.phone_notice_not_connected), Toast.LENGTH_SHORT);
            return true;
        }
        PhoneAgent phoneAgent = PhoneAgent.getInstance(context);
        if (phoneAgent.getCallLine(1).getState() != CallState.IDLE) {
            ToastUtil.show(context, context.getString(R.string.phone_notice_in_call_now), Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }

	
	public static void dialChatRoom(Activity activity, String chatRoomJid) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(chatRoomJid)) {
            Log.w("DialoutManager", "Invalid parameters, chatRoomJid is empty.");
            return;
        }

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);

        ChatRoomInfo chat = UCDBChatRoom.getChatRoom(activity, chatRoomJid);
        LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(activity, chat.getChatRoomId());
        // Stays null when the room has no conference, which later sends even a conference jid down
        // the lookup branch.
        String participatePhoneNo = null;
        if (confRoom != null) {
            participatePhoneNo = OutboundPrefixManager.getMeetmePrefix(activity) + confRoom.getRoomNo();
        }

        // Chat type 1 always becomes line type 4, named by the room title, with the MeetMe number
        // or null as its number. Chat type 2 becomes type 5, named after the conference, when a
        // conference room exists; otherwise it becomes type 4 with the room title and no number.
        // Any other chat type skips both branches and leaves the fields as the constructor set
        // them.
        if (chat.getType() == 1) {
            String name1 = ChatRoomUtil.getChatRoomTitle(activity, chat);
            lineInfo.setType(4);
            lineInfo.setJid(chat.getChatRoomId());
            lineInfo.setSiteId(null);
            lineInfo.setNumber(participatePhoneNo);
            lineInfo.setName1(name1);
            lineInfo.setName2(null);
        } else if (chat.getType() == 2) {

            if (confRoom == null) {
                String name1 = ChatRoomUtil.getChatRoomTitle(activity, chat);
                lineInfo.setType(4);
                lineInfo.setJid(chat.getChatRoomId());
                lineInfo.setSiteId(null);
                lineInfo.setNumber(null);
                lineInfo.setName1(name1);
            } else {
                lineInfo.setType(5);
                lineInfo.setJid(chat.getChatRoomId());
                lineInfo.setSiteId(null);
                lineInfo.setNumber(participatePhoneNo);
                lineInfo.setName1(confRoom.getName());
            }

            // Cleared for both type-2 outcomes; type 1 clears it inside its own branch.
            lineInfo.setName2(null);
        }

        /**
         * 如果是一个Conference，那么使用MeetMe号码直接呼叫。
         * 否则先查询聊天室号码，再进行呼叫。
         */
        if (JidUtil.isChatConfJid(chatRoomJid) && participatePhoneNo != null) {
            // The jid test alone is not enough: a conference jid whose room record is missing has
            // a null number, so both conditions are needed before dialing directly.
            PhoneAgent.getInstance(activity).callChatRoomDir(0, participatePhoneNo, lineInfo);
        } else {
            // The indirect lookup is tried only when ApiVersion.isApi17Later holds; otherwise the
            // user sees a toast and nothing is dialed.
            if (ApiVersion.isApi17Later(activity)) {
                PhoneAgent.getInstance(activity).findChatRoomNumThenDial(lineInfo, chatRoomJid);
            } else {
                // 低版本提示。
                ToastUtil.show(activity, "indirectly to join conference is not supported.", Toast.LENGTH_SHORT);
            }
        }
    }
	
	

    /**
     * Places a call described by a JSON object that holds a "phoneNum" string and a "lineInfo"
     * object, rebuilding the PhoneLineInfo through convertToPhoneLineInfo. Unlike the dial
     * methods, it runs no rejection check and no remote outbound check; it performs the same steps
     * as the direct branch of dialOut. Any Throwable, including a JSONException for a missing key,
     * is logged and swallowed, so the caller gets no failure signal.
     */
    public static void doDialOut(Activity activity, JSONObject obj) {
        try {
            String callee = obj.getString("phoneNum");
            JSONObject lineInfoObj = obj.getJSONObject("lineInfo");
            PhoneLineInfo lineInfo = new PhoneLineInfo();
            lineInfo.convertToPhoneLineInfo(lineInfoObj);
            PhoneAgent.getInstance(activity).call(callee, lineInfo);
            // PhoneActivity is opened only for DialType.NORMAL, and only after the call has been
            // handed to PhoneAgent.
            if (lineInfo.getDailType() == DialType.NORMAL) {
                openPhoneActivity(activity);
            }

            //使用sip token时，通知服务器建立临时mapping关系。
            if (StringUtils.isNotBlank(lineInfo.getToken())) {
                long pbxSiteId = PreferencesUtil.getSipUsePbxSite(activity);
                WebAgent.getInstance(activity).matchEmployeeByOutgoingPhoneNo(lineInfo.getToken(), pbxSiteId, callee);
            }
        } catch (Throwable e) {
            Log.e("DialoutManager", "ERROR:" + e.getLocalizedMessage(), e);
        }
    }
	
	
	
	/**
	 * Final step shared by the dial paths. When stopACallRecord is true and the remote
	 * outbound-number check preference is on, no call is placed here. Otherwise the call goes to
	 * PhoneAgent at once. Most outside-number paths pass true. Extension, location and chat-room
	 * paths, and the ExtendedSys paths, pass false.
	 */
	private static void dialOut(Activity activity, String callee, PhoneLineInfo lineInfo, boolean stopACallRecord) {
        if (stopACallRecord && PreferencesUtil.isRemoteCheckOutboundNumber(activity) == true) {
            if (activity instanceof OubboundBlockCheck) {
                ((OubboundBlockCheck) activity).waitForBlockInfo();
                // Only an activity implementing OubboundBlockCheck is told to wait for block info;
                // with any other activity this branch makes no calls at all.
                // matchEmployeeByOutgoingPhoneNo is not called in this branch; the line info,
                // token included, goes to checkRecentCallRecords instead.
                WebAgent.getInstance(activity).checkRecentCallRecords(callee, lineInfo);
            }
        } else {
            // The call starts first, and then PhoneActivity opens only for DialType.NORMAL;
            // consult transfer and invite dials leave the current screen as it is.
            PhoneAgent.getInstance(activity).call(callee, lineInfo);
            if (lineInfo.getDailType() == DialType.NORMAL) {
                openPhoneActivity(activity);
            }

            //使用sip token时，通知服务器建立临时mapping关系。
            if (StringUtils.isNotBlank(lineInfo.getToken())) {
                // The token is matched against the PBX site chosen in preferences and the callee
                // string just passed to PhoneAgent.
                long pbxSiteId = PreferencesUtil.getSipUsePbxSite(activity);
                WebAgent.getInstance(activity).matchEmployeeByOutgoingPhoneNo(lineInfo.getToken(), pbxSiteId, callee);
            }
        }
    }
	
	
	/**
     * 直拨员工分机号码
     * 
     * @param activity
     * @param empJid
     * @param isVideo
     */
    public static void dialEmp(Activity activity, String empJid, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(empJid)) {
            Log.w("DialoutManager", "Invalid parameters, empJid is empty.");
            return;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return;
        }

        // Prefix of the site that PreferencesUtil.getSipUsePbxSite names; each entry's prefix is
        // compared against it below.
        String pbxPrefix = SiteManager.getSitePrefixById(activity, PreferencesUtil.getSipUsePbxSite(activity));

        List<String> extList = contact.getExtList();
        // A missing or empty list ends the attempt silently, without the toast shown further down.
        if (extList == null || extList.isEmpty()) {
            return;
        }
        String sitePrefix = null;
        String ext = null;
        for (String item : extList) {
            String[] d = item.split("_");
            // An entry such as "101" or "8_1_2" splits into one or three parts and is skipped.
            if (d.length != 2) {
                continue;
            }
            sitePrefix = d[0];
            ext = d[1];
            // Breaking here keeps the preferred entry. Without a match the loop keeps overwriting
            // sitePrefix and ext, so the last valid entry remains.
            if (pbxPrefix.equals(sitePrefix)) {
                break;
            }
        }
        // Still null only when every entry in the list was malformed.
        if (ext == null) {
            ToastUtil.show(activity, activity.getString(R.string.call_no_phone_num_to_dial), Toast.LENGTH_SHORT);
            return;
        }

        // May find no site for the prefix. In that case getCrossSitePrefix adds nothing and siteId
        // is left null.
        LiteSite site = UCDBSite.getSiteByPrefix(activity, sitePrefix);

        String[] arr = getCrossSitePrefix(activity, site);
        // Example: a contact on another site with prefix "9" and ext "201" gives callee "9201"; on
        // the current site the callee is just "201".
        String callee = arr[0] + ext;
        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(1);
        lineInfo.setJid(empJid);
        lineInfo.setEmpId(contact.getId());
        lineInfo.setSiteId(site != null ? site.getId() : null);
        // Passes the site name, which is empty for the current site, together with the bare
        // extension rather than the prefixed callee.
        lineInfo.setNumber(arr[1], ext);
        lineInfo.setName1(ContactManager.getNonEnglishName(contact));
        lineInfo.setName2(ContactManager.getFullEnglishName(contact));
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, false);
    }

    /**
     * Returns the given site's prefix and name when it differs from the PBX site in preferences,
     * and two empty strings otherwise. Callers can therefore put arr[0] in front of an extension
     * without null checks. A null site also gives empty strings.
     */
    private static String[] getCrossSitePrefix(Context context, LiteSite site) {
        long currentSiteId = PreferencesUtil.getSipUsePbxSite(context);
        String[] arr = { "", "" };
        if (site != null && site.getId() != currentSiteId) {
            arr[0] = site.getPrefix();
            arr[1] = site.getName();
        }
        return arr;
    }

    public static void dialEmpNumberWithPrefix(Activity activity, String cleandPhoneNumber, String empJid, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(empJid) || StringUtils.isBlank(cleandPhoneNumber)) {
            Log.w("DialoutManager", "Invalid parameters, empJid or phoneNumber is empty.");
            return;
        }

        // cleanPhoneNo can reduce a non-blank input to blank, hence this second check; that case
        // returns without logging.
        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleandPhoneNumber);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return;
        }

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(1);
        lineInfo.setJid(empJid);
        lineInfo.setEmpId(contact.getId());
        lineInfo.setSiteId(null);
        lineInfo.setNumber(phoneNumber);
        lineInfo.setName1(ContactManager.getNonEnglishName(contact));
        lineInfo.setName2(ContactManager.getFullEnglishName(contact));
        lineInfo.setVideoEnabled(isVideo);

        dialOut(activity, phoneNumber, lineInfo, true);
    }

    public static void dialEmpExtendedSys(Activity activity, String phoneNumber, String empJid, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(empJid) || StringUtils.isBlank(phoneNumber)) {
            Log.w("DialoutManager", "Invalid parameters, empJid or phoneNumber is empty.");
            return;
        }

        String cleanPhoneNum = PhoneNoUtil.cleanPhoneNo(phoneNumber);
        if (StringUtils.isBlank(cleanPhoneNum)) {
            return;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return;
        }

        PhoneLineInfo lineInfo = new PhoneLineInfo();
        lineInfo.setType(1);
        // The jid is taken from the stored contact, not from the empJid argument.
        lineInfo.setJid(contact.getJid());
        lineInfo.setEmpId(contact.getId());
        lineInfo.setSiteId(null);
        lineInfo.setNumber(phoneNumber);
        lineInfo.setName1(ContactManager.getNonEnglishName(contact));
        lineInfo.setName2(ContactManager.getFullEnglishName(contact));
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, phoneNumber, lineInfo, false);
    }

    /**
     * 直拨员工分机号码
     * 
     * @param activity
     * @param ext
     * @param siteId
     * @param empJid
     * @param isVideo
     * @return true: success; false: no license or phone not registered or others
     */
    public static boolean dialEmpExt(Activity activity, String ext, Long siteId, String empJid, boolean isVideo) {
        // Same as the six-argument form, with no link id.
        return dialEmpExt(activity, ext, siteId, empJid, null, isVideo);
    }

    /**
     * Dials a specific extension of an employee on a given site and reports whether a call was
     * handed to dialOut. It returns false on a failed line-0 check, blank or uncleanable input, or
     * an unknown contact. It also returns false when no site is usable, or when no ext list entry
     * matches both the site's prefix and the given ext exactly. Callers such as dialVoiceRecord
     * use a false result to try another route. reserved is stored as the line's link id.
     */
    public static boolean dialEmpExt(Activity activity, String ext, Long siteId, String empJid, String reserved, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return false;
        }
        if (StringUtils.isBlank(empJid) || StringUtils.isBlank(ext)) {
            Log.w("DialoutManager", "Invalid parameters, empJid or phoneNumber is empty.");
            return false;
        }

        String cleanPhoneNum = PhoneNoUtil.cleanPhoneNo(ext);
        if (StringUtils.isBlank(cleanPhoneNum)) {
            return false;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return false;
        }

        // site id为null时，使用默认的pbx site id。
        if (siteId == null) {
            long pbxSite = PreferencesUtil.getSipUsePbxSite(activity);
            // -1 is treated as no configured PBX site and leaves siteId null.
            if (pbxSite != -1) {
                siteId = pbxSite;
            }
        }

        // 没有可用的site时不呼叫。
        if (siteId == null) {
            return false;
        }

        LiteSite site = SiteManager.getSite(activity, siteId);
        String sitePrefix = site.getPrefix();

        // 检查site prefix和ext是否匹配，如果不匹配，会导致callee错误。
        List<String> extList = contact.getExtList();
        // A null list returns false; an empty list also ends in false, because the loop finds
        // nothing.
        if (extList == null) {
            return false;
        }
        for (String item : extList) {
            String[] d = item.split("_");
            if (d.length != 2) {
                continue;
            }
            String pre = d[0];
            String e = d[1];
            // Compares the raw ext argument, not its cleaned form, so ext must equal the stored
            // text. For example, with site prefix "8", ext "101" matches only the entry "8_101".
            if (sitePrefix != null && sitePrefix.equals(pre) && ext.equals(e)) {
                String[] arr = getCrossSitePrefix(activity, site);
                String callee = arr[0] + e;
                PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
                lineInfo.setType(1);
                lineInfo.setJid(empJid);
                // Stores the resolved site id, which cannot be null at this point because a null
                // siteId has already returned false.
                lineInfo.setSiteId(siteId);
                lineInfo.setNumber(arr[1], e);
                lineInfo.setName1(ContactManager.getNonEnglishName(contact));
                lineInfo.setName2(ContactManager.getFullEnglishName(contact));
                lineInfo.setLinkId(reserved);
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, callee, lineInfo, false);
                // Returns on the first matching entry, so duplicate entries still produce a single
                // call.
                return true;
            }
        }

        return false;
    }

    /**
     * 直拨员工outbound路由号码
     * 
     * @param activity
     * @param number
     * @param empJid
     * @param isVideo
     */
    public static void dialEmpOutboundNumber(Activity activity, String number, String empJid, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(number) || StringUtils.isBlank(empJid)) {
            Log.w("DialoutManager", "Invalid parameters, number or empJid is empty.");
            return;
        }

        String cleanPhoneNum = PhoneNoUtil.cleanPhoneNo(number);
        if (StringUtils.isBlank(cleanPhoneNum)) {
            return;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return;
        }

        LiteOutboundPrefix prefix = ContactManager.getContactOutboundPrefix(activity, contact,
                PreferencesUtil.getSipUsePbxSite(activity));
        String callee = prepareOutboundNumber(activity, prefix, cleanPhoneNum);

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(1);
        lineInfo.setJid(contact.getJid());
        lineInfo.setEmpId(contact.getId());
        lineInfo.setSiteId(null);
        // The stored number is the prefixed callee, while the WithPrefix variants store the
        // cleaned input.
        lineInfo.setNumber(callee);
        lineInfo.setName1(ContactManager.getNonEnglishName(contact));
        lineInfo.setName2(ContactManager.getFullEnglishName(contact));
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, true);
    }

    /**
     * A null prefix makes prepareOutboundNumber use the user's own outbound prefix, falling back
     * to the site's.
     */
    private static String prepareOutboundNumberForCurrentSite(Context context, String number) {
        return prepareOutboundNumber(context, null, number);
    }

    /**
     * Chooses the outbound prefix in this order. Below API 14 it always uses the current site's
     * prefix. Otherwise it uses the prefix passed in, then the user's own prefix from
     * ContactManager, and the current site's prefix when both are null.
     */
    private static String prepareOutboundNumber(Context context, LiteOutboundPrefix prefix, String number) {
        if (!ApiVersion.isApi14Later(context)) {
            return prepareOutboundNumberForOld(context, number);
        } else {
            if (prefix == null) {
                prefix = ContactManager.getMySelfOutboundPrefix(context);
            }
            if (prefix == null) {
                return prepareOutboundNumberForOld(context, number);
            }
            return genOutboundNumberForOutboundPrefix(prefix.getPrefix(), number);
        }
    }

    /**
     * Uses the outbound prefix stored on the site record for the PBX site named in preferences.
     */
    private static String prepareOutboundNumberForOld(Context context, String number) {
        LiteSite mySite = SiteManager.getSite(context, PreferencesUtil.getSipUsePbxSite(context));
        return genOutboundNumberForOutboundPrefix(mySite.getOutboundPrefix(), number);
    }

    /**
     * A number that starts with "+" is dialed unchanged. Every other number gets the prefix
     * concatenated in front; for example, "0" and "2123" give "02123".
     */
    private static String genOutboundNumberForOutboundPrefix(String outboundPrefix, String number) {
        if (number.startsWith("+")) {
            return number;
        }
        return outboundPrefix + number;
    }

    public static void transferToEmpExt(Activity activity, String ext, Long siteId, String empJid, boolean isVideo) {
        callEmpExtForLine1(activity, ext, siteId, empJid, true, isVideo);
    }

    public static void inviteEmpExtTo(Activity activity, String ext, Long siteId, String empJid, boolean isVideo) {
        callEmpExtForLine1(activity, ext, siteId, empJid, false, isVideo);
    }

    /**
     * Line-1 counterpart of dialEmpExt, with the same site fallback and exact prefix_ext match. It
     * builds a CONSULT_TRANSFER or CONSULT_INVITE line and returns nothing, so a failed match ends
     * silently. Unlike dialEmpExt, it stores the caller's siteId, which stays null when the
     * fallback site was used for the lookup.
     */
    private static void callEmpExtForLine1(Activity activity, String ext, Long siteId, String empJid, boolean isTransfer, boolean isVideo) {
        if (shouldRejectDialoutForLine1(activity)) {
            return;
        }
        if (StringUtils.isBlank(ext) || StringUtils.isBlank(empJid)) {
            Log.w("DialoutManager", "Invalid parameters, ext or empJid is empty.");
            return;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return;
        }

        // site id是null时，使用默认的pbx site id查找site。
        Long lookupSiteId = siteId;
        if (siteId == null) {
            long pbxSite = PreferencesUtil.getSipUsePbxSite(activity);
            if (pbxSite != -1) {
                lookupSiteId = pbxSite;
            }
        }

        // With no site argument and no configured PBX site, there is nothing to match the ext list
        // against.
        if (lookupSiteId == null) {
            return;
        }

        LiteSite site = SiteManager.getSite(activity, lookupSiteId);
        String sitePrefix = site.getPrefix();

        // 检查site prefix和ext是否匹配，如果不匹配，会导致callee错误。
        List<String> extList = contact.getExtList();
        if (extList == null || extList.isEmpty()) {
            return;
        }
        for (String item : extList) {
            String[] d = item.split("_");
            if (d.length != 2) {
                continue;
            }
            String pre = d[0];
            String e = d[1];
            if (sitePrefix != null && sitePrefix.equals(pre) && ext.equals(e)) {
                String[] arr = getCrossSitePrefix(activity, site);
                String callee = arr[0] + e;
                PhoneLineInfo lineInfo = new PhoneLineInfo(
                        isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
                lineInfo.setType(1);
                lineInfo.setJid(empJid);
                // Uses the original siteId argument, not lookupSiteId.
                lineInfo.setSiteId(siteId);
                lineInfo.setNumber(arr[1], e);
                lineInfo.setName1(ContactManager.getNonEnglishName(contact));
                lineInfo.setName2(ContactManager.getFullEnglishName(contact));
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, callee, lineInfo, false);
                return;
            }
        }
    }

    public static void transferToEmpNumber(Activity activity, String phoneNumber, String empJid, boolean isVideo) {
        callEmpNumberForLine1(activity, phoneNumber, empJid, true, isVideo);
    }

    public static void inviteEmpNumberTo(Activity activity, String phoneNumber, String empJid, boolean isVideo) {
        callEmpNumberForLine1(activity, phoneNumber, empJid, false, isVideo);
    }

    /**
     * Line-1 counterpart of dialEmpOutboundNumber. The contact's outbound prefix for the current
     * PBX site is prepended unless the number starts with "+", and the remote outbound check
     * applies.
     */
    private static void callEmpNumberForLine1(Activity activity, String phoneNumber, String empJid, boolean isTransfer, boolean isVideo) {
        if (shouldRejectDialoutForLine1(activity)) {
            return;
        }
        if (StringUtils.isBlank(empJid) || StringUtils.isBlank(phoneNumber)) {
            Log.w("DialoutManager", "Invalid parameters, empJid or phoneNumber is empty.");
            return;
        }

        String cleanPhoneNum = PhoneNoUtil.cleanPhoneNo(phoneNumber);
        if (StringUtils.isBlank(cleanPhoneNum)) {
            return;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return;
        }

        LiteOutboundPrefix prefix = ContactManager.getContactOutboundPrefix(activity, contact,
                PreferencesUtil.getSipUsePbxSite(activity));
        String callee = prepareOutboundNumber(activity, prefix, cleanPhoneNum);

        PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
        lineInfo.setType(1);
        lineInfo.setJid(contact.getJid());
        lineInfo.setEmpId(contact.getId());
        lineInfo.setSiteId(null);
        lineInfo.setNumber(callee);
        lineInfo.setName1(ContactManager.getNonEnglishName(contact));
        lineInfo.setName2(ContactManager.getFullEnglishName(contact));
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, true);
    }

    /**
     * Transfer and invite forms of dialEmpExtendedSysForLine1.
     */
    public static void transferToEmpExtendedSys(Activity activity, String phoneNumber, String empJid, boolean isVideo) {
        dialEmpExtendedSysForLine1(activity, phoneNumber, empJid, true, isVideo);
    }

    public static void inviteToEmpExtendedSys(Activity activity, String phoneNumber, String empJid, boolean isVideo) {
        dialEmpExtendedSysForLine1(activity, phoneNumber, empJid, false, isVideo);
    }

    /**
     * Line-1 counterpart of dialEmpExtendedSys; unlike the other line-1 workers, it is public. As
     * in dialEmpExtendedSys, the original phoneNumber is dialed and cleaning only screens out
     * inputs that clean to blank. No outbound prefix is added and no remote check runs.
     */
    public static void dialEmpExtendedSysForLine1(Activity activity, String phoneNumber, String empJid, boolean isTransfer, boolean isVideo) {
        if (shouldRejectDialoutForLine1(activity)) {
            return;
        }
        if (StringUtils.isBlank(empJid) || StringUtils.isBlank(phoneNumber)) {
            Log.w("DialoutManager", "Invalid parameters, empJid or phoneNumber is empty.");
            return;
        }

        String cleanPhoneNum = PhoneNoUtil.cleanPhoneNo(phoneNumber);
        if (StringUtils.isBlank(cleanPhoneNum)) {
            return;
        }

        LiteContact contact = ContactManager.getContact(activity, empJid);
        if (contact == null) {
            Log.w("DialoutManager", "Cannot find contact [" + empJid + "] to dial, skip!");
            return;
        }

        PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
        lineInfo.setType(1);
        lineInfo.setJid(contact.getJid());
        lineInfo.setEmpId(contact.getId());
        lineInfo.setSiteId(null);
        lineInfo.setNumber(phoneNumber);
        lineInfo.setName1(ContactManager.getNonEnglishName(contact));
        lineInfo.setName2(ContactManager.getFullEnglishName(contact));
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, phoneNumber, lineInfo, false);
    }

    /**
     * Same as the four-argument form, with no link id.
     */
    public static void dialLocation(Activity activity, LiteContact location, boolean isVideo) {
        dialLocation(activity, location, null, isVideo);
    }

    public static void dialLocation(Activity activity, LiteContact location, String reserved, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (location == null) {
            Log.w("DialoutManager", "Invalid parameters, location is null.");
            return;
        }

        // The literal string "null" is rejected along with blank values.
        if (StringUtils.isBlank(location.getExt()) || "null".equals(location.getExt())
                || StringUtils.isBlank(location.getJid())) {
            Log.w("DialoutManager", "Invalid parameters, ext or jid is empty.");
            return;
        }

        String pbxPrefix = SiteManager.getSitePrefixById(activity, PreferencesUtil.getSipUsePbxSite(activity));

        String sitePrefix = null;
        String ext = null;
        List<String> extList = location.getExtList();

        if (extList == null || extList.isEmpty()) {
            return;
        }

        for (String item : extList) {
            String[] d = item.split("_");
            if (d.length != 2) {
                continue;
            }
            sitePrefix = d[0];
            ext = d[1];
            if (pbxPrefix.equals(sitePrefix)) {
                break;
            }
        }

        // Reached only when every list entry was malformed.
        if (ext == null) {
            ToastUtil.show(activity, activity.getString(R.string.call_no_phone_num_to_dial), Toast.LENGTH_SHORT);
            return;
        }

        LiteSite site = UCDBSite.getSiteByPrefix(activity, sitePrefix);
        // A location on another site gets that site's prefix in front, the same as an employee.
        String[] arr = getCrossSitePrefix(activity, site);
        String callee = arr[0] + ext;
        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(2);
        lineInfo.setJid(location.getJid());
        lineInfo.setSiteId(site != null ? site.getId() : null);
        lineInfo.setNumber(arr[1], ext);
        lineInfo.setName1(ContactManager.getContactFullName(location));
        lineInfo.setName2(null);
        lineInfo.setLinkId(reserved);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, false);
    }

    public static void transferToLocExt(Activity activity, LiteContact location, boolean isVideo) {
        callLocExtForLine1(activity, location, true, isVideo);
    }

    public static void inviteLocExtTo(Activity activity, LiteContact location, boolean isVideo) {
        callLocExtForLine1(activity, location, false, isVideo);
    }

    /**
     * Line-1 counterpart of dialLocation, using CONSULT_TRANSFER or CONSULT_INVITE and no link id.
     * Extension selection and prefixing are the same.
     */
    private static void callLocExtForLine1(Activity activity, LiteContact location, boolean isTransfer, boolean isVideo) {
        if (shouldRejectDialoutForLine1(activity)) {
            return;
        }
        if (location == null) {
            Log.w("DialoutManager", "Invalid parameters, location is null.");
            return;
        }

        if (StringUtils.isBlank(location.getExt()) || "null".equals(location.getExt())
                || StringUtils.isBlank(location.getJid())) {
            Log.w("DialoutManager", "Invalid parameters, ext or jid is empty.");
            return;
        }

        String pbxPrefix = SiteManager.getSitePrefixById(activity, PreferencesUtil.getSipUsePbxSite(activity));

        String sitePrefix = null;
        String ext = null;
        List<String> extList = location.getExtList();

        if (extList == null || extList.isEmpty()) {
            return;
        }

        for (String item : extList) {
            String[] d = item.split("_");
            if (d.length != 2) {
                continue;
            }
            sitePrefix = d[0];
            ext = d[1];
            if (pbxPrefix.equals(sitePrefix)) {
                break;
            }
        }

        if (ext == null) {
            ToastUtil.show(activity, activity.getString(R.string.call_no_phone_num_to_dial), Toast.LENGTH_SHORT);
            return;
        }

        LiteSite site = UCDBSite.getSiteByPrefix(activity, sitePrefix);
        String[] arr = getCrossSitePrefix(activity, site);
        String callee = arr[0] + ext;
        PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
        lineInfo.setType(2);
        lineInfo.setJid(location.getJid());
        lineInfo.setSiteId(site != null ? site.getId() : null);
        lineInfo.setNumber(arr[1], ext);
        lineInfo.setName1(ContactManager.getContactFullName(location));
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, false);
    }

    public static void dialMyContactNumber(Activity activity, String cleanPhoneNum, String myContactJid, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum) || StringUtils.isBlank(myContactJid)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber or contactJid is empty.");
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        long cId = JidUtil.trimExternalContactId(myContactJid);
        LiteMyContact myContact = UCDBExternalContact.getExternalContactById(activity, cId);
        if (myContact == null) {
            Log.w("DialoutManager", "Cannot find myContact [" + myContactJid + "] to dial, skip!");
            return;
        }

        // Uses the user's own outbound prefix, or the site's, and never one tied to this contact;
        // a number starting with "+" is left as it is.
        String callee = prepareOutboundNumberForCurrentSite(activity, phoneNumber);

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(6);
        lineInfo.setJid(myContactJid);
        lineInfo.setContactId(cId);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(callee);
        lineInfo.setName1(myContact.getName());
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, true);
    }

    /**
     * Same as dialMyContactNumber, except that the cleaned number is dialed without a prefix.
     */
    public static void dialMyContactNumberWithPrefix(Activity activity, String cleanPhoneNum, String myContactJid, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum) || StringUtils.isBlank(myContactJid)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber or contactJid is empty.");
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        long cId = JidUtil.trimExternalContactId(myContactJid);
        LiteMyContact myContact = UCDBExternalContact.getExternalContactById(activity, cId);
        if (myContact == null) {
            Log.w("DialoutManager", "Cannot find myContact [" + myContactJid + "] to dial, skip!");
            return;
        }

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(6);
        lineInfo.setJid(myContactJid);
        lineInfo.setContactId(cId);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(phoneNumber);
        lineInfo.setName1(myContact.getName());
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, phoneNumber, lineInfo, true);
    }

    public static void transferToMyContactNumber(Activity activity, String cleanPhoneNum, String myContactJid, boolean isVideo) {
        callMyContactNumberForLine1(activity, cleanPhoneNum, myContactJid, true, isVideo);
    }

    public static void inviteMyContactNumberTo(Activity activity, String cleanPhoneNum, String myContactJid, boolean isVideo) {
        callMyContactNumberForLine1(activity, cleanPhoneNum, myContactJid, false, isVideo);
    }

    /**
     * Line-1 counterpart of dialMyContactNumber, with the same prefixing and remote check.
     */
    private static void callMyContactNumberForLine1(Activity activity, String cleanPhoneNum, String myContactJid, boolean isTransfer, boolean isVideo) {
        if (shouldRejectDialoutForLine1(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum) || StringUtils.isBlank(myContactJid)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber or contactJid is empty.");
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        long cId = JidUtil.trimExternalContactId(myContactJid);
        LiteMyContact myContact = UCDBExternalContact.getExternalContactById(activity, cId);
        if (myContact == null) {
            Log.w("DialoutManager", "Cannot find myContact [" + myContactJid + "] to dial, skip!");
            return;
        }

        String callee = prepareOutboundNumberForCurrentSite(activity, phoneNumber);

        PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
        lineInfo.setType(6);
        lineInfo.setJid(myContactJid);
        lineInfo.setContactId(cId);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(callee);
        lineInfo.setName1(myContact.getName());
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, true);
    }

    public static void dialMobileContactNumber(Activity activity, String cleanPhoneNum, String recordId, String contactName, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum) || StringUtils.isBlank(recordId)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber or recordJid is empty.");
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        String callee = prepareOutboundNumberForCurrentSite(activity, phoneNumber);

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(7);
        lineInfo.setJid(recordId);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(callee);
        lineInfo.setName1(contactName);
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, true);
    }

    /**
     * Same as dialMobileContactNumber, without adding a prefix.
     */
    public static void dialMobileContactNumberWithPrefix(Activity activity, String cleanPhoneNum, String recordId, String contactName, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum) || StringUtils.isBlank(recordId)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber or recordJid is empty.");
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(7);
        lineInfo.setJid(recordId);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(phoneNumber);
        lineInfo.setName1(contactName);
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, phoneNumber, lineInfo, true);
    }

    public static void transferToMobileContactNumber(Activity activity, String cleanPhoneNum, String recordId, String contactName, boolean isVideo) {
        callMobileContactNumberForLine1(activity, cleanPhoneNum, recordId, contactName, true, isVideo);
    }

    public static void inviteMobileContactNumberTo(Activity activity, String cleanPhoneNum, String recordId, String contactName, boolean isVideo) {
        callMobileContactNumberForLine1(activity, cleanPhoneNum, recordId, contactName, false, isVideo);
    }

    /**
     * Line-1 counterpart of dialMobileContactNumber, with the same prefixing.
     */
    private static void callMobileContactNumberForLine1(Activity activity, String cleanPhoneNum, String recordId, String contactName, boolean isTransfer, boolean isVideo) {
        if (shouldRejectDialoutForLine1(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum) || StringUtils.isBlank(recordId)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber or recordJid is empty.");
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        String callee = prepareOutboundNumberForCurrentSite(activity, phoneNumber);

        PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
        lineInfo.setType(7);
        lineInfo.setJid(recordId);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(callee);
        lineInfo.setName1(contactName);
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, true);
    }

    /**
     * Dials a number that is not tied to a chosen contact. It first asks UCDBContact for an
     * employee who owns the number and hands off to dialEmpOutboundNumber. Next it asks
     * UCDBExternalContact for a personal contact and hands off to dialMyContactNumber. Only when
     * neither matches is the number dialed as line type 8 with the current site's outbound prefix.
     * Both lookups receive the input before cleaning, and each delegate repeats the line-0 check.
     */
    public static void dialOtherContactNumber(Activity activity, String cleanPhoneNum, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber is empty.");
            return;
        }

        String empJid = UCDBContact.getMatchedContactJidByPhoneNo(activity, cleanPhoneNum, false);
        if (empJid != null) {
            dialEmpOutboundNumber(activity, cleanPhoneNum, empJid, isVideo);
            return;
        }

        long myContactId = UCDBExternalContact.getMatchedExternalContactIdByPhoneNo(activity, cleanPhoneNum, false);
        // -1 marks that no personal contact matched.
        if (myContactId != -1L) {
            // Rebuilds a jid from the id, for example 42 becomes "42@externalcontact", which
            // dialMyContactNumber then passes to trimExternalContactId.
            dialMyContactNumber(activity, cleanPhoneNum, myContactId + "@externalcontact", isVideo);
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        String callee = prepareOutboundNumberForCurrentSite(activity, phoneNumber);

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(8);
        // Fuzzy mode is copied from PreferencesUtil.isFuzzyOutboundNumber; only the line type 8
        // paths set it.
        lineInfo.setFuzzyMode(PreferencesUtil.isFuzzyOutboundNumber(activity));
        lineInfo.setJid(null);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(callee);
        lineInfo.setName1(null);
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, callee, lineInfo, true);
    }

    /**
     * Starts PhoneActivity and replaces the default transition with a slide from the right.
     * overridePendingTransition must come right after startActivity to apply to it.
     */
    private static void openPhoneActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PhoneActivity.class));
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    public static void dialOtherContactNumberWithPrefix(Activity activity, String cleanPhoneNum, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(cleanPhoneNum)) {
            Log.w("DialoutManager", "Invalid parameters, phoneNumber or phoneSiteId is empty.");
            return;
        }

        String phoneNumber = PhoneNoUtil.cleanPhoneNo(cleanPhoneNum);
        if (StringUtils.isBlank(phoneNumber)) {
            return;
        }

        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(8);
        lineInfo.setFuzzyMode(PreferencesUtil.isFuzzyOutboundNumber(activity));
        lineInfo.setJid(null);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(phoneNumber);
        lineInfo.setName1(null);
        lineInfo.setName2(null);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, phoneNumber, lineInfo, true);
    }

    /**
     * Dials what the user typed on the dial pad. PhoneMatcher classifies the cleaned number, and
     * each known match type goes to its dial path, with reserved passed on as the link id. Matched
     * outside numbers (types 4, 5 and 6) are dialed exactly as typed, with the remote check;
     * chat-room matches skip that check. An unknown type, or a type-2 match whose jid is neither a
     * conference nor a chat jid, falls through to the unmatched type-8 dial at the end.
     */
    public static void directDialNumberForPad(Activity activity, String phoneNumber, String reserved, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        if (StringUtils.isBlank(phoneNumber)) {
            Log.w("DialoutManager", "Invalid parameter, phoneNumber is empty.");
            return;
        }
        // Clean the phone number.
        String cleanPhoneNumber = PhoneNoUtil.cleanPhoneNo(phoneNumber);
        if (StringUtils.isBlank(cleanPhoneNumber)) {
            return;
        }
        PhoneMatcherResult result = PhoneMatcher.match(activity, cleanPhoneNumber, true);
        if (result != null) {
            // 0: employee extension
            if (result.getMatchType() == 0) {
                // dialEmpExt repeats the line-0 check. Its boolean result is not consulted here,
                // and the method returns either way.
                dialEmpExt(activity, result.getExt(), result.getTargetSiteId(), result.getTargetJid(),
                        reserved, isVideo);
                return;
            }
            // 1: location extension
            if (result.getMatchType() == 1) {
                LiteContact location = ContactManager.getContact(activity, result.getTargetJid());
                // If getContact finds nothing, dialLocation receives null, logs it and returns.
                dialLocation(activity, location, reserved, isVideo);
                return;
            }
            // 2: conference / chat room
            if (result.getMatchType() == 2) {
                if (JidUtil.isConfJid(result.getTargetJid())) {
                    PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
                    lineInfo.setType(5);
                    lineInfo.setJid(result.getTargetJid());
                    lineInfo.setSiteId(null);
                    lineInfo.setNumber(cleanPhoneNumber);
                    lineInfo.setName1(result.getTargetName());
                    lineInfo.setName2(null);
                    lineInfo.setLinkId(reserved);
                    // Conference and chat matches dial the typed number directly, without isVideo
                    // and without the remote check.
                    dialOut(activity, cleanPhoneNumber, lineInfo, false);
                    return;
                } else if (JidUtil.isChatJid(result.getTargetJid())) {
                    PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
                    lineInfo.setType(4);
                    lineInfo.setJid(result.getTargetJid());
                    lineInfo.setSiteId(null);
                    lineInfo.setNumber(cleanPhoneNumber);
                    lineInfo.setName1(result.getTargetName());
                    lineInfo.setName2(null);
                    lineInfo.setLinkId(reserved);
                    dialOut(activity, cleanPhoneNumber, lineInfo, false);
                    return;
                }
            } else if (result.getMatchType() == 4) {
                // employee outbound routing number
                PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
                lineInfo.setType(1);
                lineInfo.setJid(result.getTargetJid());
                // The employee id is set only when the matcher attached a contact object.
                if (result.getContact() != null) {
                    lineInfo.setEmpId(result.getContact().getId());
                }

                lineInfo.setSiteId(null);
                lineInfo.setNumber(cleanPhoneNumber);
                lineInfo.setName1(result.getTargetName());
                lineInfo.setName2(result.getTargetEngName());
                lineInfo.setLinkId(reserved);
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, cleanPhoneNumber, lineInfo, true);
                return;
            } else if (result.getMatchType() == 5) {
                // my contact outbound routing number
                PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
                lineInfo.setType(6);
                lineInfo.setJid(result.getTargetJid());
                if (result.getMyContact() != null) {
                    lineInfo.setContactId(result.getMyContact().getId());
                }
                lineInfo.setSiteId(null);
                lineInfo.setNumber(cleanPhoneNumber);
                lineInfo.setName1(result.getTargetName());
                lineInfo.setName2(null);
                lineInfo.setLinkId(reserved);
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, cleanPhoneNumber, lineInfo, true);
                return;
            } else if (result.getMatchType() == 6) {
                // mobile contact outbound routing number
                PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
                lineInfo.setType(7);
                lineInfo.setJid(result.getTargetJid());
                lineInfo.setSiteId(null);
                lineInfo.setNumber(cleanPhoneNumber);
                lineInfo.setName1(result.getTargetName());
                lineInfo.setName2(null);
                lineInfo.setLinkId(reserved);
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, cleanPhoneNumber, lineInfo, true);
                return;
            }
        }

        // 未匹配到联系人时，带上随机token呼叫，以便服务器匹配员工。
        String dialId = CommonUtil.randomString(20);
        PhoneLineInfo lineInfo = new PhoneLineInfo(DialType.NORMAL);
        lineInfo.setType(8);
        lineInfo.setFuzzyMode(PreferencesUtil.isFuzzyOutboundNumber(activity));
        lineInfo.setJid(null);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(cleanPhoneNumber);
        lineInfo.setName1(null);
        lineInfo.setName2(null);
        // A 20-character random string. When dialOut places the call directly, it reports this
        // string to WebAgent together with the callee; when the remote check is active, the string
        // travels inside the line info instead.
        lineInfo.setToken(dialId);
        lineInfo.setLinkId(reserved);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, cleanPhoneNumber, lineInfo, true);
    }

    public static void transferToDialNumber(Activity activity, String phoneNumber, boolean isVideo) {
        directDialNumberForPadForLine1(activity, phoneNumber, true, isVideo);
    }

    public static void inviteDialNumberTo(Activity activity, String phoneNumber, boolean isVideo) {
        directDialNumberForPadForLine1(activity, phoneNumber, false, isVideo);
    }

    /**
     * Line-1 counterpart of directDialNumberForPad. Extension and location matches go through the
     * public transfer and invite wrappers, which repeat the line-1 check. The other match types
     * build CONSULT_TRANSFER or CONSULT_INVITE lines the same way as the line-0 version, but with
     * no link id. Unmatched numbers again carry a random token.
     */
    private static void directDialNumberForPadForLine1(Activity activity, String phoneNumber, boolean isTransfer, boolean isVideo) {
        if (shouldRejectDialoutForLine1(activity)) {
            return;
        }
        if (StringUtils.isBlank(phoneNumber)) {
            Log.w("DialoutManager", "Invalid parameter, phoneNumber is empty.");
            return;
        }
        // Clean the phone number.
        String cleanPhoneNumber = PhoneNoUtil.cleanPhoneNo(phoneNumber);
        if (StringUtils.isBlank(cleanPhoneNumber)) {
            return;
        }
        PhoneMatcherResult result = PhoneMatcher.match(activity, cleanPhoneNumber, true);
        if (result != null) {
            // 0: employee extension
            if (result.getMatchType() == 0) {
                if (isTransfer) {
                    DialoutManager.transferToEmpExt(activity, result.getExt(), result.getTargetSiteId(), result.getTargetJid(), isVideo);
                } else {
                    DialoutManager.inviteEmpExtTo(activity, result.getExt(), result.getTargetSiteId(), result.getTargetJid(), isVideo);
                }
                return;
            }
            // 1: location extension
            if (result.getMatchType() == 1) {
                LiteContact location = ContactManager.getContact(activity, result.getTargetJid());
                if (isTransfer) {
                    DialoutManager.transferToLocExt(activity, location, isVideo);
                } else {
                    DialoutManager.inviteLocExtTo(activity, location, isVideo);
                }
                return;
            }
            // 2: conference / chat room
            if (result.getMatchType() == 2) {
                if (JidUtil.isConfJid(result.getTargetJid())) {
                    // Same conference and chat split as the line-0 path; isTransfer alone chooses
                    // the consult dial type.
                    PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
                    lineInfo.setType(5);
                    lineInfo.setJid(result.getTargetJid());
                    lineInfo.setSiteId(null);
                    lineInfo.setNumber(cleanPhoneNumber);
                    lineInfo.setName1(result.getTargetName());
                    lineInfo.setName2(null);
                    dialOut(activity, cleanPhoneNumber, lineInfo, false);
                    return;
                } else if (JidUtil.isChatJid(result.getTargetJid())) {
                    PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
                    lineInfo.setType(4);
                    lineInfo.setJid(result.getTargetJid());
                    lineInfo.setSiteId(null);
                    lineInfo.setNumber(cleanPhoneNumber);
                    lineInfo.setName1(result.getTargetName());
                    lineInfo.setName2(null);
                    dialOut(activity, cleanPhoneNumber, lineInfo, false);
                    return;
                }
            } else if (result.getMatchType() == 4) {
                // employee outbound routing number
                PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
                lineInfo.setType(1);
                lineInfo.setJid(result.getTargetJid());
                if (result.getContact() != null) {
                    lineInfo.setEmpId(result.getContact().getId());
                }
                lineInfo.setSiteId(null);
                lineInfo.setNumber(cleanPhoneNumber);
                lineInfo.setName1(result.getTargetName());
                lineInfo.setName2(result.getTargetEngName());
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, cleanPhoneNumber, lineInfo, true);
                return;
            } else if (result.getMatchType() == 5) {
                // my contact outbound routing number
                PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
                lineInfo.setType(6);
                lineInfo.setJid(result.getTargetJid());
                if (result.getMyContact() != null) {
                    lineInfo.setContactId(result.getMyContact().getId());
                }
                lineInfo.setSiteId(null);
                lineInfo.setNumber(cleanPhoneNumber);
                lineInfo.setName1(result.getTargetName());
                lineInfo.setName2(null);
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, cleanPhoneNumber, lineInfo, true);
                return;
            } else if (result.getMatchType() == 6) {
                // mobile contact outbound routing number
                PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
                lineInfo.setType(7);
                lineInfo.setJid(result.getTargetJid());
                lineInfo.setSiteId(null);
                lineInfo.setNumber(cleanPhoneNumber);
                lineInfo.setName1(result.getTargetName());
                lineInfo.setName2(null);
                lineInfo.setVideoEnabled(isVideo);
                dialOut(activity, cleanPhoneNumber, lineInfo, true);
                return;
            }
        }

        // 未匹配到联系人时，带上随机token呼叫，以便服务器匹配员工。
        String dialId = CommonUtil.randomString(20);
        PhoneLineInfo lineInfo = new PhoneLineInfo(isTransfer ? DialType.CONSULT_TRANSFER : DialType.CONSULT_INVITE);
        lineInfo.setType(8);
        lineInfo.setFuzzyMode(PreferencesUtil.isFuzzyOutboundNumber(activity));
        lineInfo.setJid(null);
        lineInfo.setSiteId(null);
        lineInfo.setNumber(cleanPhoneNumber);
        lineInfo.setName1(null);
        lineInfo.setName2(null);
        // The same token handling as the line-0 pad path applies here, but no link id is ever set
        // on the line-1 pad paths.
        lineInfo.setToken(dialId);
        lineInfo.setVideoEnabled(isVideo);
        dialOut(activity, cleanPhoneNumber, lineInfo, true);
    }

    public static void dialVoiceRecord(Activity activity, String type, String callId, String name,
            String cleanPhoneNumber, Long siteId, boolean isVideo) {
        if (shouldRejectDialoutForLine0(activity)) {
            return;
        }
        // "EMPLOYEE" and "LINE_TYPE_1" are handled alike, as are "LOCATION" and "LINE_TYPE_2"
        // below.
        if ("EMPLOYEE".equals(type) || "LINE_TYPE_1".equals(type)) {
            LiteContact contact = ContactManager.getContact(activity, callId);
            if (contact == null) {
                DialoutManager.dialOtherContactNumberWithPrefix(activity, cleanPhoneNumber, isVideo);
            } else if (!dialEmpExt(activity, cleanPhoneNumber, siteId, callId, isVideo)) {
                // cleanPhoneNumber is first tried as an extension on siteId's site. A false
                // result, such as no matching ext list entry, leads to dialing it as an outside
                // number. dialEmpExt also returns false after a failed line-0 check, in which case
                // this fallback runs that check again.
                DialoutManager.dialEmpNumberWithPrefix(activity, cleanPhoneNumber, callId, isVideo);
            }
        } else if ("LOCATION".equals(type) || "LINE_TYPE_2".equals(type)) {
            LiteContact contact = ContactManager.getContact(activity, callId);
            if (contact == null) {
                DialoutManager.dialOtherContactNumberWithPrefix(activity, cleanPhoneNumber, isVideo);
            } else {
                DialoutManager.dialLocation(activity, contact, isVideo);
            }
        } else if ("LINE_TYPE_6".equals(type)) {
            DialoutManager.dialMyContactNumber(activity, cleanPhoneNumber, callId, isVideo);
        } else if ("LINE_TYPE_7".equals(type)) {
            DialoutManager.dialMobileContactNumber(activity, cleanPhoneNumber, callId, name, isVideo);
        } else {
            DialoutManager.dialOtherContactNumberWithPrefix(activity, cleanPhoneNumber, isVideo);
        }
    }

}
