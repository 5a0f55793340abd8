/*
 * Replaces the stored location contacts with a freshly parsed server list. First, stored contacts
 * whose site id and extension pair is missing from the new list are recorded as deleted contacts.
 * Then the old location rows are removed. Each new contact is taken out of the deleted table and
 * saved, and an employee photo refresh is queued when the save returns true. Last, the timestamp
 * is stored, phone location status is requested and message 8001 is posted with value 1.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class GetLocationDataTask extends ExThread {
    private final JSONArray mDataArray;
    private final long returnTimeStamp;

    public GetLocationDataTask(Context context, JSONArray dataArray, long timeStamp) {
        super(context, "GetLocationDataTask");
        mDataArray = dataArray;
        returnTimeStamp = timeStamp;
    }

    @Override
    public void run() {

        Log.i(this.getClass().getSimpleName(), "start of GetContactDataTask :");

        // Termination is checked only here. Once past this point the task runs to the end.
        if (isTerminate()) {
            cleanUp();
            return;
        }

        List<LiteContact> contacts = ContactManager.parseLiteContactsJson(mDataArray); //新撈出來的Contact List

        ArrayList<PhotoLoadTask> photoTasks = new ArrayList<>();

        // This is read before removeLocation below, so the comparison sees the rows as they stood
        // before this sync.
        List<LiteContact> dbContacts = UCDBContact.findAllLocationContacts(mCtx); //撈出所有DB 的 contact


        for (LiteContact dbc : dbContacts) {

            boolean isDbCInNewList = false;

            for (LiteContact c : contacts) {

                // Site ids are compared through longValue so boxed Longs match by value rather
                // than by reference. Example: stored (site 3, ext "201") matches new (site 3, ext
                // "201"). Stored (site 3, ext "202") with no such new entry is recorded as
                // deleted.
                if (dbc.getSiteId().longValue() == c.getSiteId().longValue() && dbc.getExt().equals(c.getExt())) { //如果repo裡面已經有同siteid與ext，跳下一筆
                    isDbCInNewList = true;
                    break;
                }
            }

            if (!isDbCInNewList) { //如果repo裡面沒有址段siteid and ext，就把他插入deleted contact table
                DeletedContactManager.addOrUpdateDeletedContact(mCtx, dbc.getJid(), dbc.getDispName(), null, null);
            }
        }

        ContactManager.removeLocation(mCtx);

        for (LiteContact c : contacts) {

            // A contact that reappears on the server is taken back out of the deleted table before
            // it is saved.
            if (DeletedContactManager.existDeletedContact(mCtx, c.getJid())) {
                DeletedContactManager.removeDeletedJidContact(mCtx, c.getJid());
            }

            if (ContactManager.setWSContactWithPhotoCheck(mCtx, c, 1, 1)) {
                EmpPhotoTask task = new EmpPhotoTask();
                task.setEmpKey(KeyUtil.genEmpKey(c));
                photoTasks.add(task);
            }
        }

        if (!photoTasks.isEmpty()) {
            ContactManager.refreshPhotoList(mCtx, photoTasks);
        }

        PreferencesUtil.setTimeStamp(mCtx, "employee.getLocation.TimeStamp", returnTimeStamp);
        getWebAgent().queryPhoneLocStatusList();
        EventBus.getDefault().post(new EventBusMessage(8001, Integer.valueOf(1)));

        cleanUp();
        Log.i(this.getClass().getSimpleName(), "end of GetContactDataTask :end");
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetContactDataTask" + " - " + super.toString();
    }
}
