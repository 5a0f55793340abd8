/*
 * Holds one outbound dialing rule: its id, name, site id, dial prefix and meetme prefix, its
 * order, a default flag, three name variants, three country-name variants, and country and city
 * codes. It is plain storage with no logic.
 */
package com.torbeto.ezuc.bean.web;

public class LiteOutboundPrefix {

	private Long id;
	private String name;
	/**
	 * Boxed like id, so it reads null when unset.
	 */
	private Long siteId;
	private String prefix;
	private String meetmePrefix;
	/**
	 * A plain int that reads 0 when unset, and nothing in this class sorts or compares by it.
	 */
	private int order;
	/**
	 * Reads false until it is set, so a freshly built rule is not marked default.
	 */
	private boolean defaultRule;
	/**
	 * The rule name is held in three variants with the suffixes Cn, Tw and En, next to the plain
	 * name field. This class never picks one of them.
	 */
	private String nameCn;
	private String nameTw;
	private String nameEn;
	/**
	 * The country name comes in the same three suffixed variants as the rule name.
	 */
	private String countryNameCn;
	private String countryNameTw;
	private String countryNameEn;
	/**
	 * Both codes are strings, so leading zeros are kept.
	 */
	private String countryCode;
	private String cityCode;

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

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getMeetmePrefix() {
		return meetmePrefix;
	}

	public void setMeetmePrefix(String meetmePrefix) {
		this.meetmePrefix = meetmePrefix;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isDefaultRule() {
		return defaultRule;
	}

	public void setDefaultRule(boolean defaultRule) {
		this.defaultRule = defaultRule;
	}

	public String getNameCn() {
		return nameCn;
	}

	public void setNameCn(String nameCn) {
		this.nameCn = nameCn;
	}

	public String getNameTw() {
		return nameTw;
	}

	public void setNameTw(String nameTw) {
		this.nameTw = nameTw;
	}

	public String getNameEn() {
		return nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	public String getCountryNameCn() {
		return countryNameCn;
	}

	public void setCountryNameCn(String countryNameCn) {
		this.countryNameCn = countryNameCn;
	}

	public String getCountryNameTw() {
		return countryNameTw;
	}

	public void setCountryNameTw(String countryNameTw) {
		this.countryNameTw = countryNameTw;
	}

	public String getCountryNameEn() {
		return countryNameEn;
	}

	public void setCountryNameEn(String countryNameEn) {
		this.countryNameEn = countryNameEn;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
}
