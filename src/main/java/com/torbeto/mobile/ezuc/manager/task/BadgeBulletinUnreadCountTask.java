package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBBulletin;

import java.util.concurrent.Callable;

public class BadgeBulletinUnreadCountTask implements Callable<Integer> {

    private final Context mCtx;

    public BadgeBulletinUnreadCountTask(Context context) {
        mCtx = context.getApplicationContext();
    }

    @Override
    public Integer call() {
        return UCDBBulletin.countBulletinUnread(mCtx);
    }
}
