/*
 * Renders contacts as an expandable list of group headers, each with contact rows under it, in one
 * of three modes: Alphabet, Department or PhoneStatus. The current mode drives three things. It
 * sets the row padding, since only Alphabet mode reserves space for the index bar. It sets how
 * headers look, since only Department mode shows an icon and hides empty groups. It also picks
 * which preference list records expanded group ids when expand-save is on. Each child row is bound
 * as a LiteContact, and because rows are recycled, its icon is cleared before each bind.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

public class CompanyAddressBookAdapter extends BaseGroupListAdapter<Object> {
    private final Context mCtx;
    /**
     * Off by default; when true, expanding or collapsing a group adds or removes its id in a
     * preference list picked by the current mode.
     */
    private boolean enableExapndSave = false;

    public enum Mode {
        Alphabet, Department, PhoneStatus;
    };

    private Mode mMode = Mode.Alphabet;

    public CompanyAddressBookAdapter(Context ctx) {
        mCtx = ctx;
    }

    /**
     * Null-safe check: returns false when mMode is null instead of throwing.
     */
    public boolean isEqualMode(Mode newMode) {
        return mMode != null && mMode.equals(newMode);
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = View.inflate(parent.getContext(), R.layout.adapter_item_company_address_book, null);
        }

        LinearLayout mainItemView = (LinearLayout) rowView.findViewById(R.id.main_item_view);
        // In Alphabet mode the right edge uses addressbook_paddingright to make room for the index
        // bar. Other modes pad the right with the same listview_margin used on the left.
        int verticalPadding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.addressbook_paddingvertical);
        int leftPadding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.listview_margin);
        int rightPadding = parent.getContext().getResources().getDimensionPixelSize(R.dimen.addressbook_paddingright);
        if (enableIndexBar()) {
            mainItemView.setPadding(leftPadding, verticalPadding, rightPadding, verticalPadding);
        } else {
            mainItemView.setPadding(leftPadding, verticalPadding, leftPadding, verticalPadding);
        }

        View dividerView = rowView.findViewById(R.id.divider_view_top);
        dividerView.setVisibility(View.VISIBLE);
        // The first child of a group gets a full-width top divider and later children an inset
        // one. The bottom divider shows only on the last child, so each group ends with exactly
        // one line.
        if (childPosition == 0) {
            dividerView.setBackgroundResource(R.drawable.divider_with_no_padding);
        } else {
            dividerView.setBackgroundResource(R.drawable.divider_with_padding);
        }

        dividerView = rowView.findViewById(R.id.divider_view_bottom);
        if (isLastChild) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
        }

        ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        TextView txtSummary = (TextView) rowView.findViewById(R.id.txtSummary);

        // Children are cast to LiteContact, so a child of any other type throws ClassCastException
        // here.
        LiteContact item = (LiteContact) getChild(groupPosition, childPosition);

        // A recycled row may still hold the previous contact's background, bitmap, drawable or
        // tag, so all four are reset before the new icon is set.
        imgIcon.setBackgroundResource(0);
        imgIcon.setImageBitmap(null);
        imgIcon.setImageDrawable(null);
        imgIcon.setTag(null);

        if (item != null) {
            // Location JIDs get the public-phone icon and other contacts their own icon. Both
            // kinds show the coloured phone-status summary.
            if (JidUtil.isLocationJid(item.getJid())) {
                txtSummary.setVisibility(View.VISIBLE);
                ViewUtils.setColoredPhoneStatusTextView(item, parent.getContext(), txtSummary);
                ViewUtils.setPublicPhoneIcon(parent.getContext(), item, imgIcon);
            } else {
                txtSummary.setVisibility(View.VISIBLE);
                ViewUtils.setColoredPhoneStatusTextView(item, parent.getContext(), txtSummary);
                ViewUtils.setContactIcon(parent.getContext(), item, imgIcon);
            }
            
            txtTitle.setText(ContactManager.getContactFullName(item));
        }

        return rowView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = View.inflate(parent.getContext(), R.layout.adapter_item_list_header, null);
        }

        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        final AddressBookGroup<Object> group = getGroup(groupPosition);
        final int resId;

        if (isHideGroup()) {
            txtTitle.setVisibility(View.GONE);
        } else {
            // In Department mode a group with no children hides its header. The group id
            // "location" (compared case-insensitively) is labelled with the public-phone string
            // and icon. Any other group gets the department icon and its display name, with the
            // count formatted through common_item_with_count, for example a name and 5.
            if (mMode.equals(CompanyAddressBookAdapter.Mode.Department)) {
                final int size = getChildrenCount(groupPosition);
                if (size > 0) {
                    if ("location".equalsIgnoreCase(group.getId())) {
                        resId = R.drawable.company_publicphone;

                        txtTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                        txtTitle.setText(parent.getContext().getString(R.string.common_item_with_count,
                                parent.getContext().getString(R.string.abook_label_public_phone), size));
                    } else {
                        resId = R.drawable.company_department;

                        txtTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                        txtTitle.setText(parent.getContext().getString(R.string.common_item_with_count, group.getDispName(), size));
                    }
                    txtTitle.setVisibility(View.VISIBLE);
                } else {
                    txtTitle.setVisibility(View.GONE);
                }
            } else {
                // Other modes always show the header, even for an empty group. The compound
                // drawable is cleared because a row recycled from Department mode may still carry
                // an icon.
                final int size = getChildrenCount(groupPosition);
                txtTitle.setVisibility(View.VISIBLE);
                txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                txtTitle.setText(parent.getContext().getString(R.string.common_item_with_count, group.getDispName(), size));
            }
        }
        return rowView;
    }

    @Override
    public boolean enableIndexBar() {
        // The index bar appears only in Alphabet mode; getChildView uses the same check to choose
        // the right padding.
        return isEqualMode(Mode.Alphabet);
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Collapsing removes the group id from the list for the current mode, and onGroupExpanded
        // adds it to the same list. Department maps to the org list, PhoneStatus to the status
        // list and Alphabet to the company list.
        super.onGroupCollapsed(groupPosition);
        if (isEnableExapndSave()) {
            AddressBookGroup<Object> group = getGroup(groupPosition);
            if (mMode.equals(CompanyAddressBookAdapter.Mode.Department)) {
                PreferencesUtil.removeFromOrgAddressBookExpandList(mCtx, group.getId());
            } else if (mMode.equals(CompanyAddressBookAdapter.Mode.PhoneStatus)) {
                PreferencesUtil.removeFromStatusAddressBookExpandList(mCtx, group.getId());
            } else if (mMode.equals(CompanyAddressBookAdapter.Mode.Alphabet)) {
                PreferencesUtil.removeFromCompanyAddressBookExpandList(mCtx, group.getId());
            }
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        if (isEnableExapndSave()) {
            AddressBookGroup<Object> group = getGroup(groupPosition);
            if (mMode.equals(CompanyAddressBookAdapter.Mode.Department)) {
                PreferencesUtil.addToOrgAddressBookExpandList(mCtx, group.getId());
            } else if (mMode.equals(CompanyAddressBookAdapter.Mode.PhoneStatus)) {
                PreferencesUtil.addToStatusAddressBookExpandList(mCtx, group.getId());
            } else if (mMode.equals(CompanyAddressBookAdapter.Mode.Alphabet)) {
                PreferencesUtil.addToCompanyAddressBookExpandList(mCtx, group.getId());
            }
        }
    }

    public boolean isEnableExapndSave() {
        return enableExapndSave;
    }

    public void setEnableExapndSave(boolean enableExapndSave) {
        this.enableExapndSave = enableExapndSave;
    }

    @Override
    public void destroy() {
    }
}
