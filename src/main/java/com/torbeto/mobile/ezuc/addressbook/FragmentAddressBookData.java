/*
 * Holds two untyped item lists, a result list and a group list; each starts empty, and its setter
 * swaps in the caller's list by reference, so a null can replace it.
 */
package com.torbeto.mobile.ezuc.addressbook;

import java.util.ArrayList;
import java.util.List;

public class FragmentAddressBookData {

    private List<Object> resultList = new ArrayList<>();

    private List<Object> groupList = new ArrayList<>();

    public List<Object> getResultList() {
        return resultList;
    }

    public void setResultList(List<Object> resultList) {
        this.resultList = resultList;
    }

    public List<Object> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<Object> groupList) {
        this.groupList = groupList;
    }
}
