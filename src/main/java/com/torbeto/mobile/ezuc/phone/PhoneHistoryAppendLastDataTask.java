/*
 * Loads the history messages of the given call types for one number that come after an end
 * timestamp, as a Callable for a background executor. The result is flagged as an append so the
 * receiver merges it rather than replacing the list.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBMessage;

import java.util.List;
import java.util.concurrent.Callable;

public class PhoneHistoryAppendLastDataTask implements Callable<PhoneHistoryMsgData> {
	private final String number;
	private final Context mCtx;
	private final long mEndTimestamp;
	private final List<Integer> callTypeList;
	
	public PhoneHistoryAppendLastDataTask(final Context ctx, final List<Integer> callTypeList, final String number, final long endTimeStamp){
		// Keeps the application context, so the task holds no reference to the caller's context.
		mCtx = ctx.getApplicationContext();
		this.callTypeList = callTypeList;
		this.number = number;
		mEndTimestamp = endTimeStamp;
	}
	
	@Override
	public PhoneHistoryMsgData call() {
        PhoneHistoryMsgData msgData = new PhoneHistoryMsgData();
		msgData.setAppend(true);
        msgData.setChatMsgList(UCDBMessage.findExternalCallMsgAfter(mCtx, callTypeList, number, mEndTimestamp));
		return msgData;
	}

}
