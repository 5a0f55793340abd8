/*
 * Describes one phone line in a call. It records what the other party is, its JID, site, number
 * and two name parts, when the call started and whether it is incoming, plus dial type, video
 * state and trunk rule data. convertToJson and convertToPhoneLineInfo move the call fields, but
 * not the video fields or the incoming flag, to and from a JSONObject. getFinalDispNumber may mask
 * an outbound trunk number, and getMainDispName and getDispName build display text on it, each
 * first checking for the inbound trunk rule format. getCallDuration turns callerStartTime into an
 * elapsed-time string.
 */
package com.torbeto.mobile.ezuc.bean;

import android.content.Context;
import android.text.TextUtils;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class PhoneLineInfo implements Serializable {

    // Integer codes held in the type field; the values skip 3 and 9, so comparisons must use these
    // constants rather than assume a contiguous range.
    public static class LineInfoType {

        public static final int NONE = 0;
        public static final int EMPLOYEE = 1;
        public static final int LOCATION = 2;
        public static final int CHATROOM = 4;
        public static final int CONFERENCE = 5;
        public static final int MY_CONTACT = 6;
        public static final int MOBILE_CONTACT = 7;
        public static final int TRUNK = 8;
        public static final int UNKNOWN = 10;
    }

    // A fixed serial version, so instances serialized earlier still deserialize after compatible
    // edits to the class.
    private static final long serialVersionUID = 949935897934552520L;

    // Boxed so null can mean unset; convertToJson writes each id only when it is non-null.
    private Long empId;
    private Long contactId;

    private int   type                  = LineInfoType.NONE;

    private String jid;

    private Long siteId;

    private String number;

    private String name1;

    private String name2;

    // Compared against System.currentTimeMillis in getCallDuration, so it is epoch milliseconds; 0
    // means not started and yields a zero duration.
    private long callerStartTime = 0;

    // Not written by convertToJson and forced back to false by convertToPhoneLineInfo, so it must
    // be set again after restoring from JSON.
    private boolean isIncomingCall                     = false;

    private String token;

    // Must be non-null when convertToJson runs, because that method calls getId on it; both
    // constructors set it.
    private DialType dailType;

    // Serialized and restored with the other call fields; getFinalDispNumber decides masking from
    // a preference, not from this flag.
    private boolean isFuzzyEnabled      = false;

    private String linkId;

    // Trunk incoming data
    private String ruleInfo;

    // A format string that receives the number as its first argument and ruleInfo as its second;
    // inbound trunk display uses it only when both are non-blank.
    private String rulePattern;

    public Long getEmpId() {
        return empId;
    }

    public void setEmpId(Long empId) {
        this.empId = empId;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    // The dial type defaults to NORMAL, and fuzzy mode is set false explicitly, the same as its
    // initializer.
    public PhoneLineInfo() {
        dailType = DialType.NORMAL;
        isFuzzyEnabled = false;
    }

    private long videoWidth;
    private long videoHeight;
    private long videoCount;
    private boolean videoEnabled;
    private boolean videoReady;
    private boolean videoClosedRequestSent;

    public boolean isVideoClosedRequestSent() {
        return videoClosedRequestSent;
    }

    public void setVideoClosedRequestSent(boolean videoClosedRequestSent) {
        this.videoClosedRequestSent = videoClosedRequestSent;
    }

    public long getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(long videoWidth) {
        this.videoWidth = videoWidth;
    }

    public long getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(long videoHeight) {
        this.videoHeight = videoHeight;
    }

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean isVideoReady() {
        return videoReady;
    }

    public void setVideoReady(boolean videoReady) {
        this.videoReady = videoReady;
    }

    // Works like the no-argument constructor but takes the dial type from the caller; a null here
    // makes a later convertToJson throw.
    public PhoneLineInfo(DialType type) {
        dailType = type;
        isFuzzyEnabled = false;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    // The site JID counts only when it is non-blank and all digits; then
    // PhoneNoUtil.getPhoneNumDisp formats the number for that site, otherwise the number is stored
    // as given.
    public void setNumberBySite(Context context, String siteJid, String number) {
        if (StringUtils.isNotBlank(siteJid) && TextUtils.isDigitsOnly(siteJid)) {
            this.number = PhoneNoUtil.getPhoneNumDisp(context, siteJid, number);
        } else {
            this.number = number;
        }
    }

    // Prefixes the number with the trimmed site name and one space, so "  HQ " and "100" give "HQ
    // 100"; a blank or null site name stores the number alone.
    public void setNumber(String siteName, String number) {
        if (StringUtils.isBlank(siteName)) {
            this.number = number;
        } else {
            this.number = siteName.trim() + " " + number;
        }
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public long getCallerStartTime() {
        return callerStartTime;
    }

    public void setCallerStartTime(long callerStartTime) {
        this.callerStartTime = callerStartTime;
    }

    public boolean isIncomingCall() {
        return isIncomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        isIncomingCall = incomingCall;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public DialType getDailType() {
        return dailType;
    }

    public void setDailType(DialType dailType) {
        this.dailType = dailType;
    }

    public boolean getFuzzyMode() {
        return isFuzzyEnabled;
    }

    public void setFuzzyMode(boolean fuzzyEnabled) {
        isFuzzyEnabled = fuzzyEnabled;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getRuleInfo() {
        return ruleInfo;
    }

    public void setRuleInfo(String ruleInfo) {
        this.ruleInfo = ruleInfo;
    }

    public String getRulePattern() {
        return rulePattern;
    }

    public void setRulePattern(String rulePattern) {
        this.rulePattern = rulePattern;
    }

    // Always writes type, callerStartTime, the dial type id and the fuzzy flag. Strings are
    // written only when not blank and ids only when non-null, so blank values are left out of the
    // output instead of being written empty. The video fields and isIncomingCall are never
    // written.
    public JSONObject convertToJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);

        if (StringUtils.isNotBlank(jid)) {
            json.put("jid", jid);
        }

        if (siteId != null) {
            json.put("siteId", siteId);
        }

        if (StringUtils.isNotBlank(number)) {
            json.put("number", number);
        }

        if (StringUtils.isNotBlank(name1)) {
            json.put("name1", name1);
        }

        if (StringUtils.isNotBlank(name2)) {
            json.put("name2", name2);
        }

        json.put("callerStartTime", callerStartTime);

        if (StringUtils.isNotBlank(token)) {
            json.put("token", token);
        }

        json.put("dailType", dailType.getId());

        json.put("isFuzzyEnabled", isFuzzyEnabled);

        if (StringUtils.isNotBlank(linkId)) {
            json.put("linkId", linkId);
        }

        if (StringUtils.isNotBlank(ruleInfo)) {
            json.put("ruleInfo", ruleInfo);
        }

        if (StringUtils.isNotBlank(rulePattern)) {
            json.put("rulePattern", rulePattern);
        }
        if (empId != null){
            json.put("empId", empId);
        }
        if (contactId != null){
            json.put("contactId", contactId);
        }
        return json;
    }

    // Reads back the keys convertToJson writes. "type" is required, and a missing type makes
    // getInt throw JSONException. Any other missing key leaves its field as it was, so a reused
    // object can keep earlier values.
    public void convertToPhoneLineInfo(JSONObject json) throws JSONException {

        type = json.getInt("type");

        if (json.has("jid")) {
            jid = json.getString("jid");
        }

        if (json.has("siteId")) {
            siteId = json.getLong("siteId");
        }

        if (json.has("number")) {
            number = json.getString("number");
        }

        if (json.has("name1")) {
            name1 = json.getString("name1");
        }

        if (json.has("name2")) {
            name2 = json.getString("name2");
        }

        if (json.has("callerStartTime")) {
            callerStartTime = json.getLong("callerStartTime");
        }

        if (json.has("token")) {
            token = json.getString("token");
        }

        if (json.has("dailType")) {
            dailType = DialType.getValue(json.getInt("dailType"));
        }

        if (json.has("isFuzzyEnabled")) {
            isFuzzyEnabled = json.getBoolean("isFuzzyEnabled");
        }

        if (json.has("linkId")) {
            linkId = json.getString("linkId");
        }

        if (json.has("ruleInfo")) {
            ruleInfo = json.getString("ruleInfo");
        }

        if (json.has("rulePattern")) {
            rulePattern = json.getString("rulePattern");
        }

        if (json.has("empId")) {
            empId = json.getLong("empId");
        }

        if (json.has("contactId")) {
            contactId = json.getLong("contactId");
        }

        // The JSON carries no direction, so a restored TRUNK line counts as outbound until
        // setIncomingCall is called.
        isIncomingCall = false;
    }

    public boolean isTrunkInbound() {
        return type == LineInfoType.TRUNK && isIncomingCall;
    }

    public boolean isTrunkOutbound() {
        return type == LineInfoType.TRUNK && !isIncomingCall;
    }

    // Splits the time elapsed since callerStartTime into hours, minutes and seconds, drops the
    // hour part when it is zero, and wraps hours at 24. For 3,725,000 ms: 3725 s, 62 min, hour 1,
    // minutes 2, seconds 5. Each part goes through CommonUtil.getTimeFormat, and the parts are
    // joined with colons.
    public String getCallDuration() {
        long duration = callerStartTime == 0 ? 0 : System.currentTimeMillis() - callerStartTime;
        long seconds = duration / 1000;
        long minutes = seconds / 60;
        long hour = minutes / 60 % 24;
        minutes %= 60;
        seconds %= 60;
        StringBuilder result = new StringBuilder();

        if (hour > 0) {
            result.append(CommonUtil.getTimeFormat(hour)).append(":");
        }

        return result.append(CommonUtil.getTimeFormat(minutes))
                       .append(":")
                       .append(CommonUtil.getTimeFormat(seconds))
                       .toString();
    }

    // True only for the CHATROOM and CONFERENCE types.
    public boolean isMeetme() {
        return type == LineInfoType.CHATROOM || type == LineInfoType.CONFERENCE;
    }

    // Returns the stored number unless this is an outbound trunk line and the fuzzy outbound
    // preference is on; then WebAgent's fuzzyNum rewrites it for display only, and the field
    // itself is left unchanged.
    public String getFinalDispNumber(Context context) {
        String number = this.number;
        if (isTrunkOutbound() && PreferencesUtil.isFuzzyOutboundNumber(context)) {
            number = WebAgent.getInstance(context).fuzzyNum(this.number);
        }
        return number;
    }

    public String getMainDispName(Context context) {
        // For inbound trunk lines with both rule fields set, the rule pattern replaces all name
        // logic; for example, pattern "%s (%s)" with number "100" and ruleInfo "Sales" gives "100
        // (Sales)".
        if (isTrunkInbound() && StringUtils.isNotBlank(rulePattern) && StringUtils.isNotBlank(ruleInfo)) {
            return String.format(rulePattern, number, ruleInfo);
        }

        String dispNumber = getFinalDispNumber(context);

        // The number gets a leading space only when present, so a result without names starts with
        // a space, and with no names and no number it is empty.
        String numDisp = "";
        if (!TextUtils.isEmpty(dispNumber)) {
            numDisp = " " + dispNumber;
        }
        // In non-western order both names show, name2 first; in western order only name2 shows
        // when both are set.
        if (!CommonUtil.isWesternStyleName(context)) {
            if (StringUtils.isNotBlank(name1) && StringUtils.isNotBlank(name2)) {
                return name2 + " " + name1 + numDisp; // <Name2> <Name1> <Number>
            } else if (StringUtils.isNotBlank(name1) && StringUtils.isBlank(name2)) {
                return name1 + numDisp; // <Name1> <Number>
            } else if (StringUtils.isBlank(name1) && StringUtils.isNotBlank(name2)) {
                return name2 + numDisp; // <Name2> <Number>
            } else {
                return numDisp; // <Number>
            }
        } else {
            if (StringUtils.isNotBlank(name1) && StringUtils.isNotBlank(name2)) {
                return name2 + numDisp; // <Name2> <Number>
            } else if (StringUtils.isNotBlank(name1) && StringUtils.isBlank(name2)) {
                return name1 + numDisp; // <Name1> <Number>
            } else if (StringUtils.isBlank(name1) && StringUtils.isNotBlank(name2)) {
                return name2 + numDisp; // <Name2> <Number>
            } else {
                return numDisp; // <Number>
            }
        }
    }

    // Returns three slots for separate display. In the rule-format case only slot 0 is filled and
    // slots 1 and 2 stay null, while the other branches fill unused slots with empty strings. When
    // only the number exists, it moves into slot 0.
    public String[] getDispName(Context context) {
        if (isTrunkInbound() && StringUtils.isNotBlank(rulePattern) && StringUtils.isNotBlank(ruleInfo)) {
            String[] results = new String[3];
            results[0] = String.format(rulePattern, number, ruleInfo);
            return results;
        }

        String[] results = new String[3];
        String dispNumber = getFinalDispNumber(context);

        if (!CommonUtil.isWesternStyleName(context)) {
            if (StringUtils.isNotBlank(name1) && StringUtils.isNotBlank(name2)) {
                // <Name1> <Name2> <Number>
                results[0] = name1;
                results[1] = name2;
                results[2] = dispNumber;
            } else if (StringUtils.isNotBlank(name1) && StringUtils.isBlank(name2)) {
                // <Name1> <Number>
                results[0] = name1;
                results[1] = "";
                results[2] = dispNumber;
            } else if (StringUtils.isBlank(name1) && StringUtils.isNotBlank(name2)) {
                // <Name2> <Number>
                results[0] = name2;
                results[1] = "";
                results[2] = dispNumber;
            } else {
                // <Number>
                results[0] = dispNumber;
                results[1] = "";
                results[2] = "";
            }
        } else {
            if (StringUtils.isNotBlank(name1) && StringUtils.isNotBlank(name2)) {
                // <Name2> <Name1> <Number>
                results[0] = name2;
                results[1] = name1;
                results[2] = dispNumber;
            } else if (StringUtils.isNotBlank(name1) && StringUtils.isBlank(name2)) {
                // <Name1> <Number>
                results[0] = name1;
                results[1] = "";
                results[2] = dispNumber;
            } else if (StringUtils.isBlank(name1) && StringUtils.isNotBlank(name2)) {
                // <Name2> <Number>
                results[0] = name2;
                results[1] = "";
                results[2] = dispNumber;
            } else {
                // <Number>
                results[0] = dispNumber;
                results[1] = "";
                results[2] = "";
            }
        }
        return results;
    }

    @Override
    public String toString() {
        // Lists the call fields but leaves out empId, contactId and the video fields.
        return "PhoneLineInfo{" + "type=" + type + ", jid='" + jid + '\'' + ", siteId=" + siteId + ", "
                       + "number='" + number + '\'' + ", name1='" + name1 + '\'' + ", name2='"
                       + name2 + '\'' + ", callerStartTime=" + callerStartTime + ", isIncomingCall"
                       + "=" + isIncomingCall + ", token='" + token + '\'' + ", dailType=" + dailType
                       + ", isFuzzyEnabled=" + isFuzzyEnabled + ", linkId='" + linkId + '\''
                       + ", ruleInfo='" + ruleInfo + '\'' + ", rulePattern='" + rulePattern + '\''
                       + '}';
    }
}
