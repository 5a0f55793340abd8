/*
 * Background task that reads every locally stored bulletin header not yet fully loaded and asks
 * the web agent for each one's full info by id. The terminate flag is checked before the database
 * query and again before each request, so a stop ends the work between requests. On every path the
 * task then removes itself from the TaskController.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;

import java.util.List;

public class SyncBulletinDetailsTask extends ExThread {

    public SyncBulletinDetailsTask(Context mCtx) {
        super(mCtx, SyncBulletinDetailsTask.class.getSimpleName());
    }

    @Override
    public void run() {
        if (!isTerminate()) {
            List<LiteBulletinHeader> bulletinList = UCDBBulletin.getBulletinListNotFullloaded(mCtx);
            for (int i = 0; i < bulletinList.size(); i++) {
                // Checked on each pass so a terminate that arrives mid-list skips the remaining
                // ids rather than finishing them.
                if (isTerminate()) {
                    Log.e(getClass().getSimpleName(), "Skip SyncBulletinDetailsTask because of terminated");
                    break;
                }
                LiteBulletinHeader row = bulletinList.get(i);
                WebAgent mWebAgent = this.getWebAgent();
                mWebAgent.getBulletinInfo(row.getId());
            }
        } else {
            Log.e(getClass().getSimpleName(), "Skip SyncChatRoomInfoTask because of terminated");
        }
        // Reached on both branches, so the controller's list shrinks and it can destroy itself
        // once empty.
        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    public String toString() {
        return "SyncChatRoomInfoTask - " + super.toString();
    }
}
