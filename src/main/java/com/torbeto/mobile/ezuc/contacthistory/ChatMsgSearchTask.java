/*
 * Searches one chat's stored messages for a keyword as a Callable, returning the keyword and
 * matches in a ChatMsgSearchData.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBMessage;

import java.util.List;
import java.util.concurrent.Callable;

public class ChatMsgSearchTask implements Callable<ChatMsgSearchData> {

    private final Context mCtx;
    private final String mChatJid;

    // 搜尋keyword
    private final String mSearchKey;

    public ChatMsgSearchTask(final Context ctx, final String chatJid, String searchKey) {
        // Keeps the application context so a pending task does not hold on to a short-lived one.
        mCtx = ctx.getApplicationContext();
        mChatJid = chatJid;
        mSearchKey = searchKey;
    }


    @Override
    public ChatMsgSearchData call() throws Exception {


        final ChatMsgSearchData out = new ChatMsgSearchData();

        out.setSearchKey(mSearchKey);

        // Exceptions from the lookup propagate out of call(); the contact map stays empty.
        final List<Message> resultList = UCDBMessage.findContent(mCtx, mChatJid, mSearchKey);
        out.setMsgList(resultList);

        return out;
    }
}
