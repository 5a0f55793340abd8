/*
 * Keeps two queues of chat row views inflated off the main thread by AsyncLayoutInflater, ten of
 * each requested at construction. Each request takes a view from its queue and asks for one
 * replacement, so the pool size stays about level. A single instance is shared through
 * double-checked locking.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.view.View;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.torbeto.mobile.ezuc.R;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pools of pre-inflated chat bubble rows, one for my messages and one for others'. Like
 * HistoryViewCache, every view taken triggers one replacement inflation.
 */
public class MsgViewCache {

    private static final Object lock = new Object();

    /**
     * volatile makes the double-checked lock publish a fully built instance to other threads.
     */
    private static volatile MsgViewCache mViewCache;

    private final ConcurrentLinkedQueue<View> mMyQueue = new ConcurrentLinkedQueue<>();

    private final ConcurrentLinkedQueue<View> mOtherQueue = new ConcurrentLinkedQueue<>();

    private final AsyncLayoutInflater mInflater;

    public MsgViewCache(Context context) {
        mInflater = new AsyncLayoutInflater(context);
        for (int i = 0; i < 10; i++) {
            loadView(R.layout.adapter_item_chatroom_my, mMyQueue);
            loadView(R.layout.adapter_item_chatroom_other, mOtherQueue);
        }
    }

    public static MsgViewCache getInstance(Context context) {
        if (mViewCache == null) {
            synchronized (lock) {
                if (mViewCache == null) {
                    mViewCache = new MsgViewCache(context);
                }
            }
        }
        return mViewCache;
    }

    private void loadView(int layoutId, ConcurrentLinkedQueue<View> queue) {
        // The callback adds the view only when inflation finishes, which is why the queues are
        // concurrent; views are inflated with no parent.
        mInflater.inflate(layoutId, null, (view, resid, parent) -> queue.add(view));
    }

    public View getMyView() {
        // poll returns null when the queue is empty, for example before the first inflations
        // finish; a replacement is still requested.
        View view = mMyQueue.poll();
        loadView(R.layout.adapter_item_chatroom_my, mMyQueue);
        return view;
    }

    public View getOtherView() {
        View view = mOtherQueue.poll();
        loadView(R.layout.adapter_item_chatroom_other, mOtherQueue);
        return view;
    }
}
