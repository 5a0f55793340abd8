/*
 * Base for expandable address-book lists whose groups are AddressBookGroup objects holding child
 * items of type T. setContent copies the given groups into an internal list that the group and
 * child getters read with bounds checks, returning a 0 count or null for out-of-range positions. A
 * show-group flag set through the index-bar interface is read by subclasses via isHideGroup;
 * subclasses supply destroy and enableIndexBar.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.widget.BaseExpandableListAdapter;

import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.util.IndexBarController;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseGroupListAdapter<T> extends BaseExpandableListAdapter implements IndexBarController.IIndexAdapter {

    private final List<AddressBookGroup<T>> mData = new ArrayList<>();
    /**
     * Starts true, so groups show until setShowGroup(false) is called.
     */
    private boolean mShowGroup = true;

    public abstract void destroy();

    boolean isHideGroup() {
        return !mShowGroup;
    }

    @Override
    public void setShowGroup(boolean showGroup) {
        mShowGroup = showGroup;
    }

    @Override
    public abstract boolean enableIndexBar();

    /**
     * Ids are not stable and every group and child reports id 0.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getGroupId(int i) {
        return 0;
    }

    @Override
    public long getChildId(int i, int j) {
        return 0;
    }

    @Override
    public boolean isChildSelectable(int i, int j) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= mData.size()) {
            return 0;
        }
        AddressBookGroup<T> bookGroup = mData.get(groupPosition);
        if (bookGroup != null && bookGroup.getDataList() != null) {
            return bookGroup.getDataList().size();
        }
        return 0;
    }

    @Override
    public AddressBookGroup<T> getGroup(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= mData.size()) {
            return null;
        }
        return mData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= mData.size()) {
            return null;
        }
        AddressBookGroup<T> contactGroup = mData.get(groupPosition);
        // Returns null for a negative or too-large child position, a null group or a group without
        // a data list.
        if (contactGroup != null && childPosition >= 0 && contactGroup.getDataList() != null && childPosition < contactGroup.getDataList().size()) {
            return contactGroup.getDataList().get(childPosition);
        }
        return null;
    }


    @Override
    public boolean isEmpty() {
        return mData.isEmpty();
    }

    /**
     * Replaces the whole list; null leaves it empty. It does not notify observers, so callers need
     * notifyDataSetChanged for the list view to refresh.
     */
    public void setContent(List<AddressBookGroup<T>> item) {
        this.mData.clear();
        if (item != null) {
            this.mData.addAll(item);
        }
    }

    /**
     * Linear search for the first group whose id equals groupId, or -1 when none does.
     */
    @Override
    public int getGroupIndex(String groupId) {
        for (int i = 0; i < mData.size(); i++) {
            AddressBookGroup<T> n = mData.get(i);
            if (n.getId().equals(groupId)) {
                return i;
            }
        }
        return -1;
    }


}
