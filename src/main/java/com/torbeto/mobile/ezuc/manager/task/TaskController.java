package com.torbeto.mobile.ezuc.manager.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks running tasks. The shared instance discards itself once its list empties, and the next
 * getInstance creates a fresh one.
 */
public class TaskController {
    private static TaskController mInstance = null;
    private List<ExThread> mList = Collections.synchronizedList(new ArrayList<ExThread>());

    public static TaskController getInstance() {
        if (mInstance == null) {
            mInstance = new TaskController();
        }
        return mInstance;
    }
    
    public static void stopInstance() {
        if (mInstance != null) {
            mInstance.cleanupAndTerminate();
            mInstance = null;
        }
    }

    private TaskController() {
    }
    
    public synchronized void addTask(ExThread task) {
        if (mList != null) {
            mList.add(task);
        }
    }

    public synchronized void removeTask(ExThread task) {
        if (mList != null) {
            mList.remove(task);
            // Removing the last task destroys this controller. A task added afterwards goes to a
            // new instance.
            if (mList.isEmpty()) {
                destroy();
            }
        }
    }

    public synchronized void cleanupAndTerminate() {
        if (mList != null) {
            for (ExThread task : mList) {
                // Tasks are only flagged to stop here. They still call removeTask themselves when
                // they finish.
                task.terminate();
            }
        }
        destroy();
    }

    public synchronized void destroy() {
        mInstance = null;
        if (mList != null) {
            mList.clear();
            // With the list nulled, later add and remove calls on this instance do nothing.
            mList = null;
        }
    }
}
