/*
 * Background task that passes its day count to the web agent's calculateOldestChatEventId, then
 * removes itself from the TaskController.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;

public class SyncChatHistoryTask extends ExThread {
    
    /**
     * Day count set at construction and passed unchanged to calculateOldestChatEventId.
     */
    private final long mDaysAgo;

    public SyncChatHistoryTask(Context mCtx, long DaysAgo) {
        super(mCtx, "SyncChatHistoryTask");
        mDaysAgo = DaysAgo;
    }

    @Override
    public void run() {
        try {
            Log.i("SyncChatHistoryTask", "received proxy ready is true");
            // sync chat event
            WebAgent mWebAgent = getWebAgent();
            mWebAgent.calculateOldestChatEventId(mDaysAgo);
        } catch (Exception e) {
            Log.e("SyncChatHistoryTask", "ReceivedProxyReadyTask fail", e);
        }
        // Still reached after a failure, since the catch above takes any Exception.
        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }
    
}
