/*
 * Holds a site's id, name, prefix and outbound prefix, each with a getter and a setter.
 */
package com.torbeto.ezuc.bean.web;

public class LiteSite {

	private Long id;
	private String name;
	/**
	 * prefix and outboundPrefix are separate strings, and this class derives neither from the
	 * other.
	 */
	private String prefix;
	private String outboundPrefix;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getOutboundPrefix() {
		return outboundPrefix;
	}

	public void setOutboundPrefix(String outboundPrefix) {
		this.outboundPrefix = outboundPrefix;
	}
}
