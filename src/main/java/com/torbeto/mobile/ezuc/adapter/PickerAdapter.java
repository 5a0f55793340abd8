/*
 * Binds picker entries (my contacts, phone contacts, directory contacts, chat rooms, conference
 * rooms and devices) into a grouped, expandable list and marks which ones are selected.
 * getChildView reuses or inflates a row, clears its icon and sets its dividers, then picks an
 * assign method by the item's runtime type. That method fills the title, status and icon and draws
 * the check mark from mSelectionMode, using mSelectedId in single mode and mSelectedList in
 * multiple mode. getGroupView builds each header from the picker mode, the sort mode and the
 * group's child count. When saving is enabled, expand and collapse events add or remove group ids
 * in preference lists chosen by the same two modes. Chat room rows read mContactsMap and
 * mParticipantJidMap, so both maps should be set before the list is drawn.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.MobilePhoneContact;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity.PickerMode;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity.SelectionMode;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.ChatRoomUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhotoCache;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PickerAdapter extends BaseGroupListAdapter<Object> {

    /**
     * Sort order of the list; it also decides which header style, index bar and saved-expansion
     * list apply.
     */
    public enum SortMode {
        Alphabet,
        Department,
        PhoneStatus
    }

    private final Context mCtx;

    /**
     * Fixed at construction; Single uses mSelectedId, Multiple uses mSelectedList, and any other
     * mode hides or leaves alone the check mark, depending on the row type.
     */
    private final SelectionMode mSelectionMode;

    /**
     * Selected ids as strings, compared with a different key per row type: contact jid, my-contact
     * id, phone contact id, device id or chat room id.
     */
    private ArrayList<String> mSelectedList;

    private final ArrayList<String> mSelectedGroup;

    /**
     * Id of the one selected row in Single mode; null means nothing is selected, so no row
     * matches.
     */
    private String mSelectedId;

    private PickerMode mMode;

    /**
     * Defaults to Alphabet, so the index bar is on for the Empolyee mode until another sort is
     * set.
     */
    private SortMode mSortMode = SortMode.Alphabet;

    /**
     * When false, my-contact and phone-contact rows drop their icon and stretch the title to photo
     * height; directory contact rows ignore it and always show an icon.
     */
    private boolean isShowPhoto = true;

    private Map<Long, LiteContact> mChairmanContactMap = new HashMap<>();

    /**
     * Keyed by jid or chat room id; used to draw one-to-one chat rooms as contacts and to build
     * group room titles and mixed photos.
     */
    private Map<String, LiteContact> mContactsMap = new HashMap<>();

    /**
     * Maps a chat room id to its participant jids; may be replaced with null through the setter,
     * which is why assignChatRoomInfo checks it.
     */
    private Map<String, List<String>> mParticipantJidMap = new HashMap<>();

    /**
     * Off by default; when on, expand and collapse events are written to preferences.
     */
    private boolean enableExapndSave = false;

    /**
     * The picker mode can be changed later with setMode, but the selection mode cannot.
     */
    public PickerAdapter(Context ctx, SelectionMode selMode, PickerMode pickerMode) {
        mCtx = ctx;
        mSelectedList = new ArrayList<String>();
        mSelectedGroup = new ArrayList<String>();
        mSelectedId = null;
        mMode = pickerMode;
        mSelectionMode = selMode;
    }

    public SortMode getSortMode() {
        return mSortMode;
    }

    public void setSortMode(SortMode mSortMode) {
        this.mSortMode = mSortMode;
    }

    /**
     * Null-safe: returns false when no sort mode is set instead of throwing.
     */
    public boolean isEqualSortMode(SortMode sortMode) {
        return mSortMode != null && mSortMode.equals(sortMode);
    }

    public ArrayList<String> getSelectedGroup() {
        return mSelectedGroup;
    }

    public ArrayList<String> getSelectedList() {
        return mSelectedList;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes show
     * up on the next bind.
     */
    public void setSelectedList(ArrayList<String> list) {
        this.mSelectedList = list;
    }

    public String getSelectedId() {
        return mSelectedId;
    }

    public void setSelectedId(String id) {
        this.mSelectedId = id;
    }

    /**
     * Null-safe comparison; false when no picker mode is set.
     */
    public boolean isEqualMode(PickerMode mode) {
        boolean isEqualMode = mMode != null && mMode.equals(mode);
        return isEqualMode;
    }

    public void setMode(PickerMode mMode) {
        this.mMode = mMode;
    }

    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    @Override
    public void destroy() {
    }

    /**
     * Clears background, bitmap, drawable and tag so that a recycled row shows nothing of its
     * previous item before the new icon is set.
     */
    private void removeReference(ImageView imgView) {
        if (null == imgView) {
            return;
        }

        imgView.setBackgroundResource(0);
        imgView.setImageBitmap(null);
        imgView.setImageDrawable(null);
        imgView.setTag(null);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Reuses convertView when the list passes one, so every field a binder sets must be set
        // again for each item.
        View view;
        if (convertView == null) {
            view = View.inflate(parent.getContext(), R.layout.adapter_item_contact_list, null);
        } else {
            view = convertView;
        }

        final Object item = getChild(groupPosition, childPosition);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        imgIcon.setVisibility(View.GONE);
        // The icon is hidden and emptied first; each binder then makes it visible again and sets
        // its own image.
        removeReference(imgIcon);

        View divider;
        // With photos, only the first child gets a full-width top divider and the others are
        // indented; without photos every top divider is full width.
        if (isShowPhoto) {
            divider = view.findViewById(R.id.divider_view_top);
            divider.setVisibility(View.VISIBLE);
            if (childPosition == 0) {
                divider.setBackgroundResource(R.drawable.divider_with_no_padding);
            } else {
                divider.setBackgroundResource(R.drawable.divider_with_padding);
            }
        } else {
            divider = view.findViewById(R.id.divider_view_top);
            divider.setVisibility(View.VISIBLE);
            divider.setBackgroundResource(R.drawable.divider_with_no_padding);
        }

        divider = view.findViewById(R.id.divider_view_bottom);
        // Only the last child of a group shows the bottom divider, which closes off the group.
        if (isLastChild) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }

        // The first matching instanceof wins, so the order of these tests decides which binder
        // runs for an object that matches more than one type; items of any other type get only the
        // reset icon and dividers.
        if (item instanceof LiteMyContact) {
            assignMyContactInfo(parent.getContext(), view, (LiteMyContact) item, imgIcon);
        } else if (item instanceof MobilePhoneContact) {
            assignPhoneContactInfo(parent.getContext(), view, (MobilePhoneContact) item, imgIcon);
        } else if (item instanceof LiteContact) {
            assignContactInfo(parent.getContext(), view, (LiteContact) item, imgIcon);
        } else if (item instanceof ChatRoomInfo) {
            assignChatRoomInfo(parent.getContext(), view, (ChatRoomInfo) item, imgIcon);
        } else if (item instanceof LiteConferenceRoom) {
            assignConfRoomInfo(parent.getContext(), view, (LiteConferenceRoom) item, imgIcon);
        } else if (item instanceof Device) {
            assignDeviceInfo(parent.getContext(), view, (Device) item, imgIcon);
        }
        return view;
    }

    private void assignMyContactInfo(Context ctx, View view, LiteMyContact myContact,
                                     ImageView imgIcon) {
        ImageView imageCheckbox = (ImageView) view.findViewById(R.id.imageCheckbox);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        txtStatus.setVisibility(View.GONE);

        // Photo Icon
        imgIcon.setVisibility(isShowPhoto ? View.VISIBLE : View.INVISIBLE);

        // Text Status
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(myContact.getName());

        // Check Box
        String id = String.valueOf(myContact.getId().longValue());

        // Without a photo the icon is removed from layout, and the title is given the photo's
        // height and centred vertically so the row keeps the same height.
        if (isShowPhoto) {
            ViewUtils.setMyContactIcon(ctx, myContact, imgIcon);
        } else {
            // Adjust size
            View subView = view.findViewById(R.id.imgIcon);
            subView.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = txtTitle.getLayoutParams();
            lp.height = ctx.getResources().getDimensionPixelSize(R.dimen.photo_s_height);
            txtTitle.setLayoutParams(lp);
            txtTitle.setGravity(Gravity.CENTER_VERTICAL);
        }

        // Single mode draws a radio-style box, Multiple mode a selection tick, and any other mode
        // hides the box.
        if (mSelectionMode == SelectionMode.Single) {
            if (id.equals(mSelectedId)) {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_on));
            } else {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_off));
            }
        } else {
            if (mSelectionMode == SelectionMode.Multiple) {
                if (mSelectedList.contains(id)) {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selecton));
                } else {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selectoff));
                }
            } else {
                imageCheckbox.setVisibility(View.GONE);
            }
        }

    }

    private void assignPhoneContactInfo(Context ctx, View view, MobilePhoneContact phoneContact,
                                        ImageView imgIcon) {
        ImageView imageCheckbox = (ImageView) view.findViewById(R.id.imageCheckbox);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);
        txtStatus.setVisibility(View.GONE);

        // Photo Icon
        imgIcon.setVisibility(isShowPhoto ? View.VISIBLE : View.INVISIBLE);

        // Text Status
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(phoneContact.getName());

        // Check Box
        String id = String.valueOf(phoneContact.getContactId());

        // Same layout change as for my contacts when photos are off.
        if (isShowPhoto) {
            ViewUtils.setPhoneAddressBookIcon(ctx, phoneContact.getContactId(), imgIcon);
        } else {
            // Adjust size
            View subView = view.findViewById(R.id.imgIcon);
            subView.setVisibility(View.GONE);
            ViewGroup.LayoutParams lp = txtTitle.getLayoutParams();
            lp.height = ctx.getResources().getDimensionPixelSize(R.dimen.photo_s_height);
            txtTitle.setLayoutParams(lp);
            txtTitle.setGravity(Gravity.CENTER_VERTICAL);
        }

        if (mSelectionMode == SelectionMode.Single) {
            if (id.equals(mSelectedId)) {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_on));
            } else {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_off));
            }
        } else {
            if (mSelectionMode == SelectionMode.Multiple) {
                if (mSelectedList.contains(id)) {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selecton));
                } else {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selectoff));
                }
            } else {
                imageCheckbox.setVisibility(View.GONE);
            }
        }
    }

    private void assignContactInfo(Context ctx, View view, LiteContact liteContact,
                                   ImageView imgIcon) {

        ImageView imageCheckbox = (ImageView) view.findViewById(R.id.imageCheckbox);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);

        // Text Status
        txtStatus.setVisibility(View.VISIBLE);

        // Photo Icon
        imgIcon.setVisibility(View.VISIBLE);

        txtTitle.setVisibility(View.VISIBLE);

        // The jid is both the selection key and the test for the "all" entry.
        String id = liteContact.getJid();
        // This special id stands for a whole-group entry: it gets a fixed label here and the ring
        // group bitmap below instead of a person's name and photo.
        if ("__ALL_FAKE_CONTACT_ID__".equalsIgnoreCase(id)) {
            txtTitle.setText(ctx.getString(R.string.chat_all_selected_item));
        } else {
            // Western-style naming shows the short name, otherwise the full name is used.
            if (CommonUtil.isWesternStyleName(ctx)) {
                txtTitle.setText(ContactManager.getContactShortName(ctx, liteContact));
            } else {
                txtTitle.setText(ContactManager.getContactFullName(liteContact));
            }
        }

        // The status text is always shown and coloured from the contact's phone status.
        ViewUtils.setColoredPhoneStatusTextView(liteContact, ctx, txtStatus);
        txtStatus.setVisibility(View.VISIBLE);

	/* Icon */
        imgIcon.setVisibility(View.VISIBLE);
        if ("__ALL_FAKE_CONTACT_ID__".equalsIgnoreCase(id)) {
            imgIcon.setImageBitmap(PhotoCache.getInstance().getRingGroup(ctx));
        } else {
            ViewUtils.setContactIcon(ctx, liteContact, imgIcon);
        }

        // Unlike the two binders above, there is no branch for other selection modes here, so the
        // box is not touched in those modes.
        if (mSelectionMode == SelectionMode.Single) {
            if (id.equals(mSelectedId)) {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_on));
            } else {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_off));
            }
        } else {
            if (mSelectionMode == SelectionMode.Multiple) {
                if (mSelectedList.contains(id)) {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selecton));
                } else {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selectoff));
                }
            }
        }
    }

    private void assignDeviceInfo(Context ctx, View view, Device device, ImageView imgIcon) {
        ImageView imageCheckbox = (ImageView) view.findViewById(R.id.imageCheckbox);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtStatus = (TextView) view.findViewById(R.id.txtStatus);

        // Text Status
        txtStatus.setVisibility(View.GONE);

        // Photo Icon
        imgIcon.setVisibility(View.VISIBLE);

        txtTitle.setVisibility(View.VISIBLE);

        // A hard phone (type 0) with a blank description falls back to a generic hard-phone label;
        // other types keep the blank text.
        String descr = device.getDescr();
        if (StringUtils.isBlank(descr) && device.getDeviceType() == 0) {
            descr = ctx.getString(R.string.logindevice_type_hardphone);
        }
        txtTitle.setText(descr);

        // 0: hard phone, 1: mobile client, 2: computer client
        switch (device.getDeviceType()) {
            case 0:
                if (device.isRegistered()) {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .hardphone_on));
                } else {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .hardphone_off));
                }
                break;
            case 1:
                if (device.isRegistered()) {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .mobile_on));
                } else {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .mobile_off));
                }
                break;
            case 2:
                if (device.isRegistered()) {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .computer_on));
                } else {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .computer_off));
                }
                break;
        }

        // Devices are matched on their device id in both selection modes.
        if (mSelectionMode == SelectionMode.Single) {
            if (device.getDeviceId().equals(mSelectedId)) {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_on));
            } else {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .checkbox_off));
            }
        } else {
            if (mSelectionMode == SelectionMode.Multiple) {
                if (mSelectedList.contains(device.getDeviceId())) {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selecton));
                } else {
                    imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .selectoff));
                }
            }
        }
    }

    private void assignConfRoomInfo(Context ctx, View view, LiteConferenceRoom confRoom,
                                    ImageView imgIcon) {
        ImageView imageCheckbox = (ImageView) view.findViewById(R.id.imageCheckbox);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        // Photo Icon
        imgIcon.setVisibility(View.VISIBLE);

        txtTitle.setVisibility(View.VISIBLE);
        view.findViewById(R.id.txtStatus).setVisibility(View.GONE);
        // The room number is prefixed with the outbound meet-me prefix; for example, a prefix "8"
        // and room "100" give the note " (8100)" after the room name.
        String roomNo = OutboundPrefixManager.getMeetmePrefix(ctx) + confRoom.getRoomNo();
        txtTitle.setText(ctx.getString(R.string.chat_title_with_note, confRoom.getName(),
                " (" + roomNo + ")"));
        // Conference room rows always show the in-use icon, whatever the room's state.
        imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable.conference_using));
        // Only Multiple mode sets a mark for conference rooms, keyed by chat room id; in other
        // modes the box is left as it was.
        if (mSelectionMode == SelectionMode.Multiple) {
            if (mSelectedList.contains(confRoom.getChatRoomId())) {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .selecton));
            } else {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .selectoff));
            }
        }
    }

    private void assignChatRoomInfo(Context ctx, View view, ChatRoomInfo chatRoom,
                                    ImageView imgIcon) {
        ImageView imageCheckbox = (ImageView) view.findViewById(R.id.imageCheckbox);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtTitle.setVisibility(View.VISIBLE);

        // 0: one-to-one chat with a contact; 1 and 2: multi-party rooms
        int roomType = chatRoom.getType();
        // Type 0 is a one-to-one chat and is drawn entirely as the contact from mContactsMap; if
        // the contact is missing, only the title's visibility is set.
        if (roomType == 0) {
            LiteContact contact = mContactsMap.get(chatRoom.getChatRoomId());
            if (null != contact) {
                // assignContactInfo also sets the check mark by jid, but the Multiple-mode block
                // at the end runs afterwards and sets it again by chat room id, so the final mark
                // follows the chat room id.
                assignContactInfo(ctx, view, contact, imgIcon);
            }
        } else if (roomType == 2 || roomType == 1) {
            imgIcon.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.txtStatus).setVisibility(View.GONE);
            // Stays null when the map is null or has no entry for this room; both title helpers
            // below receive it as it is.
            List<String> participantJids = null;
            if (mParticipantJidMap != null) {
                participantJids = mParticipantJidMap.get(chatRoom.getChatRoomId());
            }

            // Conference-bound rooms take their title from the static meet-me room; other group
            // rooms build it from participants and contacts.
            if (JidUtil.isConfJid(chatRoom.getChatRoomId())) {
                LiteConferenceRoom confRoom = MeetmeManager.getStaticMeetme(ctx,
                        chatRoom.getChatRoomId());
                txtTitle.setText(ChatRoomUtil.getConfRoomTitle(ctx, chatRoom, confRoom));
				/* Icon */
                imgIcon.setVisibility(View.VISIBLE);
                // The idle icon is shown when there are no known participants or the room count is
                // 0; the in-use icon is shown only with participants and a non-zero count.
                if (participantJids != null && !participantJids.isEmpty()) {
                    if (AppUtils.getConferenceRoomCount(ctx, confRoom.getRoomId(),
                            chatRoom.getChatRoomId()) == 0) {
                        imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                                .conference_idle));
                    } else {
                        imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                                .conference_using));
                    }
                } else {
                    imgIcon.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                            .conference_idle));
                }
            } else {

                txtTitle.setText(ChatRoomUtil.getChatRoomTitleForList(ctx, chatRoom,
                        participantJids, mContactsMap));
				/* Icon */
                imgIcon.setVisibility(View.VISIBLE);
                // Builds a combined picture from the participants' contact photos.
                ViewUtils.setMixedPhotoContent(ctx, participantJids, imgIcon, mContactsMap);
            }
        }
        // Chat room selection is shown only in Multiple mode, keyed by chat room id.
        if (mSelectionMode == SelectionMode.Multiple) {
            if (mSelectedList.contains(chatRoom.getChatRoomId())) {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .selecton));
            } else {
                imageCheckbox.setImageDrawable(ContextCompat.getDrawable(mCtx,R.drawable
                        .selectoff));
            }
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {

        View retView;
        if (view == null) {
            retView = View.inflate(parent.getContext(), R.layout.adapter_item_list_header, null);
        } else {
            retView = view;
        }

        TextView textView = (TextView) retView.findViewById(R.id.txtTitle);
        AddressBookGroup<Object> group = getGroup(groupPosition);

        // A hidden group removes both the header's icon and its text.
        if (isHideGroup()) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            textView.setVisibility(View.GONE);
        } else {
            // mMode is compared directly here, unlike in isEqualMode, so it must be set before
            // headers are drawn.
            if (mMode.equals(PickerMode.MyContact)
                    || mMode.equals(PickerMode.PhoneAddressBook)) {
                int count = getChildrenCount(groupPosition);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textView.setText(parent.getContext()
                        .getString(R.string.common_item_with_count, group.getDispName(), count));
                if (count > 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            } else if (mMode.equals(PickerMode.Empolyee) && !isEqualSortMode(SortMode.Department)) {
                int count = getChildrenCount(groupPosition);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                textView.setText(parent.getContext()
                        .getString(R.string.common_item_with_count, group.getDispName(), count));
                if (count > 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            } else if (mMode.equals(PickerMode.Department)
                    || (mMode.equals(PickerMode.Empolyee) && isEqualSortMode(SortMode.Department))) {
                int count = getChildrenCount(groupPosition);

                if (count > 0) {
                    if ("location".equalsIgnoreCase(group.getId())) {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable
                                .company_publicphone, 0, 0, 0);
                        textView.setText(parent.getContext().getString(R.string
                                        .common_item_with_count,
                                parent.getContext().getString(R.string
                                        .abook_label_public_phone), count));
                    } else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable
                                .company_department, 0, 0, 0);
                        textView.setText(parent.getContext()
                                .getString(R.string.common_item_with_count, group.getDispName(), count));
                    }
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        return retView;
    }

    public Map<Long, LiteContact> getChairmanContactMap() {
        return mChairmanContactMap;
    }

    public void setChairmanContactMap(Map<Long, LiteContact> mChairmanContactMap) {
        this.mChairmanContactMap = mChairmanContactMap;
    }

    public Map<String, LiteContact> getContactsMap() {
        return mContactsMap;
    }

    public void setContactsMap(Map<String, LiteContact> mContactsMap) {
        this.mContactsMap = mContactsMap;
    }

    public Map<String, List<String>> getParticipantJidMap() {
        return mParticipantJidMap;
    }

    public void setParticipantJidMap(Map<String, List<String>> mParticipantJidMap) {
        this.mParticipantJidMap = mParticipantJidMap;
    }

    @Override
    public boolean enableIndexBar() {
        // The index bar is on for both address books and for employees sorted alphabetically, and
        // off in every other mode and sort combination.
        if (isEqualMode(PickerMode.MyContact) || isEqualMode(PickerMode.PhoneAddressBook)) {
            return true;
        } else if (isEqualMode(PickerMode.Empolyee) && isEqualSortMode(SortMode.Alphabet)) {
            return true;
        }
        return false;
    }

    public void setShowPhoto(boolean isShowPhoto) {
        this.isShowPhoto = isShowPhoto;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // The base class is updated first; the preference is written only when saving is enabled.
        super.onGroupCollapsed(groupPosition);
        if (isEnableExapndSave()) {
            AddressBookGroup<Object> group = getGroup(groupPosition);
            // Each view keeps its own saved list, and employees keep one list per sort mode, so
            // expanding a group in one sort leaves the others unchanged.
            if (isEqualMode(PickerMode.Empolyee)) {
                if (isEqualSortMode(SortMode.PhoneStatus)) {
                    PreferencesUtil.removeFromStatusAddressBookExpandList(mCtx, group.getId());
                } else if (isEqualSortMode(SortMode.Department)) {
                    PreferencesUtil.removeFromOrgAddressBookExpandList(mCtx, group.getId());
                } else if (isEqualSortMode(SortMode.Alphabet)) {
                    PreferencesUtil.removeFromCompanyAddressBookExpandList(mCtx, group.getId());
                }
            } else if (isEqualMode(PickerMode.PhoneAddressBook)) {
                PreferencesUtil.removeFromPhoneAddressBookExpandList(mCtx, group.getId());
            } else if (isEqualMode(PickerMode.MyContact)) {
                PreferencesUtil.removeFromMyAddressBookExpandList(mCtx, group.getId());
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Mirrors onGroupCollapsed: the group id is added to the same list that a collapse removes
        // it from.
        super.onGroupExpanded(groupPosition);
        if (isEnableExapndSave()) {
            AddressBookGroup<Object> group = getGroup(groupPosition);
            if (isEqualMode(PickerMode.Empolyee)) {
                if (isEqualSortMode(SortMode.PhoneStatus)) {
                    PreferencesUtil.addToStatusAddressBookExpandList(mCtx, group.getId());
                } else if (isEqualSortMode(SortMode.Department)) {
                    PreferencesUtil.addToOrgAddressBookExpandList(mCtx, group.getId());
                } else if (isEqualSortMode(SortMode.Alphabet)) {
                    PreferencesUtil.addToCompanyAddressBookExpandList(mCtx, group.getId());
                }
            } else if (isEqualMode(PickerMode.PhoneAddressBook)) {
                PreferencesUtil.addToPhoneAddressBookExpandList(mCtx, group.getId());
            } else if (isEqualMode(PickerMode.MyContact)) {
                PreferencesUtil.addToMyAddressBookExpandList(mCtx, group.getId());
            }
        }
    }

    public boolean isEnableExapndSave() {
        return enableExapndSave;
    }

    public void setEnableExapndSave(boolean enableExapndSave) {
        this.enableExapndSave = enableExapndSave;
    }

}
