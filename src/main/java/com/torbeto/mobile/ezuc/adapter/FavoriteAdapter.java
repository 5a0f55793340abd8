/*
 * Binds a list of favorites or groups into list view rows, one row per item, or a single
 * placeholder row when the list is empty. setContent fills the internal list, and getCount,
 * getItem and getView then read it. getView picks the row layout by whether getItem returned null.
 * For real items, getView sets the dividers and clears the icon view, then hands the row to one
 * helper chosen by the item's runtime type: chat room, string entry, own contact or contact. The
 * type given to the constructor only chooses the placeholder message.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.ListItem;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavoriteAdapter extends BaseAdapter {

    private final Context mCtx;
    /**
     * Backing list owned by the adapter; setContent replaces its contents, and an empty list makes
     * the adapter report one placeholder row.
     */
    private final List<Object> mContactList;
    /**
     * The same map instance is passed to ViewUtils.setMixedPhotoContent for every non-conference
     * group chat row; nothing else in this class reads or writes it.
     */
    private final Map<String, LiteContact> mContactsMap = new HashMap<>();
    /**
     * Selects the placeholder text: 1 for favorites, 2 for groups; any other value leaves the
     * empty row's text as the inflated or recycled view had it.
     */
    private final int mType;

    public FavoriteAdapter(Context context, int type) {
        mCtx = context;
        mContactList = new ArrayList<>();
        mType = type;
    }

    /**
     * Copies the item references into the adapter's own list, so later edits to the caller's list
     * don't change the rows; null just clears the list.
     */
    public void setContent (List<Object> items) {
        mContactList.clear();
        if (items != null) {
            mContactList.addAll(items);
        }
    }

    @Override
    public int getCount() {
        // Reports one row when empty so the placeholder has a slot; for example 0 items gives 1
        // and 4 items gives 4.
        return (!mContactList.isEmpty())?mContactList.size():1;
    }

    @Override
    public Object getItem(int position) {
        // Null marks the placeholder row, and getView relies on it to choose the empty layout.
        return (!mContactList.isEmpty())?mContactList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView img_icon;

        Object obj = getItem(position);
        if (obj != null) {
            // A recycled view is reused only if it contains the icon, which means it came from the
            // item layout; a placeholder view handed back after items arrive is replaced by a
            // fresh inflate.
            if (convertView == null || convertView.findViewById(R.id.imgIcon) == null) {
                convertView = View.inflate(parent.getContext(), R.layout.addressbook_list_item, null);
            }

            View divider_view_top = convertView.findViewById(R.id.divider_view_top);
            divider_view_top.setVisibility(View.VISIBLE);
            // Every item row shows a top divider: the first row uses the drawable without padding,
            // and later rows use the padded one.
            if (position == 0) {
                divider_view_top.setBackgroundResource(R.drawable.divider_with_no_padding);
            } else {
                divider_view_top.setBackgroundResource(R.drawable.divider_with_padding);
            }

            View divider_view_bottom = convertView.findViewById(R.id.divider_view_bottom);
            // Only the last row shows a bottom divider, and other rows hide it in case they were
            // recycled from a last row; with 3 items, position 2 shows it and positions 0 and 1
            // hide it.
            if (getCount() - 1 == position) {
                divider_view_bottom.setVisibility(View.VISIBLE);
            } else {
                divider_view_bottom.setVisibility(View.GONE);
            }

            img_icon = convertView.findViewById(R.id.imgIcon);
            // Recycled rows keep the previous item's icon, background and tag, so all of these are
            // cleared and the icon is hidden before a helper fills it again.
            img_icon.setVisibility(View.GONE);
            img_icon.setBackgroundResource(0);
            img_icon.setImageBitmap(null);
            img_icon.setImageDrawable(null);
            img_icon.setTag(null);

            // The checks run in this order, so an object that matches more than one type is bound
            // by the first branch it matches.
            if (obj instanceof ChatRoomInfo) {
                assignChatRoomInfo(parent.getContext(), convertView, (ChatRoomInfo) obj, img_icon);
            } else if (obj instanceof ListItem) {
                assignStringInfo(convertView, (ListItem) obj, img_icon);
            } else if (obj instanceof LiteMyContact) {
                assignMyContactInfo(parent.getContext(), convertView, (LiteMyContact) obj, img_icon);
            } else if (obj instanceof LiteContact) {
                assignContactInfo(parent.getContext(), convertView, (LiteContact) obj, img_icon);
            }
        } else {
            // Same reuse test as for items: a view without the empty text id came from the item
            // layout and is replaced.
            if (convertView == null || convertView.findViewById(R.id.itemEmptyText) == null) {
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_empty, null);
            }

            TextView empty_item_text = convertView.findViewById(R.id.itemEmptyText);
            if (mType == 1) {
                empty_item_text.setText(R.string.common_no_my_favorite_found);
            } else if (mType == 2) {
                empty_item_text.setText(R.string.common_no_my_group_found);
            }
        }
        
        return convertView;
    }
    
    private void assignStringInfo(View contentView, ListItem listItem, ImageView img_icon) {
        TextView txt_titleName, txt_status;
        txt_titleName = contentView.findViewById(R.id.txtTitle);
        txt_status = contentView.findViewById(R.id.txtStatus);
        txt_status.setVisibility(View.GONE);

        img_icon.setVisibility(View.VISIBLE);
        txt_titleName.setVisibility(View.VISIBLE);
        txt_titleName.setText(listItem.getTitle());
        // The id chooses the icon: 0 gives the company photo, 3 the phone photo, 1 the address
        // book photo and 2 a conference icon based on live state; other ids leave the icon as
        // getView cleared it.
        if (listItem.getId() == 0) {
            ViewUtils.setCompanyPhoto(mCtx, img_icon);
        } else if (listItem.getId() == 3) {
            img_icon.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.addressbook_phone_photo));
        } else if (listItem.getId() == 1) {
            img_icon.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.addressbook_photo));
        } else if (listItem.getId() == 2) {
            if (hasAliveConf()) {
                img_icon.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.conference_using));
            } else {
                img_icon.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.conference_idle));
            }
        }
    }

    /**
     * True when at least one static conference room has its chat room id in the set of chat rooms
     * that have participants; for example, rooms A and B with a set holding only B give true. Both
     * sources are queried on every call, and each string row with id 2 triggers one call.
     */
    public boolean hasAliveConf() {
        List<LiteConferenceRoom> rooms = MeetmeManager.getStaticMeetmeList(mCtx);
        Set<String> hasChatRoomIds = UCDBChatRoom.hasParticipantChatRoomIds(mCtx);
        List<LiteConferenceRoom> aliveRooms = new ArrayList<>();
        for (LiteConferenceRoom liteStaticRoom : rooms) {
            if (hasChatRoomIds.contains(liteStaticRoom.getChatRoomId())) {
                aliveRooms.add(liteStaticRoom);
            }
        }

        return !aliveRooms.isEmpty();
    }

    private void assignMyContactInfo(Context context, View contentView, LiteMyContact myContact, ImageView img_icon) {
        TextView txt_titleName, txt_status;
        txt_titleName = contentView.findViewById(R.id.txtTitle);
        txt_status = contentView.findViewById(R.id.txtStatus);
        txt_status.setVisibility(View.GONE);

        img_icon.setVisibility(View.VISIBLE);
        txt_titleName.setVisibility(View.VISIBLE);
        txt_titleName.setText(myContact.getName());
        ViewUtils.setMyContactIcon(context, myContact, img_icon);
    }

    private void assignContactInfo(Context context, View contentView, LiteContact contact, ImageView img_icon) {
        TextView txt_titleName, txt_status;
        txt_titleName = contentView.findViewById(R.id.txtTitle);
        txt_status = contentView.findViewById(R.id.txtStatus);
        // The status is made visible and colored before the null check; with a null contact,
        // neither the status nor the title text is set here.
        txt_status.setVisibility(View.VISIBLE);
        txt_status.setTextColor(ContextCompat.getColor(context, R.color.conference_list_item_confNo));

        img_icon.setVisibility(View.VISIBLE);
        txt_titleName.setVisibility(View.VISIBLE);
        if (contact != null) {
            // Both branches set the status the same way; only the icon differs, with location JIDs
            // getting the public phone icon.
            if (JidUtil.isLocationJid(contact.getJid()) ) {
                txt_status.setVisibility(View.VISIBLE);
                ViewUtils.setColoredPhoneStatusTextView(contact, context, txt_status);
                ViewUtils.setPublicPhoneIcon(context, contact, img_icon);
            } else {
                txt_status.setVisibility(View.VISIBLE);
                ViewUtils.setColoredPhoneStatusTextView(contact, context, txt_status);
                ViewUtils.setContactIcon(context, contact, img_icon);
            }

            txt_titleName.setText(ContactManager.getContactFullName(contact));
        }
    }

    private void assignChatRoomInfo(Context context, View contentView, ChatRoomInfo chatRoomInfo, ImageView img_icon) {
        TextView txt_titleName, txt_status;
        List<String> contacts;
        txt_titleName = contentView.findViewById(R.id.txtTitle);
        txt_status = contentView.findViewById(R.id.txtStatus);

        String chatRoomId = chatRoomInfo.getChatRoomId();
        // Hidden first; only the type 1 and 2 branch sets it visible again at the end, and the
        // other branches don't set its visibility after this.
        txt_status.setVisibility(View.GONE);
        if (chatRoomInfo.getType() == 3) {
            // Phone chat room ids may join a number and a target with _@@_; for example
            // 1001_@@_2002 passes 1001 and 2002 to the display formatter, while an id without the
            // separator is shown as it is.
            if (chatRoomId.contains("_@@_")) {
                String[] tmp = chatRoomId.split("_@@_");
                String number = tmp[0];
                String target = tmp[1];
                txt_titleName.setText(PhoneNoUtil.getPhoneNumDisp(context, number, target));
            } else {
                txt_titleName.setText(chatRoomId);
            }

            img_icon.setVisibility(View.VISIBLE);
            ViewUtils.setPhoneUserIcon(context, img_icon);
        } else if (chatRoomInfo.getType() == 4) {
            // The chat room id doubles as the contact lookup key; location JIDs also get the
            // colored phone status.
            LiteContact contact = ContactManager.getContact(context, chatRoomId);
            txt_titleName.setText(ChatRoomUtil.getLocationRoomTitle(context, chatRoomInfo, contact, chatRoomId));
            img_icon.setVisibility(View.VISIBLE);
            if (JidUtil.isLocationJid(chatRoomId)) {
                ViewUtils.setColoredPhoneStatusTextView(contact, context, txt_status);
                ViewUtils.setPublicPhoneIcon(context, contact, img_icon);
            } else  {
                ViewUtils.setContactIcon(context, contact, img_icon);
            }
        } else if (chatRoomInfo.getType() == 5) {
            LiteMyContact myContact = ContactManager.getExternalContact(context, chatRoomId);
            txt_titleName.setText(ChatRoomUtil.getMyContactRoomTitle(context, chatRoomInfo, myContact));

            // The status color is set without a contact object for external contact rooms.
            ViewUtils.setColoredPhoneStatusTextView(null, context, txt_status);

            img_icon.setVisibility(View.VISIBLE);
            ViewUtils.setMyContactIcon(context, myContact, img_icon);
        } else if (chatRoomInfo.getType() == 2 || chatRoomInfo.getType() == 1) {
            // Conference JIDs resolve to the static conference room; the icon shows it in use only
            // when the room has participants and the conference room count for it is nonzero.
            if (JidUtil.isConfJid(chatRoomInfo.getChatRoomId())) {
                LiteConferenceRoom liteStaticRoom = MeetmeManager.getStaticMeetme(context, chatRoomInfo.getChatRoomId());
                txt_titleName.setText(ChatRoomUtil.getConfRoomTitle(context, chatRoomInfo, liteStaticRoom));
                img_icon.setVisibility(View.VISIBLE);
                contacts = UCDBChatRoom.findChatRoomParticipants(context, chatRoomId);
                if (!contacts.isEmpty() &&
                        AppUtils.getConferenceRoomCount(
                                context, liteStaticRoom.getRoomId(), chatRoomInfo.getChatRoomId()) != 0) {
                    img_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.conference_using));
                } else {
                    img_icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.conference_idle));
                }

                // The plural resource chooses its form by the participant count and formats that
                // same count; for example, 3 participants selects the plural form showing 3.
                txt_status.setText(context.getResources().getQuantityString(R.plurals.personCount, contacts.size(), contacts.size()));
            } else {
                contacts = UCDBChatRoom.findChatRoomParticipants(context, chatRoomInfo.getChatRoomId());
                // For other group rooms, the title is built from the participants; when a meetme
                // is linked to the room, the meetme prefix plus room number is appended through
                // chat_title_with_note.
                String title = ChatRoomUtil.getChatRoomTitleForList(context, chatRoomInfo, contacts, null);
                LiteConferenceRoom meetme = MeetmeManager.getMeetme(context, chatRoomInfo.getChatRoomId());
                if (meetme != null) {
                    String str = context.getString(R.string.chat_title_with_note, title, OutboundPrefixManager.getMeetmePrefix(context) + meetme.getRoomNo());
                    txt_titleName.setText(str);
                } else {
                    txt_titleName.setText(title);
                }

                img_icon.setVisibility(View.VISIBLE);
                // The icon is composed from the participants' photos, with mContactsMap shared
                // across all rows.
                ViewUtils.setMixedPhotoContent(context, contacts, img_icon, mContactsMap);
                txt_status.setText(context.getResources().getQuantityString(R.plurals.personCount, contacts.size(), contacts.size()));
            }

            txt_status.setVisibility(View.VISIBLE);
            txt_status.setTextColor(ContextCompat.getColor(context, R.color.conference_list_item_confNo));
        }
    }

    public void destroy() {
    }
}
