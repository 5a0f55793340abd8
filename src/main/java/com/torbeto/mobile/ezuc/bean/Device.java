/*
 * Mutable description of one device: a text description, ring-in, ring-out and registration flags,
 * an id string, a numeric device type and a site id. The setters store any value without checking
 * it, including device types outside the constants below.
 */
package com.torbeto.mobile.ezuc.bean;

public class Device{

	/**
	 * Values 0 to 2 for mDeviceType. A new Device reports 0 before setDeviceType runs, which
	 * equals TYPE_HARDPHONE.
	 */
	public static final int TYPE_HARDPHONE = 0;
	public static final int TYPE_MOBILE = 1;
	public static final int TYPE_COMPUTER = 2;

	private String mDescr;
	private boolean mRingOut;
	private boolean mRingIn;
	private boolean mRegistered;	
	private String mDeviceId;
	private int mDeviceType;
	private long mSiteId;
	
	public String getDescr() {
		return mDescr;
	}
	public void setDescr(String descr) {
		mDescr = descr;
	}
	public boolean isRingOut() {
		return mRingOut;
	}
	public void setRingOut(boolean ringOut) {
		mRingOut = ringOut;
	}
	public boolean isRingIn() {
		return mRingIn;
	}
	public void setRingIn(boolean ringIn) {
		this.mRingIn = ringIn;
	}
	public boolean isRegistered() {
		return mRegistered;
	}
	public void setRegistered(boolean registered) {
		this.mRegistered = registered;
	}
	public String getDeviceId() {
		return mDeviceId;
	}
	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}
	public int getDeviceType() {
		return mDeviceType;
	}
	public void setDeviceType(int deviceType) {
		this.mDeviceType = deviceType;
	}
	public long getSiteId() {
		return mSiteId;
	}
	public void setSiteId(long siteId) {
		this.mSiteId = siteId;
	}
	
}
