/*
 * Lists the phone's contacts on a searchable, letter-grouped screen, lets the user tick up to a
 * limit of them, and starts a background import of the ticked ones. Loading goes through
 * ImportContactDataTask, either inline or on a TaskRunner. Each result arrives in dataLoadFinish,
 * which stores the id-to-contact map, fills the full key list and refreshes the adapter and the
 * empty-state views. The adapter's selected list of id strings is the shared state: row taps, the
 * title-bar button and the import button all read or change it, and setNextToButtonDisplay then
 * brings the labels and isSelectAll back in line.
 */
package com.torbeto.mobile.ezuc.contact;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.adapter.BaseGroupListAdapter;
import com.torbeto.mobile.ezuc.adapter.PickerAdapter;
import com.torbeto.mobile.ezuc.addressbook.AddressBookData;
import com.torbeto.mobile.ezuc.addressbook.AddressBookGroup;
import com.torbeto.mobile.ezuc.addressbook.BaseSearchableAddressBook;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.MobilePhoneContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class ImportContactActivity<T> extends
		BaseSearchableAddressBook<Object> {

	private PickerAdapter myAdapter = null;
	private Dialog mCancelImportDialog;
	private Button btnNextToStep2;
	/**
	 * Replaced on every load, so it holds only the contacts of the latest search. Its keys are
	 * contact ids as decimal strings.
	 */
	private Map<String, Object> idKeyContactMap = null;
	private List<String> allKeyList = null;
	/**
	 * True when the next press of the title-bar button should select all, and false when it should
	 * clear the selection.
	 */
	private boolean isSelectAll = true;
	private TaskRunner mTaskRunner;
	private TextView mRightBtn;

	/**
	 * Recomputed in initial from the stored external contacts, so 2000 only holds until then.
	 */
	private int maxLimit = 2000;

	private TextView mNoDataView;
	private RelativeLayout mNoDataViewLayout;

	@Override
	public int getViewLayoutId() {
		return R.layout.activity_import_contacts;
	}

	@Override
	public void onClick(View v) {
		Context ctx = this;
		int id = v.getId();
		if (id == R.id.btnCancelImport) {
			// Any earlier confirmation dialog is closed first, so only one is showing and the
			// field always points at the visible one.
			if (mCancelImportDialog != null) {
				mCancelImportDialog.dismiss();
				mCancelImportDialog = null;
			}
			mCancelImportDialog = DialogUtil.showSimpleDialog(ctx,
					ctx.getString(R.string.abook_confirm_cancel_import_process));
			DialogUtil.setButton(mCancelImportDialog,
					ctx.getString(R.string.common_btn_no), this,
					ctx.getString(R.string.common_btn_yes), this);
		} else if (id == R.id.actionBtn) {
			final List<String> selectedList = myAdapter.getSelectedList();
			if (isSelectAll) {
				if (selectedList != null) {
					// Select-all is refused when the full list has more than maxLimit entries. The
					// current selection is then left untouched.
					if (allKeyList != null && allKeyList.size() > maxLimit) {
						ToastUtil.show(ctx,
								getString(R.string.abook_notice_import_exceed_maxsize_2000), Toast.LENGTH_SHORT);
						return;
					}
					selectedList.clear();
					if (allKeyList != null) {
						selectedList.addAll(allKeyList);
					}
					mRightBtn.setText(R.string.abook_btn_deselect_all);
				}
			} else {
				if (selectedList != null) {
					selectedList.clear();
					mRightBtn.setText(R.string.abook_btn_select_all);
				}
			}
			isSelectAll = !isSelectAll;
			myAdapter.notifyDataSetChanged();
			// This call sets isSelectAll from the real counts, and that wins over the toggle just
			// made. For example, with an empty full list, clearing gives 0 == 0 and the button
			// still reads deselect.
			setNextToButtonDisplay();
		} else if (id == R.id.btnNextToStep2) {
			if (myAdapter.getSelectedList().isEmpty()) {
				ToastUtil.show(ctx,
						ctx.getString(R.string.abook_label_import_no_select), Toast.LENGTH_LONG);
				return;
			}
			// The import needs both the network and a logged-in session. If either is missing, the
			// method stops here and the selection is kept.
			if (!NetworkService.getInstance(this).isOnline() || !WebAgent.isLogin) {
				ToastUtil.show(ctx,
						ctx.getString(R.string.network_notice_unavailable_s), Toast.LENGTH_SHORT);
				return;
			}
			// A new import starts only when no earlier one is still running, and otherwise the tap
			// does nothing.
			if (mTaskRunner == null || mTaskRunner.isDone()) {
				ArrayList<String> selectedIdList = myAdapter.getSelectedList();
				String[] selectedIds = new String[selectedIdList.size()];
				String[] selectedNames = new String[selectedIdList.size()];
				selectedIdList.toArray(selectedIds);
				// Names come from the map of the latest load. An id missing from it, such as one
				// ticked before a search narrowed the list, leaves a null name at the same index.
				for (int i = 0; i < selectedIds.length; i++) {
					MobilePhoneContact mobilePhoneContact = (MobilePhoneContact) idKeyContactMap.get(selectedIds[i]);
					if (mobilePhoneContact != null) {
						selectedNames[i] = mobilePhoneContact.getName();
					}
				}
				mTaskRunner = MyApplication.newTaskRunner();
				// The screen finishes right after this call, so the success count is reported
				// through the EventBus and not back to this activity.
				mTaskRunner.executeAsync(new ImportContactTask(ImportContactActivity.this, selectedIds, selectedNames), successNumber -> {
					WebAgent.noQueryExternalContactList = false;
					String successMsg = getString(R.string.abook_notice_import_success, successNumber.toString());
					EventBus.getDefault().post(new EventBusMessage(8007, successMsg));
				});
				ToastUtil.show(ctx,
                        getString(R.string.abook_notice_mporting), Toast.LENGTH_SHORT);
				this.finish();
			}
		} else if (id == R.id.negativebtn) {
			// The No button of the cancel dialog only closes it, while Yes below also leaves the
			// screen.
			if (mCancelImportDialog != null) {
				mCancelImportDialog.dismiss();
				mCancelImportDialog = null;
			}
		} else if (id == R.id.positivebtn) {
			if (mCancelImportDialog != null) {
				mCancelImportDialog.dismiss();
				mCancelImportDialog = null;
			}
			this.finish();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		PickerAdapter adapter = (PickerAdapter) parent.getExpandableListAdapter();
		Object item = parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
		doMultipleSelect(item, adapter);
		// Returning false reports the click to the list view as not consumed.
		return false;
	}
	
	/**
	 * Toggles one contact in the adapter's selection. The key is its contact id as a string, which
	 * matches the keys of idKeyContactMap and allKeyList. Removing always works, but adding is
	 * refused once the selection holds maxLimit ids.
	 */
	public synchronized void doMultipleSelect(Object item, PickerAdapter adapter) {
		String id = String.valueOf(((MobilePhoneContact) item).getContactId());
		boolean containsId = adapter.getSelectedList().contains(id);
		if (containsId) {
			adapter.getSelectedList().remove(id);
		} else {
			// Example: with 1990 external contacts stored, maxLimit is 10, so the eleventh add
			// shows the limit notice. With 2000 or more stored, the limit is zero or less and
			// every add is refused.
			if (adapter.getSelectedList().size() >= maxLimit) {
				ToastUtil.show(ImportContactActivity.this,
						ImportContactActivity.this.getString(R.string.abook_notice_import_exceed_maxsize_2000), Toast.LENGTH_SHORT);
				return;
			}
			adapter.getSelectedList().add(id);
		}
		adapter.notifyDataSetChanged();
		setNextToButtonDisplay();
	}
	
	/**
	 * Derives isSelectAll from the counts, not from the button's history: a full selection
	 * switches the button to deselect, and any other count to select all. It needs allKeyList,
	 * myAdapter, mRightBtn and btnNextToStep2 set, and initial sets all four before its first
	 * call.
	 */
	private void setNextToButtonDisplay() {
		int selectedSize = myAdapter.getSelectedList().size();
		if (selectedSize == allKeyList.size()) {
			mRightBtn.setText(R.string.abook_btn_deselect_all);
			isSelectAll = false;
		} else {
			mRightBtn.setText(R.string.abook_btn_select_all);
			isSelectAll = true;
		}
		btnNextToStep2.setText(super.getString(R.string.abook_btn_import_with_count, selectedSize));
	}
	
	@Override
	public BaseGroupListAdapter<Object> initial(Bundle savedInstanceState) {
		Log.i("ImportContactActivity", "initial");
		// Leaves room only for the rest of 2000 after the external contacts already stored. For
		// example, 1500 stored gives a maxLimit of 500.
		maxLimit = 2000 - UCDBExternalContact.getAllExternalContactHeaders(this).size();
		Log.i("ImportContactActivity", "maxLimit:" + maxLimit);
		if (allKeyList == null) {
			allKeyList = new ArrayList<String>();
		}
		if (myAdapter == null) {
			myAdapter = new PickerAdapter(this, SelectContactsActivity.SelectionMode.Multiple,
					SelectContactsActivity.PickerMode.PhoneAddressBook);
			myAdapter.setShowPhoto(false);
			myAdapter.setSortMode(PickerAdapter.SortMode.Alphabet);
		}
		Intent intent = super.getIntent();
		String[] contactIds = intent.getStringArrayExtra("contactIds");
		// Ids passed in the contactIds extra become the starting selection. Without the extra, the
		// adapter keeps its own list.
		if (contactIds != null) {
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(contactIds));
			myAdapter.setSelectedList(list);
		}
		mNoDataView = (TextView) ImportContactActivity.this.findViewById(R.id.no_data_view);
		mNoDataViewLayout = (RelativeLayout) this.findViewById(R.id.no_data_view_layout);
		
		initialGlobalView(R.string.abook_title_all_contacts);
		return myAdapter;
	}
	
	private void initialGlobalView(int mainTitleId) {
		TitleBarController titleBarController = getTitleBarController();
		titleBarController.reset();
		titleBarController.enableNaviBackGroup(view -> ImportContactActivity.this.finish());
		titleBarController.enableMainTitle(mainTitleId);
		mRightBtn = titleBarController.enableActionBtn(R.string.abook_btn_select_all, this);
		
		getSearchBarController().showSearch(true);
		getSearchBarController().setSearchListener(this);
		
		Button cancelBtn = (Button) this.findViewById(R.id.btnCancelImport);
		cancelBtn.setOnClickListener(this);
		
		btnNextToStep2 = (Button) this.findViewById(R.id.btnNextToStep2);
		btnNextToStep2.setOnClickListener(this);
		setNextToButtonDisplay();
	}
	
	@Override
	protected void refreshDataListNoDelayInternal(
			BaseGroupListAdapter<Object> adapter) {
		// Runs the loader on the calling thread and hands its result to onLoadFinished.
		// getRefreshAsyncTask below does the same through the task runner.
		String searchKey = getIndexController().getSearchText();
		ImportContactDataTask task = new ImportContactDataTask(this, searchKey);
		AddressBookData<Object> bookData = task.call();
		this.onLoadFinished(bookData);
	}
	
	@Override
	protected void getRefreshAsyncTask(
			TaskRunner taskRunner,
			BaseGroupListAdapter<Object> adapter) {
		String searchKey = getIndexController().getSearchText();
		ImportContactDataTask task = new ImportContactDataTask(this, searchKey);
		taskRunner.executeAsync(task, this::onLoadFinished);
	}
	
	@Override
	public void dataLoadFinish(BaseGroupListAdapter<Object> adapter,
							   AddressBookData<Object> bookData) {
		getIndexController().setEnable(true);
		idKeyContactMap = bookData.getIdKeyContactMap();
		// The full key list is filled only while it is still empty. Later loads, including
		// filtered searches, cannot change what select-all and the full-selection test compare
		// against.
		if (allKeyList.size() == 0) {
			Set<String> idKeySet = bookData.getIdKeyContactMap().keySet();
			allKeyList.addAll(idKeySet);
		}
		
		PickerAdapter pickerAdapter = (PickerAdapter) adapter;
		pickerAdapter.setContent(bookData.getGroupList());
		pickerAdapter.setShowGroup(bookData.isShowGroup());
		
		// The screen counts as empty when there are no groups or every group's data list is empty.
		// The message then tells a blank search, meaning no contacts at all, apart from a search
		// with no match.
		boolean noData = true;
		if (bookData.getGroupList() != null) {
			for (AddressBookGroup<?> group : bookData.getGroupList()) {
				if (!group.getDataList().isEmpty()) {
					noData = false;
					break;
				}
			}
		}
		if (noData) {
			mNoDataViewLayout.setVisibility(View.VISIBLE);
			mNoDataView.setVisibility(View.VISIBLE);
			if (StringUtils.isBlank(getIndexController().getSearchText())) {
				mNoDataView.setText(R.string.common_no_item_all);
			} else {
				mNoDataView.setText(R.string.common_no_item_search);
			}
		} else {
			mNoDataViewLayout.setVisibility(View.GONE);
			mNoDataView.setVisibility(View.GONE);
		}
		// Called again because allKeyList may just have been filled, which changes the
		// full-selection test.
		setNextToButtonDisplay();
	}
	
	@Override
	public boolean isGroupCollapsed(String groupId) {
		// Collapse state is read per group id from the preferences kept for the phone address
		// book.
		return PreferencesUtil.isPhoneAddressBookGroupCollapsed(this, groupId);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the runner of the last import started from this screen, if there is one.
		if (mTaskRunner != null) {
			mTaskRunner.onDestroy();
			mTaskRunner = null;
		}
	}
}
