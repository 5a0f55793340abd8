/*
 * Shows the user's external contacts in a grouped expandable list, with adding, importing and
 * deleting of contacts. Loading goes through ExternalAddressBookDataTask, run directly or through
 * a TaskRunner, and the result goes to onLoadFinished; dataLoadFinish fills the adapter, toggles
 * the empty view and rebuilds itemList. Delete mode starts from the drop-down menu. selectList is
 * shared with the adapter, child clicks toggle ids in it, the title-bar action button selects or
 * clears all, and the delete button joins the ids and asks for confirmation. A long press gives a
 * single-contact delete path that sets selectList to null. doDelete removes favourites, deletes
 * the contacts and leaves delete mode. Event-bus messages trigger reloads.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.action.ShowImportContactAction;
import com.torbeto.mobile.ezuc.adapter.BaseGroupListAdapter;
import com.torbeto.mobile.ezuc.adapter.ExternalAddressBookAdapter;
import com.torbeto.mobile.ezuc.contact.ContactInfoActivity;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.DropDownUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ExternalAddressBook, inherit from BaseSearchableAddressBook<LiteMyContact>
 */
public class ExternalAddressBook extends BaseSearchableAddressBook<LiteMyContact> implements AdapterView.OnItemClickListener {

    private ExternalAddressBookAdapter mAdapter;
    private DropDownUtils mDropDownMenu;
    /**
     * Message dialog opened for event tag 8007; it is replaced on each such event and cleared when
     * dismissed.
     */
    private Dialog mDialog;
    private Dialog mDeleteMenuDialog;
    private Dialog mDelConfirmDialog;
    private TextView mNoDataView;
    private RelativeLayout mNoDataViewLayout;
    /**
     * Id of the contact picked by a long press, used by the single-delete menu.
     */
    private long contactDeleteId = 0;
    /**
     * While true, child clicks toggle selection and the add/action button acts as select-all or
     * deselect-all instead of opening the menu.
     */
    private boolean deleteMode = false;
    private ViewGroup mToolbarDelete;
    private Button mBtnCancel;
    private Button mBtnDelete;
    /**
     * Comma-separated ids handed to deleteExternalContact, e.g. "12,15"; reset to null after each
     * delete.
     */
    private String deleteIds = null;
    /**
     * Anchor view for the add-contact drop-down; reassigned whenever the title bar switches back
     * from the action button.
     */
    private View mAddContactBtn;
    /**
     * Ids ticked in delete mode, and the same list instance handed to the adapter so it can draw
     * the ticks. It is null outside delete mode and in the single-delete path.
     */
    private List<Long> selectList;
    /**
     * Id of every loaded contact, rebuilt on each load and compared with selectList to decide
     * select-all versus deselect-all.
     */
    private List<Long> itemList;
    /**
     * Set by changeDeleteCount: true means the next action-button press selects everything, false
     * means it clears the selection.
     */
    private boolean selectAllFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbarDelete = (ViewGroup)findViewById(R.id.toolbar_delete);

        mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        // The activity is the click handler for both toolbar buttons; onClick tells them apart by
        // view id.
        mBtnCancel.setOnClickListener(this);

