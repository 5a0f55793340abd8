/*
 * Shows a list of dialog rows as text with an optional left icon, where the icon depends on both
 * the picker type chosen at construction and the row position. setView puts the row string into
 * txtTitle and asks getIcon for a drawable. getIcon first branches on mPickerType and then maps
 * the position through that type's nested index class. Callers must add the row strings in the
 * same order as those indices, because only the position is checked.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;

public class PickerDialogListAdapter extends SimpleDialogListAdapter {

    /**
     * Only PHONE, CONTACT_FORWARD, CONTACT_INVITE and WECHAT_TRANSFER have icon mappings in
     * getIcon. GROUP_CONTACT_ADD, NO_ICON, PARTICIPANT_NAME and any unlisted value fall through to
     * 0, so their rows show text only.
     */
    public static final int PICKER_TYPE_PHONE = 0;
    public static final int PICKER_TYPE_CONTACT_FORWARD = 1;
    public static final int PICKER_TYPE_CONTACT_INVITE = 2;
    public static final int PICKER_TYPE_GROUP_CONTACT_ADD = 3;
    public static final int PICKER_TYPE_WECHAT_TRANSFER = 4;
    public static final int PICKER_TYPE_NO_ICON = 5;
    public static final int PICKER_TYPE_PARTICIPANT_NAME = 6;

    /**
     * Row positions for the PHONE picker type; each value is the list index whose row gets the
     * matching icon.
     */
    public static class PhoneInvite {
        public static final int FAVORITE = 0;
        public static final int COMPANY = 1;
        public static final int PHONE_ADDRESSBOOK = 2;
        public static final int MYCONTACT = 3;
        public static final int KEYPAD = 4;
        public static final int MY_PHONE_DEVICES = 5;
        public static final int PARK_CALL = 6;
    }

    public static class ContactInvite {
        public static final int FAVORITE = 0;
        public static final int COMPANY = 1;
    }

    public static class WechatTransfer {
        public static final int UC_PLUS = 0;
        public static final int FAVORITE = 1;
        public static final int COMPANY = 2;
    }

    /**
     * Indices are per type, not shared: position 1 is COMPANY in PhoneInvite but FAVORITE here, so
     * the same row list cannot be reused across types.
     */
    public static class ContactForward {
        public static final int UC_PLUS = 0;
        public static final int FAVORITE = 1;
        public static final int MYCHATROOM = 2;
        public static final int CONFERENCE = 3;
        public static final int COMPANY = 4;
    }

    /**
     * Fixed for the adapter's lifetime. The constructor does not check it, so an unknown value
     * simply yields no icons.
     */
    private final int mPickerType;

    public PickerDialogListAdapter(int layoutResource, int type) {
        super(layoutResource);

        mPickerType = type;
    }

    @Override
    public void setView(View v, Context context, int position) {
        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);

        txtTitle.setText(getItem(position));
        // Resource 0 means no drawable. Passing 0 for the other three sides also clears drawables
        // left on a recycled row.
        txtTitle.setCompoundDrawablesWithIntrinsicBounds(getIcon(position), 0, 0, 0);
    }

    /**
     * Returns a drawable resource, or 0 when the type or position has no mapping. Example: for
     * type CONTACT_FORWARD, position 3 matches CONFERENCE, while position 7 matches no branch and
     * reaches the final return 0.
     */
    private int getIcon(int position) {
        if (mPickerType == PICKER_TYPE_PHONE) {
            switch (position) {
                case PhoneInvite.FAVORITE:
                    return R.drawable.picker_favorite;
                case PhoneInvite.COMPANY:
                    return R.drawable.picker_company;
                case PhoneInvite.PHONE_ADDRESSBOOK:
                    return R.drawable.picker_phoneaddressbook;
                case PhoneInvite.MYCONTACT:
                    return R.drawable.picker_addressbook;
                case PhoneInvite.KEYPAD:
                    return R.drawable.picker_keypad;
                case PhoneInvite.MY_PHONE_DEVICES:
                    return R.drawable.hardphone_on;
                case PhoneInvite.PARK_CALL:
                    return R.drawable.park_call;
                default:
                    return 0;
            }
        } else if (mPickerType == PICKER_TYPE_CONTACT_FORWARD) {
            if (position == ContactForward.UC_PLUS) {
                return R.drawable.picker_ucplus;
            } else if (position == ContactForward.FAVORITE) {
                return R.drawable.picker_favorite;
            } else if (position == ContactForward.MYCHATROOM) {
                return R.drawable.picker_group;
            } else if (position == ContactForward.CONFERENCE) {
                return R.drawable.picker_conference;
            } else if (position == ContactForward.COMPANY) {
                return R.drawable.picker_company;
            }
        } else if (mPickerType == PICKER_TYPE_WECHAT_TRANSFER) {
            if (position == WechatTransfer.UC_PLUS) {
                return R.drawable.picker_ucplus;
            } else if (position == WechatTransfer.FAVORITE) {
                return R.drawable.picker_favorite;
            } else if (position == WechatTransfer.COMPANY) {
                return R.drawable.picker_company;
            }
        } else if (mPickerType == PICKER_TYPE_CONTACT_INVITE) {
            if (position == ContactInvite.FAVORITE) {
                return R.drawable.picker_favorite;
            } else if (position == ContactInvite.COMPANY) {
                return R.drawable.picker_company;
            }
        }
        // Reached by the CONTACT_FORWARD, WECHAT_TRANSFER and CONTACT_INVITE branches when no
        // position matched, and by every other picker type.
        return 0;
    }
}
