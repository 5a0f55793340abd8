/*
 * Lists who has read a message, taking the readers from its host activity, which must be a
 * MsgReadUnreadInformationActivity. onCreateView builds the list and adapter, then calls loadData,
 * which can be called again later to refresh the rows. It shows a no-data message when the list is
 * null or empty.
 */
package com.torbeto.mobile.ezuc.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.ContactReadTime;

import java.util.List;

public class MsgReadFragment extends Fragment {

    private MsgReadAdapter mAdapter;
    private ListView mListView;
    private TextView mNoDataView;
    private RelativeLayout mNoDataViewLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_read, container, false);

        mAdapter = new MsgReadAdapter(R.layout.msg_read_list_item);
        mListView = v.findViewById(R.id.msg_read_listview);
        mListView.setAdapter(mAdapter);

        mNoDataView = v.findViewById(R.id.msg_read_no_data_view);
        mNoDataViewLayout = v.findViewById(R.id.msg_read_no_data_view_layout);
        loadData();

        return v;
    }

    public void loadData() {
        // Casts the host activity, so the fragment works only inside
        // MsgReadUnreadInformationActivity. It also needs mAdapter, so it must run only after
        // onCreateView.
        List<ContactReadTime> list = ((MsgReadUnreadInformationActivity)getActivity()).getReadList();
        if (list != null && !list.isEmpty()) {
            mNoDataViewLayout.setVisibility(View.GONE);
            mNoDataView.setVisibility(View.GONE);
        } else {
            mNoDataViewLayout.setVisibility(View.VISIBLE);
            mNoDataView.setVisibility(View.VISIBLE);
            mNoDataView.setText(R.string.common_no_item_all);
        }
        // A null list is passed on as well, and the adapter then reports no rows.
        mAdapter.setContent(list);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter.destroy();
    }
}
