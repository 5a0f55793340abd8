/*
 * Shows the user's own contacts as an expandable list of group headers with child counts, with the
 * index bar always on. In selection mode each row also shows an on/off marker, depending on
 * whether the contact's id is in a caller-supplied list. When expand-save is on, each expand or
 * collapse adds or removes the group id in a single preference list.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.List;

public class ExternalAddressBookAdapter extends BaseGroupListAdapter<LiteMyContact> {
    private final Context mCtx;
    /**
     * When true, getChildView calls contains on selectList, so selectList must be non-null before
     * selection is enabled.
     */
    private boolean enableSelection = false;
    /**
     * Ids of selected contacts; the reference is stored as given, so changes the caller makes show
     * up on the next bind.
     */
    private List<Long> selectList;
    private boolean enableExapndSave = false;

    public ExternalAddressBookAdapter(Context ctx) {
        mCtx = ctx;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = View.inflate(parent.getContext(), R.layout.adapter_item_company_address_book, null);
        }

        View dividerView = rowView.findViewById(R.id.divider_view_top);
        dividerView.setVisibility(View.VISIBLE);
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

        LiteMyContact item = getChild(groupPosition, childPosition);

        // Hidden by default on every bind, because a recycled row may have had it shown for
        // selection.
        txtSummary.setVisibility(View.GONE);

        // Clears the background, bitmap, drawable and tag left by a recycled row before the new
        // contact icon is applied.
        imgIcon.setBackgroundResource(0);
        imgIcon.setImageBitmap(null);
        imgIcon.setImageDrawable(null);
        imgIcon.setTag(null);

        if (item != null) {
            ViewUtils.setMyContactIcon(parent.getContext(), item, imgIcon);

            txtTitle.setText(item.getName());

            // The selection marker is drawn to the right of the summary, selecton if the id is in
            // the list and selectoff otherwise.
            if (enableSelection) {
                txtSummary.setVisibility(View.VISIBLE);
                if (selectList.contains(item.getId())) {
                    txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecton, 0);
                } else {
                    txtSummary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selectoff, 0);
                }
            }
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
        final AddressBookGroup<LiteMyContact> group = getGroup(groupPosition);

        // When groups are hidden the header text is gone. Otherwise it shows the display name with
        // the child count, formatted by common_item_with_count.
        if (isHideGroup()) {
            txtTitle.setVisibility(View.GONE);
        } else {
            final int size = getChildrenCount(groupPosition);
            txtTitle.setText(parent.getContext().getString(R.string.common_item_with_count, group.getDispName(), size));
            txtTitle.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    @Override
    public boolean enableIndexBar() {
        // The index bar is always on, unlike the company book, where it depends on the mode.
        return true;
    }

    public void setEnableSelection(boolean enableSelection) {
        this.enableSelection = enableSelection;
    }

    public void setSelectList(List<Long> selectList) {
        this.selectList = selectList;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // Every group's expansion state goes to the same my-address-book preference list, added on
        // expand and removed on collapse, after the superclass has handled the event.
        if (isEnableExapndSave()) {
            AddressBookGroup<LiteMyContact> group = getGroup(groupPosition);
            PreferencesUtil.removeFromMyAddressBookExpandList(mCtx, group.getId());
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        if (isEnableExapndSave()) {
            AddressBookGroup<LiteMyContact> group = getGroup(groupPosition);
            PreferencesUtil.addToMyAddressBookExpandList(mCtx, group.getId());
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
