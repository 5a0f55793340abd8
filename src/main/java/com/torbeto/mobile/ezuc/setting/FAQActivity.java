/*
 * Shows a fixed FAQ as an expandable list. initialView reads two parallel string arrays, fills
 * each entry with values known only at runtime (app name, the user's outbound prefix name and
 * prefix, a tab title), and pairs them by index so group i expands to the single answer at child
 * i. It also pins the expand indicator near the right edge and then hands both lists to
 * FAQAdapter, which serves them to the list view by position.
 */
package com.torbeto.mobile.ezuc.setting;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends UCBaseActivity implements View.OnClickListener {

    private ExpandableListView mListView;
    private FAQAdapter mAdapter;

    @Override
    public void onClick(View v) {

    }

    @Override
    public int getViewLayoutId() {
        return R.layout.view_faq;
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        initialGlobalView();

        mListView = (ExpandableListView) findViewById(R.id.listview);
        mAdapter = new FAQAdapter();

        String[] gTitle = getResources().getStringArray(R.array.faq_group);

        List<String> group = new ArrayList<>();
        List<List<String>> child = new ArrayList<>();

        for(String g: gTitle){
            // Each question is a format string filled with the app name; an entry without a
            // placeholder passes through unchanged because extra format arguments are ignored.
            group.add(String.format(g,getString(R.string.app_name)));

        }

        String[] cTitle = getResources().getStringArray(R.array.faq_child);

        LiteOutboundPrefix prefixBean = ContactManager.getMySelfOutboundPrefix(this);
        String prefix =  OutboundPrefixManager.getOutboundPrefix(this);

        for(String c: cTitle){
            List<String> value = new ArrayList<>();
            // Every answer gets the same four arguments in this order: app name, prefix name or an
            // empty string when no prefix is found, the tab title and the outbound prefix. Each
            // answer is wrapped in its own one-item list, so each group has exactly one child.
            value.add(String.format(c,getString(R.string.app_name), (prefixBean != null) ? prefixBean.getName() : "", getString(R.string.tab_uclist), prefix));
            child.add(value);

        }

        mListView.setAdapter(mAdapter);

        // find max indicator position
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Full display width, so the bounds below assume the list spans the whole screen.
        final int width = metrics.widthPixels;
        final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_fold);

        // The indicator spans the drawable's width and ends the margin dimension away from the
        // right edge. Example: width 1080 px, margin 48 px and drawable 72 px give from 960 and to
        // 1032; with no drawable the span is empty.
        int from = width - getResources().getDimensionPixelSize(R.dimen.voicemail_indicator_right)- ((drawable != null) ? drawable.getIntrinsicWidth() : 0);
        int to = width - getResources().getDimensionPixelSize(R.dimen.voicemail_indicator_right);
        mListView.setIndicatorBoundsRelative(from, to);

        mAdapter.setContent(group,child);
    }

    private void initialGlobalView() {
        final TitleBarController titleBar = getTitleBarController();
        titleBar.reset();
        titleBar.enableNaviBackGroup(v -> finish());
        titleBar.enableMainTitle(R.string.fun_title_faq);
        getSearchBarController().showSearch(false);
    }

    private static class FAQAdapter extends BaseExpandableListAdapter {

        private final List<List<String>> mChild = new ArrayList<>();
        private final List<String> mGroup = new ArrayList<>();

        public FAQAdapter() {
        }

        /**
         * Appends instead of replacing, so a second call duplicates every entry; null lists are
         * skipped. Groups and answers must stay index-aligned.
         */
        public void setContent(List<String> group, List<List<String>> child) {

            if (child != null) {
                mChild.addAll(child);
            }

            if (group != null) {
                mGroup.addAll(group);
            }
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            // Out-of-range positions give null, which the child view shows as empty text.
            if (groupPosition < mChild.size()) {
                List<String> list = mChild.get(groupPosition);
                if (list != null && childPosition < list.size()) {
                    return list.get(childPosition);
                }
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every ID is 0; hasStableIds returns false so the list does not rely on them.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            // A view is inflated only when none is offered for recycling; a recycled view is
            // refilled below with the current text.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.adapter_faq_child, null);
            }

            final TextView txtSummary = (TextView) convertView.findViewById(R.id.txtSummary);

            txtSummary.setText(getChild(groupPosition, childPosition));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group index past the end of the answer lists reports no children.
            if (groupPosition < mChild.size()) {
                return mChild.get(groupPosition).size();
            }
            return 0;
        }

        @Override
        public String getGroup(int groupPosition) {

            if (groupPosition < mGroup.size()) {
                return mGroup.get(groupPosition);
            }

            return null;
        }

        @Override
        public int getGroupCount() {
            return mGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.adapter_faq_header, null);
            }

            final TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

            txtTitle.setText(getGroup(groupPosition));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

}
