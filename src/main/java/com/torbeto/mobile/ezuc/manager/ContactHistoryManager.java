/*
 * Returns chat-room ids with stored messages matching filterStr, followed by matching external
 * ids. The second list is appended into the first query's list, so that list must be mutable.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBMessage;

import java.util.List;

public class ContactHistoryManager {
    public static List<String> getContactHistory(Context context, String filterStr) {
        List<String> historyData = UCDBMessage.findHasMsgChatRoomIds(context, filterStr);

        List<String> externalIds = UCDBMessage.findHasMsgExternalIds(context, filterStr);
        historyData.addAll(externalIds);

        return historyData;
    }
}
