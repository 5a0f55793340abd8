/*
 * Holds the state of one voice entry for display and playback: identity fields (id, jid, database
 * id, packet id), caller name and number, a URL, timing values, and several flags. Three int
 * constants name categories, while group and type are stored separately as an int and a String,
 * and no code here links the constants to either field. Every field has a plain getter and setter
 * with no checks, so values are only as consistent as the code that sets them.
 */
package com.torbeto.mobile.ezuc.bean;

public class VoiceItem {

    public static final int VOICE_MESSAGE = 0;
    public static final int PERSONAL_RECORD = 1;
    public static final int LOCAL_RECORD = 2;

    private long mId;
    private String mJid;
    private boolean mPlayed;
    /**
     * Kept apart from mPlayed; each flag has its own setter, so changing one never updates the
     * other.
     */
    private boolean mCurrentPlayed;
    private boolean mRead;
    /**
     * Begin time, end time and mDuration are stored independently and none is computed from the
     * others, so all three must be set together to stay in step.
     */
    private long mBeginTime;
    private long mEndTime;
    private String mName;
    private String mNumber;
    private String mUrl;
    private int mGroup;
    private boolean mVisible;
    private String mDBId;
    private String mSite;
    /**
     * Explicitly false, which is also the default for a boolean field, so a new item starts not
     * marked for deletion.
     */
    private boolean mDelete = false;
    private String mType;
    private long mDuration;
    private String mPacketId;
    private boolean outboundTrunk;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getJid() {
        return mJid;
    }

    public void setJid(String jid) {
        this.mJid = jid;
    }

    public boolean isPlayed() {
        return mPlayed;
    }

    public void setPlayed(boolean played) {
        this.mPlayed = played;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        this.mRead = read;
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public void setBeginTime(long beginTime) {
        this.mBeginTime = beginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public int getGroup() {
        return mGroup;
    }

    public void setGroup(int group) {
        this.mGroup = group;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    public String getDBId() {
        return mDBId;
    }

    public void setDBId(String mDBId) {
        this.mDBId = mDBId;
    }

    public String getSite() {
        return mSite;
    }

    /**
     * The parameter is named graph, but its value is stored unchanged in mSite and read back by
     * getSite.
     */
    public void setSite(String graph) {
        this.mSite = graph;
    }

    public boolean isDelete() {
        return mDelete;
    }

    public void setDelete(boolean delete) {
        this.mDelete = delete;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public String getPacketId() {
        return mPacketId;
    }

    public void setPacketId(String packetId) {
        this.mPacketId = packetId;
    }

    public boolean isCurrentPlayed() {
        return mCurrentPlayed;
    }

    public void setCurrentPlayed(boolean currentPlayed) {
        this.mCurrentPlayed = currentPlayed;
    }

    public boolean isOutboundTrunk() {
        return outboundTrunk;
    }

    public void setOutboundTrunk(boolean outboundTrunk) {
        this.outboundTrunk = outboundTrunk;
    }
}
