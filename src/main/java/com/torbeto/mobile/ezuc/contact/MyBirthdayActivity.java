/*
 * Shows the signed-in user's birthday and its privacy setting as a two-row list, and sends changes
 * through the web agent. getDataSource rebuilds birthday_list from the contact stored for the
 * user's JID, and initialView binds that list to a SimpleAdapter. Tapping row 0 opens a date
 * picker fragment, which reports back through onDateSet or onDateClear. Row 1 opens a privacy
 * picker, and the chosen position is sent as the hide type. An event with tag 8001 rebuilds the
 * whole view, which reloads the contact.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteBirthdayHideType;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyBirthdayActivity extends UCBaseActivity implements DialogFragmentMyBirthday.IBirthdaySetListener {
    private Dialog mMenuDialog;
    private LiteContact mContact;
    /**
     * Each row map is keyed by the adapter's from-keys, and the row order decides which click
     * index does what.
     */
    private final List<HashMap<String, String>> birthday_list = new Vector<>();
    private ListView birthdayListView;
    private SimpleAdapter birthdayAdapter;

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_mybirthday;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        // This reruns initialView rather than only refreshing the data, so the title bar, adapter
        // and click listener are all set up again.
        if (message.getTag() == 8001) {
            initialView(null);
        }

    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        getSearchBarController().showSearch(false);
        TitleBarController titleCtrl = getTitleBarController();
        titleCtrl.enableNaviBackGroup(view -> finish());
        titleCtrl.enableMainTitle(R.string.abook_birthday);
        getDataSource();
        // The two keys map to the txtTitle and txtSummary views of each row.
        birthdayAdapter = new SimpleAdapter(this, birthday_list,
                R.layout.adapter_item_setting_list,
                new String[]{"txtTitle", "txtSummary"},
                new int[]{R.id.txtTitle, R.id.txtSummary});
        birthdayListView = (ListView) super.findViewById(R.id.birthday_list);
        birthdayListView.setAdapter(birthdayAdapter);
        birthdayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int index,
                                    long itemId) {
                Log.i(this.getClass().getSimpleName(), "onItemClick");
                // Indexes follow the order in which getDataSource adds rows: 0 is the birthday, 1
                // is privacy.
                if (index == 0) {
                    DialogFragmentMyBirthday.newInstance(mContact.getBirthDayStr(), MyBirthdayActivity.this)
                            .show(getSupportFragmentManager(), "DATEPICKER");
                } else if (index == 1) {
                    // Any open menu dialog is dismissed first, so mMenuDialog refers to at most
                    // one dialog.
                    if (mMenuDialog != null) {
                        mMenuDialog.dismiss();
                        mMenuDialog = null;
                    }
                    final String[] privacy_list = getResources().getStringArray(R.array.picker_privacy_set);
                    PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 5);
                    adapter.setContent(new ArrayList<>(Arrays.asList(privacy_list)));
                    mMenuDialog = DialogUtil.createSimpleListViewDialog(MyBirthdayActivity.this, getString(R.string.setting_label_privacy), (parent, view, position, id) -> {
                        if (mMenuDialog != null) {
                            mMenuDialog.dismiss();
                            mMenuDialog = null;
                        }
                        // The list position is sent unchanged, so reordering picker_privacy_set
                        // changes which value is sent.
                        getWebAgent().updatePersonalBirthdayHideType(position);
                    }, adapter, "");
                }

            }
        });
    }

    public void getDataSource() {
        mContact = ContactManager.getContact(this, PreferencesUtil.getUserJid(this));

        // The list is cleared and refilled in place, so repeated calls keep exactly two rows.
        birthday_list.clear();
        HashMap<String, String> birthday = new HashMap<>(2);
        birthday.put("txtTitle", getString(R.string.abook_birthday));
        birthday.put("txtSummary", getBirthday());
        birthday_list.add(birthday);

        HashMap<String, String> privacy = new HashMap<>(2);
        privacy.put("txtTitle", getString(R.string.setting_label_privacy));
        // Any hide type other than NONE or YEAR, null included, shows the third label.
        if (mContact.getBirthdayHideType() == LiteBirthdayHideType.NONE) {
            privacy.put("txtSummary", getString(R.string.setting_birthday_hidetype_none));
        } else if (mContact.getBirthdayHideType() == LiteBirthdayHideType.YEAR) {
            privacy.put("txtSummary", getString(R.string.setting_birthday_hidetype_year));
        } else {
            privacy.put("txtSummary", getString(R.string.setting_birthday_hidetype_all));
        }
        birthday_list.add(privacy);
    }

    @Override
    public void onDateSet(String date) {
        // Sends the picked date string unchanged; onDateClear sends an empty string instead.
        getWebAgent().updatePersonalBirthday(date);
    }

    @Override
    public void onDateClear() {
        getWebAgent().updatePersonalBirthday("");
    }

    /**
     * Rewrites a dash-separated date with slashes when it splits into exactly three parts and the
     * second and third are non-blank. For example, "1990-05-17" becomes "1990/05/17" and "-05-17"
     * becomes "/05/17". Anything else, including a blank value, shows the not-yet-set text.
     */
    private String getBirthday() {
        String birlthday_str = getString(R.string.common_not_yet_setting);
        String birthday = mContact.getBirthDayStr();
        String birthdayStr = null;

        boolean isBirthdayOk = StringUtils.isNotBlank(birthday);
        Log.i(this.getClass().getSimpleName(), " birthday:" + birthday);
        if (isBirthdayOk) {
            String[] birthdayArr = birthday.split("-");
            if (birthdayArr.length == 3
                    && StringUtils.isNotBlank(birthdayArr[1])
                    && StringUtils.isNotBlank(birthdayArr[2])) {
                birthdayStr = String.format("%s/%s/%s", birthdayArr[0], birthdayArr[1], birthdayArr[2]);
            }
        }

        if (StringUtils.isNotBlank(birthdayStr)) birlthday_str = birthdayStr;
        Log.i(this.getClass().getSimpleName(), " birthdayStr:" + birlthday_str);
        return birlthday_str;
    }
}
