/*
 * Lists the device's phone contacts in an expandable, alphabetically sorted picker with a search
 * bar, and opens a contact's details on tap. The base class drives loading. initial supplies the
 * adapter, and both getRefreshAsyncTask and refreshDataListNoDelayInternal run
 * ImportContactDataTask with the current search text. dataLoadFinish receives the loaded data,
 * pushes it into the adapter and decides whether to show the empty-state view. When a load reports
 * that no data could be read, it shows a warning dialog held in a single field.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.adapter.BaseGroupListAdapter;
import com.torbeto.mobile.ezuc.adapter.PickerAdapter;
import com.torbeto.mobile.ezuc.bean.MobilePhoneContact;
import com.torbeto.mobile.ezuc.contact.ImportContactDataTask;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import org.apache.commons.lang3.StringUtils;

public class PhoneAddressBookActivity<T> extends BaseSearchableAddressBook<Object> {

    private PickerAdapter myAdapter = null;
    private TextView mNoDataView;
    private RelativeLayout mNoDataViewLayout;
    private Dialog mPermissionWarningDialog;
    /**
     * The tag marks the warning dialog's button, so onClick can tell that click apart from other
     * positivebtn clicks.
     */
    private static class Tag{
        static final String PERMISSION_WARNING="permissionWarning";
    }

    /**
     * Calling this when no dialog is open does nothing; clearing the field lets a later call start
     * fresh.
     */
    private void closePermissionDialog() {
        if (mPermissionWarningDialog != null) {
            mPermissionWarningDialog.dismiss();
            mPermissionWarningDialog = null;
        }
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_phone_address_book;
    }

    @Override
    public BaseGroupListAdapter<Object> initial(Bundle savedInstanceState) {

        // The adapter is built only once per instance and reused on later calls. The views and the
        // title bar are looked up again each time.
        if(myAdapter == null){
            myAdapter = new PickerAdapter(
                    this,
                    SelectContactsActivity.SelectionMode.None,
                    SelectContactsActivity.PickerMode.PhoneAddressBook);
            myAdapter.setShowPhoto(true);
            myAdapter.setSortMode(PickerAdapter.SortMode.Alphabet);
        }

        mNoDataView = findViewById(R.id.no_data_view);
        mNoDataViewLayout = findViewById(R.id.no_data_view_layout);

        initialGlobalView(R.string.abook_phone_address_book);
        return myAdapter;
    }

    private void initialGlobalView(int titleStrID) {
        TitleBarController actionBarController = getTitleBarController();
        actionBarController.reset();
        actionBarController.enableNaviBackGroup(v -> finish());
        actionBarController.enableMainTitle(titleStrID);
        getSearchBarController().showSearch(true);
        getSearchBarController().setSearchListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        closePermissionDialog();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only a positive button carrying the warning tag closes the dialog; every other click is
        // ignored.
        if (id == R.id.positivebtn) {
            Object tag = v.getTag();
            if (Tag.PERMISSION_WARNING.equals(tag)) {
                closePermissionDialog();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public boolean onChildClick(
            ExpandableListView parent,
            View view,
            int groupPosition,
            int childPosition,
            long id)
    {
        Log.i(getClass().getSimpleName(), "onChildClick");
        ExpandableListAdapter adapter = parent.getExpandableListAdapter();
        PickerAdapter myAdapter = (PickerAdapter) adapter;
        // The cast assumes every child in this list is a MobilePhoneContact. Returning false
        // leaves any default handling to the list view.
        MobilePhoneContact contact = (MobilePhoneContact) myAdapter.getChild(groupPosition, childPosition);
        Log.i(getClass().getSimpleName(), "onChildClick:" + contact.getName());

        AppUtils.startPhoneAddressBook(this,contact.getContactId());
        return false;
    }

    @Override
    protected void getRefreshAsyncTask(TaskRunner taskRunner, BaseGroupListAdapter<Object> adapter) {
        // The search text is read when the refresh starts. A null result is dropped, so the list
        // shown stays as it was.
        String searchKey = getIndexController().getSearchText();
        taskRunner.executeAsync(new ImportContactDataTask(this, searchKey), (data) -> {
            if (data != null) {
                onLoadFinished(data);
            }
        });
    }

    @Override
    protected void refreshDataListNoDelayInternal(BaseGroupListAdapter<Object> adapter) {

        // Runs the same import task synchronously on the calling thread, and hands its result on
        // without a null check.
        String searchKey = getIndexController().getSearchText();
        AddressBookData<Object> groupList = new ImportContactDataTask(
                PhoneAddressBookActivity.this,searchKey).call();

        onLoadFinished(groupList);
    }

    @Override
    public void dataLoadFinish(BaseGroupListAdapter<Object> adapter, AddressBookData<Object> data) {

        getIndexController().setEnable(true);

        PickerAdapter pickerAdapter = (PickerAdapter)adapter;

        pickerAdapter.setContent(data.getGroupList());
        pickerAdapter.setShowGroup(data.isShowGroup());

        //check group list is null or every group is empty
        boolean noDataVisible = true;
        do {
            if (data.getGroupList() == null) noDataVisible = true;
            else{
                for(AddressBookGroup<Object> tmp:data.getGroupList()){
                    if(!tmp.getDataList().isEmpty()){
                        noDataVisible = false;
                        break;
                    }
                    noDataVisible = true;
                }
            }
        }while (false);

        if(noDataVisible) {
            mNoDataViewLayout.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.VISIBLE);
            // A blank search text means nothing was found at all; otherwise the message says the
            // search matched nothing.
            if(StringUtils.isBlank(getIndexController().getSearchText())){
                mNoDataView.setText(R.string.common_no_item_all);
            }else {
                mNoDataView.setText(R.string.common_no_item_search);
            }
        } else {
            mNoDataViewLayout.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.GONE);
        }

        // Any previous dialog is dismissed first, so the field only ever tracks one. The OK button
        // is tagged so that onClick closes this dialog.
        if (data.isNoDataLoad()) {
            closePermissionDialog();
            mPermissionWarningDialog = DialogUtil.createSimpleMessageDialog(
                    this,
                    getString(R.string.common_title_warning),
                    getString(R.string.permission_msg_no_contacts_warning));
            String btnCaption = getString(R.string.common_btn_ok);
            DialogUtil.setButton(
                    Tag.PERMISSION_WARNING,
                    mPermissionWarningDialog,
                    null,
                    null,
                    btnCaption,
                    this);
        }
    }

    @Override
    public boolean isGroupCollapsed(String groupName) {

        // The collapsed state is stored per group name in preferences.
        return PreferencesUtil.isPhoneAddressBookGroupCollapsed(PhoneAddressBookActivity.this, groupName);
    }
}
