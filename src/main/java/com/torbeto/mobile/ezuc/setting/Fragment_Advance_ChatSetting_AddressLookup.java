/*
 * Lists the address-lookup choices auto, Google and AMap, marks the current one, saves the tapped
 * choice through PreferencesUtil and pops back. mGeocoderId is shared by the fragment and its
 * inner adapter: onCreateView seeds it from preferences, onItemClick replaces it, and setView
 * compares each row's id with it to pick checkbox_on or checkbox_off. getView also picks a
 * rounded-corner background by row position, so the rows draw as one grouped block.
 */
package com.torbeto.mobile.ezuc.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Advance_ChatSetting_AddressLookup extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private MapAdapter mAdapter;
    /**
     * Currently selected geocoder id, compared against each row's MapName id when rows are drawn.
     */
    private int mGeocoderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle();
        View view = inflater.inflate(R.layout.view_voicesettingslanguage, container, false);
        mListView = view.findViewById(R.id.listview);
        // Every row uses the same single-text layout; the adapter reads only its txtTitle view.
        mAdapter = new MapAdapter(R.layout.adapter_item_singletext_arrow);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Read before the rows are built so the first draw already shows the check mark on the
        // stored choice.
        mGeocoderId = PreferencesUtil.getGeocoderType(getContext());
        // Geocoder ids: 0 = auto, 2 = Google, 3 = AMap
        List<MapName> data = new ArrayList<>();
        // Row position and stored id differ: the Google row is at position 1 but carries id 2, so
        // tapping it saves 2.
        MapName map = new MapName();
        map.setId(0);
        map.setName(getString(R.string.setting_address_lookup_auto));
        data.add(map);
        map = new MapName();
        map.setId(2);
        map.setName(getString(R.string.setting_address_lookup_google));
        data.add(map);
        map = new MapName();
        map.setId(3);
        map.setName(getString(R.string.setting_address_lookup_amap));
        data.add(map);

        // setContent copies the list into the adapter, and notifyDataSetChanged makes the ListView
        // draw the three rows.
        mAdapter.setContent(data);
        mAdapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the adapter's MapName for the tapped position; its id, not the position, is what
        // gets saved.
        MapName map = (MapName) parent.getItemAtPosition(position);
        mGeocoderId = map.getId();
        // Moves the check mark to the tapped row right away, before the page is popped.
        mAdapter.notifyDataSetChanged();

        // Saves the choice first, then pops the back stack to return to the screen that pushed
        // this page.
        PreferencesUtil.setGeocoderType(getContext(), map.getId());
        final FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
    }

    /**
     * Pairs a stored geocoder id with the label shown for it.
     */
    private static class MapName {
        private int mId;
        private String mName;

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }
    }

    /**
     * Non-static inner class so setView can read the fragment's mGeocoderId directly.
     */
    private class MapAdapter extends BaseAdapter {
        /**
         * Adapter-owned copy of the rows; setContent replaces its contents rather than the list
         * itself.
         */
        private final List<MapName> mData = new ArrayList<>();
        private final int mLayoutId;

        public MapAdapter(int layoutId) {
            mLayoutId = layoutId;
        }

        public void setContent(List<MapName> content) {
            mData.clear();
            // A null list leaves the adapter empty, so getCount returns 0.
            if (content != null) {
                mData.addAll(content);
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public MapName getItem(int position) {
            // Out-of-range positions give null instead of throwing; setView returns early on null.
            if (position < 0) {
                return null;
            }
            if (position >= mData.size()) {
                return null;
            }
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the meaningful id lives in each MapName.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is passed in; a recycled row is rebound by
            // setView and gets its background reset below.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), mLayoutId, null);
            }
            setView(position, convertView, parent);

            int count = getCount();

            // With three rows, position 0 gets the top shape, 1 the middle and 2 the bottom; a
            // single row gets the fully rounded shape.
            if (count == 1) {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner);
            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner_top);
            } else if (position == (count - 1)) {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
            }

            return convertView;
        }

        /**
         * Writes the label and sets the right-hand drawable to checkbox_on only for the row whose
         * id equals mGeocoderId.
         */
        public void setView(int position, View convertView, ViewGroup parent) {
            TextView title = (TextView) convertView.findViewById(R.id.txtTitle);
            MapName map = getItem(position);
            if (map == null) {
                return;
            }
            title.setText(map.getName());

            if (mGeocoderId == map.getId()) {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);
            }
        }
    }

    /**
     * Shows the address-lookup title only when the host is a UCBaseActivity.
     */
    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            TitleBarController controller = ((UCBaseActivity) activity).getTitleBarController();
            controller.enableMainTitle(R.string.setting_title_address_lookup);
            controller.hideRightBtnGroup();
        }
    }
}
