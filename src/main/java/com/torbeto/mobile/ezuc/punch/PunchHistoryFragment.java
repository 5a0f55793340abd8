/*
 * Lists every stored punch record through PunchHistoryAdapter. When there are none, it shows a "no
 * items" message in place of the list. loadData reads all ids from UCDBPunchRecord, hands them to
 * the adapter, then switches between list and empty view. The fragment is registered on the
 * default EventBus from onCreate to onDestroy and reloads on tags 9050 and 9053.
 */
package com.torbeto.mobile.ezuc.punch;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.db.UCDBPunchRecord;
import com.torbeto.mobile.ezuc.event.EventBusMessage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PunchHistoryFragment extends BaseFragment {
    /**
     * Final and true, so every load with rows jumps the list back to its first row.
     */
    private final boolean scrollTop = true;
    private TextView mNoDataView;
    private RelativeLayout mNoDataViewLayout;
    private ListView mListView;
    private PunchHistoryAdapter mAdapter;

    public PunchHistoryFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than with the view, so one adapter survives view recreation
        // and is reattached in onCreateView.
        mAdapter = new PunchHistoryAdapter(R.layout.punch_history_list_item);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.fragment_punch_history, container, false);
        mNoDataView = rootView.findViewById(R.id.punch_history_no_data_view);
        mNoDataViewLayout = rootView.findViewById(R.id.punch_history_no_data_view_layout);
        mListView = rootView.findViewById(R.id.punch_history_listview);
        mListView.setAdapter(mAdapter);
        loadData();
        return rootView;
    }

    @SuppressLint("SimpleDateFormat")
    public void loadData() {
        // Each load replaces the adapter's whole id list and adds nothing to it.
        List<Long> punchRecordIdList = UCDBPunchRecord.fetchAllId(getContext());
        mAdapter.setData(punchRecordIdList);
        checkNoDataView();
    }

    private void checkNoDataView() {
        if (mAdapter == null) {
            return;
        }
        // Count comes from the adapter, so a null or empty id list both show the empty view.
        if (mAdapter.getCount() == 0) {
            mNoDataViewLayout.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            mNoDataView.setText(R.string.common_no_item_all);
        } else {
            mNoDataViewLayout.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            if (scrollTop) {
                // setSelection jumps with no animation, unlike the smooth scroll in scrollOnTop.
                mListView.setSelection(0);
            }
        }
    }

    public void scrollOnTop() {
        // Skipped before the view exists or when the list is empty. mAdapter is set in onCreate,
        // so it is present here.
        if (mListView != null && mAdapter.getCount() != 0) {
            mListView.smoothScrollToPosition(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage eventBusMessage) {
        // Only tags 9050 and 9053 reload. Other tags are ignored.
        switch (eventBusMessage.getTag()) {
            case 9050:
            case 9053:
                loadData();
                break;
        }
    }
}
