/*
 * Shows one row per conference room, with its name, dial number, chairman names, and either a live
 * participant count or its join and lock state. setContent copies four collections: the rooms, the
 * ids of joined chat rooms, chairman contacts keyed by id, and participant counts keyed by chat
 * room id. getView then looks each room up in the others by chat room id or chairman id.
 * setMaxWidth turns on width fitting, so that the room-number suffix stays visible beside a long
 * title.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.sorter.NameListSorter;
import com.torbeto.mobile.ezuc.util.ConferenceHelper;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConferenceAdapter extends BaseAdapter {

    private final List<LiteConferenceRoom> mList = new ArrayList<LiteConferenceRoom>();
    /**
     * Chat room ids the user has joined; a room's live count is shown only if its id is here.
     */
    private final Set<String> mJoinChatRoomSet = new HashSet<String>();
    /**
     * Contacts keyed by user id, used to turn chairman and manager ids into short names.
     */
    private final Map<Long, LiteContact> mChairmanContactMap = new HashMap<Long, LiteContact>();
    /**
     * Participant count per chat room id; a missing entry is read as null and treated as idle.
     */
    private final Map<String, Integer> mConfRoomCountMap = new HashMap<String, Integer>();
    /**
     * Pixel width shared by the title and the number suffix; 0 or less turns width fitting off.
     */
    private int mMaxWidth;

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    /**
     * Every collection is cleared before copying, so a null argument leaves that collection empty
     * instead of keeping the old data.
     */
    public synchronized void setContent(List<LiteConferenceRoom> list, Set<String> joinedChatRoomSet, Map<Long, LiteContact> chairmanContactMap,
            Map<String, Integer> confRoomCountMap) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }

        mJoinChatRoomSet.clear();
        if (joinedChatRoomSet != null) {
            mJoinChatRoomSet.addAll(joinedChatRoomSet);
        }

        mChairmanContactMap.clear();
        if (chairmanContactMap != null) {
            mChairmanContactMap.putAll(chairmanContactMap);
        }

        mConfRoomCountMap.clear();
        if (confRoomCountMap != null) {
            mConfRoomCountMap.putAll(confRoomCountMap);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = View.inflate(parent.getContext(), R.layout.adapter_item_conference_list, null);
        }

        final View dividerTopView = rowView.findViewById(R.id.divider_view_top);
        dividerTopView.setVisibility(View.VISIBLE);
        if (position == 0) {
            dividerTopView.setBackgroundResource(R.drawable.divider_with_no_padding);
        } else {
            dividerTopView.setBackgroundResource(R.drawable.divider_with_padding);
        }

        final View dividerBottomView = rowView.findViewById(R.id.divider_view_bottom);
        // The bottom divider shows only on the last row, so the list ends with a single line.
        if ((getCount() - 1) == position) {
            dividerBottomView.setVisibility(View.VISIBLE);
        } else {
            dividerBottomView.setVisibility(View.GONE);
        }

        LiteConferenceRoom item = getItem(position);
        final TextView txtStatus = (TextView) rowView.findViewById(R.id.txtStatus);
        final TextView txtJoin = (TextView) rowView.findViewById(R.id.txtJoin);
        final TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        final TextView txtSummary1 = (TextView) rowView.findViewById(R.id.txtSummary1);
        final TextView txtSummary2 = (TextView) rowView.findViewById(R.id.txtSummary2);
        final TextView txtAmount = (TextView) rowView.findViewById(R.id.txtAmount);
        final ImageView icon = (ImageView) rowView.findViewById(R.id.imgIcon);
        // The dial string is the meetme prefix from OutboundPrefixManager followed by the room
        // number.
        final String private_room_no = OutboundPrefixManager.getMeetmePrefix(parent.getContext()) + item.getRoomNo();
        final String room_name = item.getName();
        final boolean isInChatRoom = mJoinChatRoomSet.contains(item.getChatRoomId());
        final Integer userCount = mConfRoomCountMap.get(item.getChatRoomId());

        // Room Status
        if (isInChatRoom && (userCount != null) && (userCount > 0)) {
            txtStatus.setVisibility(View.GONE);
            txtJoin.setVisibility(View.GONE);
            txtAmount.setText(String.valueOf(userCount));
            txtAmount.setVisibility(View.VISIBLE);
        } else {
            txtAmount.setVisibility(View.GONE);

            // User Role (Attendee or Administrator)
            String role = ConferenceHelper.getRole(item, parent.getContext(), PreferencesUtil.getUserId(parent.getContext()));
            // A locked room still shows Join to a user whose role is "admin", with the status
            // placed to the left of it. Other users lose Join, and the status moves to the
            // parent's right edge. Each branch clears the other's rule with addRule(..., 0),
            // because a recycled row may still carry it.
            if (item.isLocked()) { // Locked status
                if ("admin".equals(role)) {
                    txtJoin.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) txtStatus.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    layoutParams.addRule(RelativeLayout.LEFT_OF, txtJoin.getId());
                    txtStatus.setLayoutParams(layoutParams);
                } else {
                    txtJoin.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) txtStatus.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    txtStatus.setLayoutParams(layoutParams);
                }

                txtStatus.setVisibility(View.VISIBLE);
            } else { // Joinable
                txtJoin.setVisibility(View.VISIBLE);
                txtStatus.setVisibility(View.GONE);
            }
        }

        StringBuilder sb = new StringBuilder();
        // A chairman id list takes precedence over the manager id. Repeated ids are skipped
        // through checkList, and ids with no contact in the map are dropped. For example, ids [7,
        // 3, 7] with both contacts known give two names, which are sorted and joined with the
        // localized comma string.
        if (item.getChairmanIds() != null) {
            final List<Long> idList = item.getChairmanIds();
            final List<String> nameList = new ArrayList<String>();
            final Set<Long> checkList = new HashSet<Long>();
            for (int i = 0; (idList != null) && (i < idList.size()); i++) {
                final Long id = idList.get(i);
                if (checkList.contains(id)) {
                    // skip repeated ids
                } else {
                    checkList.add(id);

                    final LiteContact contact = mChairmanContactMap.get(id);
                    if (contact != null) {
                        nameList.add(ContactManager.getContactShortName(parent.getContext(), contact));
                    }
                }
            }
            // Sort
            Collections.sort(nameList, new NameListSorter(parent.getContext()));
            // Display
            String comma = parent.getContext().getString(R.string.comma);
            for (int i = 0; i < nameList.size(); i++) {
                String name = nameList.get(i);
                if (i != 0) {
                    sb.append(comma);
                }
                sb.append(name);
            }
        } else if (item.getManagerId() != null) {
            final LiteContact contact = mChairmanContactMap.get(item.getManagerId());
            if (contact != null) {
                sb.append(ContactManager.getContactShortName(parent.getContext(), contact));
            }
        }
        txtSummary2.setText(parent.getContext().getString(R.string.conference_label_chairman, sb));
        final String meetmeNo = " (" + private_room_no + ")";
        txtSummary1.setText(meetmeNo);
        txtTitle.setText(room_name);

        // Uses the same in-use test as the status block, so the icon and the count always agree.
        if (isInChatRoom && (userCount != null) && (userCount > 0)) {
            icon.setBackgroundResource(R.drawable.conference_using);
        } else {
            icon.setBackgroundResource(R.drawable.conference_idle);
        }

        // len1 is the measured width of " (number)", and the title gets its own measured width
        // capped at what remains. For example, with max 300 and a suffix of 80, a title measuring
        // 260 is set to 220.
        if (mMaxWidth > 0) {
            int len1 = (int) txtSummary1.getPaint().measureText(meetmeNo);
            int len2 = mMaxWidth - len1;

            int len3 = (int) txtTitle.getPaint().measureText(room_name);
            len3 = Math.min(len3, len2);

            txtSummary1.setWidth(len1);
            txtTitle.setWidth(len3);
        }
        return rowView;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public LiteConferenceRoom getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        LiteConferenceRoom item = mList.get(position);
        // The row id is the room id, or 0 for a null entry.
        return item != null ? item.getRoomId() : 0;
    }

}
