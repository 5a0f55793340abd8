package com.torbeto.mobile.ezuc.manager.task;

import android.util.Log;

import com.torbeto.mobile.ezuc.callback.WebCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Applies live chat events and read/played/reader-count changes one at a time, in arrival order,
 * on its own thread. While inactive (from login until the old chat history is synced) everything
 * is held back; the history sync removes the events it has already applied, and active() releases
 * the rest in order.
 */
public class ChatEventController extends Thread {

    private static ChatEventController mInstance;

    private volatile WebCallBack mCallback;
    private final List<Item> mQueue = new ArrayList<>();
    private final List<Item> mHeld = new ArrayList<>();
    private boolean mActive = false;

    public static synchronized ChatEventController getInstance(WebCallBack callback) {
        if (mInstance == null) {
            mInstance = new ChatEventController(callback);
        } else if (callback != null) {
            mInstance.mCallback = callback;
        }
        return mInstance;
    }

    private ChatEventController(WebCallBack callback) {
        super("EZUC-ChatEventController");
        mCallback = callback;
        start();
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    public synchronized void active() {
        mActive = true;
        mQueue.addAll(mHeld);
        mHeld.clear();
        notifyAll();
    }

    public synchronized void deactive() {
        mActive = false;
    }

    public synchronized void addChatEvent(JSONObject event) {
        mQueue.add(new Item(true, event));
        notifyAll();
    }

    public synchronized void queueChatEvent(JSONObject event) {
        mHeld.add(new Item(true, event));
    }

    public synchronized void unqueueChatEvent(JSONObject event) {
        long id = event.optLong("id", -1L);
        for (Iterator<Item> it = mHeld.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.chatEvent && item.data.optLong("id", -2L) == id) {
                it.remove();
            }
        }
    }

    public synchronized void addDataChangedEvent(JSONObject data) {
        if (mActive) {
            mQueue.add(new Item(false, data));
            notifyAll();
        } else {
            mHeld.add(new Item(false, data));
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Item item;
                synchronized (this) {
                    while (mQueue.isEmpty()) {
                        wait();
                    }
                    item = mQueue.remove(0);
                }

                try {
                    if (item.chatEvent) {
                        mCallback.processChatEvent(item.data);
                    } else {
                        mCallback.processDataChangedEvent(item.data);
                    }
                } catch (Throwable t) {
                    Log.e("ChatEventController", "ERROR:" + t.getLocalizedMessage(), t);
                }
            }
        } catch (InterruptedException e) {
            // leave the loop
        } finally {
            synchronized (ChatEventController.class) {
                if (mInstance == this) {
                    mInstance = null;
                }
            }
        }
    }

    private static class Item {
        final boolean chatEvent;
        final JSONObject data;

        Item(boolean chatEvent, JSONObject data) {
            this.chatEvent = chatEvent;
            this.data = data;
        }
    }
}