        mBtnDelete = (Button)findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        if (viewId == R.id.addBtn || viewId == R.id.actionBtn) {
            if (!deleteMode){
                mDropDownMenu = new DropDownUtils(this, mAddContactBtn, getResources().getStringArray(R.array.addcontact_menu), this, false);
                mDropDownMenu.show();
            }else{
                // E.g. with 3 of 5 selected the flag is true, so selectList becomes all 5 ids;
                // with 5 of 5 it is false and the list is emptied.
                if (selectAllFlag){
                    selectList.clear();
                    selectList.addAll(itemList);
                }else{
                    selectList.clear();
                }


                mAdapter.notifyDataSetChanged();
                // Recomputes the button label and selectAllFlag from the new selection size.
                changeDeleteCount(selectList.size());
            }
        } else if (viewId == R.id.btn_delete) {
            if (deleteMode){
                // Joins the selection with commas and no trailing separator, e.g. [12, 15] gives
                // "12,15".
                deleteIds = "";
                // With nothing selected no confirmation dialog appears, so the delete button does
                // nothing.
                if (!selectList.isEmpty()) {
                    boolean start = true;
                    for (Long id : selectList){
                        if (!start) {
                            deleteIds += ",";
                        }
                        deleteIds += id.toString();
                        start = false;
                    }
                    showDeleteConfirmDialog();
                }
            }
        } else if (viewId == R.id.btn_cancel) {
            if (deleteMode){
                // The title bar hands back a new add button, so the stored drop-down anchor is
                // refreshed here.
                mAddContactBtn = getTitleBarController().switchFromActionBtnToAddContactBtn(this);
                deleteMode = false;
                mAdapter.setEnableSelection(deleteMode);
                mAdapter.notifyDataSetChanged();

                mToolbarDelete.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
        final ExternalAddressBookAdapter adapter = (ExternalAddressBookAdapter) parent.getExpandableListAdapter();

        LiteMyContact contact = adapter.getChild(groupPosition, childPosition);
        if (contact != null) {
            if (deleteMode){
                Long contactId = contact.getId();
                if (selectList.contains(contactId)){
                    // contactId is a Long, so this calls remove(Object) and removes the id by
                    // value, not by index.
                    selectList.remove(contactId);
                }else{
                    selectList.add(contactId);
                }
                mAdapter.notifyDataSetChanged();
                changeDeleteCount(selectList.size());
            }else{
                AppUtils.startViewContact(this, contact.getId());
            }
        }

        return false;
    }

    /**
     * Dropdown menu onitem click
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        if (mDropDownMenu != null) {
            mDropDownMenu.dismiss();
        }
        Log.i(getClass().getSimpleName(), "" + R.id.listview);
        Log.i(getClass().getSimpleName(), "onItemClick:" + parent.getId() + " p" + position);
        if (parent.getId() == R.id.listview) {
            if (position == DropDown.INDEX_ADDCONTACT) {
                Intent intent = new Intent(ExternalAddressBook.this, ContactInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if (DropDown.INDEX_ADDCONTACT_IMPORT == position) {
                // The import action is registered before the permission check is started.
                this.setPermissionAction(new ShowImportContactAction(this));
                checkContactsPermission();
            }
            else if (DropDown.INDEX_DELETE_CONTACTS == position){
                deleteMode = true;
                // A fresh list is created and shared with the adapter, so the selection starts
                // empty each time delete mode begins.
                selectList = new ArrayList<Long>();
                mAdapter.setSelectList(selectList);
                mAdapter.setEnableSelection(deleteMode);
                mAdapter.notifyDataSetChanged();
                mToolbarDelete.setVisibility(View.VISIBLE);


                // With an empty selection the label reads select all, unless itemList is also
                // empty; then 0 equals 0 and deselect all is shown.
                changeDeleteCount(0);
            }
        }
    }

    /**
     * Sets the delete button's count text and picks the title-bar label by comparing the selection
     * size with itemList's size. E.g. 3 of 5 selected shows select all; 5 of 5 shows deselect all.
     */
    private void changeDeleteCount(int count){
        mBtnDelete.setText(getString(R.string.abook_btn_delete_with_count, count));

        TitleBarController titleBarController = getTitleBarController();
        if (selectList.size() == itemList.size()){
            selectAllFlag = false;
            titleBarController.switchFromAddContactToActionBtn(R.string.abook_btn_deselect_all, this);
        }else{
            selectAllFlag = true;
            titleBarController.switchFromAddContactToActionBtn(R.string.abook_btn_select_all, this);
        }
    }

    /**
     * Positions in the add-contact drop-down; they must follow the order of the items in
     * R.array.addcontact_menu, from which the menu is built.
     */
    private static class DropDown {
        static final int INDEX_ADDCONTACT = 0;
        static final int INDEX_ADDCONTACT_IMPORT = 1;
        static final int INDEX_DELETE_CONTACTS = 2;
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_external_address_book;
    }

    /**
     * Handling internal event here
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final EventBusMessage msg) {
        switch (msg.getTag()) {
            case 8008:
            {
                Log.d(getClass().getSimpleName() , " onReceive EXTERNALCONTACT_LIST_CHANGED_ACTION");
                refreshDataList();
            }
            break;
            case 8009:
            {
                refreshDataList();
            }
            break;
            case 8007:
            {
                refreshDataList();
                // Any earlier message dialog is closed first, so at most one is open and mDialog
                // always refers to it.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                if (! msg.noStringData()) {
                    mDialog = DialogUtil.showSimpleDialog(this, msg.getStringData());
                    DialogUtil.setButton(mDialog, null, null, getString(R.string.common_btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mDialog != null) {
                                mDialog.dismiss();
                                mDialog = null;
                            }
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public BaseGroupListAdapter<LiteMyContact> initial(Bundle savedInstanceState) {
        mAdapter = new ExternalAddressBookAdapter(this);

        mNoDataView = this.findViewById(R.id.no_data_view);
        mNoDataViewLayout = this.findViewById(R.id.no_data_view_layout);

        initialGlobalView();

        super.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the flat list position into a packed group/child position so the
                // contact can be fetched from the adapter.
                long pos = getListView().getExpandableListPosition(position);
                int type = ExpandableListView.getPackedPositionType(id);
                // Only child rows are handled; a long press on a group header returns false and is
                // not consumed.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int groupPos = ExpandableListView.getPackedPositionGroup(pos);
                    int childPos = ExpandableListView.getPackedPositionChild(pos);

                    LiteMyContact contact = ((ExternalAddressBookAdapter) getAdapter()).getChild(groupPos, childPos);
                    // In delete mode the long press is still consumed (true) but opens no menu.
                    if (contact != null && !deleteMode) {
                        Log.i(getClass().getSimpleName(), "contact:" + contact.getName() + " id:" + contact.getId());
                        contactDeleteId = contact.getId();

                        showDeleteMenu();
                    }

                    return true;
                }

                return false;
            }
        });

        return mAdapter;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public boolean isGroupCollapsed(final String groupName) {
        // Collapsed state is kept in preferences per group name, so it survives reloads.
        return PreferencesUtil.isMyAddressBookGroupCollapsed(this, groupName);
    }

    @Override
    protected void refreshDataListNoDelayInternal(final BaseGroupListAdapter<LiteMyContact> adapter) {
        final String searchKey = getIndexController().getSearchText();
        final AddressBookData<LiteMyContact> data = new ExternalAddressBookDataTask(this, searchKey).call();
        onLoadFinished(data);
    }

    @Override
    protected void getRefreshAsyncTask(TaskRunner taskRunner, final BaseGroupListAdapter<LiteMyContact> adapter) {
        final String searchKey = getIndexController().getSearchText();

        // The same task runs through the TaskRunner, with onLoadFinished as the completion
        // callback.
        taskRunner.executeAsync(new ExternalAddressBookDataTask(this, searchKey), this::onLoadFinished);
    }

    @Override
    public void dataLoadFinish(final BaseGroupListAdapter<LiteMyContact> adapter, AddressBookData<LiteMyContact> data) {
        adapter.setContent(data.getGroupList());
        adapter.setShowGroup(data.isShowGroup());

        boolean hasData = false;
        if (data.getGroupList() != null) {
            for (AddressBookGroup<LiteMyContact> g : data.getGroupList()) {
                if (! g.getDataList().isEmpty()) {
                    hasData = true;
                    break;
                }
            }
        }
        if (! hasData) {
            mNoDataViewLayout.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.VISIBLE);
            if (StringUtils.isBlank(getIndexController().getSearchText())) {
                mNoDataView.setText(R.string.common_no_item_all);
            }
            else {
                mNoDataView.setText(R.string.common_no_item_search);
            }
        }
        else {
            mNoDataViewLayout.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.GONE);
        }

        // Every loaded contact id is collected in group order, so select-all covers all loaded
        // contacts.
        itemList = new ArrayList<Long>();
        for (AddressBookGroup<LiteMyContact> g : data.getGroupList()) {
            List<LiteMyContact> contactList = g.getDataList();
            for (LiteMyContact contact : contactList){
                itemList.add(contact.getId());
            }
        }
    }

    /**
     * Resets the title bar, wires the back button to finish the activity, sets the title and add
     * button, and makes this activity the search listener.
     */
    private void initialGlobalView() {
        TitleBarController mylabelFunc = getTitleBarController();
        mylabelFunc.reset();

        mylabelFunc.enableNaviBackGroup(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mylabelFunc.enableMainTitle(R.string.abook_mycontact_list);
        // The add button is kept as the anchor for the add-contact drop-down.
        mAddContactBtn = mylabelFunc.enableAddBtn(this, false);

        getSearchBarController().showSearch(true);
        getSearchBarController().setSearchListener(this);
    }

    /**
     * Shows a one-item list dialog; choosing its only entry starts deleting the long-pressed
     * contact.
     */
    private void showDeleteMenu() {
        final ArrayList<String> menuList = new ArrayList<String>(3);
        menuList.add(getString(R.string.common_btn_delete));

        mDeleteMenuDialog = DialogUtil.createSimpleListViewDialog(this,
                getString(R.string.common_title_selection), menuList, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mDeleteMenuDialog != null) {
                            mDeleteMenuDialog.dismiss();
                            mDeleteMenuDialog = null;
                        }
                        // Sets up the single-delete path: deleteIds holds just contactDeleteId and
                        // selectList is null, which makes doDelete take its single-id branch.
                        deleteIds = String.valueOf(contactDeleteId);
                        selectList = null;
                        showDeleteConfirmDialog();
            }
        });
    }

    /**
     * Both buttons close the dialog first; only OK then calls doDelete.
     */
    private void showDeleteConfirmDialog(){
        mDelConfirmDialog = DialogUtil.showSimpleDialog(this, getString(R.string.common_delete_confirm));
        DialogUtil.setButton(null, mDelConfirmDialog, getString(R.string.common_btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noShowDeleteConfirmDialog();
            }
        }, getString(R.string.common_btn_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noShowDeleteConfirmDialog();
                doDelete();
            }
        });
    }

    private void noShowDeleteConfirmDialog() {
        if (mDelConfirmDialog != null) {
            mDelConfirmDialog.cancel();
            mDelConfirmDialog = null;
        }
    }

    /**
     * First removes from favourites any target id that is one, per id in multi-select or the
     * single id otherwise. It then deletes every id in deleteIds with one call, leaves delete mode
     * and posts history and chat change events.
     */
    private void doDelete(){

        if (selectList == null) {
            if (ContactManager.isInMyFavorite(ExternalAddressBook.this, deleteIds, 2))
                getWebAgent().removeFavorite(deleteIds, 2);
        }else{
            for (Long id : selectList){
                String contactId = id.toString();
                if (ContactManager.isInMyFavorite(ExternalAddressBook.this, contactId, 2))
                    getWebAgent().removeFavorite(contactId, 2);
            }
        }

        getWebAgent().deleteExternalContact(deleteIds);

        // The title bar goes back to the add button, and the stored anchor is refreshed.
        mAddContactBtn = getTitleBarController().switchFromActionBtnToAddContactBtn(this);

        deleteIds = null;
        selectList = null;
        deleteMode = false;
        mAdapter.setEnableSelection(deleteMode);
        // The adapter's reference to the selection is dropped too, since selectList is now null.
        mAdapter.setSelectList(null);

        mToolbarDelete.setVisibility(View.GONE);

        EventBus.getDefault().post(new ContactHistoryChangedEvent());
        EventBus.getDefault().post(new ChatMsgChangedEvent());
    }
}
