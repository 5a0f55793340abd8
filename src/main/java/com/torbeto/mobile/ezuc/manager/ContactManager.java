/*
 * Keeps the app's contact data in step with the web server and serves it to the rest of the app,
 * all through static methods. Server updates for employees, locations, groups, external contacts
 * and voice messages are wrapped in tasks that are registered with TaskController and started. The
 * setWS* methods insert or update server-supplied records in the local tables, under one shared
 * lock, and decide whether a cached photo is stale and must be refetched. Reads go through
 * getContact, which hides jids on the deleted-contact list and schedules a fetch when a row is
 * missing. Other methods build display names whose order depends on the locale, track phone
 * presence in memory and pick a contact's outbound dialing prefix for a PBX site.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.ezuc.bean.LiteOutPrefix;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ContactPhotoTask;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.EmpKey;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.bean.PhotoType;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.GetContactDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetDeletedVoiceDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetExternalContactDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetGroupDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetLocationDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetVoiceDataTask;
import com.torbeto.mobile.ezuc.manager.task.LoadContactDataTask;
import com.torbeto.mobile.ezuc.manager.task.PhotoContactCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoEmpCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactManager {
    /**
     * Used by getTwoLineName: the English name, a newline, then the other name. Either part may be
     * empty, so a contact with given name "Ann", surname "Lee" and no other name gives "Ann
     * Lee\n".
     */
    private static final String FORMAT_DISPLAY_NAME = "%s\n%s";
    /**
     * Phone presence keyed by employee jid. Only statuses other than "OFF_LINE" are stored, so a
     * missing key is read as "OFF_LINE". ConcurrentHashMap lets threads read and write without a
     * separate lock, but it rejects null keys.
     */
    private static final ConcurrentHashMap<String, String> phoneEmpStatusMap = new ConcurrentHashMap<>();
    /**
     * Same scheme as phoneEmpStatusMap, keyed by location jid.
     */
    private static final ConcurrentHashMap<String, String> phoneLocStatusMap = new ConcurrentHashMap<>();

    /**
     * Serializes the read-then-add-or-update steps on the contact, external contact and group
     * tables. Without it, two writers for the same jid or id could both see no row and both
     * insert. Group lookups take it too, so they never run in the middle of such a write.
     */
    private static final Object lock = new Object();

    /**
     * Reads only the cached small photo file. It never waits on the network. On a miss it queues
     * an EmpPhotoTask with PhotoEmpCheckController and returns null, so the caller gets nothing
     * this time and has to ask again later.
     */
    public static Bitmap getSmallPhotoPicNoCheck(Context context, EmpKey empKey) {
        Bitmap bitmap = getPhotoFromFile(context, PhotoType.SMALL, empKey.getJid());

        if (bitmap == null) {
            EmpPhotoTask task = new EmpPhotoTask();
            task.setEmpKey(empKey);
            PhotoEmpCheckController.getInstance(context).addTask(task);
        }

        return bitmap;
    }
    
    /**
     * External contact version of getSmallPhotoPicNoCheck: a file miss queues a ContactPhotoTask
     * with PhotoContactCheckController and returns null.
     */
    public static Bitmap getExternalSmallPhotoPicNoCheck(Context context, Long contactId) {
        Bitmap bitmap = getExternalPhotoFromFile(context, PhotoType.SMALL, contactId);

        if (bitmap == null) {
        	ContactPhotoTask task = new ContactPhotoTask();
            task.setContactId(contactId);
            PhotoContactCheckController.getInstance(context).addTask(task);
        }

        return bitmap;
    }
    
    /**
     * Only PhotoType.SMALL is read from disk. Any other type returns null without touching files.
     */
    public static Bitmap getPhotoFromFile(Context context, PhotoType photoType, String jid) {
        if (photoType == PhotoType.SMALL) {
            return FileUtil.readJidSmallPhoto(context, jid);
        } else {
            return null;
        }
    }
    
    public static Bitmap getExternalPhotoFromFile(Context context, PhotoType photoType, long contactId) {
        if (photoType == PhotoType.SMALL) {
            return FileUtil.readContactSmallPhoto(context, contactId);
        } else {
            return null;
        }
    }
    
    /**
     * Applies a photo timestamp pushed by the server for one jid. A blank jid, or a jid with no
     * local row, does nothing more than log. When the new timestamp is newer, the big photo is
     * deleted, and if a small photo file existed it is deleted and a reload is queued. Example:
     * stored 100, incoming 120 with a small file present: both files go and a refresh is queued.
     * Incoming 90: the files stay.
     */
    public static void updatePhotoByWebServer(Context context, String jid, long timeStamp) {
        if (StringUtils.isBlank(jid)) {
            return;
        }

        LiteContact contact = UCDBContact.getContactByJid(context, jid);

        if (contact != null) {
            boolean clearPhoto = false;

            if (timeStamp > contact.getPersonalPhotoTimestamp()) {
                FileUtil.deleteJidBigPhoto(context, jid);
                if (FileUtil.existJidSmallPhoto(context, jid)) {
                    FileUtil.deleteJidSmallPhoto(context, jid);
                    clearPhoto = true;
                }
            }

            // update photo timestamp
            UCDBContact.updateContactPhotoTimestamp(context, jid, timeStamp);

            // A reload is queued only when a cached small photo was actually removed. With no
            // small file on disk there was nothing stale to replace.
            if (clearPhoto) {
                refreshPhoto(context, KeyUtil.genEmpKey(contact));
            }

            // Both events are posted for every contact that was found, whether or not its photo
            // changed.
            EventBus.getDefault().post(new EventBusMessage(8001, 0));
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
        } else {
            Log.d("ContactManager", "updatePhotoByWebServer cannot find contact  jid:" + jid);
        }
    }

    /**
     * Deletes the big photo file before queuing a one-item EmpPhotoTask list, so the file cannot
     * outlive the refresh request.
     */
    private static void refreshPhoto(Context context, EmpKey empKey) {
        FileUtil.deleteJidBigPhoto(context, empKey.getJid());
        List<PhotoLoadTask> photoTaskList = new ArrayList<>();
        EmpPhotoTask task = new EmpPhotoTask();
        task.setEmpKey(empKey);
        photoTaskList.add(task);

        refreshPhotoList(context, photoTaskList);
    }

    /**
     * Contact-id version of refreshPhoto: it deletes the external contact's big photo, then queues
     * a single ContactPhotoTask.
     */
    private static void refreshContactPhoto(Context context, long contactId) {
        FileUtil.deleteContactBigPhoto(context, contactId);
        List<PhotoLoadTask> photoTaskList = new ArrayList<>();
        ContactPhotoTask task = new ContactPhotoTask();
        task.setContactId(contactId);
        photoTaskList.add(task);

        refreshContactPhotoList(context, photoTaskList);
    }

    /**
     * A null list is ignored. Otherwise the whole list goes to PhotoTaskController, the same
     * controller that refreshContactPhotoList uses.
     */
    public static void refreshPhotoList(Context context, List<PhotoLoadTask> photoTaskList) {
        if (photoTaskList == null) {
            return;
        }

        PhotoTaskController.getInstance(context).addTask(photoTaskList);
    }
    
    public static void refreshContactPhotoList(Context context, List<PhotoLoadTask> photoTaskList) {
        if (photoTaskList == null) {
            return;
        }

        PhotoTaskController.getInstance(context).addTask(photoTaskList);
    }    

    /**
     * Thin lookups that delegate to UCDBContact with no deleted-list check and no fetch on a miss.
     */
    public static String getJidByEmpId(Context context, Long empId) {
        return UCDBContact.getContactJidByEmpId(context, empId);
    }

    public static String getJidByLocId(Context context, String locId, String locType) {
        return UCDBContact.getContactJidByLocId(context, locId, locType);
    }

    public static String getJidByLoginAccount(Context context, String loginAccount) {
        return UCDBContact.getContactJidByAccount(context, loginAccount);
    }

    /**
     * Returns null without a database read when jid is blank or on the deleted-contact list. On a
     * database miss it asks FetchEmpTaskController to fetch the jid without an address-book scope
     * check, and still returns null for this call.
     */
    public static LiteContact getContact(Context context, String jid) {

        if (StringUtils.isBlank(jid)) {
            return null;
        }

        if (DeletedContactManager.existDeletedContact(context, jid)) {
            return null;
        }

        LiteContact contact = UCDBContact.getContactByJid(context, jid);

        if (contact == null) {
            Log.d("ContactManager", "cannot find contact jid:" + jid);
            FetchEmpTaskController.getInstance(context).addTaskNoScopeCheck(jid);
        }

        return contact;
    }

    /**
     * Same database lookup as getContact, but it skips the deleted-list check and never schedules
     * a fetch. A miss is only logged.
     */
    public static LiteContact getContactNoLoad(Context context, String jid) {

        if (StringUtils.isBlank(jid)) {
            return null;
        }

        LiteContact contact = UCDBContact.getContactByJid(context, jid);

        if (contact == null) {
            Log.d("ContactManager", "cannot find contact  jid:" + jid);
        }

        return contact;
    }

    /**
     * Returns the stored rows for the given jids, or null for a null set. Employee jids that were
     * found locally are re-queried from the web. Jids missing from the database, and jids that are
     * not employee jids, are not queried. Example: {a employee in DB, b employee not in DB, c
     * non-employee in DB} returns a and c and queries only {a}.
     */
    public static List<LiteContact> getContacts(Context context, Set<String> jids) {
        if (jids == null) {
            return null;
        }

        Set<String> empJids = new HashSet<>();
        for (String jid : jids) {
            if (JidUtil.isEmployeeJid(jid)) {
                empJids.add(jid);
            }
        }

        Set<String> validJids = new HashSet<>();
        List<LiteContact> contactList = UCDBContact.getContactsByJids(context, jids);
        for (LiteContact contact : contactList) {
            validJids.add(contact.getJid());
        }

        // Narrows the query set to employee jids that already have a local row.
        empJids.retainAll(validJids);
        if (!empJids.isEmpty()) {
            WebAgent.getInstance(context).queryEmployeeListByJids(empJids);
        }

        return contactList;
    }

    /**
     * Lookup by employee id. It does not consult the deleted list, and a miss only logs.
     */
    public static LiteContact getContact(Context context, Long userId) {
        LiteContact contact = UCDBContact.getContactByEmpId(context, userId);

        if (contact == null) {
            Log.d("ContactManager", "cannot find contact empId:" + userId);
        }

        return contact;
    }

    public static LiteMyContact getExternalContact(Context context, long contactId) {
        return UCDBExternalContact.getExternalContactById(context, contactId);
    }

    /**
     * Accepts only jids that pass isMyContactJid. The part before the first "@" is parsed as the
     * contact id, and Long.parseLong throws NumberFormatException if that part is not a number.
     */
    public static LiteMyContact getExternalContact(Context context, String jid) {
        if (!JidUtil.isMyContactJid(jid)) {
            return null;
        }

        String[] sections = jid.split("@");
        Long contactId = Long.parseLong(sections[0]);

        return UCDBExternalContact.getExternalContactById(context, contactId);
    }

    /**
     * Inserts the contact if no row exists for its jid, otherwise updates it. A photo refresh is
     * queued only when from is 0 and photoFlag is set, and then only if the contact is new or its
     * photo timestamp differs in either direction. from reaches only addContact; type goes to both
     * the add and the update.
     */
    public static void setWSContact(Context context, LiteContact contact, int from, int type) {
        String jid = contact.getJid();

        synchronized (lock) {
            LiteContact oldContact = UCDBContact.getContactByJid(context, jid);
            boolean aumInfo = false;

            if (oldContact == null) {
                UCDBContact.addContact(context, contact, from, type);
                if (from == 0
                        && contact.isPhotoFlag()) {
                    aumInfo = true;
                }
            } else {
                UCDBContact.updateContact(context, contact, type);
                if (from == 0) {
                    if (contact.isPhotoFlag()) {
                        if (oldContact.getPersonalPhotoTimestamp() != contact.getPersonalPhotoTimestamp()) {
                            aumInfo = true;
                        }
                    }
                }
            }

            // The refresh runs while the lock is still held, so the big photo is deleted and the
            // task queued before another writer can change the same row.
            if (aumInfo) {
                refreshPhoto(context, KeyUtil.genEmpKey(contact));
            }
        }
    }

    /**
     * Insert-only variant: an existing row is left untouched and the method returns false. It
     * returns true only for a newly added contact with from 0 and photoFlag set. Nothing is queued
     * here, so the caller must fetch the photo on a true result.
     */
    public static boolean setWSContactWithPhotoCheckIfNotExist(Context context, LiteContact contact, int from) {
        String jid = contact.getJid();

        synchronized (lock) {
            LiteContact oldContact = UCDBContact.getContactByJid(context, jid);

            if (oldContact == null) {
                UCDBContact.addContact(context, contact, from, 1);
                if (from == 0) {
                    if (contact.isPhotoFlag()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Upsert that reports a stale small photo instead of refreshing it. A new contact always
     * returns false. For an existing one with from 0 and a strictly larger photo timestamp, the
     * big photo is deleted, and the method returns true only if a small photo file existed and was
     * deleted. The caller queues any reload.
     */
    public static boolean setWSContactWithPhotoCheck(Context context, LiteContact contact, int from, int type) {
        String jid = contact.getJid();

        synchronized (lock) {
            LiteContact oldContact = UCDBContact.getContactByJid(context, jid);

            if (oldContact == null) {
                UCDBContact.addContact(context, contact, from, type);
            } else {
                UCDBContact.updateContact(context, contact, type);
                if (from == 0
                        && (contact.getPersonalPhotoTimestamp() > oldContact.getPersonalPhotoTimestamp())) {
                    FileUtil.deleteJidBigPhoto(context, jid);
                    boolean exist = FileUtil.existJidSmallPhoto(context, contact.getJid());
                    if (exist) {
                        FileUtil.deleteJidSmallPhoto(context, jid);
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Upsert for an external contact keyed by id. It returns true when a photo should be fetched:
     * a new contact with photoFlag set, or an existing one with photoFlag set whose timestamp
     * differs, in which case the big photo is deleted first. An existing contact without photoFlag
     * has both cached photos removed, and the method returns false.
     */
    public static boolean setWSContact(Context context, LiteMyContact contact) {
        long contactId = contact.getId();

        synchronized (lock) {
            LiteMyContact oldContact = UCDBExternalContact.getExternalContactById(context, contactId);

            if (oldContact == null) {
                UCDBExternalContact.addContact(context, contact);
                if (contact.isPhotoFlag()) {
                    return true;
                }
            } else {
                UCDBExternalContact.updateContact(context, contact);
                if (contact.isPhotoFlag()) {
                    if (oldContact.getPersonalPhotoTimestamp() != contact.getPersonalPhotoTimestamp()) {
                        FileUtil.deleteContactBigPhoto(context, contactId);
                        return true;
                    }
                } else {
                	cleanExteranlContactCacheAndPhoto(context, contactId);
                }
            }
        }

        return false;
    }    

    /**
     * Adds or updates a group by id. The existence check and the write run under the same lock.
     */
    public static void setWSGroupData(Context context, LiteMyGroup group) {
        long groupId = group.getId();

        synchronized (lock) {
            boolean isGroupExist = UCDBGroup.isGroupExist(context, groupId);
            if (!isGroupExist) {
                UCDBGroup.addGroup(context, group);
            } else {
                UCDBGroup.updateGroup(context, group);
            }
        }
    }

    /**
     * Deletes by group name, then posts the change event whether or not a row matched.
     */
    public static void deleteGroup(Context context, String name) {
        UCDBGroup.deleteGroup(context, name);
        EventBus.getDefault().post(new EventBusMessage(6106));
    }

    /**
     * userIds is either "ALL" or a comma-separated list of numeric ids and must not be null. "ALL"
     * marks address book sync as undone, resets the stored employee-list timestamp to -1 and
     * reloads from -1. For a list, a bad id throws and stops processing. Example: "5,7" with scope
     * {5}, no extra ids and no whole-company scope queries only {5}.
     */
    public static void updateEmployeeInfo(Context context, String userIds) {
        if (userIds.equals("ALL")) {
            PreferencesUtil.setAddressBookSyncUndone(context);
            PreferencesUtil.setTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730", -1L);
            WebAgent.getInstance(context).reloadDirtyEmployeeList(-1l);
        } else {
            boolean wholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(context);
            Set<Long> scopeEmpList = PreferencesUtil.getAddressBookScopeEmpList(context);
            Set<Long> emergencyEmpList = PreferencesUtil.getAddressBookExtraEmpList(context);
            Set<Long> empList = new HashSet<>();
            for (String id : userIds.split(",")) {
                Long empId = Long.parseLong(id);
                if (wholeCompany
                        || scopeEmpList.contains(empId)
                        || emergencyEmpList.contains(empId)) {
                    empList.add(empId);
                }
            }
            if (!empList.isEmpty()) {
                WebAgent.getInstance(context).queryEmployeeListByIds(empList);
            }
        }
    }

    /**
     * Returns whether the signed-in user was among the removed ids. "ALL" deletes every employee
     * row and returns true, without recording deleted contacts or clearing photos. For a list,
     * each existing contact is recorded as deleted, which makes getContact return null for it, and
     * its photos are cleared. The delete by id runs even when no row was found.
     */
    public static boolean removeEmployee(Context context, String userIds) {
        boolean includeMe = false;
        if (userIds.equals("ALL")) {
            UCDBContact.deleteAllEmpContacts(context);
            includeMe = true;
        } else {
            for (String userId : userIds.split(",")) {
                long userLongId = Long.parseLong(userId);
                if (PreferencesUtil.getUserId(context) == userLongId) {
                    includeMe = true;
                }
                LiteContact contact = UCDBContact.getContactByEmpId(context, userLongId);
                if (contact != null) {
                    // Must run before deleteEmpContact, because the names saved with the deleted
                    // record are read from the row that is about to be removed.
                    DeletedContactManager.addOrUpdateDeletedContact(context, contact.getJid(), contact.getOtherName(), contact.getSurName(), contact.getGivenName());
                    cleanCacheAndPhoto(context, contact.getJid());
                }

                UCDBContact.deleteEmpContact(context, userLongId);
            }
        }

        EventBus.getDefault().post(new EventBusMessage(8001));

        return includeMe;
    }

    /**
     * "ALL" deletes every external contact but leaves their photo files. For a list, photos are
     * cleared only for ids the database reports as deleted. The event is posted on both paths.
     */
    public static void removeExternalContacts(Context context, String contactIds) {
        if (contactIds.equals("ALL")) {
            UCDBExternalContact.deleteAllExternalContacts(context);
        } else {
            for (String contactId : contactIds.split(",")) {
                long idLong = Long.parseLong(contactId);
                boolean deleteContact = UCDBExternalContact.deleteExternalContact(context, idLong);
                if (deleteContact) {
                	cleanExteranlContactCacheAndPhoto(context, idLong);
                }
            }
        }

        EventBus.getDefault().post(new EventBusMessage(8008));	
    }


    /**
     * A blank or null jid is ignored. Any failure while deleting files is logged and not rethrown,
     * so callers inside removal loops keep going.
     */
    public static void cleanCacheAndPhoto(Context context, String jid) {
        try {

            if (jid == null || jid.trim().isEmpty()) {
                return;
            }

            FileUtil.deleteJidSmallPhoto(context, jid);
            FileUtil.deleteJidBigPhoto(context, jid);
        } catch (Throwable t) {
            Log.e("ContactManager", "ERROR:" + t.getLocalizedMessage(), t);
        }
    }
    
    public static void cleanExteranlContactCacheAndPhoto(Context context, long contactId) {
    	//no cache for myContact, only photos
        FileUtil.deleteContactBigPhoto(context, contactId);
        FileUtil.deleteContactSmallPhoto(context, contactId);
    }

    /**
     * Removes every location row. Cached location presence in phoneLocStatusMap is not cleared
     * here.
     */
    public static void removeLocation(Context context) {
        UCDBContact.deleteAllLocationContacts(context);
        EventBus.getDefault().post(new EventBusMessage(8001));
    }

    /**
     * Each entry is read as a string and added to the deleted list. A failure on one entry ends
     * the loop. Entries processed before it stay recorded, and the rest are skipped after the
     * error is logged.
     */
    public static void handleBadJidList(Context context, JSONArray badJidList) {
        // process bad JidList, add to deleted contact list
        if (badJidList != null) {
            try {
                for (int i = 0; i < badJidList.length(); i++) {
                    String jid = badJidList.getString(i);
                    DeletedContactManager.addOrUpdateDeletedContact(context, jid);
                }
            } catch (Throwable t) {
                Log.e("ContactManager", "ERROR:" + t.getLocalizedMessage());
            }
        }
    }

    /**
     * The update methods from here on share one pattern: build the task, register it with
     * TaskController, then call start() on it. Keep that order when adding new ones. This variant
     * passes null as the invitation group.
     */
    public static void updateEmployeeListJids(Context context, JSONArray jidObjList) {
        LoadContactDataTask apiTask = new LoadContactDataTask(context, jidObjList, null);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }

    /**
     * Like updateEmployeeListJids, but it forwards acceptInvitationGroup to the task.
     */
    public static void updateEmployeeListIds(Context context, JSONArray userIds, String acceptInvitationGroup) {
        LoadContactDataTask apiTask = new LoadContactDataTask(context, userIds, acceptInvitationGroup);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }

    /**
     * Forwards the changed records, the raw result object and the next sync timestamp to
     * GetContactDataTask.
     */
    public static void updateEmployeeList(Context context, JSONArray modifyJsonObjectArrayList, JSONObject rsResult, long rsNextTimeStamp) {
        GetContactDataTask apiTask = new GetContactDataTask(context, modifyJsonObjectArrayList, rsResult, rsNextTimeStamp);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }

    public static void updateLocationList(Context context, JSONArray modifyJsonObjectArrayList, long rsNextTimeStamp) {
        GetLocationDataTask apiTask = new GetLocationDataTask(context, modifyJsonObjectArrayList, rsNextTimeStamp);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }

    public static void updateGroupList(Context context, JSONArray modifyJsonObjectArrayList, long rsNextTimeStamp) {
        GetGroupDataTask apiTask = new GetGroupDataTask(context, modifyJsonObjectArrayList, rsNextTimeStamp);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }

    /**
     * A null array returns an empty ArrayList. Otherwise Gson maps the array's JSON text onto
     * LiteContact fields by name, and an empty array gives an empty list.
     */
    public static List<LiteContact> parseLiteContactsJson(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        return gson.fromJson(jsonArray.toString(), new TypeToken<List<LiteContact>>() {
        }.getType());
    }

    /**
     * Same Gson mapping as parseLiteContactsJson, producing LiteMyGroup items.
     */
    public static List<LiteMyGroup> parseLiteGroupJson(JSONArray jsonArray) {
        if (jsonArray == null) {
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        return gson.fromJson(jsonArray.toString(), new TypeToken<List<LiteMyGroup>>() {
        }.getType());
    }

    /**
     * After clearing, getPhoneEmpStatus reports "OFF_LINE" for every jid until new statuses
     * arrive.
     */
    public static void clearPhoneEmpStatusCache() {
        phoneEmpStatusMap.clear();
    }

    /**
     * After clearing, getPhoneLocStatus reports "OFF_LINE" for every location until new statuses
     * arrive.
     */
    public static void clearPhoneLocStatusCache() {
        phoneLocStatusMap.clear();
    }

    /**
     * A blank status is ignored and the previous value stays. "OFF_LINE" removes the entry instead
     * of storing it, and any other text is stored. A null jid makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public static void setPhoneEmpStatus(String userJid, String status) {
        if (StringUtils.isNotBlank(status)) {
            if ("OFF_LINE".equals(status)) {
                phoneEmpStatusMap.remove(userJid);
            } else {
                phoneEmpStatusMap.put(userJid, status);
            }
        }
    }

    /**
     * An absent entry means offline, because setPhoneEmpStatus never stores "OFF_LINE".
     */
    public static String getPhoneEmpStatus(String userJid) {
        String status = phoneEmpStatusMap.get(userJid);
        if (status == null) {
            return "OFF_LINE";
        } else {
            return status;
        }
    }

    /**
     * Same rules as setPhoneEmpStatus, applied to location jids.
     */
    public static void setPhoneLocStatus(String locationJid, String status) {
        if (StringUtils.isNotBlank(status)) {
            if ("OFF_LINE".equals(status)) {
                phoneLocStatusMap.remove(locationJid);
            } else {
                phoneLocStatusMap.put(locationJid, status);
            }
        }
    }

    /**
     * An absent key reads as "OFF_LINE", matching the removal rule in setPhoneLocStatus.
     */
    public static String getPhoneLocStatus(String locationJid) {
        if (!phoneLocStatusMap.containsKey(locationJid)) {
            return "OFF_LINE";
        } else {
            return phoneLocStatusMap.get(locationJid);
        }
    }

    /**
     * Membership test against the group named "My favorites" for the given jid type.
     */
    public static boolean isInMyFavorite(Context context, String jid, int jidType) {
        return UCDBGroup.isInGroupList(context, "My favorites", jidType, jid);
    }

    /**
     * Membership test against the "My chat rooms" group with jid type 3.
     */
    public static boolean isInMyChatRoom(Context context, String jid){
        return UCDBGroup.isInGroupList(context, "My chat rooms", 3, jid);
    }

    /**
     * employeeCacheMap is a caller-held cache for batch lookups, and a null map falls back to a
     * plain getContact. Cached hits are returned without rechecking the deleted list. Misses are
     * not cached, so every repeat lookup of an unknown jid calls getContact again and schedules
     * another fetch.
     */
    public static LiteContact getContact(Context context, Map<String, LiteContact> employeeCacheMap, String jid) {
        if (employeeCacheMap == null) {
            return ContactManager.getContact(context, jid);
        }

        if (employeeCacheMap.containsKey(jid)) {
            return employeeCacheMap.get(jid);
        }

        LiteContact contact = ContactManager.getContact(context, jid);
        if (contact != null) {
            employeeCacheMap.put(jid, contact);
        }

        return contact;
    }

    /**
     * The signed-in user's own jid is resolved from the profile in preferences, not the contact
     * table. Otherwise it falls back in order: the contact's short name, then the deleted-contact
     * record's short name, then the name part of the jid.
     */
    public static String getContactShortName(Context context, Map<String, LiteContact> employeeCacheMap, String jid) {
        LiteContact contact;
        if (PreferencesUtil.getUserJid(context).equals(jid)) {
            contact = PreferencesUtil.getUserInfo(context);
        } else {
            contact = getContact(context, employeeCacheMap, jid);
        }

        if (contact != null) {
            return getContactShortName(context, contact);
        }

        DeletedContact deletedContact = DeletedContactManager.getDeletedContact(context, jid);
        if (deletedContact != null) {
            return DeletedContactManager.getContactShortName(context, deletedContact);
        }
        return JidUtil.getJidName(jid);
    }

    /**
     * Convenience overload that skips the caller-held cache.
     */
    public static String getContactShortName(Context context, String jid) {
        return getContactShortName(context, null, jid);
    }

    /**
     * Uses the app's preferred locale to choose the name order.
     */
    public static String getContactShortName(Context context, LiteContact contact) {
        return getContactShortName(context, contact, CommonUtil.getPreferredLocale(context));
    }

    /**
     * Throws on a null contact or locale. A name counts as present only if it is non-blank after
     * trimming, but it is returned untrimmed. Non-western locales prefer the other name and fall
     * back to given plus surname. Western locales prefer given plus surname and fall back to the
     * other name. Example: given "Ann", sur "Lee", other "X" gives "Ann Lee" for western and "X"
     * otherwise. With no names at all, the jid name is used.
     */
    public static String getContactShortName(Context context, LiteContact contact, Locale locale) {
        if (contact == null) {
            throw new RuntimeException("contact is null");
        }

        if (locale == null) {
            throw new RuntimeException("locale is null");
        }

        String claName = "";
        String otherName = contact.getOtherName();
        boolean otherNameFlag = otherName != null && !contact.getOtherName().trim().isEmpty();
        boolean givenNameFlag = contact.getGivenName() != null && !contact.getGivenName().trim().isEmpty();
        boolean surNameFlag = contact.getSurName() != null && !contact.getSurName().trim().isEmpty();
        if (!CommonUtil.isWesternStyleName(locale)) {
            // non-western, prefer other name
            if (otherNameFlag) {
                claName = contact.getOtherName();
            } else {
                // other name not exist, show given name and sur name
                if (givenNameFlag && surNameFlag) {
                    claName = contact.getGivenName() + " " + contact.getSurName();
                } else if (!givenNameFlag && surNameFlag) { // only sur name
                    claName = contact.getSurName();
                } else if (givenNameFlag) { // only given name
                    claName = contact.getGivenName();
                } else {
                    claName = ""; // name is empty, show jid name directly
                }
            }
        } else {
            // western
            if (givenNameFlag && surNameFlag) {
                claName = contact.getGivenName() + " " + contact.getSurName();
            } else if (!givenNameFlag && surNameFlag) { // only sur name
                claName = contact.getSurName();
            } else if (givenNameFlag) { // only given name
                claName = contact.getGivenName();
            } else if (otherNameFlag) {
                claName = contact.getOtherName();
            } else {
                claName = ""; // name is empty, show jid name directly
            }
        }

        if (claName == null || claName.isEmpty()) {
            return JidUtil.getJidName(contact.getJid());
        }

        return claName;
    }

    /**
     * Fallback order: the live contact's full name, then the deleted-contact record, then the name
     * part of the jid.
     */
    public static String getContactFullName(Context context, LiteContact contact, String jid) {
        if (contact != null) {
            return getContactFullName(contact);
        }

        DeletedContact deletedContact = DeletedContactManager.getDeletedContact(context, jid);
        if (deletedContact != null) {
            return DeletedContactManager.getContactFullName(deletedContact);
        }
        return JidUtil.getJidName(jid);
    }

    /**
     * Throws on a null contact. Location jids return the display name as stored. For others, given
     * and surname come first and the other name follows after a space, so "Ann", "Lee", "X" gives
     * "Ann Lee X". Only "X" gives "X", and no names gives the jid name.
     */
    public static String getContactFullName(LiteContact contact) {
        if (contact == null) {
            throw new RuntimeException("contact is null");
         }

        if (JidUtil.isLocationJid(contact.getJid())) {
            return contact.getDispName();
        } else {
            String otherName = contact.getOtherName();
            boolean otherNameFlag = otherName != null && !contact.getOtherName().trim().isEmpty();
            boolean givenNameFlag = contact.getGivenName() != null && !contact.getGivenName().trim().isEmpty();
            boolean surNameFlag = contact.getSurName() != null && !contact.getSurName().trim().isEmpty();

            StringBuilder name = new StringBuilder();
            if (givenNameFlag && surNameFlag) {
                name.append(contact.getGivenName()).append(" ").append(contact.getSurName());
            } else if (!givenNameFlag && surNameFlag) { // only sur name
                name.append(contact.getSurName());
            } else if (givenNameFlag) { // only given name
                name.append(contact.getGivenName());
            }

            if (otherNameFlag) {
                if (givenNameFlag || surNameFlag) {
                    name.append(" ");
                }
                name.append(contact.getOtherName());
            }

            if (name.length() == 0) {
                name.append(JidUtil.getJidName(contact.getJid()));
            }

            return name.toString();
        }
    }

    /**
     * Returns given and surname joined by a space, or just the one that is present, or "" when
     * neither is. lite must not be null.
     */
    public static String getFullEnglishName(LiteContact lite) {

        boolean givenNameFlag = lite.getGivenName() != null && !lite.getGivenName().trim().isEmpty();
        boolean surNameFlag = lite.getSurName() != null && !lite.getSurName().trim().isEmpty();

        StringBuilder sbName = new StringBuilder();

        if (givenNameFlag && surNameFlag) {
            sbName.append(lite.getGivenName()).append(" ").append(lite.getSurName());
        } else if (!givenNameFlag && surNameFlag) {
            sbName.append(lite.getSurName());
        } else if (givenNameFlag) {
            sbName.append(lite.getGivenName());
        }

        return sbName.toString();
    }

    /**
     * Returns "" rather than null when the other name is missing or blank, so String.format never
     * prints "null".
     */
    public static String getNonEnglishName(LiteContact lite) {
        if (lite.getOtherName() != null && !lite.getOtherName().trim().isEmpty()) {
            return lite.getOtherName();
        } else {
            return "";
        }
    }

    // Two lines, first line is the English name, second line is the non-English name
    public static String getTwoLineName(LiteContact contact) {
        if (contact == null) {
            throw new RuntimeException("contact is null");
         }

        // Locations get their display name alone, with no second line.
        if (JidUtil.isLocationJid(contact.getJid())) {
            return contact.getDispName();
        } else {
            // Example: given "Ann", sur "Lee", other "X" gives "Ann Lee\nX". Without an other
            // name, the second line is empty.
            return String.format(FORMAT_DISPLAY_NAME, getFullEnglishName(contact), getNonEnglishName(contact));
        }
    }
    
    /**
     * A null array is ignored. Otherwise it follows the same register-then-start task pattern as
     * the other update methods.
     */
    public static void updateExternalContactList(Context context, JSONArray joArray, long nextTimeStamp) {
        if (joArray == null) {
            return;
        }
        GetExternalContactDataTask apiTask = new GetExternalContactDataTask(context, joArray, nextTimeStamp);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }
    
    /**
     * Always returns a Vector, which is empty for a null array. Gson's parsed list is copied into
     * it.
     */
    public static List<LiteMyContact> parseLiteExteranlContactsJson(JSONArray joArray) {
        List<LiteMyContact> contactList = new Vector<LiteMyContact>();

        if (joArray == null) {
        	return contactList;
        }

        Gson gson = new Gson();
        contactList.addAll((List<LiteMyContact>) (gson.fromJson(joArray.toString(), new TypeToken<List<LiteMyContact>>() {
        }.getType())));

        return contactList;
    }

    /**
     * Group reads take the shared lock so they are ordered with setWSGroupData writes.
     */
    public static long getGroupIdByName(Context context, String groupName) {
        synchronized (lock) {
            return UCDBGroup.findGroupIdByName(context, groupName);
        }
    }

    /**
     * Delegates to UCDBGroup under the shared lock and returns its member string unchanged.
     */
    public static String getAddMembers(Context context, String groupName, String jid, int type) {
        synchronized (lock) {
            return UCDBGroup.getAddMemberList(context, groupName, jid, type);
        }
    }

    public static String getAddMembers(Context context, String groupName, List<String> jidList, int type) {
        synchronized (lock) {
            return UCDBGroup.getAddMemberList(context, groupName, jidList, type);
        }
    }
    
    public static String getRemoveMembers(Context context, String groupName, String jid, int type) {
        synchronized (lock) {
            return UCDBGroup.getRemovedMemberList(context, groupName, jid, type);
        }
    }

    /**
     * Looks up by name under the shared lock, using the first Context argument.
     */
    public static boolean isGroupExist(Context context, Context context1, String groupName) {
        synchronized (lock) {
            return UCDBGroup.isGroupExist(context, groupName);
        }
    }
    
    /**
     * Hands the voice message object and its timestamp to GetVoiceDataTask with the usual
     * register-then-start pattern.
     */
    public static void updateVoiceList(Context context, JSONObject joVoiceMessages, long voiceMessageTimestamp) {
        GetVoiceDataTask apiTask = new GetVoiceDataTask(context, joVoiceMessages, voiceMessageTimestamp);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }
    
    /**
     * Same pattern for deleted voice messages.
     */
    public static void updateDeletedVoiceList(Context context, JSONObject joDeletedVoiceMessages, long voiceMessageTimestamp) {
        GetDeletedVoiceDataTask apiTask = new GetDeletedVoiceDataTask(context, joDeletedVoiceMessages, voiceMessageTimestamp);
        TaskController.getInstance().addTask(apiTask);
        apiTask.start();
    }
 
    
    /**
     * Uses getContact, so a missing own row schedules a fetch and this call returns null. The site
     * comes from preferences.
     */
    public static LiteOutboundPrefix getMySelfOutboundPrefix(Context context) {
        LiteContact contact = getContact(context, PreferencesUtil.getUserJid(context));
        if (contact == null) {
            return null;
        }
        return getContactOutboundPrefix(context, contact);
    }    
    
    /**
     * Same as the overload above, but for an explicit site.
     */
    public static LiteOutboundPrefix getMySelfOutboundPrefix(Context context, long siteId) {
    	LiteContact contact = getContact(context, PreferencesUtil.getUserJid(context));
    	if (contact == null) {
    		return null;
    	}
        return getContactOutboundPrefix(context, contact, siteId);
    }

    /**
     * Uses the PBX site stored in preferences as siteId.
     */
    public static LiteOutboundPrefix getContactOutboundPrefix(Context context, LiteContact contact) {
    	long siteId = PreferencesUtil.getSipUsePbxSite(context);
        return getContactOutboundPrefix(context, contact, siteId);
    }

    /**
     * On newer servers the lookup order is: the contact's prefix list entries for siteId, then the
     * single prefix id if it belongs to siteId, then the site's default. Example: siteId 2 with
     * list [site 1 → 10, site 2 → 20] gives prefix 20. On older servers the single id is returned
     * without a site check, and null is returned when it is null or 0.
     */
    public static LiteOutboundPrefix getContactOutboundPrefix(Context context, LiteContact contact, long siteId) {
        if (ApiVersion.isApi14Later(context)) {
            // resolve prefix
            List<LiteOutPrefix> prefixs = contact.getOutboundPrefixList();
            LiteOutboundPrefix out = null;

            if (prefixs != null && !prefixs.isEmpty()) {
                // get selected prefix for this site
                for (LiteOutPrefix prefix : prefixs) {
                    // Entries for other sites are skipped. The loop does not break, so if several
                    // entries match, the last lookup result is kept, even a null one.
                    if (prefix.getSiteId() != siteId) {
                        continue;
                    }

                    // get outbound prefix
                    out = OutboundPrefixManager.getOutboundPrefix(context, prefix.getOutboundPrefixId());
                }
            } else {
                // no prefix list but a single prefix id, reload the employee
                if (contact.getOutboundPrefixId() != null && contact.getOutboundPrefixId() != 0) {
                    Set<Long> ids = new HashSet<Long>();
                    ids.add(contact.getId());
                    // The re-query runs in the background. This call still goes on with the
                    // fallbacks below using the data it has now.
                    WebAgent.getInstance(context).queryEmployeeListByIds(ids);
                }
            }
            // fall back to the single prefix id if it belongs to this site
            if (out == null && contact.getOutboundPrefixId() != null && contact.getOutboundPrefixId() != 0) {
                // get old prefix
                LiteOutboundPrefix temp = OutboundPrefixManager.getOutboundPrefix(context, contact.getOutboundPrefixId());
                // The site check keeps a prefix that belongs to another site from being returned.
                if (temp != null && temp.getSiteId() == siteId) {
                    out = temp;
                }
            }

            if (out == null) {
                // get default prefix of the site
                out = OutboundPrefixManager.getDefaultOutboundPrefix(context, siteId);
            }

            return out;
        } else {
            // A null or 0 id skips the lookup and falls through to return null.
            if (contact.getOutboundPrefixId() != null && contact.getOutboundPrefixId() != 0) {
                return OutboundPrefixManager.getOutboundPrefix(context, contact.getOutboundPrefixId());
            }
        }

        return null;
    }
  
}
