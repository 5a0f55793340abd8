/*
 * Carries the outcome of PhoneMatcher.match: a target jid, display names, an optional site id and
 * extension, one of the MatchType codes, and either a directory contact or an external contact
 * record. Which fields are filled depends on the branch that matched; the rest stay null.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;

public class PhoneMatcherResult {
    private String targetJid = null;
    private String targetName = null;
    /**
     * A boxed Long, so it stays null unless an extension match found its site.
     */
    private Long targetSiteId = null;
    /**
     * Null for location, conference and external matches.
     */
    private String targetEngName = null;
    private int matchType;
    private String ext = null;
    private LiteContact contact = null;
    private LiteMyContact myContact = null;

    public LiteMyContact getMyContact() {
        return myContact;
    }

    public void setMyContact(LiteMyContact myContact) {
        this.myContact = myContact;
    }

    public String getTargetEngName() {
        return targetEngName;
    }

    public void setTargetEngName(String targetEngName) {
        this.targetEngName = targetEngName;
    }


    public String getTargetJid() {
        return targetJid;
    }

    public void setTargetJid(String targetJid) {
        this.targetJid = targetJid;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public Long getTargetSiteId() {
        return targetSiteId;
    }

    public void setTargetSiteId(Long targetSiteId) {
        this.targetSiteId = targetSiteId;
    }

    public int getMatchType() {
        return matchType;
    }

    public void setMatchType(int matchType) {
        this.matchType = matchType;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public LiteContact getContact() {
        return contact;
    }

    public void setContact(LiteContact contact) {
        this.contact = contact;
    }

    /**
     * Plain int codes stored in matchType; the value 3 is not defined here.
     */
    public static class MatchType {

        public static final int EMP_EXT = 0;
        public static final int LOCATION_EXT = 1;
        public static final int CONFERENCE_CHAT_ROOM = 2;
        public static final int EMPLOYEE = 4;
        public static final int MY_CONTACT = 5;
        public static final int MOBILE_CONTACT = 6;

    }
}
