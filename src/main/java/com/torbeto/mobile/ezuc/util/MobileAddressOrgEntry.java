/*
 * Mutable holder of two strings, org and title, both null until set and stored without checks.
 */
package com.torbeto.mobile.ezuc.util;

public class MobileAddressOrgEntry {

    private String org;

    private String title;

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
