/*
 * Binds SettingItem rows: each row shows a title and a summary. The item's tag is stored on the
 * title view and also serves as the row id.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.SettingItem;

import org.apache.commons.lang3.StringUtils;

public class SettingsAdapter extends BaseListAdapter<SettingItem> {

    public SettingsAdapter(int layoutResource) {
        super(layoutResource);
    }

    @Override
    public void setView(View v, Context context, int position) {
        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        final TextView txtSummary = (TextView) v.findViewById(R.id.txtSummary);
        final SettingItem item = getItem(position);
        final String title = item.getTitle();
        final String summary = item.getSummary();

        txtTitle.setText(title);
        // The tag also backs getItemId, so a click handler can identify the setting from either
        // the view or the id.
        txtTitle.setTag(item.getTag());

        // A summary that is null, empty or only whitespace clears the text, so a recycled row does
        // not keep an earlier summary.
        if (StringUtils.isNotBlank(summary)) {
            txtSummary.setText(summary);
        } else {
            txtSummary.setText("");
        }
    }

    @Override
    public long getItemId(int position) {
        // The id follows the item's tag, not its position, so reordering the items keeps their
        // ids.
        return getItem(position).getTag();
    }
}
