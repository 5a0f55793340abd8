/*
 * Holds six strings for a quoted item: two name forms, extra information, short and long time
 * texts and the message content, each with a plain getter and setter and no checks.
 */
package com.torbeto.mobile.ezuc.util;

public class QuoteItem {
    private String shortName;
    private String fullName;
    private String extraInfo;
    /**
     * The short and long time texts are set separately, nothing here keeps them in agreement, and
     * each field stays null until its setter runs.
     */
    private String timeShort;
    private String timeLong;
    private String msgContent;

    public String getTimeShort() {
        return timeShort;
    }

    public String getTimeLong() {
        return timeLong;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setTimeShort(String timeShort) {
        this.timeShort = timeShort;
    }

    public void setTimeLong(String timeLong) {
        this.timeLong = timeLong;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
