/*
 * Pairs a phone number string with its LiteTeleNumberType and keeps two deprecated fields that are
 * still reachable through deprecated accessors.
 */
package com.torbeto.ezuc.bean.web;

public class LiteTeleNumber {
	
	private LiteTeleNumberType type;
	private String number;
	/**
	 * Deprecated, but still stored and returned as given; no other member here reads them.
	 */
	@Deprecated private Long siteId;
	@Deprecated private Long outboundPrefixId;
	
	public LiteTeleNumberType getType() {
		return type;
	}
	public void setType(LiteTeleNumberType type) {
		this.type = type;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	@Deprecated
	public Long getSiteId() {
		return siteId;
	}
	@Deprecated
	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}
	@Deprecated
	public Long getOutboundPrefixId() {
		return outboundPrefixId;
	}
	@Deprecated
	public void setOutboundPrefixId(Long outboundPrefixId) {
		this.outboundPrefixId = outboundPrefixId;
	}
}
