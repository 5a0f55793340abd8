/*
 * Processes one page of an employee directory sync: it parses and stores the contacts, refreshes
 * their photos, and then picks the next request. An empty page ends a pass. During the initial
 * sync that marks the sync done and starts a changed-list query; after it, the new timestamp is
 * saved and deleted contacts, voice records and phone statuses are refreshed. A non-empty page
 * requests the next page from the last contact's id or update time. Termination is checked for
 * each contact, and every exit removes the task from TaskController.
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
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContactDataTask extends ExThread {
	private final JSONArray mDataArray;
	private final long returnTimeStamp;
	private final JSONObject paraObj;

	public GetContactDataTask(Context ctx, JSONArray dataArray, JSONObject jsonObject, long returnTimeStamp) {
		super(ctx, "GetContactDataTask");
		this.mDataArray = dataArray;
		this.returnTimeStamp = returnTimeStamp;
		this.paraObj = jsonObject;
	}

	@Override
	public void run() {
		Log.i(getClass().getSimpleName(), "start of GetContactDataTask :");

		if (isTerminate()) {
			cleanUp();
			return;
		}

		boolean addressBookSyncDone = PreferencesUtil.isAddressBookSyncDone(mCtx);
		List<LiteContact> contacts = ContactManager.parseLiteContactsJson(mDataArray);

		long userId = PreferencesUtil.getUserId(mCtx);

		// Both stay -1 for an empty page; otherwise they hold the last contact's values and mark
		// where the next page starts.
		long lastUpdateTimeThisLoop = -1;
		long startIdThisLoop = -1;
		List<PhotoLoadTask> photoTaskList = new ArrayList<>();
		for (LiteContact contact : contacts) {
			if (isTerminate()) {
				Log.i(getClass().getSimpleName(), "GetContactDataTask termainate!");
				cleanUp();
				return;
			}

			lastUpdateTimeThisLoop = contact.getLastUpdateTime();
			if (contact.getId() != null) {
				startIdThisLoop = contact.getId();
			}
			boolean hasPhoto = ContactManager.setWSContactWithPhotoCheck(mCtx, contact, 0, 1);

			// When the current user is in the page, the stored user info is replaced and message
			// 2016 is posted.
			if (contact.getId() != null && contact.getId().longValue() == userId) {
				PreferencesUtil.setUserInfo(mCtx, contact);
				EventBus.getDefault().post(new EventBusMessage(2016));
			}

			if (hasPhoto) {
				EmpPhotoTask photoTask = new EmpPhotoTask();
				photoTask.setEmpKey(KeyUtil.genEmpKey(contact));
				photoTaskList.add(photoTask);
			}
		}

		if (!photoTaskList.isEmpty()) {
			ContactManager.refreshPhotoList(mCtx, photoTaskList);
		}

		// During the initial sync the timestamp is set once, to the server-returned time plus 5000
		// ms (1000 stores 6000). Later pages keep it, since it is no longer -1.
		if (!addressBookSyncDone) {
			long timeStamp = PreferencesUtil.getTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730");
			if (timeStamp == -1) {
				long newTimeStamp = this.returnTimeStamp + 5000;
				Log.i(getClass().getSimpleName(), "AddressBookSyncDone:NO initial timestamp:" + newTimeStamp);
				PreferencesUtil.setTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730", newTimeStamp);
			}
		}

		if (contacts.isEmpty()) {
			Log.i(getClass().getSimpleName(), "AddressBookSyncDone:" + addressBookSyncDone + " contactsSize is zero");
			if (!addressBookSyncDone) {
				PreferencesUtil.setAddressBookSyncDone(mCtx);
				long currentTimeStamp = PreferencesUtil.getTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730");
				getWebAgent().getDirtyEmployeeListByPage(currentTimeStamp, -1);
			} else {
				// Falls back to the server-returned time when the request parameters have no
				// numeric timeStamp.
				long timeStamp = this.returnTimeStamp;
				try {
					timeStamp = this.paraObj.getLong("timeStamp");
				} catch (JSONException e) {
					// do nothing
				}
				PreferencesUtil.setTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730", timeStamp);

				// 查詢被移除的聯絡人
				DeletedContactManager.getDeletedContact(mCtx);

				getWebAgent().listVoiceAndRecord();
				long timeStampTemp = PreferencesUtil.getTimeStamp(mCtx, "record.getDeletedVMAndPRList.TimeStamp");
				// On the first run this only records the current time; later runs query the
				// deleted voice and record list.
				if (timeStampTemp == -1) {
					PreferencesUtil.setTimeStamp(mCtx, "record.getDeletedVMAndPRList.TimeStamp", System.currentTimeMillis());
				} else {
					getWebAgent().listDeletedVoiceAndRecord();
				}
				getWebAgent().queryPhoneEmpStatusList();
			}
		} else {
			if (!addressBookSyncDone) {
				Log.i(getClass().getSimpleName(),
						"AddressBookSyncDone:NO contactsSize:" + contacts.size() + " startIdThisLoop:" + startIdThisLoop);
				getWebAgent().reloadDirtyEmployeeList(startIdThisLoop);
			} else {
				Log.i(getClass().getSimpleName(),
						"AddressBookSyncDone:YES contactsSize:" + contacts.size() + " lastUpdateTimeThisLoop:"
								+ lastUpdateTimeThisLoop + " startIdThisLoop:" + startIdThisLoop);
				getWebAgent().getDirtyEmployeeListByPage(lastUpdateTimeThisLoop, startIdThisLoop);
			}
		}

		// Posted for every page that finishes, empty or not, but not when the task stops early.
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
