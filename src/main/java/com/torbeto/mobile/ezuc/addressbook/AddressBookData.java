/*
 * Holds the result of one address-book load: a list of display groups, several lookup maps and
 * some flags, all set and read through plain getters and setters. BaseSearchableAddressBook and
 * CompanyAddressBook read the group list and the show-group flag. They pass both to the list
 * adapter and expand groups by their position in the list.
 */
package com.torbeto.mobile.ezuc.addressbook;

import com.torbeto.ezuc.bean.LiteContact;

import java.util.List;
import java.util.Map;

public class AddressBookData<T> {

    /**
     * Starts null. onLoadFinished and dataLoadFinish check it for null before walking it, so a
     * load that never sets it ends in the empty-state view.
     */
    private List<AddressBookGroup<T>> groupList = null;
    private Map<String, T> idKeyContactMap = null;
    private Map<String, LiteContact> contactsMap = null;
    private Map<String, List<String>> participantJidMap = null;
    /**
     * Passed to the adapter's setShowGroup on each load in CompanyAddressBook.dataLoadFinish.
     */
    private boolean isShowGroup = false;
    private Map<Long, LiteContact> chairmanContactMap = null;
    private boolean noDataLoad = false;

    public boolean isNoDataLoad() {
        return noDataLoad;
    }

    public void setNoDataLoad(final boolean noDataLoad) {
        this.noDataLoad = noDataLoad;
    }

    public Map<String, T> getIdKeyContactMap() {
        return idKeyContactMap;
    }

    public void setIdKeyContactMap(final Map<String, T> idKeyContactMap) {
        this.idKeyContactMap = idKeyContactMap;
    }

    public Map<String, LiteContact> getContactsMap() {
        return contactsMap;
    }

    public void setContactsMap(final Map<String, LiteContact> contactsMap) {
        this.contactsMap = contactsMap;
    }

    public Map<String, List<String>> getParticipantJidMap() {
        return participantJidMap;
    }

    public void setParticipantJidMap(final Map<String, List<String>> participantJidMap) {
        this.participantJidMap = participantJidMap;
    }

    public boolean isShowGroup() {
        return isShowGroup;
    }

    public void setShowGroup(final boolean isShowGroup) {
        this.isShowGroup = isShowGroup;
    }

    public Map<Long, LiteContact> getChairmanContactMap() {
        return chairmanContactMap;
    }

    public void setChairmanContactMap(final Map<Long, LiteContact> chairmanContactMap) {
        this.chairmanContactMap = chairmanContactMap;
    }

    public List<AddressBookGroup<T>> getGroupList() {
        return groupList;
    }

    public void setGroupList(final List<AddressBookGroup<T>> groupList) {
        this.groupList = groupList;
    }
}
