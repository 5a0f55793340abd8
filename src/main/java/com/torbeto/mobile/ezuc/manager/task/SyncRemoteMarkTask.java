/*
 * Background task that replays pending remote marks stored locally, meaning changes not yet
 * confirmed by the server, to the web agent. Marks are fetched one numeric type at a time, and
 * each type is sent through one matching web agent call. Some types go one request per mark,
 * others as one batched request. The groups always run in the fixed order written here. Any
 * failure stops the remaining groups but not the task's removal from the TaskController. This task
 * does not delete the marks; it only issues the requests.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.RemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.util.ApiVersion;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SyncRemoteMarkTask extends ExThread {

    public SyncRemoteMarkTask(Context mCtx) {
        super(mCtx, "SyncRemoteMarkTask");
    }

    @Override
    public void run() {
        try {
            if (!isTerminate()) {
                WebAgent mWebAgent = getWebAgent();
                List<RemoteMark> markList;
                String id;

                // Each list holds the not-finished marks of a single type. Types 6 and 7 are sent
                // one request per mark, using the string id as a room JID and a user JID
                // respectively.
                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 6);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    id = row.getStrId();
                    getWebAgent().deleteChatEventsByRoomJid(id);
                }
                
                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 7);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    id = row.getStrId();
                    mWebAgent.deleteChatEventsByUserJid(id);
                }

                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 8);
                // Type 8 ids are collected into a set, so duplicate ids collapse into a single
                // deleteChatEvent call; an empty set makes no call.
                Set<Long> chatEventIdSet = convertRemoteTaskListToSet(markList);

                if (!chatEventIdSet.isEmpty()) {
                    mWebAgent.deleteChatEvent(chatEventIdSet);
                }

                // Types 0, 4 and 5 are bulletin marks: one request per mark with the numeric id,
                // for read, mark and unmark in that order.
                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 0);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    Long bulletinId = row.getId();
                    mWebAgent.markBulletinAsRead(bulletinId);
                }

                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 4);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    Long bulletinId = row.getId();
                    mWebAgent.markBulletinAsMark(bulletinId);
                }

                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 5);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    Long bulletinId = row.getId();
                    mWebAgent.markBulletinAsUnmark(bulletinId);
                }

                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 1);
                // Types 1 and 2 go out as one comma-joined id string per type. A blank string,
                // which comes from an empty list, skips the request.
                id = convertRemoteTaskListToString(markList);

                if (StringUtils.isNotBlank(id)) {
                    mWebAgent.markPersonalRecordAsRead(id);
                }

                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 2);
                id = convertRemoteTaskListToString(markList);

                if (StringUtils.isNotBlank(id)) {
                    mWebAgent.markVoicemailAsRead(id);
                }
                
                // Types 10 and 11 send one delete per mark, with the numeric id turned into a
                // string; a null id becomes the text "null".
                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 10);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    mWebAgent.deletePersonalRecord(String.valueOf(row.getId()));
                }
                
                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 11);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    mWebAgent.deleteVoiceMessage(String.valueOf(row.getId()));
                }

                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 3);

                // Chat-event read marks. When isApi1Later holds, all ids go in one comma-joined
                // request. Otherwise there is one numeric request per mark, and marks whose id is
                // null are skipped.
                if (ApiVersion.isApi1Later(mCtx)) {
                    id = convertRemoteTaskListToString(markList);
                    if (StringUtils.isNotBlank(id)) {
                        mWebAgent.markChatEventAsRead(id);
                    }
                } else {
                    for (int i = 0; i < markList.size(); i++) {
                        RemoteMark row = markList.get(i);
                        if (row.getId() != null) {
                            mWebAgent.markChatEventAsRead(row.getId().longValue());
                        }
                    }
                }

                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 9);

                // Type 9 played marks use the same API-version split as the read marks above.
                if (ApiVersion.isApi1Later(mCtx)) {
                    id = convertRemoteTaskListToString(markList);
                    if (StringUtils.isNotBlank(id)) {
                        mWebAgent.markChatEventAsPlayed(id);
                    }
                } else {
                    for (int i = 0; i < markList.size(); i++) {
                        RemoteMark row = markList.get(i);
                        if (row.getId() != null) {
                            mWebAgent.markChatEventAsPlayed(row.getId().longValue());
                        }
                    }
                }

                // Rooms marked by SyncChatRoomInfoTask are re-requested here by string id. The
                // mark itself stays until the room update removes it.
                markList = UCDBRemoteMark.getSyncChatRoomRemoteMarkList(mCtx);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    mWebAgent.getOneRoomNew(row.getStrId(), true);
                }
                
                // Types 13 and 14 are fax document marks: one read or delete request per mark by
                // numeric id.
                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 13);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    Long faxDocId = row.getId();
                    mWebAgent.markFaxDocAsRead(faxDocId);
                }
                
                markList = UCDBRemoteMark.getRemoteMarkNotFinishList(mCtx, 14);
                for (int i = 0; i < markList.size(); i++) {
                    RemoteMark row = markList.get(i);
                    mWebAgent.deleteFaxDoc(row.getId());
                }
            } else {
                Log.e(getClass().getSimpleName(), "Skip SyncRemoteMarkTask because of terminated");
            }
        } catch (Throwable e) {
            // Catches Throwable, so even an Error ends only the remaining groups and still reaches
            // cleanUp. Requests already sent are not undone.
            Log.i(getClass().getName(), e.getLocalizedMessage(), e);
        }
        cleanUp();
    }

    /**
     * A null list yields an empty set. A null id is added as a null entry, since HashSet allows
     * one.
     */
    private Set<Long> convertRemoteTaskListToSet(List<RemoteMark> markList) {
        Set<Long> idSet = new HashSet<Long>();
        for (int i = 0; markList != null && i < markList.size(); i++) {
            RemoteMark row = markList.get(i);
            idSet.add(row.getId());
        }
        return idSet;
    }

    /**
     * Joins ids with commas, with no separator before the first: ids 5, 9 and 12 give "5,9,12". A
     * null or empty list gives the empty string, which the callers' isNotBlank check turns into no
     * request. A null id is appended as the text "null".
     */
    private String convertRemoteTaskListToString(List<RemoteMark> markList) {
        int count = 0;
        StringBuilder result = new StringBuilder();
        for (int i = 0; markList != null && i < markList.size(); i++) {
            RemoteMark row = markList.get(i);
            if (count != 0) {
                result.append(",");
            }
            result.append(row.getId());
            count++;
        }
        return result.toString();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    public String toString() {
        return getClass().getSimpleName() + " - " + super.toString();
    }

}
