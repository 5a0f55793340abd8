/*
 * Reloads a chat room at its newest end. It fetches the initial 30 messages through
 * getChatMsgsInit and always marks the group as the last batch, since the group already ends at
 * the newest message.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.chat.ChatRoomMsgGroup;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.util.concurrent.Callable;

public class ChatRoomMsgJumpToBottomDataTask implements Callable<ChatRoomMsgGroup> {
	/**
	 * 滑到底(最新一筆的訊息)
	 */

	private final Context mCtx;
	private final String mChatId;

	public ChatRoomMsgJumpToBottomDataTask(Context context, String chatId) {
		this.mCtx = context.getApplicationContext();
		this.mChatId = chatId;
	}

	@Override
	public ChatRoomMsgGroup call() {
		ChatRoomMsgGroup result = new ChatRoomMsgGroup();
		result.setLastOne(1);
		result.setChatMsgList(ChatRoomManager.getChatMsgsInit(mCtx, mChatId, 30));

		return result;
	}
}
