/*
 * Stores a parsed batch of external contacts and queues a photo refresh for each contact whose
 * save returned true. When the task is not terminated, it then stores the batch timestamp and
 * posts message 8008. Termination inside the loop deletes every stored external contact, so a
 * half-applied batch is not kept. Termination after the loop keeps the contacts but withholds the
 * timestamp and the message.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.bean.ContactPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class GetExternalContactDataTask extends ExThread {
    private final JSONArray mDataArray;
    private final long returnTimeStamp;

    public GetExternalContactDataTask(Context context, JSONArray dataArray, long timeStamp) {
        super(context, "GetExternalContactDataTask");
        mDataArray = dataArray;
        returnTimeStamp = timeStamp;  
    }

    @Override
    public void run() {
        List<LiteMyContact> contacts = ContactManager.parseLiteExteranlContactsJson(mDataArray);
        // An empty batch stores no timestamp and posts nothing.
        if (contacts.isEmpty()) {
            Log.w(this.getClass().getSimpleName(), "GetExternalContactDataTask contacts is null or size is 0");
            cleanUp();
            return;
        }

        ArrayList<PhotoLoadTask> photoTasks = new ArrayList<>();
        for (LiteMyContact c : contacts) {
            if (isTerminate()) {
                Log.e(this.getClass().getSimpleName(), "GetExternalContactDataTask terminated");
                UCDBExternalContact.deleteAllExternalContacts(mCtx);
                cleanUp();
                return;
            }

            // Photo tasks are keyed by contact id and collected so that all refreshes go out in a
            // single refreshPhotoList call after the loop.
            if (ContactManager.setWSContact(mCtx, c)) {
                ContactPhotoTask task = new ContactPhotoTask();
                task.setContactId(c.getId());
                photoTasks.add(task);
            }
        }

        if (!photoTasks.isEmpty()) {
            ContactManager.refreshPhotoList(mCtx, photoTasks);
        }

        if (!isTerminate()) {
            PreferencesUtil.setTimeStamp(mCtx, "contact.getMyContactList.TimeStamp", returnTimeStamp);
            EventBus.getDefault().post(new EventBusMessage(8008));
        }

        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetExternalContactDataTask" + " - " + super.toString();
    }
}
