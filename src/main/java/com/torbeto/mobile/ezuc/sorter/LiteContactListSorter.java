/*
 * Orders LiteContact values by full name, or by the jid when the name is blank, upper-cased and
 * compared with the locale collator.
 */
package com.torbeto.mobile.ezuc.sorter;

import android.content.Context;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public class LiteContactListSorter extends BaseSorter implements Comparator<LiteContact>
{
    public LiteContactListSorter(Context context)
    {
        super(context);
    }

    @Override
    public int compare(LiteContact contact1, LiteContact contact2)
    {
        String left = ContactManager.getContactFullName(contact1);
        String right = ContactManager.getContactFullName(contact2);

        left = StringUtils.isBlank(left) ? contact1.getJid() : left;
        right = StringUtils.isBlank(right) ? contact2.getJid() : right;

        // Upper-casing first turns "alice" and "Alice" into identical strings, so they compare
        // equal.
        return mCollator.compare(left.toUpperCase(), right.toUpperCase());
    }
}
