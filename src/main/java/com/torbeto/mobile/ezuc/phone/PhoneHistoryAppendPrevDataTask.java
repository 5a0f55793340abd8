/*
 * Loads one older page of history messages of the given call types for one number, before a start
 * timestamp, as a Callable for a background executor. At most PHONE_HISTORY_COUNT_PER_PAGE
 * messages come back per call, and the result is flagged as an append so it is merged into the
 * shown list.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBMessage;

import java.util.List;
import java.util.concurrent.Callable;

public class PhoneHistoryAppendPrevDataTask implements Callable<PhoneHistoryMsgData> {

    /**
     * Passed as the row limit to the database query in call.
     */
    public final static int PHONE_HISTORY_COUNT_PER_PAGE = 30;
    private final String number;
	private final Context mCtx;
	private final long mStartTimestamp;
	private final List<Integer> callTypeList;
	
	public PhoneHistoryAppendPrevDataTask(final Context ctx,
                                          final List<Integer> callTypeList,
                                          final String number,
                                          final long startTimeStamp){
		mCtx = ctx.getApplicationContext();
		this.callTypeList = callTypeList;
		this.number = number;
		mStartTimestamp = startTimeStamp;
	}
	
	@Override
	public PhoneHistoryMsgData call() {
        PhoneHistoryMsgData msgData = new PhoneHistoryMsgData();
		msgData.setAppend(true);
        msgData.setChatMsgList(
                UCDBMessage.findExternalCallMsgBefore(mCtx, callTypeList, number, mStartTimestamp, PHONE_HISTORY_COUNT_PER_PAGE)
        );
		return msgData;
	}
}
