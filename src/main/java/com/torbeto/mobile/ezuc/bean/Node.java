/*
 * Carries the main and sub texts, JID, resource id and layout id for one entry; only the undefined
 * flag is fixed at construction, and everything else can change later through setters.
 */
package com.torbeto.mobile.ezuc.bean;

public class Node {

    private int layoutId;

    private int    mResid;

    private String mMainText;

    private String mSubText;

    private final boolean mUndefine;

    private String jid;

    /**
     * Sets the JID, both texts and the final flag; layoutId and mResid stay 0 until their setters
     * run.
     */
    public Node(String jid, String mainText, String subText, boolean isUndefine) {
        mMainText = mainText;
        mSubText = subText;
        mUndefine = isUndefine;
        this.jid = jid;
    }

    public String getMainText() {
        return mMainText;
    }

    public String getSubText() {
        return mSubText;
    }

    public int getResid() {
        return mResid;
    }

    public void setResid(int mResid) {
        this.mResid = mResid;
    }

    public boolean isUndefine() {
        return mUndefine;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setMainText(String mMainText) {
        this.mMainText = mMainText;
    }

    public void setSubText(String mSubText) {
        this.mSubText = mSubText;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Renders the sub text followed by the main text in brackets, so sub "X" and main "Y" give
     * "X[Y]", and a null text prints as "null".
     */
    @Override
    public String toString() {
        return mSubText + "[" + mMainText + "]";
    }
}
