/*
 * Holds one named group of address-book entries: an id used to look up the group's saved collapsed
 * state, a display name, and a list that callers fill in place.
 */
package com.torbeto.mobile.ezuc.addressbook;

import java.util.ArrayList;
import java.util.List;

public class AddressBookGroup<T> {

    private final String id;
    private final String dispName;
    private final List<T> dataList;

    public AddressBookGroup(final String id, final String dispName) {
        this.id = id;
        this.dispName = dispName;
        // Created empty and never replaced, so getDataList never returns null and callers add
        // entries directly to it.
        this.dataList = new ArrayList<T>();
    }

    public List<T> getDataList() {
        return dataList;
    }

    public String getId() {
        return id;
    }

    public String getDispName() {
        return dispName;
    }
}
