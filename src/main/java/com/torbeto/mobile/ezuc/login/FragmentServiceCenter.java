/*
 * Shows a contact page with a link to the website and one tappable row per office; tapping a row
 * opens the phone dialer with that office's number. prepareDataSet pairs office_list titles with
 * office_value numbers by index. addView inflates a row for each pair, stores the number as the
 * row's tag and picks a rounded background from the row's position. onClick routes by view id: the
 * summary view opens the website, and any other view with a non-blank String tag opens the dialer.
 */
package com.torbeto.mobile.ezuc.login;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class FragmentServiceCenter extends BaseFragment implements View.OnClickListener {

    private com.torbeto.mobile.ezuc.util.TitleBarController mTitleBarController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_servicecenter, container, false);
        View txtSummary = view.findViewById(R.id.txtSummary);
        LinearLayout group = view.findViewById(R.id.contentpanel);

        mTitleBarController = new TitleBarController(view);
        mTitleBarController.enableNaviBackGroup(v -> onBackClicked());
        mTitleBarController.enableMainTitle(R.string.login_fun_contact_us_no_underline);

        prepareDataSet(group);
        txtSummary.setOnClickListener(this);

        return view;
    }

    private void onBackClicked() {
        FragmentActivity activity = getActivity();
        activity.getSupportFragmentManager().popBackStack();
    }

    private void prepareDataSet(LinearLayout group) {
        String[] tmp = getResources().getStringArray(R.array.office_list);
        String[] res = getResources().getStringArray(R.array.office_value);
        // The two arrays are parallel, so both must be non-empty and the same length; otherwise no
        // rows are added instead of pairing titles with the wrong numbers.
        if (tmp.length > 0 && tmp.length == res.length) {
            for (int i = 0, len = tmp.length; i < len; i++) {
                addView(group, i, len, tmp[i], res[i]);
            }
        }
    }

    private void addView(LinearLayout group, int position, int totalCount, String title, String number) {

        Context context = getContext();
        if (context == null) return;

        View item = View.inflate(getActivity(), R.layout.view_office, null);
        TextView txt_title = item.findViewById(R.id.txtTitle);
        TextView txt_number = item.findViewById(R.id.txtSummary);
        item.setOnClickListener(this);
        // The number is stored as the row's tag so onClick can dial it without looking anything
        // up.
        item.setTag(number);

        // With three offices, positions 0, 1 and 2 get the top, middle and bottom backgrounds,
        // while a single office gets all corners rounded, so the rows read as one rounded block.
        if (totalCount == 1) {
            item.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_rounded_corner));
        } else if (position == 0) {
            item.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_rounded_corner_top));
        } else if (position == totalCount-1) {
            item.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_rounded_corner_bottom));
        } else {
            item.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_rounded_corner_middle));
        }

        txt_title.setText(title);
        txt_number.setText(number);
        group.addView(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.txtSummary) {
            Context context = getContext();
            if (context == null) return;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.officialwebsite)));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                startActivity(intent);
            } else {
                ToastUtil.show(context, getString(R.string.setting_warning_no_browser_app_found), 0);
            }
        } else {
            // Office rows land here; a view whose tag is not a String, or whose number is blank,
            // is ignored.
            Object tag = v.getTag();
            if (tag instanceof String) {
                String phoneNo = (String) tag;
                if (StringUtils.isNotBlank(phoneNo)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call itself.
                    intent.setData(Uri.parse("tel:" + phoneNo));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // No dialer app on this device; nothing to open.
                    }
                }
            }
        }
    }
}
