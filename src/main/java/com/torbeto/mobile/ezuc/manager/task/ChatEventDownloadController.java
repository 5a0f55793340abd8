package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches the full content of lazily stored chat events from the server, up to 100 event ids per
 * request. Suspended while the connection is closed.
 */
public class ChatEventDownloadController extends ExThread {

    private static ChatEventDownloadController mInstance;

    private final List<Long> mQueue = new ArrayList<>();
    private boolean suspend;

    public static synchronized ChatEventDownloadController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChatEventDownloadController(context);
        }
        return mInstance;
    }

    public static synchronized void stopInstance() {
        if (mInstance != null) {
            mInstance.terminate();
            mInstance = null;
        }
    }

    public static synchronized void suspendInstance(boolean flag) {
        if (mInstance != null) {
            mInstance.setSuspend(flag);
        }
    }

    private ChatEventDownloadController(Context ctx) {
        super(ctx, "ChatEventDownloadController");
        suspend = !WebAgent.getInstance(mCtx).isConnected();
        start();
    }

    private synchronized void setSuspend(boolean flag) {
        suspend = flag;
        notifyAll();
    }

    public synchronized void addTask(long chatEventId) {
        if (chatEventId <= 0 || mQueue.contains(chatEventId)) {
            return;
        }
        mQueue.add(chatEventId);
        notifyAll();
    }

    @Override
    public void run() {
        try {
            while (!isTerminate()) {
                Set<Long> ids = new HashSet<>();
                synchronized (this) {
                    while (suspend || mQueue.isEmpty()) {
                        wait();
                    }
                    while (!mQueue.isEmpty() && ids.size() < 100) {
                        ids.add(mQueue.remove(0));
                    }
                }
                Log.i(getClass().getSimpleName(), "download chat event details: " + ids);
                getWebAgent().getOldChatEventDetailsByEventIds(ids);
            }
        } catch (InterruptedException e) {
            // terminated
        } finally {
            synchronized (ChatEventDownloadController.class) {
                if (mInstance == this) {
                    mInstance = null;
                }
            }
        }
    }
}
