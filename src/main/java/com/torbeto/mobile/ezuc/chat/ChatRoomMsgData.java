/*
 * Holds a list of messages together with an int lastOne; the list starts empty and can be replaced
 * or appended to.
 */
package com.torbeto.mobile.ezuc.chat;

import com.torbeto.mobile.ezuc.bean.Message;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomMsgData {

    private List<Message> chatMsgList = new ArrayList<>();

    private int lastOne = 0;

    public ChatRoomMsgData() {
        super();
    }

    public List<Message> getChatMsgList() {
        return chatMsgList;
    }

    /**
     * Stores the given list itself, so later addMsg and addMsgList calls append to the caller's
     * list.
     */
    public void setChatMsgList(List<Message> chatMsgList) {
        this.chatMsgList = chatMsgList;
    }

    public void addMsg(Message m) {
        chatMsgList.add(m);
    }

    public void addMsgList(List<Message> msgList) {
        chatMsgList.addAll(msgList);
    }

    public int getLastOne() {
        return lastOne;
    }

    public void setLastOne(int lastOne) {
        this.lastOne = lastOne;
    }
}
