/*
 * Lists the map choices auto, Google and AMap with a check mark on the current one, saves the
 * tapped choice through PreferencesUtil and pops back to the previous screen. mMapId is shared by
 * the fragment and its inner adapter: onCreateView loads it from preferences, onItemClick
 * overwrites it, and setView checks each row's id against it to choose checkbox_on or
 * checkbox_off. getView picks a top, middle, bottom or single rounded background from the row's
 * position, so the list looks like one grouped card.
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

public class Fragment_Advance_ChatSetting_Map extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private MapAdapter mAdapter;
    /**
     * Selected map id; the adapter reads it on every redraw to decide which row is checked.
     */
    private int mMapId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle();
        View view = inflater.inflate(R.layout.view_voicesettingslanguage, container, false);
        mListView = view.findViewById(R.id.listview);
        // All rows share one layout, and the adapter binds only its txtTitle view.
        mAdapter = new MapAdapter(R.layout.adapter_item_singletext_arrow);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Loaded before the rows exist so the stored choice is checked on first display.
        mMapId = PreferencesUtil.getMapType(getContext());
        // Map ids: 0 = auto, 1 = Google, 3 = AMap
        List<MapName> data = new ArrayList<>();
        // Rows appear in the order added; position 2 holds the AMap row with id 3, so the saved
        // value is the id, not the index.
        MapName map = new MapName();
        map.setId(0);
        map.setName(getString(R.string.setting_map_type_auto));
        data.add(map);
        map = new MapName();
        map.setId(1);
        map.setName(getString(R.string.setting_map_type_google));
        data.add(map);
        map = new MapName();
        map.setId(3);
        map.setName(getString(R.string.setting_map_type_amap));
        data.add(map);

        // Copies the rows into the adapter and triggers the first draw.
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
        // The tapped row's MapName; its id is the value that gets saved.
        MapName map = (MapName) parent.getItemAtPosition(position);
        mMapId = map.getId();
        // Redraws so the check mark moves to the new row before leaving the page.
        mAdapter.notifyDataSetChanged();

        // The preference is written before popping, so the screen returned to can read the new map
        // type.
        PreferencesUtil.setMapType(getContext(), map.getId());
        final FragmentManager fm = getParentFragmentManager();
        fm.popBackStack();
    }

    /**
     * Holds a stored map id and its display label.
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
     * Inner, not static, because setView reads mMapId from the enclosing fragment.
     */
    private class MapAdapter extends BaseAdapter {
        /**
         * Private copy of the rows; setContent clears it and copies in the given list.
         */
        private final List<MapName> mData = new ArrayList<>();
        private final int mLayoutId;

        public MapAdapter(int layoutId) {
            mLayoutId = layoutId;
        }

        public void setContent(List<MapName> content) {
            mData.clear();
            // Null input leaves the list empty and getCount at 0.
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
            // Negative or too-large positions return null, which setView treats as nothing to
            // bind.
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
            // Item ids are all 0; callers use the MapName id instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when nothing is recycled; in both cases setView and the background
            // code below rebind the row.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), mLayoutId, null);
            }
            setView(position, convertView, parent);

            int count = getCount();

            // One row gets all corners rounded; otherwise the first is top, the last is bottom and
            // the rest are middle, e.g. positions 0, 1, 2 of three rows.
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
         * Sets the label, then checkbox_on for the row matching mMapId and checkbox_off for every
         * other row.
         */
        public void setView(int position, View convertView, ViewGroup parent) {
            TextView title = (TextView) convertView.findViewById(R.id.txtTitle);
            MapName map = getItem(position);
            if (map == null) {
                return;
            }
            title.setText(map.getName());

            if (mMapId == map.getId()) {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);
            }
        }
    }

    /**
     * Shows the map title and hides the right buttons only under a UCBaseActivity host.
     */
    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            TitleBarController controller = ((UCBaseActivity) activity).getTitleBarController();
            controller.enableMainTitle(R.string.setting_title_map);
            controller.hideRightBtnGroup();
        }
    }
}
