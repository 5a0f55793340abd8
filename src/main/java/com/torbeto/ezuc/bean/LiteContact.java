/*
 * Holds one directory contact's profile as a mutable bean: identity keys, names, extensions,
 * department paths, photo and status text, flags and a list of typed telephone numbers. Almost
 * every member is a plain getter or setter over its own field. The only logic is in the mobile and
 * home phone accessors, which share the telephones list. The getters filter that list by
 * LiteTeleNumberType and return new lists, while the matching setters append into it and create it
 * on first use, so they work whether or not setTelephones ran first. Fields start from declared
 * defaults, and toString writes nearly all of them into one line.
 */
package com.torbeto.ezuc.bean;

import com.torbeto.ezuc.bean.web.LiteBirthdayHideType;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;

import java.util.ArrayList;
import java.util.List;

public class LiteContact {


	private String staffId;
	
	private String account;

	/**
	 * Deprecated numeric birthday, still stored and printed by toString next to birthDayStr;
	 * nothing in this class converts between the two.
	 */
	@Deprecated
	private Long birthDay;

	private String birthDayStr;

	/**
	 * Starts at YEAR, so a contact built without calling the setter reports that hide type rather
	 * than null.
	 */
	private LiteBirthdayHideType birthdayHideType = LiteBirthdayHideType.YEAR;

	/**
	 * Deprecated single prefix id; it and outboundPrefixList are stored independently and nothing
	 * here keeps them in step.
	 */
	@Deprecated
	private Long outboundPrefixId;
	
	private List<LiteOutPrefix> outboundPrefixList;
	
	/**
	 * Single store for every phone number regardless of type: getMobilePhone and getHomePhone read
	 * it, and setMobilePhone and setHomePhone append to it. It stays null until one of the setters
	 * runs.
	 */
	private List<LiteTeleNumber> telephones;

	private LiteGenderType gender = LiteGenderType.OTHERS;
	
	private String personalPhoto;
	
	private String personalStatus;
	
	/**
	 * Starts at -1 rather than the 0 a long field would otherwise get.
	 */
	private long personalPhotoTimestamp = -1;

	private String jid;

	private String dispName;
	
	private String surName;
	
	private String givenName;
	
	private String otherName;


	private String dispNameForPinYin;

	private String extendedPhoneNumber1;  
	private String extendedPhoneNumber2;      
	private String extendedPhoneNumber3;      
	private String extendedPhoneNumber4;    

	private String ext;
	
	private String extDispName;

	private String email;

	private Long id;

	private String departmentNamePath;

	private String departmentIdPath;

	private Long siteId;

	/**
	 * Declared as ArrayList rather than List; the getter hands out this same instance, so changes
	 * a caller makes to it show up here.
	 */
	private ArrayList<String> extList;

	public ArrayList<String> getExtList() {
		return extList;
	}

	public void setExtList(ArrayList<String> extList) {
		this.extList = extList;
	}

