/*
 * Holds a list of chat messages, starting empty, and an append flag, false by default; the list
 * setter keeps the caller's list itself, so later changes to it show through getChatMsgList.
 */
package com.torbeto.mobile.ezuc.phone;

import com.torbeto.mobile.ezuc.bean.Message;

import java.util.ArrayList;
import java.util.List;

public class PhoneHistoryMsgData {

    private List<Message> chatMsgList = new ArrayList<>();

    private boolean append = false;

    public List<Message> getChatMsgList() {
        return chatMsgList;
    }

    public void setChatMsgList(List<Message> chatMsgList) {
        this.chatMsgList = chatMsgList;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }
}
