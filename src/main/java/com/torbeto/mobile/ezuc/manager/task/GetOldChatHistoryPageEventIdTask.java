/*
 * Unless the task is already terminated, requests old chat events starting from the last stored
 * chat event id. On both paths it then removes itself from the TaskController.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.util.PreferencesUtil;

public class GetOldChatHistoryPageEventIdTask extends ExThread {

    public GetOldChatHistoryPageEventIdTask(Context context) {
        super(context, "GetOldChatHistoryPageEventIdTask");
    }

    @Override
    public void run() {
        if (!isTerminate()) {
            long logicSerialNum = PreferencesUtil.getLastChatEventId(mCtx);
            Log.d(this.getClass().getSimpleName(), "getLastChatEvent id:" + logicSerialNum);
            // The id is read when run starts, not at construction, so it reflects the value stored
            // at that moment.
            getWebAgent().getOldChatEventByEventId(logicSerialNum);
        } else {
            Log.e(this.getClass().getSimpleName(), "Skip GetOldChatHistoryPageTask because of terminated");
        }
        cleanUp();
    }

    private void cleanUp() {
       TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetOldChatHistoryPageEventIdTask" + " - " + super.toString();
    }
}
