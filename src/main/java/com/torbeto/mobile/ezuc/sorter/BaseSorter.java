/*
 * Serves as the base for the name sorters. It keeps the context and a Collator chosen once at
 * construction: the traditional Chinese one when CommonUtil reports that setting, otherwise one
 * for the preferred locale.
 */
package com.torbeto.mobile.ezuc.sorter;

import android.content.Context;

import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.text.Collator;
import java.util.Locale;

public class BaseSorter
{

    protected final Context mCtx;
    protected final Collator mCollator;


    public BaseSorter(Context context)
    {
        mCtx = context;
        Locale locale = CommonUtil.getPreferredLocale(context);

        if (CommonUtil.isTraditionalChinese(context))
            mCollator = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
        else
            mCollator = Collator.getInstance(locale);
    }
}
