/*
 * Result of checking a PIN code: return code, return text and a JSON data object; unset, the code
 * reads 0 and data null.
 */
package com.torbeto.mobile.ezuc.event;

import org.json.JSONObject;

public class VerifyPinCodeResultEvent {
    private int returnCode;
    private String returnInfo;
    private JSONObject data;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public void setReturnInfo(String returnInfo) {
        this.returnInfo = returnInfo;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
