/*
 * Holds one customer's profile, session and assignment values as plain fields with getters and
 * setters, and has no other logic. Every field has a setter except openId and servCode, which are
 * only read in this class. The three time fields createTime, lastUpdateTime and lastAccessTime are
 * strings, while personalPhotoTime and expireTime are Long.
 */
package com.torbeto.ezuc.bean;

public class LiteCustomer {

	/**
	 * Boxed, so it reads null until setId runs, and callers that unbox it must check for null
	 * first.
	 */
	private Long id;
	/**
	 * No setter is declared for openId or servCode, so they stay null unless something other than
	 * a setter fills them.
	 */
	private String openId;
	private String servCode;
	private String servName;
	private String nickname;
	/**
	 * Primitive ints read 0 when never set, and the same holds for status, type and level.
	 */
	private int sex;
	private String city;
	private String country;
	private String province;
	private String language;
	/**
	 * Defaults to false, and the flag is kept separately from personalPhotoTime.
	 */
	private boolean personalPhoto;
	/**
	 * Starts at -1 rather than null, so an unset value reads as -1. Only
	 * setPersonalPhotoTime(null) can make the getter return null.
	 */
	private Long personalPhotoTime = -1L;
	private String createTime;
	private String lastUpdateTime;
	private String lastAccessTime;
	private int status;
	private int type;
	private int level;
	private String name;
	private String email;
	private String mobile;
	private String account;
	private String sessionId;
	/**
	 * Unlike personalPhotoTime, this has no starting value, so it is null until setExpireTime
	 * runs.
	 */
	private Long expireTime;
	/**
	 * Like every boolean field here, this reads false until it is set.
	 */
	private boolean transferred;
	private boolean sessionClose;
	private String assigner;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getOpenId() {
		return openId;
	}

	public String getServCode() {
		return servCode;
	}

	public String getServName() {
		return servName;
	}

	public void setServName(String servName) {
		this.servName = servName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isPersonalPhoto() {
		return personalPhoto;
	}

	public void setPersonalPhoto(boolean personalPhoto) {
		this.personalPhoto = personalPhoto;
	}

	public Long getPersonalPhotoTime() {
		return personalPhotoTime;
	}

	public void setPersonalPhotoTime(Long personalPhotoTime) {
		this.personalPhotoTime = personalPhotoTime;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(String lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(Long expireTime) {
		this.expireTime = expireTime;
	}

	public boolean isTransferred() {
		return transferred;
	}

	public void setTransferred(boolean transferred) {
		this.transferred = transferred;
	}

	public boolean isSessionClose() {
		return sessionClose;
	}

	public void setSessionClose(boolean sessionClose) {
		this.sessionClose = sessionClose;
	}

	public String getAssigner() {
		return assigner;
	}

	public void setAssigner(String assigner) {
		this.assigner = assigner;
	}
}
