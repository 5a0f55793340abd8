/*
 * Shows account settings as a list of up to two rows: the login ID and, unless the auth option is
 * AD_ONLY, a change-password row. Row positions double as row kinds through the Item constants, so
 * the click handler and the adapter's binder both dispatch on position. Tapping the password row
 * opens a change-password dialog whose buttons share one PasswordOnClickListener; a valid,
 * matching entry is sent through the web agent's changePassword. Event bus messages rebuild the
 * rows or close the dialog, and the dialog is also closed before state is saved and on destroy.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.BaseListAdapter;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.bean.SettingItem;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountActivity extends UCBaseActivity  implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView mListView;
    private ExSettingsAdapter mAdapter;
    /**
     * The open change-password dialog or null; the listener reads its input fields from it, and
     * every dismissal path clears it.
     */
    private Dialog mPasswordDialog;
    /**
     * Created on the first password-row tap and reused for every later dialog; cleared in
     * onDestroy.
     */
    private PasswordOnClickListener mClickListener;

    @Override
    public void onClick(View v) {}

    /**
     * Positions in the list built by initialItem: the login ID row is always first, so the
     * password row, when present, sits at 1.
     */
    private static class Item {
        final static int UCACCOUNTNAME = 0;
        final static int UCACCOUNTPASSWORD = 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        switch (position) {

            // Reached only when the password row exists; with AD_ONLY there is a single row and
            // position 1 never occurs.
            case Item.UCACCOUNTPASSWORD: {
                if (mClickListener == null) {
                    mClickListener = new PasswordOnClickListener();
                }
                // Replaces any earlier reference, so only the newest dialog is tracked.
                mPasswordDialog = ViewUtils.showPromoteChangePasswordDialog(this, mClickListener);
                break;
            }
            case Item.UCACCOUNTNAME:
                break;
            default:
                break;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The dialog is dropped instead of kept across recreation; the user reopens it from the
        // row afterwards.
        if (mPasswordDialog != null) {
            mPasswordDialog.dismiss();
            mPasswordDialog = null;
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {

        if (mPasswordDialog != null) {
            mPasswordDialog.dismiss();
            mPasswordDialog = null;
        }
        mClickListener = null;
        super.onDestroy();
    }

    private class PasswordOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            EditText retypepassword;
            if (id == R.id.positivebtn) {
                if (mPasswordDialog != null) {
                    final EditText passwordView = mPasswordDialog.findViewById(R.id.password);
                    retypepassword = mPasswordDialog.findViewById(R.id.retypepassword);

                    final String password = passwordView.getEditableText().toString();
                    final String repassword = retypepassword.getEditableText().toString();
                    // Only a password accepted by isPwdValid goes on to the match check; otherwise
                    // nothing more happens in this click.
                    if (ViewUtils.isPwdValid(mPasswordDialog.getContext(), password, passwordView)) {
                        // Check retype password
                        if (!password.equals(repassword)) {
                            // On mismatch the error goes on the retype field, focus moves there
                            // and the dialog stays open for correction.
                            retypepassword.setError(mPasswordDialog.getContext().getText(R.string.pw_validation_pw_not_match));
                            retypepassword.requestFocus();
                            return;
                        }
                        // The dialog is not closed here; it stays open until onMessage gets tag
                        // 5002 or the user presses the negative button.
                        getWebAgent().changePassword(password);
                    }
                }
            } else if (id == R.id.negativebtn) {
                if (mPasswordDialog != null) {
                    mPasswordDialog.dismiss();
                    mPasswordDialog = null;
                }
            }

        }
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.view_listview;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {

        // Tags 1017, 1018 and 5004 rebuild the rows from preferences, 5002 closes the password
        // dialog, and any other tag is ignored.
        switch (event.getTag()) {
            case 1017:
            case 1018:
            case 5004:
                initialItem();
                break;
            case 5002:
                if (mPasswordDialog != null) {
                    mPasswordDialog.dismiss();
                    mPasswordDialog = null;
                }
                break;
        }
    }


    @Override
    public void initialView(Bundle savedInstanceState) {

        initialGlobalView();

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new ExSettingsAdapter(R.layout.adapter_item_setting_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        initialItem();
    }

    private void initialItem() {

        // Rebuilt from scratch on every call, so a changed login ID or auth option updates both
        // the row count and the titles.
        final List<SettingItem> settingItems = new ArrayList<>();
        {
            SettingItem settingItem = new SettingItem();
            settingItem.setTitle(PreferencesUtil.getLoginID(this));
            settingItems.add(settingItem);
        }

        if (PreferencesUtil.getAuthOption(this) != AuthOption.AD_ONLY) {
            SettingItem settingItem = new SettingItem();
            // The password row's binder shows fixed text and does not read this item's title.
            settingItem.setTitle(PreferencesUtil.getLoginPWD(this));
            settingItems.add(settingItem);
        }


        mAdapter.setContent(settingItems);
        mAdapter.notifyDataSetChanged();
    }

    private void initialGlobalView() {
        final TitleBarController titleBar = getTitleBarController();

        titleBar.reset();
        titleBar.enableNaviBackGroup(v -> finish());
        titleBar.enableMainTitle(R.string.fun_title_myaccount_setting);
        getSearchBarController().showSearch(false);
    }

    private static class ExSettingsAdapter extends BaseListAdapter<SettingItem> {

        public ExSettingsAdapter(int layout) {
            super(layout);
        }

        @Override
        public void setView(View v, Context context, int position) {

            // Applied to every row before the kind-specific binding, keyed by position.
            super.setRoundCornerBackground(v, position);

            switch (position) {
                case Item.UCACCOUNTNAME:
                    final SettingItem settingItem = getItem(position);
                    bindAccountNameView(v, settingItem);
                    break;
                case Item.UCACCOUNTPASSWORD:
                    bindAccountPasswordView(v);
                    break;
                default:
                    break;
            }

        }

        private void bindAccountNameView(View v, SettingItem item) {
            final TextView title = (TextView) v.findViewById(R.id.txtTitle);
            final TextView summary = (TextView) v.findViewById(R.id.txtSummary);

            title.setText(R.string.fun_title_myaccount_setting);
            summary.setText(item.getTitle());
            summary.setVisibility(View.VISIBLE);
            // Removes the arrow a recycled view may still carry from being bound as the password
            // row.
            summary.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        private void bindAccountPasswordView(View v) {
            final TextView title = (TextView) v.findViewById(R.id.txtTitle);
            final TextView summary = (TextView) v.findViewById(R.id.txtSummary);

            title.setText(R.string.fun_title_change_password);
            summary.setText("");
            // Adds the right-side arrow; the name row's binder clears it again, which matters when
            // views are recycled between the two rows.
            summary.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        }
    }
}
