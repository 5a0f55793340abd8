/*
 * Orders chat room members with admins first. Within the same admin status, members whose jid
 * JidUtil treats as a phone number go after all others. Remaining ties are broken by title,
 * upper-cased and compared with the locale collator.
 */
package com.torbeto.mobile.ezuc.sorter;

import android.content.Context;

import com.torbeto.mobile.ezuc.bean.ChatRoomMember;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.util.Comparator;

public class ChatRoomMemberListSorter extends BaseSorter implements Comparator<ChatRoomMember>
{

    public ChatRoomMemberListSorter(Context context)
    {
        super(context);
    }

    @Override
    public int compare(ChatRoomMember member1, ChatRoomMember member2)
    {
        boolean isAdmin1 = member1.isAdmin();
        boolean isAdmin2 = member2.isAdmin();

        // Admin status is checked before the phone test, so an admin phone-number member still
        // sorts ahead of every non-admin.
        if (!isAdmin1 && isAdmin2)
            return 1;

        if (isAdmin1 && !isAdmin2)
            return -1;

        // Titles are used only for the final tie-break, and a null title would fail at
        // toUpperCase.
        String left = member1.getTitle();
        String right = member2.getTitle();

        boolean isSpecial1 = JidUtil.isPhoneNumberJid(member1.getJid());
        boolean isSpecial2 = JidUtil.isPhoneNumberJid(member2.getJid());

        if (isSpecial1 && !isSpecial2)
            return 1;

        if (!isSpecial1 && isSpecial2)
            return -1;


        if (isSpecial1)
            return mCollator.compare(left.toUpperCase(), right.toUpperCase());
        else
            return mCollator.compare(left.toUpperCase(), right.toUpperCase());
    }

}
