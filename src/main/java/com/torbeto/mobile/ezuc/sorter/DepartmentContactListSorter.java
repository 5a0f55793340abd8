/*
 * Orders department groups by how close they are to the current user's department path, which is
 * read once from the user's contact at construction. The LOCATION group goes last. Next comes an
 * exact path match, then ids under the user's path, then ids under its parent, then ids under its
 * top segment. Upper-cased collation decides whatever is left.
 */
package com.torbeto.mobile.ezuc.sorter;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Comparator;

public class DepartmentContactListSorter extends BaseSorter implements Comparator<AddressBookGroup<Object>>
{
    private final String departmentPath;
    private final String upperLevel;
    private final String topLevel;

    public DepartmentContactListSorter(Context context)
    {
        super(context);
        String uid = PreferencesUtil.getUserJid(mCtx);
        LiteContact contact = ContactManager.getContact(mCtx, uid);

        // With no contact the path is empty, and so are both derived levels. Every id starts with
        // an empty string, so the prefix steps then decide nothing, and only the LOCATION,
        // exact-match and collation steps apply.
        departmentPath = (contact != null) ? contact.getDepartmentNamePath() : "";

        // Example: path "A/B/C" gives upperLevel "A/B" and topLevel "A". A path with no '/' uses
        // the whole path for both.
        int lastIndex = departmentPath.lastIndexOf("/");
        upperLevel = (lastIndex != -1) ? departmentPath.substring(0, lastIndex) : departmentPath;

        int index = departmentPath.indexOf("/");
        topLevel = (index != -1) ? departmentPath.substring(0, index) : departmentPath;
    }

    @Override
    public int compare(AddressBookGroup<Object> departmentGroup1, AddressBookGroup<Object> departmentGroup2)
    {
        String left = departmentGroup1.getId();
        String right = departmentGroup2.getId();

        // The LOCATION check ignores case, while the path checks below are case-sensitive.
        if (left.equalsIgnoreCase("LOCATION") && !right.equalsIgnoreCase("LOCATION"))
            return 1;

        if (!left.equalsIgnoreCase("LOCATION") && right.equalsIgnoreCase("LOCATION"))
            return -1;


        if (left.equals(departmentPath) && !right.equals(departmentPath))
            return -1;

        if (!left.equals(departmentPath) && right.equals(departmentPath))
            return 1;


        // Prefix tests are plain string checks, so "A/B/CD" counts as under "A/B/C".
        if (left.startsWith(departmentPath) && !right.startsWith(departmentPath))
            return -1;

        if (!left.startsWith(departmentPath) && right.startsWith(departmentPath))
            return 1;


        if (upperLevel != null)
        {
            if (left.startsWith(upperLevel) && !right.startsWith(upperLevel))
                return -1;

            if (!left.startsWith(upperLevel) && right.startsWith(upperLevel))
                return 1;
        }


        if (topLevel != null)
        {
            if (left.startsWith(topLevel) && !right.startsWith(topLevel))
                return -1;

            if (!left.startsWith(topLevel) && right.startsWith(topLevel))
                return 1;
        }


        return mCollator.compare(left.toUpperCase(), right.toUpperCase());
    }

}
