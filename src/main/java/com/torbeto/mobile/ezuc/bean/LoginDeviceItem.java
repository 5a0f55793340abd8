/*
 * A mutable record of one logged-in device: name, unique id, app type, SIP account, site id,
 * product type and a Device object. Every field except the site id starts null.
 */
package com.torbeto.mobile.ezuc.bean;

public class LoginDeviceItem {

	private String deviceName;
	private String deviceUniqueId;
	private String appType;
	private String loginSipAccount;
	/**
	 * Starts at -1 rather than 0, so getLoginSiteId returns -1 until a site id is set.
	 */
	private long loginSiteId = -1;
	private String productType;
	private Device device;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUniqueId() {
		return deviceUniqueId;
	}

	public void setDeviceUniqueId(String deviceUniqueId) {
		this.deviceUniqueId = deviceUniqueId;
	}

	public String getAppType() {
		return appType;
	}

	public void setAppType(String appType) {
		this.appType = appType;
	}

	public String getLoginSipAccount() {
		return loginSipAccount;
	}

	public void setLoginSipAccount(String loginSipAccount) {
		this.loginSipAccount = loginSipAccount;
	}

	public long getLoginSiteId() {
		return loginSiteId;
	}

	public void setLoginSiteId(long loginSiteId) {
		this.loginSiteId = loginSiteId;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
}
