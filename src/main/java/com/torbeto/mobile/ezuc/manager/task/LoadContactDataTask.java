/*
 * Applies a server contact array to local contact storage on a worker thread. run parses the array
 * into contacts and stores each one with a scope flag. It refreshes the saved user profile when a
 * contact is the logged-in user, collects photo reloads for changed photo URLs and reports each
 * contact to the phone agent. isTerminate is checked before starting and before each contact,
 * every early exit deregisters the task, and only a full pass posts the refresh events.
 */
package com.torbeto.mobile.ezuc.manager.task;

import android.content.Context;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class LoadContactDataTask extends ExThread {

    /**
     * A null array ends run with no work and no events.
     */
    private final JSONArray mDataArray;
    /**
     * When non-null, it is passed with each contact to the phone agent's token overload.
     */
    private final String mToken;

    public LoadContactDataTask(final Context ctx, final JSONArray array, final String token) {

        super(ctx, "LoadContactDataTask");

        mDataArray = array;
        mToken = token;
    }

    public void run() {

        Log.i(getClass().getSimpleName(), "start of GetContactDataTask :");

        if (isTerminate()) {

            cleanUp();
            return;
        }

        if (mDataArray == null) {

            cleanUp();
            return;
        }

        final List<LiteContact> target = ContactManager.parseLiteContactsJson(mDataArray);
        // An empty or unparseable list exits without posting the refresh events.
        if (target == null || target.isEmpty()) {

            cleanUp();
            return;
        }

        // Scope settings are read once, so changes made during the loop are not seen.
        final boolean wholeCompanyEnable = PreferencesUtil.isAddressBookScopeWholeCompany(mCtx);
        final Set<Long> selectedEmpList = PreferencesUtil.getAddressBookScopeEmpList(mCtx);
        final Set<Long> extraEmpList = PreferencesUtil.getAddressBookExtraEmpList(mCtx);
        final long myUserId = PreferencesUtil.getUserId(mCtx);

        boolean isPhotoUrlChange;

        final ArrayList<PhotoLoadTask> taskList = new ArrayList<>();

        for (final LiteContact contact : target) {

            // Stopping midway keeps the contacts already stored, but drops the collected photo
            // tasks and posts no refresh events.
            if (isTerminate()) {
                Log.i(getClass().getSimpleName(), "GetContactDataTask termainate!");

                cleanUp();
                return;
            }

            // While the address book still needs initialization, every contact is stored with last
            // argument 0. After that, 1 marks contacts in the whole-company scope or in either
            // employee set; for example, id 42 in the extra set with whole company off gets 1.
            if (PreferencesUtil.needsAddressBookInit(mCtx)) {
                isPhotoUrlChange = ContactManager.setWSContactWithPhotoCheck(
                        mCtx,
                        contact,
                        0,
                        0);
            } else if (wholeCompanyEnable || selectedEmpList.contains(contact.getId()) || extraEmpList.contains(contact.getId())) {
                isPhotoUrlChange = ContactManager.setWSContactWithPhotoCheck(
                        mCtx,
                        contact,
                        0,
                        1);

            } else {
                isPhotoUrlChange = ContactManager.setWSContactWithPhotoCheck(
                        mCtx,
                        contact,
                        0,
                        0);
            }

            // The null check comes first because getId returns a Long, and unboxing null in the
            // comparison would throw.
            if (contact.getId() != null && contact.getId() == myUserId) {
                PreferencesUtil.setUserInfo(mCtx, contact);

                EventBus.getDefault().post(new EventBusMessage(2016));
                EventBus.getDefault().post(new EventBusMessage(4203));
            }

            // Photo reloads are collected here and sent in a single refreshPhotoList call after
            // the loop.
            if (isPhotoUrlChange) {
                final EmpPhotoTask task = new EmpPhotoTask();
                task.setEmpKey(KeyUtil.genEmpKey(contact));

                taskList.add(task);
            }

            if (mToken != null) {
                getPhoneAgent().onContactLoaded(mToken, contact);
            } else {
                getPhoneAgent().onContactLoaded(contact);
            }
        }

        if (!taskList.isEmpty()) {
            ContactManager.refreshPhotoList(mCtx, taskList);
        }

        EventBus.getDefault().post(new EventBusMessage(8001, Integer.valueOf(0)));
        EventBus.getDefault().post(new ContactHistoryChangedEvent());

        cleanUp();
        Log.i(getClass().getSimpleName(), "end of GetContactDataTask :end");
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return "GetContactDataTask - " + super.toString();
    }
}
