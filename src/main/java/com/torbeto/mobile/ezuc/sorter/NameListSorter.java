/*
 * Orders plain strings with the locale collator after upper-casing both. A null entry fails at
 * toUpperCase.
 */
package com.torbeto.mobile.ezuc.sorter;

import android.content.Context;

import java.util.Comparator;

public class NameListSorter extends BaseSorter implements Comparator<String>
{

    public NameListSorter(Context context)
    {
        super(context);
    }

    @Override
    public int compare(String left, String right)
    {
        return mCollator.compare(left.toUpperCase(), right.toUpperCase());
    }

}
