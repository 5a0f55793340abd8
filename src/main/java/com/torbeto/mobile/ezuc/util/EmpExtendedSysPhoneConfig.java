/*
 * Holds four numbered extended system phone slots, each made of an on/off flag and three
 * alternative column labels keyed Tw, Cn and En, filled through plain setters and read back
 * through getters. hasFlagEnabled tells callers whether any slot is switched on, while
 * getEmpExtendedSysPhoneName1 to 4 choose the label of one slot for a given Locale, falling back
 * to the En label. The flag of a slot and its labels are independent: a name lookup never reads
 * the flag, so callers that show only enabled slots must check the matching
 * isEmpExtendedSystemPhoneFlagN themselves. Nothing is validated, so any label may be null.
 */
package com.torbeto.mobile.ezuc.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Plain mutable holder with the default constructor; its fields are not synchronised, so
 * concurrent writes and reads need outside coordination.
 */
public class EmpExtendedSysPhoneConfig {

    /**
     * 自定義系統電話欄位1
     */
    private boolean empExtendedSystemPhoneFlag1;
    /**
     * Labels of slot 1: Tw and Cn override En only for their matching locale and only when not
     * blank, so En acts as the default and may be the only one set.
     */
    private String empExtendedSystemPhoneColumnNameTw1;
    private String empExtendedSystemPhoneColumnNameCn1;
    private String empExtendedSystemPhoneColumnNameEn1;

    /**
     * 自定義系統電話欄位2
     */
    private boolean empExtendedSystemPhoneFlag2;
    private String empExtendedSystemPhoneColumnNameTw2;
    private String empExtendedSystemPhoneColumnNameCn2;
    private String empExtendedSystemPhoneColumnNameEn2;

    /**
     * 自定義系統電話欄位3
     */
    private boolean empExtendedSystemPhoneFlag3;
    private String empExtendedSystemPhoneColumnNameTw3;
    private String empExtendedSystemPhoneColumnNameCn3;
    private String empExtendedSystemPhoneColumnNameEn3;

    /**
     * 自定義系統電話欄位4
     */
    private boolean empExtendedSystemPhoneFlag4;
    private String empExtendedSystemPhoneColumnNameTw4;
    private String empExtendedSystemPhoneColumnNameCn4;
    private String empExtendedSystemPhoneColumnNameEn4;

    /**
     * True when at least one of the four flags is set; a freshly constructed instance, whose
     * booleans default to false, gives false. Labels play no part, so a slot with labels but a
     * false flag does not count.
     */
    public boolean hasFlagEnabled() {
        return empExtendedSystemPhoneFlag1 || empExtendedSystemPhoneFlag2 || empExtendedSystemPhoneFlag3 || empExtendedSystemPhoneFlag4;
    }

    public boolean isEmpExtendedSystemPhoneFlag1() {
        return empExtendedSystemPhoneFlag1;
    }

    public String getEmpExtendedSystemPhoneColumnNameTw1() {
        return empExtendedSystemPhoneColumnNameTw1;
    }

    public String getEmpExtendedSystemPhoneColumnNameCn1() {
        return empExtendedSystemPhoneColumnNameCn1;
    }

    public String getEmpExtendedSystemPhoneColumnNameEn1() {
        return empExtendedSystemPhoneColumnNameEn1;
    }

    public boolean isEmpExtendedSystemPhoneFlag2() {
        return empExtendedSystemPhoneFlag2;
    }

    public String getEmpExtendedSystemPhoneColumnNameTw2() {
        return empExtendedSystemPhoneColumnNameTw2;
    }

    public String getEmpExtendedSystemPhoneColumnNameCn2() {
        return empExtendedSystemPhoneColumnNameCn2;
    }

    public String getEmpExtendedSystemPhoneColumnNameEn2() {
        return empExtendedSystemPhoneColumnNameEn2;
    }

    public boolean isEmpExtendedSystemPhoneFlag3() {
        return empExtendedSystemPhoneFlag3;
    }

    public String getEmpExtendedSystemPhoneColumnNameTw3() {
        return empExtendedSystemPhoneColumnNameTw3;
    }

