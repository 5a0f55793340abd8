/*
 * Column names for remote marks, plus a reader that fills a RemoteMark from a cursor.
 */
package com.torbeto.mobile.ezuc.db;

import android.database.Cursor;

import com.torbeto.mobile.ezuc.bean.RemoteMark;

public class RemoteMarkDBConst {

    public static final String FIELD_R_CALL_STATUS = "status";
    public static final String FIELD_R_CALL_TYPE = "type";
    public static final String FIELD_R_CALL_STR_ID = "strId";
	public static final String FIELD_R_CALL_ID = "id";
    
    /**
     * setRemoteMarkValue reads type, id and strId at positions 0 to 2, so this order must match;
     * status is not selected.
     */
    public static final String[] selectColumns = {
        FIELD_R_CALL_TYPE,
        FIELD_R_CALL_ID,
        FIELD_R_CALL_STR_ID
    };
    
	public static void setRemoteMarkValue(Cursor c, RemoteMark rmark) {
		rmark.setType(c.getInt(0));
		rmark.setId(c.getLong(1));
		rmark.setStrId(c.getString(2));
	}
	
}
