/*
 * Holds a personal contact's details as a mutable bean: a name and its pinyin form, company and
 * organization, title, email, photo data, a birthday in two forms and a list of typed telephone
 * numbers. Apart from plain accessors, the logic is three phone views over that one telephones
 * list. getMobilePhone, getHomePhone and getOfficePhone each return a new filtered list, and the
 * matching setters append into the list, creating it when absent. Unlike LiteContact, it has no
 * explicit constructor and no toString override.
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;

import java.util.ArrayList;
import java.util.List;

public class LiteMyContact {

	private Long id;

	/**
	 * Deprecated numeric birthday kept next to birthDayStr; nothing here converts between them.
	 */
	@Deprecated
	private Long birthDay;

	private String birthDayStr;

	private String name;

	private String nameForPinYin; //用于拼音搜索和查找同音字。

	private String company;

	private String companyTel;

	private String organization;

	private String title;

	private String email;

	private List<LiteTeleNumber> telephones;

	private String personalPhoto;

	private long lastUpdateTime;

	/**
	 * Starts at -1 rather than 0.
	 */
	private long personalPhotoTimestamp = -1;

	private boolean photoFlag = false;

	public String getBirthDayStr() {
		return birthDayStr;
	}

	public void setBirthDayStr(String birthDayStr) {
		this.birthDayStr = birthDayStr;
	}

	public Long getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(Long birthDay) {
		this.birthDay = birthDay;
	}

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

	public String getNameForPinYin() {
		return nameForPinYin;
	}

	public void setNameForPinYin(String nameForPinYin) {
		this.nameForPinYin = nameForPinYin;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public List<LiteTeleNumber> getTelephones() {
		return telephones;
	}

	/**
	 * Stores the caller's list, not a copy, so the appending setters below also change that
	 * caller's list.
	 */
	public void setTelephones(List<LiteTeleNumber> telephones) {
		this.telephones = telephones;
	}

	public String getPersonalPhoto() {
		return personalPhoto;
	}

	public void setPersonalPhoto(String personalPhoto) {
		this.personalPhoto = personalPhoto;
	}

	public long getPersonalPhotoTimestamp() {
		return personalPhotoTimestamp;
	}

	public void setPersonalPhotoTimestamp(long personalPhotoTimestamp) {
		this.personalPhotoTimestamp = personalPhotoTimestamp;
	}

	/**
	 * Returns a fresh list of the MOBILE entries in stored order, or an empty list when telephones
	 * is null. Changing the result does not change telephones.
	 */
	public List<LiteTeleNumber> getMobilePhone() {
		List<LiteTeleNumber> result = new ArrayList<>();
		if(telephones != null) {
			for (LiteTeleNumber telephone : telephones) {
				if (telephone.getType() == LiteTeleNumberType.MOBILE) {
					result.add(telephone);
				}
			}
		}
		return result;
	}

	public List<LiteTeleNumber> getHomePhone() {
		List<LiteTeleNumber> result = new ArrayList<>();
		if(telephones != null) {
			for (LiteTeleNumber telephone : telephones) {
				if (telephone.getType() == LiteTeleNumberType.HOME) {
					result.add(telephone);
				}
			}
		}
		return result;
	}

	/**
	 * Same filter for OFFICE. Example: telephones [MOBILE a, OFFICE b, HOME c] gives [b] here, [a]
	 * from getMobilePhone and [c] from getHomePhone.
	 */
	public List<LiteTeleNumber> getOfficePhone() {
		List<LiteTeleNumber> result = new ArrayList<>();
		if(telephones != null) {
			for (LiteTeleNumber telephone : telephones) {
				if (telephone.getType() == LiteTeleNumberType.OFFICE) {
					result.add(telephone);
				}
			}
		}
		return result;
	}

	/**
	 * Appends without replacing, deduplicating or checking types, so an OFFICE entry passed here
	 * is returned by getOfficePhone. A null list only makes sure telephones exists.
	 */
	public void setMobilePhone(List<LiteTeleNumber> mobilePhoneList) {
		if(telephones == null) {
			telephones = new ArrayList<>();
		}
		if(mobilePhoneList != null) {
			for (LiteTeleNumber mobilePhone : mobilePhoneList) {
				telephones.add(mobilePhone);
			}
		}
	}

	public void setHomePhone(List<LiteTeleNumber> homePhoneList) {
		if(telephones == null) {
			telephones = new ArrayList<>();
		}
		if(homePhoneList != null) {
			for (LiteTeleNumber homePhone : homePhoneList) {
				telephones.add(homePhone);
			}
		}
	}

	/**
	 * Works like the other two setters; the order of setter calls decides the order of entries in
	 * telephones.
	 */
	public void setOfficePhone(List<LiteTeleNumber> officePhoneList) {
		if(telephones == null) {
			telephones = new ArrayList<>();
		}
		if(officePhoneList != null) {
			for (LiteTeleNumber officePhone : officePhoneList) {
				telephones.add(officePhone);
			}
		}
	}

	public boolean isPhotoFlag() {
		return photoFlag;
	}

	public void setPhotoFlag(boolean photoFlag) {
		this.photoFlag = photoFlag;
	}

	public String getCompanyTel() {
		return companyTel;
	}

	public void setCompanyTel(String companyTel) {
		this.companyTel = companyTel;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

}
