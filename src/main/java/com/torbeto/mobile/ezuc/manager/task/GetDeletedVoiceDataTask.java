/*
 * Applies a server payload of deleted voice records to local storage, then stores the supplied
 * timestamp. Ids under vmDeletedList are deleted with type 0 and ids under prDeletedList with type
 * 1. Each id arrives as a string and is parsed to a long, and either key may be missing.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeletedVoiceDataTask extends ExThread {
    private final JSONObject mDataObj;
    private final long mTimestamp;

    public GetDeletedVoiceDataTask(Context context, JSONObject dataObj, long timestamp) {
        super(context, "GetDeletedVoiceDataTask");
        mDataObj = dataObj;
        mTimestamp = timestamp;
    }

    @Override
    public void run() {
        try {
            // A null payload deletes nothing, but the timestamp below is still stored.
            if (mDataObj != null) {
                if (mDataObj.has("vmDeletedList")) {
                    JSONArray dataArray = mDataObj.getJSONArray("vmDeletedList");
                    for (int i = 0; i < dataArray.length(); i++) {
                        String deletedId = dataArray.getString(i);
                        VoicemailManager.delete(mCtx, Long.parseLong(deletedId), 0, false);
                    }
                }

                if (mDataObj.has("prDeletedList")) {
                    JSONArray dataArray = mDataObj.getJSONArray("prDeletedList");
                    for (int i = 0; i < dataArray.length(); i++) {
                        String deletedId = dataArray.getString(i);
                        VoicemailManager.delete(mCtx, Long.parseLong(deletedId), 1, false);
                    }
                }
            }
            // A JSONException in either list jumps past this line, so a malformed payload leaves
            // the previously stored timestamp in place.
            PreferencesUtil.setTimeStamp(mCtx, "record.getDeletedVMAndPRList.TimeStamp", mTimestamp);
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "parseArray", e);
        }

        // Reached after a caught JSONException too, so the task still removes itself from the
        // controller.
        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetDeletedVoiceDataTask" + " - " + super.toString();
    }
}
