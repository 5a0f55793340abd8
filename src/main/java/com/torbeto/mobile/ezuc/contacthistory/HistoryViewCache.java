/*
 * Keeps a pool of contact history item views inflated off the main thread so list rows can be
 * taken ready-made. The constructor queues twenty asynchronous inflations, each finished view is
 * added to a thread-safe queue, and every getView takes one view and queues one more inflation to
 * keep the pool topped up.
 */
package com.torbeto.mobile.ezuc.contacthistory;

import android.content.Context;
import android.view.View;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.torbeto.mobile.ezuc.R;

import java.util.concurrent.ConcurrentLinkedQueue;

public class HistoryViewCache {

    private static final Object lock = new Object();

    /**
     * Volatile so the double-checked getInstance never hands out a partly built instance.
     */
    private static volatile HistoryViewCache mViewCache;

    private final ConcurrentLinkedQueue<View> mQueue = new ConcurrentLinkedQueue<>();

    private final AsyncLayoutInflater mInflater;

    public HistoryViewCache(Context context) {
        mInflater = new AsyncLayoutInflater(context);
        for (int i = 0; i < 20; i++) {
            loadView();
        }
    }

    public static HistoryViewCache getInstance(Context context) {
        if (mViewCache == null) {
            synchronized (lock) {
                if (mViewCache == null) {
                    mViewCache = new HistoryViewCache(context);
                }
            }
        }
        return mViewCache;
    }

    public void loadView() {
        mInflater.inflate(R.layout.contact_history_item, null, (view, resid, parent) -> mQueue.add(view));
    }

    public View getView() {
        // Poll returns null when no inflation has finished yet, and the caller must handle that.
        View view = mQueue.poll();
        loadView();
        return view;
    }
}
