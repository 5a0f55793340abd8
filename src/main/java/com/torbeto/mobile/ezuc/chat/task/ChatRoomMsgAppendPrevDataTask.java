/*
 * Loads up to 30 messages older than a given timestamp for one chat room, used when the list
 * scrolls to its top.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.chat.ChatRoomMsgData;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.concurrent.Callable;

public class ChatRoomMsgAppendPrevDataTask implements Callable<ChatRoomMsgData> {
	/**
	 * 載入較舊的訊息(在捲動至頂部時，會需要此功能進行下列資料的查詢)
	 * 1. 前面30筆訊息
	 */

	private final Context mCtx;
	private final String mChatId;
	private final long   mStartTimestamp;

	public ChatRoomMsgAppendPrevDataTask(Context context, String chatId, long startTimestamp) {
		this.mCtx = context.getApplicationContext();
		this.mChatId = chatId;
		this.mStartTimestamp = startTimestamp;
	}

	@Override
	public ChatRoomMsgData call() {
		ChatRoomMsgData result = new ChatRoomMsgData();
		// The last-batch flag is always cleared here; only the loads toward newer messages set it.
		result.setLastOne(0);
		result.setChatMsgList(ChatRoomManager.getChatMsgsBefore(mCtx, mChatId, mStartTimestamp, 30));
		return result;
	}
}
