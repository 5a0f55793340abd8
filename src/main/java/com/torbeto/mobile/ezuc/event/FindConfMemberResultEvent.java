/*
 * Result of a conference member lookup: a return code, a text and the found data as a JSON array;
 * unset, the code is 0 and data null.
 */
package com.torbeto.mobile.ezuc.event;

import org.json.JSONArray;

public class FindConfMemberResultEvent {
    private int returnCode;
    private String returnInfo;
    private JSONArray data;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setReturnInfo(String returnInfo) {
        this.returnInfo = returnInfo;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }
}
