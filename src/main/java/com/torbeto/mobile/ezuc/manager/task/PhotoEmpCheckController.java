/*
 * Runs one background worker that takes employee photo tasks, keyed by EmpKey, off a first-in,
 * first-out queue. For each task it looks the contact up by jid, drops contacts that are absent or
 * have no photo flag, and passes the rest to PhotoTaskController. The static getInstance,
 * stopInstance and suspendInstance methods manage the single instance under the class lock. The
 * queue, the seen-key set and the suspend flag are guarded by the instance lock, which the worker
 * waits on until a task arrives or suspension ends.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.bean.EmpKey;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.db.UCDBContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks employees whose small photo file is missing, once per key while the controller lives:
 * an employee with a photo on the server has its current photo timestamp invalidated (the file
 * is gone) and is handed to PhotoTaskController for download.
 */
public class PhotoEmpCheckController extends ExThread {

    /**
     * Created lazily by getInstance; nulled by stopInstance or by run's finally block, each while
     * holding the class lock.
     */
    private static PhotoEmpCheckController mInstance;

    private final List<EmpPhotoTask> mQueue = new ArrayList<>();
    /**
     * Keys accepted so far; EmpKey's equals and hashCode decide what counts as a repeat. Keys are
     * never removed, so each key gets one check per instance.
     */
    private final Set<EmpKey> mChecked = new HashSet<>();
    /**
     * Read and written only under this instance's lock; true parks the worker after its current
     * task.
     */
    private boolean suspend = false;

    public static synchronized PhotoEmpCheckController getInstance(Context context) {
        if (mInstance == null) {
            // The constructor starts the thread, so the first call here also launches the worker,
            // with this call's context.
            mInstance = new PhotoEmpCheckController(context);
        }
        return mInstance;
    }

    public static synchronized void stopInstance() {
        if (mInstance != null) {
            // Nulling the reference right away lets a later getInstance build a new worker, even
            // while the old one is still ending.
            mInstance.terminate();
            mInstance = null;
        }
    }

    public static synchronized void suspendInstance(boolean flag) {
        if (mInstance != null) {
            // Silently ignored when no instance is running.
            mInstance.setSuspend(flag);
        }
    }

    private PhotoEmpCheckController(Context ctx) {
        super(ctx, "PhotoEmpCheckController");
        // Thread start comes last, once the queue and set fields have been initialised.
        start();
    }

    private synchronized void setSuspend(boolean flag) {
        suspend = flag;
        // notifyAll wakes the worker so it rechecks both suspend and the queue.
        notifyAll();
    }

    public synchronized void addTask(EmpPhotoTask task) {
        EmpKey key = task.getEmpKey();
        // Tasks with no key or no jid are dropped without being recorded; an accepted key stays in
        // mChecked even if its check later finds no photo.
        if (key == null || key.getJid() == null || !mChecked.add(key)) {
            return;
        }
        mQueue.add(task);
        // The worker sleeps in wait while the queue is empty; this is what wakes it.
        notifyAll();
    }

    @Override
    public void run() {
        try {
            // Termination is seen only between tasks; a worker parked in wait leaves through
            // InterruptedException.
            while (!isTerminate()) {
                EmpPhotoTask task;
                synchronized (this) {
                    // Rechecked after each wake-up, because notifyAll also fires for suspend
                    // changes and for tasks another wake-up already took.
                    while (suspend || mQueue.isEmpty()) {
                        wait();
                    }
                    // Removes the oldest task while the lock is still held, so addTask can never
                    // see a half-updated list.
                    task = mQueue.remove(0);
                }
                // Runs without the lock, so callers of addTask are not held up by the database
                // work.
                check(task);
            }
        } catch (InterruptedException e) {
            // terminated
        } finally {
            synchronized (PhotoEmpCheckController.class) {
                // Another instance may already have replaced this one after stopInstance; only a
                // reference to this thread is cleared.
                if (mInstance == this) {
                    mInstance = null;
                }
            }
        }
    }

    private void check(EmpPhotoTask task) {
        String jid = task.getEmpKey().getJid();
        LiteContact contact = UCDBContact.getContactByJid(mCtx, jid);
        // No contact for the jid, or a contact without a photo flag, means nothing is downloaded.
        if (contact == null || !contact.isPhotoFlag()) {
            return;
        }
        long[] timestamps = UCDBContact.getContactPhotoTimestamps(mCtx, jid);
        // Equal timestamps lead to -1 being stored as the current photo timestamp; unequal ones
        // are left as they are.
        if (timestamps[0] == timestamps[1]) {
            UCDBContact.updateCurrentPhotoTimestamp(mCtx, jid, -1L);
        }
        // EmpPhotoTask is a PhotoLoadTask, so the task is passed to PhotoTaskController wrapped in
        // a single-item list.
        List<PhotoLoadTask> list = new ArrayList<>();
        list.add(task);
        PhotoTaskController.getInstance(mCtx).addTask(list);
    }
}
