/*
 * Builds the grouped company contact list as a Callable, choosing the database query from the
 * adapter's current display mode. Alphabet, department and phone-status modes each use their own
 * grouped query, and department mode also reorders the groups themselves. Whatever the mode, each
 * group's contacts are then sorted with the generic contact sorter. The result carries the groups
 * and a flag that shows group headers only when there is no search text.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.content.Context;

import com.torbeto.mobile.ezuc.adapter.CompanyAddressBookAdapter;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.sorter.DepartmentContactListSorter;
import com.torbeto.mobile.ezuc.sorter.LiteContactListGenericSorter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class CompanyAddressBookDataTask implements Callable<AddressBookData<Object>> {

    private final CompanyAddressBookAdapter mAdapter;
    private final Context mCtx;
    private final String mSearchKey;

    public CompanyAddressBookDataTask(Context ctx, String searchKey, CompanyAddressBookAdapter adapter) {
        // Keeps the application context rather than the caller's, so a task that outlives its
        // caller holds no reference to it.
        mCtx = ctx.getApplicationContext();
        mSearchKey = searchKey;
        mAdapter = adapter;
    }

    @Override
    public AddressBookData<Object> call() {
        List<AddressBookGroup<Object>> contactList = null;
        final Set<String> duplicatedContacts = new HashSet<String>();
        // Group headers are shown only for a null, empty or whitespace-only search key, e.g. "  "
        // still counts as no search.
        final boolean isShowGroup = StringUtils.isBlank(mSearchKey);
        final CompanyAddressBookAdapter adapter = mAdapter;

        // With a null adapter, or a mode matching none of the three branches, contactList stays
        // null and the result carries a null group list.
        if (adapter != null) {
            if (adapter.isEqualMode(CompanyAddressBookAdapter.Mode.Alphabet)) {
                contactList = UCDBContact.getContactsOrderByName(mCtx, mSearchKey, -1, duplicatedContacts);
            } else if (adapter.isEqualMode(CompanyAddressBookAdapter.Mode.Department)) {
                contactList = UCDBContact.getContactsOrderByGroup(mCtx, mSearchKey, -1, duplicatedContacts);
                // Only department mode sorts at group level; the other queries keep the group
                // order they return.
                Collections.sort(contactList, new DepartmentContactListSorter(mCtx));
            } else if (adapter.isEqualMode(CompanyAddressBookAdapter.Mode.PhoneStatus)) {
                contactList = UCDBContact.getContactsOrderByPresence(mCtx, mSearchKey, -1, duplicatedContacts);
            }
        }

        LiteContactListGenericSorter genericSorter = new LiteContactListGenericSorter(mCtx);

        // The null check covers the no-adapter and unmatched-mode cases, where there is nothing to
        // sort.
        if (contactList != null) {
            // sort each group data
            for (AddressBookGroup<Object> group : contactList) {
                Collections.sort(group.getDataList(), genericSorter);
            }
        }

        AddressBookData<Object> abData = new AddressBookData<Object>();
        abData.setGroupList(contactList);
        abData.setShowGroup(isShowGroup);

        return abData;
    }

}
