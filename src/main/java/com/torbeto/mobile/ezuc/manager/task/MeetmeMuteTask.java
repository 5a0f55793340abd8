package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Applies a MeetMeMuteEvent {"meetMe", "userNum" (comma-separated user numbers), "status"} to the
 * stored conference users. Without user numbers the member list is fetched again instead.
 */
public class MeetmeMuteTask extends ExThread {
    private final JSONObject mDataObj;

    public MeetmeMuteTask(Context ctx, JSONObject obj) {
        super(ctx, "MeetmeMuteTask");

        mDataObj = obj;
    }

    @Override
    public void run() {
        try {
            long meetmeId = Long.parseLong(mDataObj.getString("meetMe"));
            String users = mDataObj.optString("userNum", null);

            if (StringUtils.isNotBlank(users)) {
                HashSet<String> userSet = new HashSet<>(Arrays.asList(users.split(",")));
                MeetmeManager.muteConfRoomUser(mCtx, meetmeId, userSet, mDataObj.optString("status", "false"));
                EventBus.getDefault().post(new EventBusMessage(4202, Long.valueOf(meetmeId)));
            } else {
                getWebAgent().queryMeetMeListUser(meetmeId);
            }
        } catch (Throwable t) {
            Log.e("MeetmeMuteTask", "ERROR:" + t.getLocalizedMessage(), t);
        }

        TaskController.getInstance().removeTask(this);
    }
}
