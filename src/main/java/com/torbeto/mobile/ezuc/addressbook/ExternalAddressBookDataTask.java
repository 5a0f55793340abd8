/*
 * Loads external contacts matching the search key, already grouped by the database query, and
 * wraps them with a flag that shows group headers only when the key is blank.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class ExternalAddressBookDataTask implements Callable<AddressBookData<LiteMyContact>> {

    private final Context mCtx;
    private final String mSearchKey;

    public ExternalAddressBookDataTask(Context ctx, String searchKey) {
        // Keeps only the application context, so the task holds no reference to the calling
        // activity.
        mCtx = ctx.getApplicationContext();
        mSearchKey = searchKey;
    }

    @Override
    public AddressBookData<LiteMyContact> call() {
        final boolean isShowGroup = StringUtils.isBlank(mSearchKey);
        // The search key is passed as is, including null or blank, and grouping is left to the
        // query.
        final List<AddressBookGroup<LiteMyContact>> contactList = UCDBExternalContact.findExternalContacts(mCtx, mSearchKey);

        AddressBookData<LiteMyContact> abData = new AddressBookData<LiteMyContact>();
        abData.setGroupList(contactList);
        abData.setShowGroup(isShowGroup);

        return abData;
    }

}