    public String getEmpExtendedSystemPhoneColumnNameCn3() {
        return empExtendedSystemPhoneColumnNameCn3;
    }

    public String getEmpExtendedSystemPhoneColumnNameEn3() {
        return empExtendedSystemPhoneColumnNameEn3;
    }

    public boolean isEmpExtendedSystemPhoneFlag4() {
        return empExtendedSystemPhoneFlag4;
    }

    public String getEmpExtendedSystemPhoneColumnNameTw4() {
        return empExtendedSystemPhoneColumnNameTw4;
    }

    public String getEmpExtendedSystemPhoneColumnNameCn4() {
        return empExtendedSystemPhoneColumnNameCn4;
    }

    public String getEmpExtendedSystemPhoneColumnNameEn4() {
        return empExtendedSystemPhoneColumnNameEn4;
    }

    /**
     * Setters store values as given, without trimming or null checks; blank strings are accepted
     * here and only treated as absent by the locale lookup.
     */
    public void setEmpExtendedSystemPhoneFlag1(boolean empExtendedSystemPhoneFlag1) {
        this.empExtendedSystemPhoneFlag1 = empExtendedSystemPhoneFlag1;
    }

    public void setEmpExtendedSystemPhoneColumnNameTw1(String empExtendedSystemPhoneColumnNameTw1) {
        this.empExtendedSystemPhoneColumnNameTw1 = empExtendedSystemPhoneColumnNameTw1;
    }

    public void setEmpExtendedSystemPhoneColumnNameCn1(String empExtendedSystemPhoneColumnNameCn1) {
        this.empExtendedSystemPhoneColumnNameCn1 = empExtendedSystemPhoneColumnNameCn1;
    }

    public void setEmpExtendedSystemPhoneColumnNameEn1(String empExtendedSystemPhoneColumnNameEn1) {
        this.empExtendedSystemPhoneColumnNameEn1 = empExtendedSystemPhoneColumnNameEn1;
    }

    public void setEmpExtendedSystemPhoneFlag2(boolean empExtendedSystemPhoneFlag2) {
        this.empExtendedSystemPhoneFlag2 = empExtendedSystemPhoneFlag2;
    }

    public void setEmpExtendedSystemPhoneColumnNameTw2(String empExtendedSystemPhoneColumnNameTw2) {
        this.empExtendedSystemPhoneColumnNameTw2 = empExtendedSystemPhoneColumnNameTw2;
    }

    public void setEmpExtendedSystemPhoneColumnNameCn2(String empExtendedSystemPhoneColumnNameCn2) {
        this.empExtendedSystemPhoneColumnNameCn2 = empExtendedSystemPhoneColumnNameCn2;
    }

    public void setEmpExtendedSystemPhoneColumnNameEn2(String empExtendedSystemPhoneColumnNameEn2) {
        this.empExtendedSystemPhoneColumnNameEn2 = empExtendedSystemPhoneColumnNameEn2;
    }

    public void setEmpExtendedSystemPhoneFlag3(boolean empExtendedSystemPhoneFlag3) {
        this.empExtendedSystemPhoneFlag3 = empExtendedSystemPhoneFlag3;
    }

    public void setEmpExtendedSystemPhoneColumnNameTw3(String empExtendedSystemPhoneColumnNameTw3) {
        this.empExtendedSystemPhoneColumnNameTw3 = empExtendedSystemPhoneColumnNameTw3;
    }

    public void setEmpExtendedSystemPhoneColumnNameCn3(String empExtendedSystemPhoneColumnNameCn3) {
        this.empExtendedSystemPhoneColumnNameCn3 = empExtendedSystemPhoneColumnNameCn3;
    }

    public void setEmpExtendedSystemPhoneColumnNameEn3(String empExtendedSystemPhoneColumnNameEn3) {
        this.empExtendedSystemPhoneColumnNameEn3 = empExtendedSystemPhoneColumnNameEn3;
    }

    public void setEmpExtendedSystemPhoneFlag4(boolean empExtendedSystemPhoneFlag4) {
        this.empExtendedSystemPhoneFlag4 = empExtendedSystemPhoneFlag4;
    }

