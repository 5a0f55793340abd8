/*
 * Process-wide registry of running ExThread tasks, held as a lazily created singleton. Tasks add
 * themselves when started and call removeTask when done. Removing the last task destroys the
 * controller, so the next getInstance call builds a fresh one. Destroying nulls the list, so a
 * stale instance ignores removes and forwards adds to the current instance.
 */
package com.torbeto.mobile.ezuc.manager.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskController {
    private static TaskController mInstance = null;
    private List<ExThread> mList = Collections.synchronizedList(new ArrayList<ExThread>());

    public static synchronized TaskController getInstance() {
        if (mInstance == null) {
            mInstance = new TaskController();
        }
        return mInstance;
    }
    
    /**
     * Swaps out the singleton under the class lock and releases that lock before terminating. This
     * keeps the lock order of instance first, then class, the same as in addTask and destroy.
     */
    public static void stopInstance() {
        TaskController instance;
        synchronized (TaskController.class) {
            instance = mInstance;
            mInstance = null;
        }
        if (instance != null) {
            instance.cleanupAndTerminate();
        }
    }

    private TaskController() {
    }
    
    public synchronized void addTask(ExThread task) {
        if (mList != null) {
            mList.add(task);
        } else {
            // A destroyed instance forwards the task to the current singleton, creating one if
            // none exists.
            getInstance().addTask(task);
        }
    }

    public synchronized void removeTask(ExThread task) {
        if (mList != null) {
            mList.remove(task);
            // Emptying the list tears the controller down. For example, with only task A
            // registered, A's removal nulls mInstance and the list.
            if (mList.isEmpty()) {
                destroy();
            }
        }
    }

    /**
     * Asks each registered task to terminate, then destroys the controller whether or not the list
     * was empty.
     */
    public synchronized void cleanupAndTerminate() {
        if (mList != null) {
            for (ExThread task : mList) {
                task.terminate();
            }
        }
        destroy();
    }

    public synchronized void destroy() {
        synchronized (TaskController.class) {
            // Clears the singleton only if it still points here, so destroying a stale instance
            // leaves a newer one in place.
            if (mInstance == this) {
                mInstance = null;
            }
        }
        if (mList != null) {
            mList.clear();
            // With the list nulled, later remove calls on this instance do nothing and later adds
            // go to the current instance.
            mList = null;
        }
    }
}
