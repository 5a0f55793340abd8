/*
 * Sorts plain objects as LiteContact by the full name from ContactManager. When that name is blank
 * it uses the jid instead, and it compares the upper-cased results with the locale collator.
 */
package com.torbeto.mobile.ezuc.sorter;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class LiteContactListGenericSorter extends BaseSorter implements Comparator<Object>
{

    public LiteContactListGenericSorter(Context context)
    {
        super(context);
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        // Each argument must be a LiteContact, or the cast throws ClassCastException.
        LiteContact c1 = (LiteContact) o1;
        LiteContact c2 = (LiteContact) o2;

        String left = ContactManager.getContactFullName(c1);
        String right = ContactManager.getContactFullName(c2);

        // StringUtils.isBlank treats null, empty and whitespace-only names the same way, so all
        // three fall back to the jid.
        left = StringUtils.isBlank(left) ? c1.getJid() : left;
        right = StringUtils.isBlank(right) ? c2.getJid() : right;

        return mCollator.compare(left.toUpperCase(), right.toUpperCase());
    }

}
