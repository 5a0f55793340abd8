/*
 * Orders conference rooms numerically by the meetme prefix joined with the room number. The prefix
 * is read once from OutboundPrefixManager at construction.
 */
package com.torbeto.mobile.ezuc.sorter;

import android.content.Context;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;

import java.util.Comparator;

public class ConferenceListSorter implements Comparator<LiteConferenceRoom>
{
    private final String prefix;
	
	public ConferenceListSorter(Context ctx)
	{
	    prefix = OutboundPrefixManager.getMeetmePrefix(ctx);
	}

    @Override
    public int compare(LiteConferenceRoom left, LiteConferenceRoom right)
    {
        String n1 = null;
        String n2 = null;

        if (left.getRoomNo() != null)
            n1 = prefix + left.getRoomNo();

        if (right.getRoomNo() != null)
            n2 = prefix + right.getRoomNo();

        // Rooms with no number come first, and two such rooms compare equal.
        if (n1 == null)
            return n2 == null ? 0 : -1;

        if (n2 == null)
            return 1;


        // A joined string that fails to parse, such as one with letters or one beyond int range,
        // stays at Integer.MAX_VALUE and sorts after every parsable room. For example, prefix "8"
        // with rooms "01" and "2" gives 801 and 82, so room "2" comes first.
        int i1 = Integer.MAX_VALUE;
        int i2 = Integer.MAX_VALUE;

        try
        {
            i1 = Integer.parseInt(n1);
        }
        catch (Exception e)
        {
        }

        try
        {
            i2 = Integer.parseInt(n2);
        }
        catch (Exception e)
        {
        }

        return Integer.compare(i1, i2);
    }


}
