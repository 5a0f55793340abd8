/*
 * Builds the settings tab: three short lists (account, server, other) shown inside one scroll
 * view, plus a sign-out button with tap and long-press dialogs. getDataSource rebuilds the row
 * maps that the three adapters share. It runs at view creation, on every resume and on certain bus
 * events. Each list's click listener maps row positions back to screens, so the row order in
 * getDataSource and the switch cases must stay aligned. The bus subscription lives only between
 * onResume and onPause. Each list view is sized to its full content once in onCreateView, because
 * the rows sit inside the outer ScrollView.
 */
package com.torbeto.mobile.ezuc.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.AboutListAdapter;
import com.torbeto.mobile.ezuc.adapter.AccountListAdapter;
import com.torbeto.mobile.ezuc.bean.LoginDeviceItem;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.VersionCheckUtils;
import com.torbeto.mobile.view.DialogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentSetting extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Row data shared by reference with the adapters built in onCreateView. It is cleared and
     * refilled in place, never replaced, so the adapters see the current rows after
     * notifyDataSetChanged. Each map uses the keys "txtTitle" and "txtSummary".
     */
    private final List<HashMap<String, String>> map_account_list = new Vector<HashMap<String, String>>();
    private final List<HashMap<String, String>> map_host_list = new Vector<HashMap<String, String>>();
    private final List<HashMap<String, String>> map_others_list = new Vector<HashMap<String, String>>();
    private AccountListAdapter adapterAccount;
    private SimpleAdapter adapterHost;
    private AboutListAdapter adapterOthers;
    private String mVersion;
    /**
     * Tracked so each sign-out dialog can be dismissed before a new one opens and when the view is
     * destroyed.
     */
    private Dialog mExitDialog;
    private Dialog mExitCleanDialog;
    private ListView accountListView;
    private ListView hostListView;
    private ListView othersListView;
    private Button sign_out_button;
    /**
     * Set by initialGlobalView and used by updateTitle; it stays null when the host is not a
     * UCBaseActivity.
     */
    private TextView mTitleView;
    private ScrollView mScrollView;

    /**
     * Resets the shared title bar, shows the tab title and hides search; it does nothing unless
     * the host activity is a UCBaseActivity.
     */
    private void initialGlobalView() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }

        UCBaseActivity mainActivity = (UCBaseActivity) activity;
        TitleBarController titleBar = mainActivity.getTitleBarController();
        titleBar.reset();

        mTitleView = titleBar.enableMainTitle(R.string.tab_more);
        mainActivity.getSearchBarController().showSearch(false);
    }

    /**
     * Resets the host's title, search and status bars so no state from another screen carries
     * over; it does nothing for other host types.
     */
    private void clearGlobalView() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof UCBaseActivity)) {
            return;
        }
        UCBaseActivity mainActivity = (UCBaseActivity) activity;

        mainActivity.getTitleBarController().reset();
        mainActivity.getSearchBarController().reset();
        mainActivity.getStatusBarController().reset();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting,
                container, false);

        // Read before getDataSource because the About row shows this version as its summary.
        mVersion = getVersionInfo();

        // Clears first and then sets up, so the title bar ends in this tab's state.
        clearGlobalView();
        initialGlobalView();
        // Fills the row lists before the adapters are created and before setListViewHeight
        // measures them.
        getDataSource();

        mScrollView = (ScrollView) root.findViewById(R.id.settingScroll);

        // ------- create account list -------
        adapterAccount = new AccountListAdapter(
                getActivity(),
                map_account_list,
                R.layout.adapter_item_setting_list,
                new String[]{"txtTitle", "txtSummary"},
                new int[]{R.id.txtTitle, R.id.txtSummary});

        accountListView = (ListView) root.findViewById(R.id.setting_list_account);
        accountListView.setAdapter(adapterAccount);
        accountListView.setOnItemClickListener(new OnAccountItemListSelectedListener());

        // ------- create host list -------
        adapterHost = new SimpleAdapter(
                getActivity(),
                map_host_list,
                R.layout.adapter_item_setting_list,
                new String[]{"txtTitle", "txtSummary"},
                new int[]{R.id.txtTitle, R.id.txtSummary});

        hostListView = (ListView) root.findViewById(R.id.setting_list_host);
        hostListView.setAdapter(adapterHost);
        hostListView.setOnItemClickListener(new OnHostItemListSelectedListener());

        // ------- create others list -------
        adapterOthers = new AboutListAdapter(
                getActivity(),
                map_others_list,
                R.layout.adapter_item_setting_list,
                new String[]{"txtTitle", "txtSummary"},
                new int[]{R.id.txtTitle, R.id.txtSummary});

        othersListView = (ListView) root.findViewById(R.id.setting_list_others);
        othersListView.setAdapter(adapterOthers);
        othersListView.setOnItemClickListener(new OnOthersItemListSelectedListener());


        // ------- create logout button -------
        sign_out_button = (Button) root.findViewById(R.id.sign_out_button);
        sign_out_button.setOnClickListener(v -> {
            showExitDialog();
        });
        // Returning true consumes the long press, so the tap handler does not also fire.
        sign_out_button.setOnLongClickListener(v -> {
            showExitWithCleanDialog();
            return true;
        });

        // getDataSource always produces 4 account rows, 2 host rows and 2 other rows, so the
        // heights measured here stay valid when the rows are rebuilt later.
        setListViewHeight(accountListView, adapterAccount);
        setListViewHeight(hostListView, adapterHost);
        setListViewHeight(othersListView, adapterOthers);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Both open sign-out dialogs are dismissed before the view goes away.
        adapterAccount.onDestroy();
        closeExitDialog();
        closeExitCleanDialog();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the fragment gets events only while it is
        // resumed. greenrobot EventBus throws if the same subscriber registers twice, so the two
        // calls must stay paired.
        EventBus.getDefault().register(this);
        // Rebuilds the rows so the login ID, device count, unread voicemail count and server entry
        // reflect changes made on other screens.
        getDataSource();
        adapterAccount.notifyDataSetChanged();
        adapterHost.notifyDataSetChanged();
        adapterOthers.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so adapters and the title view can be touched directly. Tags 1017,
     * 1018 and 2006 rebuild the rows and redraw the account and other lists. Tags 2011 and 2012
     * switch the tab title. Tag 2016 only redraws the account rows without rebuilding them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        int tag = message.getTag();
        if (tag == 1017 ||
                tag == 1018 ||
                tag == 2006) {

            getDataSource();
            adapterAccount.notifyDataSetChanged();
            adapterOthers.notifyDataSetChanged();

        } else if (tag == 2012) {

            updateTitle(R.string.tab_more);

        } else if (tag == 2011) {

            updateTitle(R.string.common_download_data);

        } else if (tag == 2016) {

            adapterAccount.notifyDataSetChanged();

        }
    }

    /**
     * mTitleView was set in initialGlobalView under the same host-type check.
     */
    private void updateTitle(int resId) {
        if (!(getActivity() instanceof UCBaseActivity)) {
            return;
        }
        mTitleView.setText(resId);
    }

    /**
     * Clears and refills all three row lists in a fixed order that the click listeners rely on.
     * The account rows are personal info, account setting, login devices and voicemail; the host
     * rows are server info and advanced; the other rows are FAQ and About.
     */
    public void getDataSource() {
        map_account_list.clear();
        map_host_list.clear();
        map_others_list.clear();

        // ------- create account list -------
        HashMap<String, String> map_account_personal = new HashMap<String, String>(2);
        map_account_personal.put("txtTitle", getString(R.string.setting_label_personal_info));
        map_account_personal.put("txtSummary", "");
        map_account_list.add(map_account_personal);

        HashMap<String, String> map_account_setting = new HashMap<String, String>(2);
        map_account_setting.put("txtTitle", getString(R.string.fun_title_myaccount_setting));
        String my_account = PreferencesUtil.getLoginID(getActivity());
        map_account_setting.put("txtSummary", my_account);
        map_account_list.add(map_account_setting);

        List<LoginDeviceItem> list = DeviceManager.getLoginDeviceItemList(getActivity());

        // The title switches to the plural form at two or more devices, and the summary is the
        // count, or empty when there are none. For example, 3 devices give the multi title and
        // "3", 1 gives the single title and "1", and 0 gives the single title and "".
        HashMap<String, String> map_login_device = new HashMap<String, String>(2);
        if (list.size() >= 2) {
            map_login_device.put("txtTitle", getString(R.string.fun_title_login_device_multi));
        } else {
            map_login_device.put("txtTitle", getString(R.string.fun_title_login_device_single));
        }
        if (!list.isEmpty()) {
            map_login_device.put("txtSummary", String.valueOf(list.size()));
        } else {
            map_login_device.put("txtSummary", "");
        }
        map_account_list.add(map_login_device);

        int unread_count = UCDBVoiceMsg.getVoiceUnreadCount(getActivity());
        HashMap<String, String> map_account_voicemail = new HashMap<String, String>(2);
        map_account_voicemail.put("txtTitle", getString(R.string.fun_title_voicemail_recording));
        // With 5 unread messages the summary is the unread label, a space, then "5"; zero or fewer
        // leaves it empty.
        if (unread_count > 0) {
            map_account_voicemail.put("txtSummary", getString(R.string.chat_title_msg_unread) + " " + unread_count);
        } else {
            map_account_voicemail.put("txtSummary", "");
        }
        map_account_list.add(map_account_voicemail);

        // ------- create host list -------
        HashMap<String, String> map_host_info = new HashMap<String, String>(2);
        map_host_info.put("txtTitle", getString(R.string.fun_title_server_info));
        // In enterprise-number mode, compared ignoring case, the server row shows the enterprise
        // number; otherwise it shows the enterprise IP.
        if ("MODE_ENT_NO".equalsIgnoreCase(PreferencesUtil.getEnterpriseNoMode(getActivity()))) {
            map_host_info.put("txtSummary", PreferencesUtil.getEnterpriseNo(getActivity()));
        } else {
            map_host_info.put("txtSummary", PreferencesUtil.getEnterpriseIp(getActivity()));
        }
        map_host_list.add(map_host_info);

        // Only a title key is put, so this row gets no summary value from its map.
        HashMap<String, String> map_host_advanced = new HashMap<String, String>(1);
        map_host_advanced.put("txtTitle", getString(R.string.fun_title_advanced_setting));
        map_host_list.add(map_host_advanced);

        // ------- create others list -------
        HashMap<String, String> map_others_faq = new HashMap<String, String>(2);
        map_others_faq.put("txtTitle", getString(R.string.fun_title_faq));
        map_others_faq.put("txtSummary", "");
        map_others_list.add(map_others_faq);

        HashMap<String, String> map_others_about = new HashMap<String, String>(2);
        map_others_about.put("txtTitle", getString(R.string.fun_title_about));
        map_others_about.put("txtSummary", mVersion);
        map_others_list.add(map_others_about);

    }

    /**
     * Maps positions in the other list to the FAQ and About screens, matching the order built in
     * getDataSource.
     */
    class OnOthersItemListSelectedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    // to faq page
                    startActivity(FAQActivity.class);
                    break;

                case 1:
                    // to about page
                    startActivity(AboutActivity.class);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Positions in the host list: 0 opens connection settings for the server row, and 1 opens the
     * advanced settings.
     */
    class OnHostItemListSelectedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    // to connection page
                    startActivity(SettingConnectionActivity.class);
                    break;

                case 1:
                    // to advanced page
                    startActivity(AdvanceSettingsActivity.class);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Positions follow the four account rows. Position 0 opens the contact info for the user's own
     * JID through AppUtils rather than through the local startActivity helper.
     */
    class OnAccountItemListSelectedListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    // to personal info page
                    AppUtils.startContactInfo(getActivity(), PreferencesUtil.getUserJid(getActivity()));
                    break;

                case 1:
                    // to myaccount settings page
                    startActivity(AccountActivity.class);
                    break;

                case 2:
                    // to login device page
                    startActivity(LoginDeviceActivity.class);
                    break;

                case 3:
                    // to voicemail setting page
                    startActivity(VoicemailRecordingActivity.class);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Overloads the Fragment method for an explicit class target and adds a slide-in-from-right
     * transition.
     */
    private void startActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }


    /**
     * Returns "NA" when the fragment is not attached, so the About summary is never built from a
     * null activity.
     */
    private String getVersionInfo() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return "NA";
        }
        return VersionCheckUtils.getVersionInfo(activity).getVersionName();
    }

    /**
     * Row positions in the sign-out dialog lists; the string arrays logout_type and
     * logout_clean_type must list their items in this order.
     */
    private static class LogoutIndex {
        private static final int LOGOUTANDCLOSE = 0;
        private static final int LOGOUT = 1;
        private static final int CANCEL = 2;
    }

    /**
     * Dismisses any earlier instance first so only one plain sign-out dialog is tracked; passing
     * this makes the fragment's onItemClick handle the picks.
     */
    private void showExitDialog() {
        closeExitDialog();
        String[] arr = getResources().getStringArray(R.array.logout_type);
        final List<String> mItems = Arrays.asList(arr);
        String title = getString(R.string.login_confirm_exit, getString(R.string.app_name));
        mExitDialog = DialogUtil.createSimpleListViewDialog(getActivity(), title, mItems, this);
    }


    private void showExitWithCleanDialog() {
        closeExitCleanDialog();
        String[] arr = getResources().getStringArray(R.array.logout_clean_type);
        final List<String> mItems = Arrays.asList(arr);
        String title = getString(R.string.login_confirm_exit, getString(R.string.app_name));
        mExitCleanDialog = DialogUtil.createSimpleListViewDialog(getActivity(), title, mItems,
                (parent, view, pos, id) -> {
                    closeExitCleanDialog();

                    switch (pos) {
                        case LogoutIndex.LOGOUTANDCLOSE:
                            getWebAgent().logout(2002);
                            break;
                        case LogoutIndex.LOGOUT:
                            getWebAgent().logout(2001);
                            break;
                        case LogoutIndex.CANCEL:
                            getWebAgent().logout(2003);
                            break;
                    }
                }
        );
    }

    /**
     * Dismisses the dialog and clears the reference; does nothing when no dialog is open.
     */
    private void closeExitDialog() {
        if (mExitDialog != null) {
            mExitDialog.dismiss();
            mExitDialog = null;
        }
    }

    private void closeExitCleanDialog() {
        if (mExitCleanDialog != null) {
            mExitCleanDialog.dismiss();
            mExitCleanDialog = null;
        }
    }

    /***
     * Method for Setting the Height of the ListView dynamically.
     ****/
    private void setListViewHeight(ListView listView, ListAdapter adapter) {

        // Sums each row's height measured with an unspecified spec, then adds one divider between
        // each pair of rows. For example, 4 rows of 56 px with a 1 px divider give 224 + 3 = 227
        // px. This lets the list show all its rows inside the outer ScrollView without scrolling
        // itself.
        int totalHeight = 0;
        int listAdapterCount = adapter.getCount();
        for (int i = 0; i < listAdapterCount; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapterCount - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Receives picks from the plain sign-out dialog. The dialog is closed before logout starts,
     * and Cancel only closes it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case LogoutIndex.LOGOUTANDCLOSE:
                closeExitDialog();
                getWebAgent().logout(2002);
                break;
            case LogoutIndex.LOGOUT:
                closeExitDialog();
                getWebAgent().logout(2001);
                break;
            case LogoutIndex.CANCEL:
                closeExitDialog();
                break;
        }
    }

    /**
     * Does nothing before the view has been created.
     */
    public void scrollToTop() {
        if (mScrollView != null) {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }
}
