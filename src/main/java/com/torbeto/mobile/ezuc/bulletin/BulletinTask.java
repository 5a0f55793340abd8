/*
 * Loads bulletin headers from the local database on whatever thread runs call(), choosing the
 * query by mode.
 */
package com.torbeto.mobile.ezuc.bulletin;

import android.content.Context;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;

import java.util.List;
import java.util.concurrent.Callable;

public class BulletinTask implements Callable<List<LiteBulletinHeader>> {
    private final Context mCtx;
    private final FragmentBulletin.Mode mMode;
    private final String mSearchKey;

    public BulletinTask(Context ctx, FragmentBulletin.Mode mode, String searchKey) {
        // Keeps the application context, so the task holds no reference to a short-lived activity
        // context.
        mCtx = ctx.getApplicationContext();
        mSearchKey = searchKey;
        mMode = mode;
    }

    @Override
    public List<LiteBulletinHeader> call() {
        // Unread and Mark modes run fixed queries and ignore the search key; every other mode
        // searches with it.
        if (mMode == FragmentBulletin.Mode.Unread) {
            return UCDBBulletin.getBulletinListByUnread(mCtx);
        } else if (mMode == FragmentBulletin.Mode.Mark) {
            return UCDBBulletin.getBulletinListByMarked(mCtx);
        } else {
            return UCDBBulletin.getBulletinList(mCtx, mSearchKey);
        }
    }
}
