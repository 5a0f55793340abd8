/*
 * Holds the result of one chat message search: the keyword that was searched, the matching
 * messages, and a contact map keyed by string.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.bean.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMsgSearchData {

    // 搜尋資訊
    private String mSearchKey;

    /**
     * Created once and never replaced; the getter returns this same map, so callers fill it in
     * place.
     */
    private final HashMap<String, LiteContact> mContactMap = new HashMap<>();
    // 訊息列表
    private List<Message> mMsgList = new ArrayList<>();


    public List<Message> getMsgList() {
        return mMsgList;
    }

    public void setMsgList(List<Message> mMsgList) {
        this.mMsgList = mMsgList;
    }

    public String getSearchKey() {
        return mSearchKey;
    }

    public void setSearchKey(String mSearchKey) {
        this.mSearchKey = mSearchKey;
    }

    public HashMap<String, LiteContact> getContactMap() {
        return mContactMap;
    }

}
