/*
 * Passes a server list of deleted jids, with the timestamp returned by the server, to
 * DeletedContactManager on a worker thread. The work is skipped when the task is terminated or the
 * array is null, and every exit removes the task from TaskController.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.manager.DeletedContactManager;

import org.json.JSONArray;

public class LoadDeletedJidDataTask extends ExThread {

    private final JSONArray mDataArray;
    /**
     * Passed unchanged to parseDeletedJidList together with the array.
     */
    private final long mReturnTimeStamp;

    public LoadDeletedJidDataTask(final Context ctx, final JSONArray array, final long timestamp) {

        super(ctx, "LoadDeletedJidDataTask");

        mDataArray = array;
        mReturnTimeStamp = timestamp;
    }

    @Override
    public void run() {

        Log.i(getClass().getSimpleName(), "start of LoadDeletedJidDataTask :");

        if (isTerminate()) {
            cleanUp();
            return;
        }

        if (mDataArray == null) {
            cleanUp();
            return;
        }

        DeletedContactManager.parseDeletedJidList(mCtx,
                mDataArray,
                mReturnTimeStamp);

        cleanUp();
        Log.i(getClass().getSimpleName(), "end of LoadDeletedJidDataTask :end");
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "LoadDeletedJidDataTask - " + super.toString();
    }
}
