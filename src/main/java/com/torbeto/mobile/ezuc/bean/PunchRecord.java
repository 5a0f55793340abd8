/*
 * Holds one punch: id, type, area id and code, latitude and longitude, Wi-Fi SSID and MAC address,
 * and punch time. getDetails joins the area code and SSID into one display line.
 */
package com.torbeto.mobile.ezuc.bean;

import android.content.Context;
import org.apache.commons.lang3.StringUtils;

public class PunchRecord {

	private long id;
	private int punchType;
	private int areaId;
	private String areaCode;
	private double latitude;
	private double longitude;
	private String wifiSSID;
	private String wifiMacAddress;
	private long punchTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPunchType() {
		return punchType;
	}

	public void setPunchType(int punchType) {
		this.punchType = punchType;
	}

	public int getAreaId() {
		return areaId;
	}

	public void setAreaId(int areaId) {
		this.areaId = areaId;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getWifiSSID() {
		return wifiSSID;
	}

	public void setWifiSSID(String wifiSSID) {
		this.wifiSSID = wifiSSID;
	}

	public String getWifiMacAddress() {
		return wifiMacAddress;
	}

	public void setWifiMacAddress(String wifiMacAddress) {
		this.wifiMacAddress = wifiMacAddress;
	}

	public long getPunchTime() {
		return punchTime;
	}

	public void setPunchTime(long punchTime) {
		this.punchTime = punchTime;
	}

	/**
	 * The work station code and, when known, the Wi-Fi network, e.g. "HQ - WI-FI (Office)";
	 * blank when neither is known.
	 */
	public String getDetails(Context context) {
		// defaultString turns a null areaCode into an empty string, so the builder starts empty
		// rather than holding the text null.
		StringBuilder sb = new StringBuilder(StringUtils.defaultString(areaCode));
		// isNotBlank skips a null, empty or whitespace-only SSID, so no empty parentheses are
		// added.
		if (StringUtils.isNotBlank(wifiSSID)) {
			// The separator goes in only when area code text came first; an SSID alone gives e.g.
			// WI-FI (Lab) with no leading dash.
			if (sb.length() > 0) sb.append(" - ");
			sb.append("WI-FI (").append(wifiSSID).append(")");
		}
		return sb.toString();
	}
}
