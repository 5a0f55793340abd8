/*
 * Runs one background worker that takes external-contact photo tasks off a first-in, first-out
 * queue one at a time. It drops contacts that are not found or have no photo flag, and hands the
 * rest to PhotoTaskController. Static methods create, stop and suspend the single instance while
 * holding the class lock. The queue, the set of ids seen and the suspend flag are guarded by the
 * instance's own lock, which the worker waits on.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.bean.ContactPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Same as PhotoEmpCheckController, for external contacts keyed by contact id.
 */
public class PhotoContactCheckController extends ExThread {

    /**
     * Set by the first getInstance and cleared by stopInstance, or by the worker itself when run
     * ends; every access holds the class lock.
     */
    private static PhotoContactCheckController mInstance;

    private final List<ContactPhotoTask> mQueue = new ArrayList<>();
    /**
     * Every id ever queued, never removed, so a contact is checked at most once per instance, even
     * after its check has finished; a new instance starts with an empty set.
     */
    private final Set<Long> mChecked = new HashSet<>();
    /**
     * While true the worker keeps waiting and leaves queued tasks in place; guarded by this.
     */
    private boolean suspend = false;

    public static synchronized PhotoContactCheckController getInstance(Context context) {
        if (mInstance == null) {
            // Only the context of the call that creates the instance is handed to the thread;
            // contexts of later calls are not used.
            mInstance = new PhotoContactCheckController(context);
        }
        return mInstance;
    }

    public static synchronized void stopInstance() {
        if (mInstance != null) {
            // The next getInstance then builds a fresh thread with an empty queue and seen set;
            // tasks still queued here are not carried over.
            mInstance.terminate();
            mInstance = null;
        }
    }

    public static synchronized void suspendInstance(boolean flag) {
        if (mInstance != null) {
            // Does nothing when no instance exists, so a suspend sent before getInstance has no
            // effect on the instance created later.
            mInstance.setSuspend(flag);
        }
    }

    private PhotoContactCheckController(Context ctx) {
        super(ctx, "PhotoContactCheckController");
        // start runs after the field initializers, so the worker already sees the queue and set
        // built.
        start();
    }

    private synchronized void setSuspend(boolean flag) {
        suspend = flag;
        // Wakes the worker so a cleared flag resumes it; a set flag takes hold only when the
        // worker next reaches its wait loop, not during a check already running.
        notifyAll();
    }

    public synchronized void addTask(ContactPhotoTask task) {
        Long contactId = task.getContactId();
        // Set.add returns false for a repeat, so an id is rejected whether it is queued, in
        // progress or done; a null id is dropped without touching the set.
        if (contactId == null || !mChecked.add(contactId)) {
            return;
        }
        mQueue.add(task);
        // Wakes the worker if it is waiting on an empty queue.
        notifyAll();
    }

    @Override
    public void run() {
        try {
            // isTerminate is read only before each task is taken; a worker blocked in wait leaves
            // only through InterruptedException.
            while (!isTerminate()) {
                ContactPhotoTask task;
                synchronized (this) {
                    // A loop rather than an if, because wake-ups also come from setSuspend and can
                    // be spurious; wait gives up the lock so addTask can run meanwhile.
                    while (suspend || mQueue.isEmpty()) {
                        wait();
                    }
                    // Takes from the front, so tasks are checked in the order they were added.
                    task = mQueue.remove(0);
                }
                // Runs outside the lock, so the database reads and the hand-off do not block
                // addTask or setSuspend.
                check(task);
            }
        } catch (InterruptedException e) {
            // terminated
        } finally {
            // Clears the static reference only if it still points at this thread, so an instance
            // made after stopInstance is not wiped out when the old thread ends.
            synchronized (PhotoContactCheckController.class) {
                if (mInstance == this) {
                    mInstance = null;
                }
            }
        }
    }

    private void check(ContactPhotoTask task) {
        long contactId = task.getContactId();
        LiteMyContact contact = UCDBExternalContact.getExternalContactById(mCtx, contactId);
        if (contact == null || !contact.isPhotoFlag()) {
            return;
        }
        long[] timestamps = UCDBExternalContact.getContactPhotoTimestamps(mCtx, contactId);
        // When the two timestamps read back are equal, -1 is written as the current photo
        // timestamp before the task is passed on; when they differ, nothing is written.
        if (timestamps[0] == timestamps[1]) {
            UCDBExternalContact.updateCurrentPhotoTimestamp(mCtx, contactId, -1L);
        }
        // The task is itself a PhotoLoadTask, so it goes to PhotoTaskController as a one-item
        // list.
        List<PhotoLoadTask> list = new ArrayList<>();
        list.add(task);
        PhotoTaskController.getInstance(mCtx).addTask(list);
    }
}
