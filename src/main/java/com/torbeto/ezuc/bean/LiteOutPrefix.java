/*
 * Ties a site id to an outbound prefix id and a third id, siteOutboundPrefixId, as three nullable
 * Long fields with plain getters and setters and no checks linking them.
 */
package com.torbeto.ezuc.bean;

public class LiteOutPrefix {

	private Long siteId;
	
	private Long outboundPrefixId;
	
	private Long siteOutboundPrefixId;

	public Long getSiteId() {
		return siteId;
	}

	public Long getOutboundPrefixId() {
		return outboundPrefixId;
	}

	public Long getSiteOutboundPrefixId() {
		return siteOutboundPrefixId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public void setOutboundPrefixId(Long outboundPrefixId) {
		this.outboundPrefixId = outboundPrefixId;
	}

	public void setSiteOutboundPrefixId(Long siteOutboundPrefixId) {
		this.siteOutboundPrefixId = siteOutboundPrefixId;
	}

}
