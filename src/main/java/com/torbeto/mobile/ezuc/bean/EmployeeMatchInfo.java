/*
 * Mutable holder for a jid, a site prefix and an extension string, all null until set, with a
 * toString that prints all three.
 */
package com.torbeto.mobile.ezuc.bean;

public class EmployeeMatchInfo {
	
	private String jid;
	private String sitePrefix;
	private String ext;
	
	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getSitePrefix() {
		return sitePrefix;
	}

	public void setSitePrefix(String sitePrefix) {
		this.sitePrefix = sitePrefix;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	@Override
	public String toString() {
		return "EmployeeMatchInfo [jid=" + jid + ", sitePrefix=" + sitePrefix + ", ext=" + ext + "]";
	}	
	
}
