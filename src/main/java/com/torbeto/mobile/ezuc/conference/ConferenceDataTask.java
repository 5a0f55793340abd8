/*
 * Builds a ConferenceData snapshot in one call. It reads and sorts the static meet-me room list,
 * gathers the contact ids and chat-room ids those rooms refer to, then runs the database lookups
 * keyed by those ids and packs the results together. It is a Callable, so ConferenceList can run
 * it through a TaskRunner and take the result in a callback.
 */
package com.torbeto.mobile.ezuc.conference;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.sorter.ConferenceListSorter;
import com.torbeto.mobile.ezuc.util.AppUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class ConferenceDataTask implements Callable<ConferenceData> {
    private final Context mCtx;

    public ConferenceDataTask(Context ctx) {
        // Keeps only the application context, so a task that outlives the activity that created it
        // does not hold that activity.
        mCtx = ctx.getApplicationContext();
    }

    @Override
    public ConferenceData call() {

        ConferenceData confData = new ConferenceData();

        List<LiteConferenceRoom> meetmeList = MeetmeManager.getStaticMeetmeList(mCtx);
        // The list is sorted in place before it is stored, so the screen receives rooms in
        // ConferenceListSorter order.
        Collections.sort(meetmeList, new ConferenceListSorter(mCtx));

        // Sets collapse repeats, so a person who manages one room and chairs another is looked up
        // only once.
        Set<Long> chairmanIds = new HashSet<>();
        Set<String> chatRoomIds = new HashSet<>();

        for (LiteConferenceRoom conferenceRoom : meetmeList) {
            Long chairmanId = conferenceRoom.getManagerId();
            // The manager id and the chairman list are each optional, and a null is skipped rather
            // than added.
            if (chairmanId != null) {
                chairmanIds.add(chairmanId);
            }
            if (conferenceRoom.getChairmanIds() != null) {
                chairmanIds.addAll(conferenceRoom.getChairmanIds());
            }
            chatRoomIds.add(conferenceRoom.getChatRoomId());
        }

        Set<String> joinChatRoomSet = UCDBChatRoom.hasParticipantChatRoomIds(mCtx);
        Map<Long, LiteContact> chairmanContactMap =
                UCDBContact.findAllContactsByEmpIdsWithoutNumber(mCtx, chairmanIds);
        Map<String, LiteContact> chatRoomRelatedContactMap =
                UCDBContact.findAllRelatedContactsByJids(mCtx, chatRoomIds);
        Map<String, List<String>> chatRoomParticipantsMap =
                UCDBChatRoom.findChatRoomParticipants(mCtx, chatRoomIds);

        // Conference rooms, participants and related contacts are all fetched for the same
        // chat-room ids. getConferenceRoomCount then combines the three into the count map keyed
        // by string.
        Map<String, LiteConferenceRoom> confRoom = UCDBConf.getStaticConfRoomMapByJidSet(mCtx, chatRoomIds);
        Map<String, Integer> confRoomCountMap = AppUtils.getConferenceRoomCount(mCtx, confRoom, chatRoomParticipantsMap, chatRoomRelatedContactMap);

        confData.setMeetmeList(meetmeList);
        confData.setJoinChatRoomSet(joinChatRoomSet);
        confData.setChairmanContactMap(chairmanContactMap);
        confData.setConfRoomCountMap(confRoomCountMap);
        return confData;
    }
}
