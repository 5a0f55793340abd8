/*
 * Builds a web service request serialized as {"cmd": ..., "para": {...}}, keeping parameters in a
 * map and nesting the optional lineInfo object inside para only when the string is produced.
 */
package com.torbeto.mobile.ezuc.connection.web;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Web Service Request Object
 */
public class ActionObj {
    private final Map<String, Object> para = new HashMap<>();
    private JSONObject lineInfoObj;
    private final String cmd;

    public ActionObj(final String cmd){
        this.cmd = cmd;
    }

    /**
     * 設定值在Para下，key或value為null時不設定
     * @param key key
     * @param value value
     */
    public void setValue(final String key, final Object value){
    	// Null keys or values are logged as a warning and dropped, so para never holds null
    	// entries.
    	if(key == null || value == null){
			Log.w("ActionObj", "cmd:"+this.cmd+", key:"+key+", value:"+value);
		}
		else{
            this.para.put(key, value);
        }
    }

    public void removeValue(final String key){
        this.para.remove(key);
    }
	/**
	 * 轉成JSON字串
	 * @return json string
	 */
	public String toJSONString(){
		final JSONObject cmdJson = new JSONObject();
		try {
            cmdJson.put("cmd", this.cmd);
            // A new JSONObject is built from the map on each call, so adding lineInfo here leaves
            // para unchanged; a "lineInfo" key set through setValue is overwritten by lineInfoObj.
            final JSONObject tmpPara = new JSONObject(this.para);
            if(this.lineInfoObj != null){
                tmpPara.put("lineInfo", this.lineInfoObj);
            }
			cmdJson.put("para", tmpPara);
			return cmdJson.toString();
		} catch (Exception e) {
			Log.e("ActionObj", "ERROR:"+e.getMessage(), e);
			// Any JSON error gives an empty string after logging, not an exception.
			return "";
		}
	}
    public void setLineInfoObj(JSONObject lineInfoObj) {
        this.lineInfoObj = lineInfoObj;
    }
}
