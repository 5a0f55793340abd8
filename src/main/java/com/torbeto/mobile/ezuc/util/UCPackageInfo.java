/*
 * Holds an app version code and a version string, which default to 1 and "1.0". The version string
 * is split at its last space into a name part and a date part.
 */
package com.torbeto.mobile.ezuc.util;

public class UCPackageInfo {
    private int versionCode = 1;
    private String versionInfo = "1.0";

    /**
     * For "2.3 X" this returns "2.3". With no space, the whole string is returned.
     */
    public String getVersionName() {
        if (versionInfo != null) {
            int idx = versionInfo.lastIndexOf(" ");
            if (idx < 0) {
                return versionInfo;
            }
            return versionInfo.substring(0, idx);
        } else {
            return "N/A";
        }
    }

    /**
     * Takes everything after the last space. With no space, lastIndexOf gives -1, so substring(0)
     * returns the whole string, just as getVersionName does.
     */
    public String getVersionDate() {
        if (versionInfo != null) {
            int idx = versionInfo.lastIndexOf(" ");
            return versionInfo.substring(idx + 1);
        } else {
            return "N/A";
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }
}