    public void setEmpExtendedSystemPhoneColumnNameTw4(String empExtendedSystemPhoneColumnNameTw4) {
        this.empExtendedSystemPhoneColumnNameTw4 = empExtendedSystemPhoneColumnNameTw4;
    }

    public void setEmpExtendedSystemPhoneColumnNameCn4(String empExtendedSystemPhoneColumnNameCn4) {
        this.empExtendedSystemPhoneColumnNameCn4 = empExtendedSystemPhoneColumnNameCn4;
    }

    public void setEmpExtendedSystemPhoneColumnNameEn4(String empExtendedSystemPhoneColumnNameEn4) {
        this.empExtendedSystemPhoneColumnNameEn4 = empExtendedSystemPhoneColumnNameEn4;
    }

    /**
     * Resolves the slot 1 label: starts from En1, then replaces it with Tw1 for a traditional
     * Chinese locale or Cn1 for a simplified one, but only when that replacement is not blank
     * (null, empty or whitespace). Example: traditional Chinese locale, Tw1 = "  ", En1 = "Ext"
     * gives "Ext"; an English locale with Tw1 = "Office" still gives En1.
     */
    public String getEmpExtendedSysPhoneName1(Locale locale) {
        // En1 is the result for every other locale and is returned even when null or blank.
        String empExtendedSysPhoneName1 = empExtendedSystemPhoneColumnNameEn1;
        // The traditional Chinese test runs first, so a locale accepted by both checks would use
        // Tw1 and never consult Cn1.
        if(CommonUtil.isTraditionalChinese(locale)) {
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw1) ) {
                empExtendedSysPhoneName1 = empExtendedSystemPhoneColumnNameTw1;
            }
        } else if(CommonUtil.isSimpleChinese(locale) ){
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn1) ) {
                empExtendedSysPhoneName1 = empExtendedSystemPhoneColumnNameCn1;
            }
        }
        return empExtendedSysPhoneName1;
    }

    /**
     * Same resolution as slot 1, applied to the slot 2 labels; the four methods are copies
     * differing only in the field suffix, so a change to the fallback rule must be made in each.
     */
    public String getEmpExtendedSysPhoneName2(Locale locale) {
        String empExtendedSysPhoneName2 = empExtendedSystemPhoneColumnNameEn2;
        if(CommonUtil.isTraditionalChinese(locale)) {
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw2) ) {
                empExtendedSysPhoneName2 = empExtendedSystemPhoneColumnNameTw2;
            }
        } else if(CommonUtil.isSimpleChinese(locale) ){
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn2) ) {
                empExtendedSysPhoneName2 = empExtendedSystemPhoneColumnNameCn2;
            }
        }
        return empExtendedSysPhoneName2;
    }

    /**
     * Slot 3 version of the same En default with Tw or Cn override.
     */
    public String getEmpExtendedSysPhoneName3(Locale locale) {
        String empExtendedSysPhoneName3 = empExtendedSystemPhoneColumnNameEn3;
        if(CommonUtil.isTraditionalChinese(locale)) {
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw3) ) {
                empExtendedSysPhoneName3 = empExtendedSystemPhoneColumnNameTw3;
            }
        } else if(CommonUtil.isSimpleChinese(locale) ){
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn3) ) {
                empExtendedSysPhoneName3 = empExtendedSystemPhoneColumnNameCn3;
            }
        }
        return empExtendedSysPhoneName3;
    }

    /**
     * Slot 4 version; like the others it ignores empExtendedSystemPhoneFlag4, so a disabled slot
     * still yields a label.
     */
    public String getEmpExtendedSysPhoneName4(Locale locale) {
        String empExtendedSysPhoneName4 = empExtendedSystemPhoneColumnNameEn4;
        if(CommonUtil.isTraditionalChinese(locale)) {
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameTw4) ) {
                empExtendedSysPhoneName4 = empExtendedSystemPhoneColumnNameTw4;
            }
        } else if(CommonUtil.isSimpleChinese(locale) ){
            if( StringUtils.isNotBlank(empExtendedSystemPhoneColumnNameCn4) ) {
                empExtendedSysPhoneName4 = empExtendedSystemPhoneColumnNameCn4;
            }
        }
        return empExtendedSysPhoneName4;
    }

}
