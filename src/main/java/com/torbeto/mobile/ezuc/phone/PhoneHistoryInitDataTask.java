/*
 * A background Callable that loads the first page of call history for a full reload. It asks
 * UCDBMessage for up to 30 messages matching the call type codes and search number, and returns
 * them flagged as not appended.
 */
package com.torbeto.mobile.ezuc.phone;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBMessage;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Load data for the empty list in first time
 */
public class PhoneHistoryInitDataTask implements Callable<PhoneHistoryMsgData> {

  private final Context mCtx;
  private final List<Integer> callTypeList;
  private final String number;

  public static final int PHONE_HISTORY_COUNT_PER_PAGE = 30;


  public PhoneHistoryInitDataTask(Context ctx, List<Integer> callTypeList, String number) {
    // Keeps only the application context, so the running task holds no reference to the passed
    // context.
    this.mCtx = ctx.getApplicationContext();
    this.callTypeList = callTypeList;
    this.number = number;
  }

  @Override
  public PhoneHistoryMsgData call() {
    PhoneHistoryMsgData msgData = new PhoneHistoryMsgData();
    msgData.setAppend(false);
    List<Message> list = UCDBMessage.findExternalCallMsgInit(mCtx, callTypeList, number,
        PHONE_HISTORY_COUNT_PER_PAGE);
    msgData.setChatMsgList(list);
    return msgData;
  }
}
