/*
 * Shows bulletin headers in a list filtered by a mode (all, unread or marked) and an optional
 * search key, with an empty-state message when nothing matches. Creating the view resets the host
 * activity's shared title, search and status bars, adds a sort button that opens a drop-down menu,
 * and takes the starting mode from the stored menu selection. Each resume loads data synchronously
 * through BulletinTask.call. Searches, menu picks and some EventBus messages reload through a
 * TaskRunner instead. Both paths end in onLoadFinished, which updates the empty-state view and the
 * adapter. The EventBus registration made in onCreateView is removed in onDestroyView.
 */
package com.torbeto.mobile.ezuc.bulletin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.DropDownUtils;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ExEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentBulletin extends BaseFragment implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        SearchBarController.ISearchAction, AbsListView.OnScrollListener {
    private ImageView mRightBtn;
    private TextView mNoDataView;
    private RelativeLayout mNoDataViewLayout;
    private ListView mListView;
    private ExEditText mInputSearch;
    private String mSearchKey;

    /**
     * Sort menu, rebuilt each time onSortBtnClicked opens it and null before the first opening, so
     * every use checks for null.
     */
    private DropDownUtils mDropDownMenu;
    private BulletinAdapter mAdapter;
    /**
     * Filter passed to every BulletinTask; set from the stored menu selection in onCreateView,
     * forced to All by a search, and changed by menu picks.
     */
    private Mode mMode = Mode.All;
    /**
     * Runner for the current asynchronous load; each refresh replaces it, and onDestroyView stops
     * it.
     */
    private TaskRunner mUpdateTaskRunner;
    /**
     * Registered in onCreate because the Activity Result API needs registration before the
     * fragment starts; speakSearchAction launches it.
     */
    private ActivityResultLauncher<Intent> launcher;

    public FragmentBulletin() {

    }

    /**
     * Does nothing unless the host is a UCBaseActivity; in that case mRightBtn and mInputSearch
     * stay null.
     */
    private void initialGlobalView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucBaseActivity = (UCBaseActivity) activity;
            TitleBarController titlebar = ucBaseActivity.getTitleBarController();
            titlebar.reset();
            titlebar.enableMainTitle(R.string.tab_bulletin_board);
            mRightBtn = titlebar.enableSortBtn(view -> onSortBtnClicked());
            ucBaseActivity.getSearchBarController().showSearch(true);
            ucBaseActivity.getSearchBarController().setSearchListener(this);
            mInputSearch = ucBaseActivity.getSearchBarController().getInputSearch();
        }
    }

    /**
     * Toggles the menu: a visible menu is dismissed, otherwise a new one is built with the stored
     * selection highlighted (for example, a stored 1 highlights the unread entry).
     */
    private void onSortBtnClicked() {
        if (mDropDownMenu != null && mDropDownMenu.isShow()) {
            mDropDownMenu.dismiss();
        } else {
            mDropDownMenu = new DropDownUtils(getActivity(), mRightBtn,
                    getResources().getStringArray(R.array.bulletin_menu), this, true);
            int bulletinMenuSelection = PreferencesUtil.getBulletinMenuSelection(getContext());
            mDropDownMenu.setFocusItem(bulletinMenuSelection);
            mDropDownMenu.show();
        }
    }

    /**
     * Resets the bars shared through the host activity so settings left by another screen do not
     * carry over.
     */
    private void clearGlobalView() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity baseActivity = (UCBaseActivity) activity;
            baseActivity.getTitleBarController().reset();
            baseActivity.getSearchBarController().reset();
            baseActivity.getStatusBarController().reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Puts the first speech recognition result into the search field
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled or failed recognition changes nothing, so the field stays empty, as
            // speakSearchAction cleared it.
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                ArrayList<String> results = result.getData()
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty()) {
                    mInputSearch.setText(results.get(0));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bulletin, container, false);

        // Clearing must come before setup so the sort button and search listener added next
        // survive the reset.
        clearGlobalView();
        initialGlobalView();

        int bulletinMenuSelection = PreferencesUtil.getBulletinMenuSelection(getContext());
        // Stored values match Menu positions; any other value leaves mMode as it was (All on first
        // creation).
        switch (bulletinMenuSelection) {
            case Menu.MARK:
                mMode = Mode.Mark;
                break;
            case Menu.UNREAD:
                mMode = Mode.Unread;
                break;
            case Menu.ALL:
                mMode = Mode.All;
                break;
        }

        mAdapter = new BulletinAdapter();
        mListView = (ListView) view.findViewById(R.id.bulletin_list_view);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);
        mNoDataView = (TextView) view.findViewById(R.id.no_data_view);
        mNoDataViewLayout = (RelativeLayout) view.findViewById(R.id.no_data_view_layout);

        // Registered once per created view; onDestroyView unregisters, so the two calls stay
        // paired.
        EventBus.getDefault().register(this);

        return view;
    }

    /**
     * Delivered on the main thread. Tag 900 only redraws the current rows, and 2011 and 2012
     * switch the title text. Tags 6101 and 6104 reload, but only while resumed. Other tags are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage message) {
        switch (message.getTag()) {
            case 900:
                mAdapter.notifyDataSetChanged();
                break;
            case 2011:
                updateTitle(R.string.common_download_data);
                break;
            case 2012:
                updateTitle(R.string.tab_bulletin_board);
                break;
            case 6101:
            case 6104:
                refreshDataList();
                break;
        }
    }


    @Override
    public void onClick(View v) {
    }

    /**
     * Safe to call before the view exists; it then does nothing.
     */
    public void scrollToTop() {
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    private void updateTitle(int resId) {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            ((UCBaseActivity) activity).getTitleBarController().enableMainTitle(resId);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Order matters: stopping the runner and dropping the adapter makes any late result return
        // early in onLoadFinished.
        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
            mUpdateTaskRunner = null;
        }
        EventBus.getDefault().unregister(this);
        if (mDropDownMenu != null) {
            mDropDownMenu.dismiss();
            mDropDownMenu = null;
        }

        mAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBulletinListNoDelay();
    }

    /**
     * Runs the task on the calling thread, here the main thread from onResume, using the current
     * mode and search key.
     */
    private void refreshBulletinListNoDelay() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        BulletinTask task = new BulletinTask(context, mMode, mSearchKey);
        onLoadFinished(task.call());
    }

    /**
     * Shared end point of the synchronous and asynchronous loads; returns early once detached or
     * after onDestroyView has cleared mAdapter.
     */
    public void onLoadFinished(List<LiteBulletinHeader> data) {
        if (getContext() == null || mAdapter == null) {
            return;
        }

        if (data == null || data.isEmpty()) {
            mNoDataView.setVisibility(View.VISIBLE);
            mNoDataViewLayout.setVisibility(View.VISIBLE);

            // The empty message follows the mode, e.g. in Unread mode an empty result shows the
            // no-unread text.
            if (mMode == Mode.All) {
                mNoDataView.setText(getString(R.string.bulletin_no_data));
            } else if (mMode == Mode.Unread) {
                mNoDataView.setText(getString(R.string.bulletin_no_unread_data));
            } else if (mMode == Mode.Mark) {
                mNoDataView.setText(getString(R.string.bulletin_no_marked_data));
            }
        } else {
            mNoDataView.setVisibility(View.GONE);
            mNoDataViewLayout.setVisibility(View.GONE);
        }

        // The list is passed on even when null or empty, so the previous rows are replaced.
        mAdapter.setContent(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * A new search always widens the filter to All, stores that choice, and highlights it in an
     * open menu before reloading.
     */
    @Override
    public void searchAction(String searchKey) {
        mSearchKey = searchKey;
        mMode = Mode.All;
        PreferencesUtil.setBulletinMenuSelection(getContext(), Menu.ALL);
        if (mDropDownMenu != null) {
            mDropDownMenu.setFocusItem(Menu.ALL);
        }
        refreshDataList();
    }

    @Override
    public void deleteSearchAction() {
        // Drops only the key; the current mode is kept for the reload.
        mSearchKey = null;
        refreshDataList();
    }

    @Override
    public void speakSearchAction() {
        // Requests free-form recognition in US English; the result comes back through launcher.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        try {
            mInputSearch.setText("");
            launcher.launch(intent);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getContext(),
                    "Opps! Your device doesn't support Speech to Text",
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This listener serves two lists: the bulletin list and the drop-down menu list with id
        // R.id.listview.
        if (parent.getId() == R.id.bulletin_list_view) {
            final LiteBulletinHeader bulletin = mAdapter.getItem(position);
            if (bulletin == null) {
                return;
            }

            // Opens the detail screen only when a stored detail exists for this id; otherwise the
            // tap is ignored.
            if (UCDBBulletin.getBulletinDetail(getContext(), bulletin.getId()) == null) {
                return;
            }

            FragmentActivity activity = getActivity();
            Intent intent = new Intent(activity, BulletinDetailActivity.class);
            intent.putExtra("bulletinId", bulletin.getId());
            startActivity(intent);
            // The transition override takes effect only after startActivity, so this call must
            // follow it.
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else if (parent.getId() == R.id.listview) {
            FragmentActivity activity = getActivity();
            if (activity instanceof UCBaseActivity) {
                ((UCBaseActivity) activity).getSearchBarController().clearSearch();
            }

            PreferencesUtil.setBulletinMenuSelection(getContext(), position);
            mSearchKey = null;

            // The position maps directly to a mode: position 2 becomes Mark. A reload happens only
            // when the mode actually changes.
            switch (position) {
                case Menu.ALL:
                    if (!mMode.equals(Mode.All)) {
                        mMode = Mode.All;
                        if (mDropDownMenu != null) {
                            mDropDownMenu.setFocusItem(position);
                        }
                        refreshDataList();
                    }
                    break;
                case Menu.UNREAD:
                    if (!mMode.equals(Mode.Unread)) {
                        mMode = Mode.Unread;
                        if (mDropDownMenu != null) {
                            mDropDownMenu.setFocusItem(position);
                        }
                        refreshDataList();
                    }
                    break;
                case Menu.MARK:
                    if (!mMode.equals(Mode.Mark)) {
                        mMode = Mode.Mark;
                        if (mDropDownMenu != null) {
                            mDropDownMenu.setFocusItem(position);
                        }
                        refreshDataList();
                    }
                    break;
            }

            // The menu closes after any pick, including one that leaves the mode unchanged.
            if (mDropDownMenu != null) {
                mDropDownMenu.dismiss();
            }
        }
    }

    /**
     * Asynchronous reload; the previous runner is shut down before a new one starts, so the field
     * only holds the latest.
     */
    private void refreshDataList() {
        // Calls made before resume are dropped, since onResume loads data itself.
        if (!isResumed()) return;
        if (mUpdateTaskRunner != null) {
            mUpdateTaskRunner.onDestroy();
            mUpdateTaskRunner = null;
        }

        Context context = getContext();
        mUpdateTaskRunner = MyApplication.newTaskRunner();
        mUpdateTaskRunner.executeAsync(new BulletinTask(context, mMode, mSearchKey), this::onLoadFinished);
    }

    /**
     * Filters a BulletinTask can apply; each also selects the empty-state text.
     */
    public enum Mode {
        All,
        Unread,
        Mark
    }

    /**
     * Positions in R.array.bulletin_menu, also used as the stored menu-selection values.
     */
    private static class Menu {
        static final int ALL = 0;
        static final int UNREAD = 1;
        static final int MARK = 2;
    }
}
