/*
 * Carries two JSON objects, a data object and a parameter object, for a blocked call; each stays
 * null until its setter runs.
 */
package com.torbeto.mobile.ezuc.event;

import org.json.JSONObject;

public class CallBlockedEvent {
    private JSONObject dataObj;
    private JSONObject paraObj;

    public JSONObject getDataObj() {
        return dataObj;
    }

    public void setDataObj(JSONObject dataObj) {
        this.dataObj = dataObj;
    }

    public JSONObject getParaObj() {
        return paraObj;
    }

    public void setParaObj(JSONObject paraObj) {
        this.paraObj = paraObj;
    }
}
