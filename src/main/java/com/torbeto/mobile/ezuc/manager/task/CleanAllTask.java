package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.util.DataCleanUtil;

import java.util.concurrent.Callable;

/**
 * Wipes the signed-in user's local data (database, preferences, photos, media) off the main thread.
 */
public class CleanAllTask implements Callable<Void> {

    private final Context mCtx;

    public CleanAllTask(Context context) {
        mCtx = context.getApplicationContext();
    }

    @Override
    public Void call() {
        DataCleanUtil.cleanUserData(mCtx);
        return null;
    }
}
