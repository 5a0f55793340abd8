/*
 * Loads the next page of messages after a given timestamp for one chat room, used when the list
 * scrolls to its bottom. When the page comes back shorter than the requested limit, it is flagged
 * as the last batch.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.ChatRoomMsgData;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.List;
import java.util.concurrent.Callable;

public class ChatRoomMsgAppendLastDataTask implements Callable<ChatRoomMsgData> {

	/**
	 * 更新至新的訊息(在捲動至底部時，會需要此功能進行下列資料的查詢)
	 * 1. 後面 mLimit 筆訊息
	 * 2. 若取得的筆數不足 mLimit，標記為最後一批
	 */
	private final Context mCtx;
	private final String mChatId;
	private final long   mEndTimestamp;
	private final int    mLimit;

	public ChatRoomMsgAppendLastDataTask(Context context, String chatId, long endTimestamp,
                                         int limit) {
		this.mCtx = context.getApplicationContext();
		this.mChatId = chatId;
		this.mEndTimestamp = endTimestamp;
		this.mLimit = limit;
	}

	@Override
	public ChatRoomMsgData call() {
		ChatRoomMsgData result = new ChatRoomMsgData();
		List<Message> chatMsgList = ChatRoomManager.getChatMsgsAfter(mCtx, mChatId, mEndTimestamp, mLimit);
		result.setChatMsgList(chatMsgList);
		// Only a short page sets the flag, e.g. 12 messages for a limit of 30; a page of exactly
		// mLimit leaves it unset even if nothing newer exists.
		if (chatMsgList.size() != mLimit) {
			result.setLastOne(1);
		}
		return result;
	}

}
