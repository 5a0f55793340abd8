/*
 * Binds each site row to a stack of that site's outbound prefixes, shown as checkable text views
 * that are rebuilt on every bind. setView reads the prefix list and the user's own prefix for the
 * site, then checks the matching entry. The adapter itself is the click listener of every entry.
 * onClick moves the check mark within the clicked entry's stack and passes the chosen prefix id to
 * WebAgent.updateOutboundPrefix; the next bind sets the check again from the stored own prefix.
 */
package com.torbeto.mobile.ezuc.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.util.List;
import java.util.Objects;

public class OutboundPrefixGroupAdapter extends BaseListAdapter<LiteSite> implements View.OnClickListener {
    public OutboundPrefixGroupAdapter(int viewResource) {
        super(viewResource);
    }

    @Override
    public void setView(View relatedView, Context context, int position) {
        LiteSite site = getItem(position);
        TextView txt_area_name = relatedView.findViewById(R.id.pbx_area_label);
        txt_area_name.setText(context.getString(R.string.fun_title_pbx_area_single_with_name, site.getName()));
        LinearLayout outlayout = relatedView.findViewById(R.id.outlayout);
        // Rows are recycled, so entries left from a previous site are removed before rebuilding.
        outlayout.removeAllViews();
        List<LiteOutboundPrefix> tempOutboundPrefixList = UCDBSite.getOutboundPrefixList(context, site.getId());
        LiteOutboundPrefix outboundPrefix = ContactManager.getMySelfOutboundPrefix(context, site.getId());
        // A null list yields no entries, because the null check sits in the loop condition.
        for (int i = 0;tempOutboundPrefixList!= null && i < tempOutboundPrefixList.size(); i++) {
            LiteOutboundPrefix prefix = tempOutboundPrefixList.get(i);
            Log.i("OutboundPrefixGroupAdapter", "outboundPrefix:" + prefix.getName());
            TextView textView = (TextView) View.inflate(context, R.layout.view_advance_outbound_prefix_setting_textview_template, null);
            // onClick reads this tag back as a Long to report the selection.
            textView.setTag(prefix.getId());
            setTextViewStyle(context, textView);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);

            // The background depends on position: a single entry gets full rounding; otherwise the
            // first gets top, the last bottom and the rest middle, so 3 entries give top, middle,
            // bottom.
            if (tempOutboundPrefixList.size() == 1) {
                textView.setBackgroundResource(R.drawable.selector_rounded_corner);
            } else if (i == 0) {
                textView.setBackgroundResource(R.drawable.selector_rounded_corner_top);
            } else if (i == tempOutboundPrefixList.size() - 1) {
                textView.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
            } else {
                textView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
            }
            textView.setText(prefix.getName());
            textView.setOnClickListener(this);
            outlayout.addView(textView);
            // Entries start unchecked, and only the one whose id equals the own prefix id is
            // checked; requireNonNull throws if a site with entries has no own prefix.
            if (Objects.requireNonNull(outboundPrefix).getId().longValue() == prefix.getId().longValue()) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
            }
        }
    }

    private void setTextViewStyle(Context context, TextView mTextView) {
        // Entry height and the equal padding on all sides come from dimension resources converted
        // to pixels by getPx.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPx(context, R.dimen.notification_settings_itemheight));
        mTextView.setLayoutParams(lp);
        mTextView.setGravity(Gravity.CENTER_VERTICAL);
        mTextView.setPadding(getPx(context, R.dimen.voicemail_text_padding),getPx(context, R.dimen.voicemail_text_padding),getPx(context, R.dimen.voicemail_text_padding),getPx(context, R.dimen.voicemail_text_padding));
        mTextView.setTextColor(ContextCompat.getColor(context, R.color.Black));
    }

    private int getPx(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    @Override
    public void onClick(View v) {
        Log.i("Fragment_Advance_TransferSetting_Detail", "onClick");

        // Unchecks every TextView sibling in the same stack before checking the clicked one, so
        // only one entry per site shows as checked.
        LinearLayout parent = (LinearLayout)v.getParent();
        for (int i=0;i<parent.getChildCount();i++) {
            final View childAt = parent.getChildAt(i);
            if (childAt instanceof TextView) {
                TextView childAtTextView = (TextView) childAt;
                childAtTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);
            }
        }
        ((TextView)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
        Long id = (Long) v.getTag();
        // Only the prefix id is sent; the site is not passed along.
        WebAgent.getInstance(v.getContext()).updateOutboundPrefix(id);
    }

    @Override
    protected void setRoundCornerBackground(View relatedView, int style) {
    }
}
