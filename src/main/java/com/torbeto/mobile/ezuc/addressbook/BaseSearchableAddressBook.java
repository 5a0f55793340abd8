/*
 * Runs a searchable, grouped contact list in an ExpandableListView with an index bar. initialView
 * wires the views, asks the subclass for its adapter through initial, and hands the list, adapter
 * and search field to an IndexBarController, which holds the current search text. Search and clear
 * actions store that text and call refreshDataList, which starts an async load through the
 * subclass. onResume instead loads synchronously through refreshDataListNoDelayInternal. Both
 * paths end in onLoadFinished, which collapses every group, lets the subclass fill the adapter,
 * then re-expands groups from their saved state, or all of them while a search is active.
 */
package com.torbeto.mobile.ezuc.addressbook;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.adapter.BaseGroupListAdapter;
import com.torbeto.mobile.ezuc.adapter.CompanyAddressBookAdapter;
import com.torbeto.mobile.ezuc.adapter.ExternalAddressBookAdapter;
import com.torbeto.mobile.ezuc.adapter.PickerAdapter;
import com.torbeto.mobile.ezuc.util.IndexBarController;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.view.ExEditText;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseSearchableAddressBook<T> extends UCBaseActivity implements
        View.OnClickListener, ExpandableListView.OnChildClickListener, SearchBarController.ISearchAction,
        AbsListView.OnScrollListener {

    private BaseGroupListAdapter<T> mAdapter;
    private ExpandableListView mListView;
    private LinearLayout mIndexBar;
    private IndexBarController mIndexController;
    private TaskRunner mTaskRunner;
    private ExEditText mEdit;
    /**
     * Last index-bar height given to the controller; compared so updateListHeight runs only when
     * the height actually changes.
     */
    private int mListHieght;

    @Override
    public final void initialView(final Bundle savedInstanceState) {
        this.mEdit = findViewById(R.id.inputSearch);
        this.mListView = findViewById(R.id.listview);
        this.mListView.setOnChildClickListener(this);
        this.mListView.setOnScrollListener(this);
        final TextView clickView = findViewById(R.id.clickview);
        this.mIndexBar = findViewById(R.id.indexbar);
        // initial runs after the search field and list are looked up but before setAdapter and
        // before mIndexController exists, so subclass code in initial can use getEdit but not
        // getIndexController.
        mAdapter = initial(savedInstanceState);
        this.mListView.setAdapter(mAdapter);
        this.mIndexController = new IndexBarController(this, mIndexBar, clickView,
                mListView, mAdapter, mEdit);
        // Each layout change starts a thread that only posts back to the UI thread, so the height
        // is applied in a later message rather than inside the listener. Height is bottom minus
        // top of the index bar.
        this.mIndexBar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> new Thread(
                () -> BaseSearchableAddressBook.this.runOnUiThread(() -> {
                    synchronized (BaseSearchableAddressBook.this) {
                        final int height = bottom - top;
                        if (BaseSearchableAddressBook.this.mListHieght != height) {
                            BaseSearchableAddressBook.this.mListHieght = height;
                            BaseSearchableAddressBook.this.mIndexController
                                    .updateListHeight(mListHieght);
                        }
                    }
                })).start());
    }

    public ExEditText getEdit() {
        return mEdit;
    }

    public abstract BaseGroupListAdapter<T> initial(Bundle bundle);

    public BaseGroupListAdapter<T> getAdapter() {
        return mAdapter;
    }

    /**
     * Collapses every group position the adapter reports; collapseGroup returns false for a group
     * that was already collapsed, which the log line records.
     */
    public void collpaseAll() {
        final int count = this.mAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            boolean result = this.mListView.collapseGroup(i);
            Log.d(BaseSearchableAddressBook.this.getClass().getSimpleName(), "collapse " + i + " result:" + result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads synchronously on each resume, so the list is rebuilt before the user interacts
        // with it again.
        refreshDataListNoDelay();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.destroy();
            // With mAdapter null, onLoadFinished skips any load result that arrives after
            // destruction.
            mAdapter = null;
        }
        if (mTaskRunner != null) {
            mTaskRunner.onDestroy();
            mTaskRunner = null;
        }
    }

    public ExpandableListView getListView() {
        return mListView;
    }

    public IndexBarController getIndexController() {
        return mIndexController;
    }

    /**
     * Gives the saved collapsed state for a group id; onLoadFinished consults it only when the
     * search text is blank.
     */
    public abstract boolean isGroupCollapsed(String groupId);

    @Override
    public void searchAction(final String str) {
        getIndexController().setSearchText(str);
        refreshDataList();
    }

    @Override
    public void deleteSearchAction() {
        getIndexController().setSearchText("");
        refreshDataList();
    }

    /**
     * The previous runner's onDestroy is called before a new runner replaces it, so each refresh
     * gets a fresh runner; the subclass decides what task runs on it.
     */
    protected void refreshDataList() {
        if (mTaskRunner != null) {
            mTaskRunner.onDestroy();
        }
        mTaskRunner = MyApplication.newTaskRunner();
        getRefreshAsyncTask(mTaskRunner, mAdapter);
    }

    protected abstract void getRefreshAsyncTask(TaskRunner taskRunner, BaseGroupListAdapter<T> adapter);

    @Override
    public int getViewLayoutId() {
        return 0;
    }

    public abstract void dataLoadFinish(BaseGroupListAdapter<T> adapter, AddressBookData<T> data);

    /**
     * Expand-state saving is switched off on the three known adapter types for the collapse and
     * re-expand steps below and switched back on at the end; any other adapter type is left as it
     * is.
     */
    public void onLoadFinished(final AddressBookData<T> data) {
        if (mAdapter != null) {
            // Read before dataLoadFinish; null, empty or whitespace-only text counts as no search.
            boolean isSearchEmpty = StringUtils.isBlank(getIndexController().getSearchText());
            if (mAdapter instanceof CompanyAddressBookAdapter) {
                ((CompanyAddressBookAdapter) mAdapter).setEnableExapndSave(false);
            } else if (mAdapter instanceof ExternalAddressBookAdapter) {
                ((ExternalAddressBookAdapter) mAdapter).setEnableExapndSave(false);
            } else if (mAdapter instanceof PickerAdapter) {
                ((PickerAdapter) mAdapter).setEnableExapndSave(false);
            }
            // Uses the old group count, taken before the subclass gives the adapter its new
            // content.
            int count = mAdapter.getGroupCount();
            for (int i = 0; i < count; i++) {
                mListView.collapseGroup(i);
            }
            dataLoadFinish(mAdapter, data);
            // Group index i in the data list is used as the list view's group position. Example:
            // groups A, B, C with B saved as collapsed expand positions 0 and 2 when the search is
            // blank, and all three while a search is active.
            if (data.getGroupList() != null) {
                if (isSearchEmpty) {
                    count = data.getGroupList().size();
                    for (int i = 0; i < count; i++) {
                        final AddressBookGroup<T> group = data.getGroupList().get(i);
                        if (!isGroupCollapsed(group.getId())) {
                            mListView.expandGroup(i);
                        }
                    }
                } else {
                    count = data.getGroupList().size();
                    for (int i = 0; i < count; i++) {
                        mListView.expandGroup(i);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
            if (mAdapter instanceof CompanyAddressBookAdapter) {
                ((CompanyAddressBookAdapter) mAdapter).setEnableExapndSave(true);
            } else if (mAdapter instanceof ExternalAddressBookAdapter) {
                ((ExternalAddressBookAdapter) mAdapter).setEnableExapndSave(true);
            } else if (mAdapter instanceof PickerAdapter) {
                ((PickerAdapter) mAdapter).setEnableExapndSave(true);
            }
        }
    }

    protected void refreshDataListNoDelay() {
        refreshDataListNoDelayInternal(mAdapter);
    }

    protected abstract void refreshDataListNoDelayInternal(BaseGroupListAdapter<T> adapter);
}
