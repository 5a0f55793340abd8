/*
 * Shows read-only connection information as an expandable list whose groups are the
 * settings_categories_title strings and whose children are label and value pairs for system info,
 * status, UCRM chat and SIP. setDataSource rebuilds all four groups from PreferencesUtil, the
 * agents' static flags and the stored site list JSON, hands them to SettingsAdapter and expands
 * every group. onResume builds once and starts a main-looper Handler that repeats the rebuild
 * every two seconds; onPause removes it, so refreshing runs only while the screen is in front.
 * mHasSite, set once in initialView, picks the SIP label array and whether the site fields are
 * filled.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingConnectionActivity extends UCBaseActivity implements View.OnClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Refresh period for checkStatusTimer, in milliseconds.
     */
    private static final int UPDATEDURATION = 2000;

    /**
     * Placeholder shown for values that are blank or not found.
     */
    private static final String EMPTY_VALUE = "--";

    private ExpandableListView mListView;

    private SettingsAdapter mAdapter;

    // UC Server status
    private Handler mUpdateHandler;

    /**
     * Reposts itself after each rebuild, forming a loop that runs until onPause removes it;
     * mUpdateHandler must already exist, which initialView ensures before onResume posts.
     */
    private final Runnable checkStatusTimer = new Runnable() {

        @Override
        public void run() {
            setDataSource();
            mUpdateHandler.postDelayed(this, UPDATEDURATION);
        }
    };

    /**
     * True only when the site database holds more than one site; set once in initialView.
     */
    private boolean mHasSite;

    /**
     * Each group walks its label array and fills values by index; an index with no case leaves
     * pair null and that label is dropped. The four lists are added in the same order as the
     * category titles: system, status, UCRM chat, SIP.
     */
    private void setDataSource() {
        List<Pair<String, String>> tmpList;
        // 分類標題
        String[] categories = getResources().getStringArray(R.array.settings_categories_title);
        // 每個分類下的資料內容
        List<List<Pair<String, String>>> data = new ArrayList<>(categories.length);

        // begin System
        String[] details = getResources().getStringArray(R.array.settings_detail_systeminfo);

        tmpList = new ArrayList<>(details.length);
        for (int i = 0, len = details.length; i < len; i++) {
            Pair<String, String> pair = null;

            switch (i) {
                case Category_System.CATEGORY_SYSTEM_ENTERPRISE:
                        // A blank enterprise number is shown as "--".
                        String enterprise = PreferencesUtil.getEnterpriseNo(this);
                        if (StringUtils.isNotBlank(enterprise)) {
                            pair = new Pair<>(details[i], enterprise);
                        } else {
                            pair = new Pair<>(details[i], EMPTY_VALUE);
                        }
                    break;
                case Category_System.CATEGORY_SYSTEM_VERSION:
                    String serverVersion = PreferencesUtil.getServerVersion(this);
                    // A null version becomes an empty string rather than "--"; otherwise
                    // UCSERVER_TENANT in it is replaced by UC-TENANT for display.
                    serverVersion = ((null != serverVersion) ? serverVersion.replace("UCSERVER_TENANT", "UC-TENANT") : "");
                    pair = new Pair<>(details[i], serverVersion);
                    break;
            }

            if (pair != null) {
                tmpList.add(pair);
            }
        }

        data.add(tmpList);

        // begin Status
        details = getResources().getStringArray(R.array.settings_detail_status);

        tmpList = new ArrayList<>(details.length);
        for (int i = 0, len = details.length; i < len; i++) {
            Pair<String, String> pair = null;

            switch (i) {
                case Category_STATUS.CATEGORY_SYSTEM_UCRM:
                    pair = new Pair<>(details[i], getUcrmStatusSummary());
                    break;
                case Category_STATUS.CATEGORY_SYSTEM_SIP:
                    String status;
                    boolean hasLicense = PreferencesUtil.hasPhoneCallLicense(this);
                    if (hasLicense) {
                        // With a voice license, only PhoneAgent.isRegistered equal to 2 shows
                        // connected and any other value disconnected; without one, the no-license
                        // message replaces the status.
                        status = getString(PhoneAgent.isRegistered == 2 ? R.string.conn_label_stat_connected : R.string.conn_label_stat_disconnected);
                    } else {
                        status = getString(R.string.permission_no_voice_license); //no voice license
                    }
                    pair = new Pair<>(details[i], status);
                    break;
            }

            if (pair != null) {
                tmpList.add(pair);
            }
        }

        data.add(tmpList);

        // UCRM Chat
        details = getResources().getStringArray(R.array.settings_detail_ucrmchat);
        tmpList = new ArrayList<>(details.length);
        for (int i = 0, len = details.length; i < len; i++) {
            Pair<String, String> pair = null;
            switch(i) {
                case 0:
                    // Host and port come straight from preferences; the login id falls back to
                    // "--" when WEB_LOGIN_ID is unset.
                    pair = new Pair<>(details[i], PreferencesUtil.getUcrmHost(this));
                    break;
                case 1:
                    pair = new Pair<>(details[i], String.valueOf(PreferencesUtil.getUcrmPort(this)));
                    break;
                case 2:
                    pair = new Pair<>(details[i], PreferencesUtil.getString(this, "WEB_LOGIN_ID", EMPTY_VALUE));
                    break;
            }

            if (pair != null) {
                tmpList.add(pair);
            }
        }

        data.add(tmpList);

        // begin SIP
        details = getResources().getStringArray(mHasSite ? R.array.settings_detail_configsip : R.array.settings_detail_configsip_nosite);
        tmpList = new ArrayList<>(details.length);
        // Stored site list as a JSON array string, used both for the joined names and for
        // resolving the selected site.
        String SUMMARY = PreferencesUtil.getSipMyPbxSiteList(this);

        for (int i = 0, len = details.length; i < len; i++) {
            Pair<String, String> pair = null;
            // With more than one site, SITEINFO lists all site names and SITE shows the chosen
            // site's name, or "--" when the stored id is -1; without sites both show "--".
            if (mHasSite) {
                switch (i) {
                    case Category_Config.ADDRESS:
                        pair = new Pair<>(details[i], PreferencesUtil.getSipConnHost(this));
                        break;
                    case Category_Config.PORT:
                        pair = new Pair<>(details[i], String.valueOf(PreferencesUtil.getSipConnPort(this)));
                        break;
                    case Category_Config.USERNAME:
                        pair = new Pair<>(details[i], PreferencesUtil.getString(this, "SIP_USER_NAME", EMPTY_VALUE));
                        break;
                    case Category_Config.SITEINFO:
                        if (StringUtils.isNotBlank(SUMMARY)) {
                            pair = new Pair<>(details[i], getSiteListStr(SUMMARY));
                        } else {
                            pair = new Pair<>(details[i], EMPTY_VALUE);
                        }
                        break;
                    case Category_Config.SITE:
                        long store_siteId = PreferencesUtil.getSipUsePbxSite(this);
                        if (store_siteId != -1) {
                            pair = new Pair<>(details[i], getSiteListStrSelected(SUMMARY, store_siteId));
                        } else {
                            pair = new Pair<>(details[i], EMPTY_VALUE);
                        }
                        break;
                }
            } else {
                switch (i) {
                    case Category_Config.ADDRESS:
                        pair = new Pair<>(details[i], PreferencesUtil.getSipConnHost(this));
                        break;
                    case Category_Config.PORT:
                        pair = new Pair<>(details[i], String.valueOf(PreferencesUtil.getSipConnPort(this)));
                        break;
                    case Category_Config.USERNAME:
                        pair = new Pair<>(details[i], PreferencesUtil.getString(this, "SIP_USER_NAME", EMPTY_VALUE));
                        break;
                    case Category_Config.SITEINFO:
                    case Category_Config.SITE:
                        pair = new Pair<>(details[i], EMPTY_VALUE);
                        break;
                }
            }

            if (pair != null) {
                tmpList.add(pair);
            }
        }

        data.add(tmpList);

        // setContent replaces all groups and notifyDataSetChanged redraws them.
        mAdapter.setContent(categories, data);
        mAdapter.notifyDataSetChanged();

        // Every group is expanded again after each refresh; with onGroupClick consuming clicks,
        // the groups stay open.
        for (int i = 0, len = categories.length; i < len; i++) {
            mListView.expandGroup(i);
        }
    }

    /**
     * Connected when WebAgent.isLogin is set; otherwise disconnected, with any non-blank login
     * failure message appended in parentheses, for example "Disconnected (timeout)".
     */
    private String getUcrmStatusSummary() {
        // UCRM connection
        String status;
        if (WebAgent.isLogin) {
            status = getString(R.string.conn_label_stat_connected);
        } else {
            status = getString(R.string.conn_label_stat_disconnected);
            String summary = getWebAgent().getLogingFailMsg();
            if (null != summary && !summary.trim().isEmpty()) {
                status += " (" + summary + ")";
            }
        }
        return status;
    }

    /**
     * Returns the "name" of the first object whose "id" parses to store_siteId, and "--" when none
     * matches or the JSON cannot be read. For [{"id":"3","name":"A"}] and 3 the result is "A".
     */
    private String getSiteListStrSelected(String content, long store_siteId) {
        try {
            JSONArray siteArray = new JSONArray(content);
            for (int j = 0; j < siteArray.length(); j++) {
                JSONObject temp = siteArray.getJSONObject(j);
                if (temp.has("id")) {
                    String site_id = temp.getString("id");
                    String name = temp.getString("name");
                    long site_id_temp = Long.parseLong(site_id);
                    if (store_siteId == site_id_temp) {
                        return name;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
        }

        return EMPTY_VALUE;
    }

    /**
     * Joins every "name" with the localized comma string; the separator goes before each entry
     * after the first even if that entry has no name, and a JSON error returns what was built so
     * far. [{"name":"A"},{"name":"B"}] gives A, comma, B.
     */
    private String getSiteListStr(String content) {
        String comma = getString(R.string.comma);
        StringBuilder sb = new StringBuilder();

        try {
            JSONArray siteArray = new JSONArray(content);
            for (int j = 0; j < siteArray.length(); j++) {
                if (j != 0) {
                    sb.append(comma);
                }

                JSONObject temp = siteArray.getJSONObject(j);
                if (temp.has("name")) {
                    sb.append(temp.get("name"));
                }
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
        }

        return sb.toString();
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.view_connection;
    }

    /**
     * Removing the callback stops the refresh loop while the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        mUpdateHandler.removeCallbacks(checkStatusTimer);
    }

    /**
     * Builds at once so values appear without waiting, then schedules the first repeat after 2000
     * ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        setDataSource();

        mUpdateHandler.postDelayed(checkStatusTimer, UPDATEDURATION);
    }

    /**
     * Cuts the version name at the first " + " and appends "b", so "1.2 + 45" becomes "1.2b";
     * returns "Unknown" when the package is not found.
     */
    private String getVersion() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            if (version != null && version.contains(" + ")) {
                version = version.substring(0, version.indexOf(" + ")) + "b";
            }

            return version;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);

            return "Unknown";
        }
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        initialGlobalView();

        // More than one site counts as having sites; one or none does not.
        mHasSite = UCDBSite.getAllSites(this).size() > 1;

        mListView = (ExpandableListView) findViewById(R.id.listview);
        mAdapter = new SettingsAdapter();

        mListView.setAdapter(mAdapter);
        // A null indicator removes the default expand arrow from group rows.
        mListView.setGroupIndicator(null);
        mListView.setOnGroupClickListener(this);

        // Created on the main looper so the repeated rebuild runs on the UI thread; must exist
        // before onResume posts to it.
        mUpdateHandler = new Handler(Looper.getMainLooper());
    }

    private void initialGlobalView() {
        TitleBarController tbc = getTitleBarController();
        tbc.reset();
        tbc.enableNaviBackGroup(v -> finish());
        tbc.enableMainTitle(R.string.fun_title_server_info);
        getSearchBarController().showSearch(false);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returning true consumes group clicks, so tapping a title neither collapses nor expands it.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    /**
     * Indexes into settings_detail_systeminfo matched in setDataSource.
     */
    private static final class Category_System {
        private static final int CATEGORY_SYSTEM_ENTERPRISE = 0;
        private static final int CATEGORY_SYSTEM_VERSION = 1;
    }

    /**
     * Indexes into settings_detail_status matched in setDataSource.
     */
    private static final class Category_STATUS {
        private static final int CATEGORY_SYSTEM_UCRM = 0;
        private static final int CATEGORY_SYSTEM_SIP = 1;
    }

    /**
     * Indexes into the SIP label arrays; both the site and no-site arrays are read by these
     * positions.
     */
    private static final class Category_Config {
        private static final int ADDRESS = 0;
        private static final int PORT = 1;
        private static final int USERNAME = 2;
        private static final int SITEINFO = 3;
        private static final int SITE = 4;
    }

    /**
     * Holds category titles and one pair list per group; every id is 0 and hasStableIds is false,
     * so the list does not rely on ids.
     */
    private static class SettingsAdapter extends BaseExpandableListAdapter {

        private final List<List<Pair<String, String>>> mData;

        private String[] mCategories;

        public SettingsAdapter() {
            mData = new ArrayList<>();
        }

        /**
         * Keeps the caller's title array and copies the list entries into mData; null data clears
         * all children while titles remain.
         */
        public void setContent(String[] cat, List<List<Pair<String, String>>> data) {
            mCategories = cat;
            mData.clear();

            if (data != null) {
                mData.addAll(data);
            }
        }

        @Override
        public int getGroupCount() {
            // Group count comes from the titles, while child lookups index mData, so both must
            // have matching lengths.
            return mCategories != null ? mCategories.length : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            List<Pair<String, String>> list = mData.get(groupPosition);

            return list.size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return mCategories != null ? mCategories[groupPosition] : null;
        }

        @Override
        public Pair<String, String> getChild(int groupPosition, int childPosition) {
            List<Pair<String, String>> list = mData.get(groupPosition);

            return list.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled row is reused; a new one is inflated only when convertView is null.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_setting_category, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.txtTitle);
            title.setText(getGroup(groupPosition));

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_setting_detail_list, null);
            }

            TextView title = (TextView) convertView.findViewById(R.id.txtTitle);
            TextView summary = (TextView) convertView.findViewById(R.id.txtSummary);
            Pair<String, String> pair = getChild(groupPosition, childPosition);

            // first is the label, second the value shown beneath it.
            title.setText(pair.first);
            summary.setText(pair.second);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
