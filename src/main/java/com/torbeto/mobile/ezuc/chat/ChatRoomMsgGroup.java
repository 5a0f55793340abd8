/*
 * Bundles a message list with a packet id to move to and an int lastOne; the list starts empty and
 * the packet id stays null until set.
 */
package com.torbeto.mobile.ezuc.chat;

import com.torbeto.mobile.ezuc.bean.Message;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomMsgGroup {

    private List<Message> chatMsgList = new ArrayList<>();

    private String packetIdToMoveTo = null;
    private int lastOne = 0;

    public ChatRoomMsgGroup() {
        super();
    }

    public List<Message> getChatMsgList() {
        return chatMsgList;
    }

    /**
     * Stores the given list itself rather than a copy made here, so addMsg and addMsgList then
     * append to the caller's list.
     */
    public void setChatMsgList(List<Message> chatMsgList) {
        this.chatMsgList = chatMsgList;
    }

    public void addMsgList(List<Message> msgList) {
        chatMsgList.addAll(msgList);
    }

    public void addMsg(Message m) {
        chatMsgList.add(m);
    }

    public String getPacketIdToMoveTo() {
        return packetIdToMoveTo;
    }

    public void setPacketIdToMoveTo(String packetIdToMoveTo) {
        this.packetIdToMoveTo = packetIdToMoveTo;
    }

    public int getLastOne() {
        return lastOne;
    }

    public void setLastOne(int lastOne) {
        this.lastOne = lastOne;
    }
}