	private boolean disabled = false;
	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}



	private boolean locked = false;
	private boolean onDutyFlag = false;

	private long lastUpdateTime;
	
	private boolean photoFlag = false;


	/**
	 * Leaves every field at its declared default; photoFlag is assigned false, the same value its
	 * initializer already gives.
	 */
	public LiteContact() {
		this.photoFlag = false;
	}

	/**
	 * Sets only jid; every other field keeps its default, so photoFlag is false, gender is OTHERS
	 * and birthdayHideType is YEAR.
	 */
	public LiteContact(String jid) {
		this.jid = jid;

	}

	/*
	 * 隐藏生日类型。
	 */
	public LiteBirthdayHideType getBirthdayHideType() {
		return birthdayHideType;
	}

	public void setBirthdayHideType(LiteBirthdayHideType birthdayHideType) {
		this.birthdayHideType = birthdayHideType;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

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

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long site) {
		this.siteId = site;
	}

	public String getDepartmentNamePath() {
		return departmentNamePath;
	}

	public void setDepartmentNamePath(String departmentNamePath) {
		this.departmentNamePath = departmentNamePath;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDispName() {
		return dispName;
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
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
	 * Stores the caller's list itself, not a copy, so later setMobilePhone or setHomePhone calls
	 * append into that same list and change the caller's list too.
	 */
	public void setTelephones(List<LiteTeleNumber> telephones) {
		this.telephones = telephones;
	}

	public LiteGenderType getGender() {
		return gender;
	}

	public void setGender(LiteGenderType gender) {
		this.gender = gender;
	}
	
	/**
	 * Builds a new list of the entries whose type is MOBILE, keeping their stored order, and
	 * returns an empty list rather than null when telephones is null. Example: telephones [HOME a,
	 * MOBILE b, MOBILE c] gives [b, c].
	 */
	public List<LiteTeleNumber> getMobilePhone() {
		List<LiteTeleNumber> result = new ArrayList<>();
		if(telephones != null ) {
			for (LiteTeleNumber telephone : telephones) {
				if (LiteTeleNumberType.MOBILE == telephone.getType()) {
					result.add(telephone);
				}	
			}
		}
		return result;
	}

	/**
	 * Same filter with HOME; entries of any other type stay in telephones but can only be reached
	 * through getTelephones.
	 */
	public List<LiteTeleNumber> getHomePhone() {
		List<LiteTeleNumber> result = new ArrayList<>();
		if(telephones != null ) {
			for (LiteTeleNumber telephone : telephones) {
				if (LiteTeleNumberType.HOME == telephone.getType()) {
					result.add(telephone);
				}	
			}
		}
		return result;
	}
	
	/**
	 * Appends rather than replaces: existing numbers stay, and passing the same list twice stores
	 * each entry twice. The entries' types are not checked, so a HOME entry passed here is later
	 * returned by getHomePhone, not getMobilePhone.
	 */
	public void setMobilePhone(List<LiteTeleNumber> mobilePhoneList) {
		// Creating the list here lets this setter run before setTelephones or without it.
		if(telephones == null) {
			telephones = new ArrayList<>();
		}
		// A null argument still leaves telephones as an empty list instead of null.
		if(mobilePhoneList != null) {
			for (LiteTeleNumber mobilePhone : mobilePhoneList) {
				telephones.add(mobilePhone);
			}
		}
	}
	
	/**
	 * Mirrors setMobilePhone: appends to the shared list with no type check or deduplication, so
	 * the order of setter calls decides the order in telephones.
	 */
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
	
	public String getPersonalStatus() {
		return personalStatus;
	}

	public void setPersonalStatus(String personalStatus) {
		this.personalStatus = personalStatus;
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

	public String getDepartmentIdPath() {
		return departmentIdPath;
	}

	public void setDepartmentIdPath(String departmentIdPath) {
		this.departmentIdPath = departmentIdPath;
	}
	
	public String getSurName() {
		return surName;
	}

	public void setSurName(String surName) {
		this.surName = surName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getOtherName() {
		return otherName;
	}

	public void setOtherName(String otherName) {
		this.otherName = otherName;
	}
	
    public String getExtDispName() {
		return extDispName;
	}

	public void setExtDispName(String extDispName) {
		this.extDispName = extDispName;
	}
	
	public boolean isPhotoFlag() {
		return photoFlag;
	}

	public void setPhotoFlag(boolean photoFlag) {
		this.photoFlag = photoFlag;
	}

    public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public Long getOutboundPrefixId() {
		return outboundPrefixId;
	}

	public void setOutboundPrefixId(Long outboundPrefixId) {
		this.outboundPrefixId = outboundPrefixId;
	}
	
	public String getDispNameForPinYin() {
		return dispNameForPinYin;
	}

	public void setDispNameForPinYin(String dispNameForPinYin) {
		this.dispNameForPinYin = dispNameForPinYin;
	}

	public List<LiteOutPrefix> getOutboundPrefixList() {
		return outboundPrefixList;
	}

	public void setOutboundPrefixList(List<LiteOutPrefix> outboundPrefixList) {
		this.outboundPrefixList = outboundPrefixList;
	}

	public boolean isOnDutyFlag() {
		return onDutyFlag;
	}

	public void setOnDutyFlag(boolean onDutyFlag) {
		this.onDutyFlag = onDutyFlag;
	}

	public String getExtendedPhoneNumber1() {
		return extendedPhoneNumber1;
	}

	public String getExtendedPhoneNumber2() {
		return extendedPhoneNumber2;
	}

	public String getExtendedPhoneNumber3() {
		return extendedPhoneNumber3;
	}

	public String getExtendedPhoneNumber4() {
		return extendedPhoneNumber4;
	}

	public void setExtendedPhoneNumber1(String extendedPhoneNumber1) {
		this.extendedPhoneNumber1 = extendedPhoneNumber1;
	}

	public void setExtendedPhoneNumber2(String extendedPhoneNumber2) {
		this.extendedPhoneNumber2 = extendedPhoneNumber2;
	}

	public void setExtendedPhoneNumber3(String extendedPhoneNumber3) {
		this.extendedPhoneNumber3 = extendedPhoneNumber3;
	}

	public void setExtendedPhoneNumber4(String extendedPhoneNumber4) {
		this.extendedPhoneNumber4 = extendedPhoneNumber4;
	}

	
	@Override
	public String toString() {
		// Builds the text by string concatenation, so null fields print as "null" and lists and
		// enums use their own toString; staffId is the one field left out.
		return "LiteContact [id=" + id + ", surName=" + surName + ", givenName=" + givenName
				+ ", otherName=" + otherName + ", dispName=" + dispName +
				", dispNameForPinYin=" + dispNameForPinYin + ", extDispName=" +
				extDispName + ", siteId=" + siteId + ", ext=" + ext +
				", extList=" + extList + ", account=" + account + ", photoFlag=" +
				photoFlag + ", jid=" + jid + ", personalStatus=" + personalStatus +
				", personalPhoto=" + personalPhoto + ", personalPhotoTimestamp=" +
				personalPhotoTimestamp + ", email=" + email + ", telephones=" + telephones +
				", gender=" + gender + ", departmentNamePath=" + departmentNamePath +
				", departmentIdPath=" + departmentIdPath + ", birthDay=" + birthDay +
				", birthDayStr=" + birthDayStr + ", disabled=" + disabled +
				", locked=" + locked + ", onDutyFlag="+ onDutyFlag +
				", lastUpdateTime=" + lastUpdateTime + ", birthdayHideType="+ birthdayHideType +
				", outboundPrefixList=" + outboundPrefixList +
				", extendedPhoneNumber1="+extendedPhoneNumber1+
				", extendedPhoneNumber2="+extendedPhoneNumber2+
				", extendedPhoneNumber3="+extendedPhoneNumber3+
				", extendedPhoneNumber4="+extendedPhoneNumber4+
				", outboundPrefixId=" + outboundPrefixId + "]";
	}

	public String getStaffId() {
		return staffId;
	}
	public void setStaffId(String staffId) {
		this.staffId = staffId;
	}
}
