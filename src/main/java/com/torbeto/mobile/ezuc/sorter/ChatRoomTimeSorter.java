/*
 * Orders chat rooms with on-top rooms first, then by last message time, newest first.
 */
package com.torbeto.mobile.ezuc.sorter;

import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;

import java.util.Comparator;

public class ChatRoomTimeSorter implements Comparator<ChatRoomInfo>
{

    @Override
    public int compare(ChatRoomInfo t1, ChatRoomInfo t2)
    {

        if (t1.isOnTop() && !t2.isOnTop())
			return -1;

        if (!t1.isOnTop() && t2.isOnTop())
            return 1;

        long sortTime1 = t1.getLastMsgTime();
        long sortTime2 = t2.getLastMsgTime();

        // A positive difference means t1 is newer, so it sorts earlier. For example, times 200 and
        // 100 give -1.
        long time = sortTime1 - sortTime2;

        if (time > 0)
            return -1;

        if (sortTime1 == sortTime2)
            return 0;

        return 1;
    }


}
