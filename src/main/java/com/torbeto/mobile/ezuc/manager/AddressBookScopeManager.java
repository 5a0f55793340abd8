/*
 * Applies an address-book scope received as JSON (a whole-company flag, scoped and extra employee
 * id lists, and an update time) to the stored preferences and local contacts, then starts an
 * employee-list sync. changeScope picks handleInit on first setup or handleUpdate otherwise; both
 * persist the scope through setScope and record addressBookUpdateTime under
 * ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP. handleUpdate ignores scopes that are not newer than the saved
 * time. When the new scope is not whole-company, it updates contacts outside the scope, posts
 * event 8001 and resets the employee-list sync state.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ContactScope;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookScopeManager {

    /**
     * Synchronized on the class, so concurrent pushes are applied one at a time. The sync calls
     * sit inside the try, so malformed JSON also skips the sync.
     */
    public synchronized static void changeScope(Context context, JSONObject scopeJson) {
        try {
            if (PreferencesUtil.needsAddressBookInit(context)) {
                handleInit(context, scopeJson);
            } else {
                handleUpdate(context, scopeJson);
            }

            // handleUpdate calls setAddressBookSyncUndone and resets the employee-list timestamp
            // to -1 before this check whenever it resets sync.
            if (!PreferencesUtil.isAddressBookSyncDone(context)) {
                WebAgent.getInstance(context).reloadDirtyEmployeeList(-1L);
            } else {
                long timestamp = PreferencesUtil.getTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730");
                WebAgent.getInstance(context).getDirtyEmployeeListByPage(timestamp, -1L);
            }

        } catch (Exception e) {
            Log.e("AddressBookScopeManager", e.getLocalizedMessage(), e);
        }
    }

    /**
     * wholeCompany is required, and getBoolean throws if it is missing. Missing id lists become
     * empty sets, and duplicate ids collapse. Each call overwrites all three stored values.
     */
    private static void setScope(Context context, JSONObject scopeJson) throws JSONException {
        boolean wholeCompany = scopeJson.getBoolean("wholeCompany");

        Set<Long> scopeEmpList = new HashSet<>();
        if (scopeJson.has("scopeEmployeeIdList")) {
            JSONArray temp = scopeJson.getJSONArray("scopeEmployeeIdList");
            for (int i = 0; i < temp.length(); i++) {
                scopeEmpList.add(temp.getLong(i));
            }
        }

        Set<Long> extraEmpList = new HashSet<>();
        if (scopeJson.has("extraEmployeeIdList")) {
            JSONArray temp = scopeJson.getJSONArray("extraEmployeeIdList");
            for (int i = 0; i < temp.length(); i++) {
                extraEmpList.add(temp.getLong(i));
            }
        }

        PreferencesUtil.setAddressBookScopeWholeCompany(context, wholeCompany);
        PreferencesUtil.setAddressBookScopeEmpList(context, scopeEmpList);
        PreferencesUtil.setAddressBookExtraEmpList(context, extraEmpList);
    }

    private static void handleInit(Context context, JSONObject scopeJson) throws JSONException {
        // The update time is read before setScope, so a missing field aborts before any preference
        // changes.
        long saveTimeStamp = scopeJson.getLong("addressBookUpdateTime");
        setScope(context, scopeJson);
        PreferencesUtil.setTimeStamp(context, "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP", saveTimeStamp);
    }

    private static void handleUpdate(Context context, JSONObject scopeJson) throws JSONException {
        long saveTimeStamp = scopeJson.getLong("addressBookUpdateTime");
        long timestamp = PreferencesUtil.getTimeStamp(context, "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP");

        // Example: saved 1000 with incoming 1000 or 900 returns with nothing changed; incoming
        // 1200 is applied.
        if (timestamp >= saveTimeStamp) {
            return;
        }

        // Read before setScope overwrites the flag, so a switch into whole-company can be
        // detected.
        boolean wasWholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(context);

        setScope(context, scopeJson);
        boolean isWholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(context);
        Set<Long> empSet = PreferencesUtil.getAddressBookScopeEmpList(context);
        Set<Long> extraEmpSet = PreferencesUtil.getAddressBookExtraEmpList(context);

        // A scope that was already whole-company and stays that way changes only the saved
        // timestamp.
        if (isWholeCompany) {
            if (!wasWholeCompany) {
                // 全司
                PreferencesUtil.setAddressBookSyncUndone(context);
                PreferencesUtil.setTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730", -1L);
            }
        } else {
            // Every local contact whose id is in neither list gets scope 0; e.g. local {1,2,3},
            // scope {1} and extra {3} update only contact 2.
            List<ContactScope> scopeList = UCDBContact.findAllContactsIdList(context);

            HashSet<Long> empListSet = new HashSet<>();

            empListSet.addAll(empSet);
            empListSet.addAll(extraEmpSet);

            HashSet<Long> currList = new HashSet<>();

            for (ContactScope scope : scopeList) {
                currList.add(scope.getEmployeeId());
            }

            // contacts no longer in scope
            currList.removeAll(empListSet);
            for (Long id : currList) {
                UCDBContact.updateContactScope(context, id, 0);
            }

            EventBusMessage eventBus = new EventBusMessage(8001, 0);
            EventBus.getDefault().post(eventBus);

            // Sync is reset on every limited-scope update, even when no contact left the scope.
            PreferencesUtil.setAddressBookSyncUndone(context);
            PreferencesUtil.setTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730", -1L);
        }

        // Written last, so if anything above throws, the saved time stays old and a later push
        // with the same time is applied again.
        PreferencesUtil.setTimeStamp(context, "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP", saveTimeStamp);
    }
}
