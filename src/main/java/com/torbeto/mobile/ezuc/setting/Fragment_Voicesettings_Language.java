/*
 * Lists the prompt languages for selection and reports the choice. The arguments bundle supplies
 * "text" (a JSON array of id/name objects) and "languageId". parseContent turns these into
 * SiteName rows headed by a default row with id -1, and LanguageAdapter draws them with a check
 * mark on the row whose id equals mLanguageId. A tap updates mLanguageId, redraws, writes
 * "languageId" into the same arguments bundle and sends it through updateVoiceConfigNew. The page
 * stays open until an event with tag 1012 pops the back stack.
 */
package com.torbeto.mobile.ezuc.setting;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.util.TitleBarController;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Voicesettings_Language extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private LanguageAdapter mAdapter;
    /**
     * Data source
     */
    private String mLanguages;
    /**
     * Read by the inner adapter when drawing check marks, so changing it and calling
     * notifyDataSetChanged moves the check.
     */
    private int mLanguageId;

    /**
     * One list row, pairing a language id with its display name.
     */
    private static class SiteName {
        // The site id
        private int mId;
        // The site name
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
     * The bundle becomes the arguments. onCreateView reads "text" and "languageId" from it, and
     * onItemClick writes into it without a null check, so selection needs a non-null bundle.
     */
    public static Fragment_Voicesettings_Language getInstance(Bundle data) {
        Fragment_Voicesettings_Language fragment = new Fragment_Voicesettings_Language();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Holds its own list; setContent clears it and copies the given rows, and the caller must call
     * notifyDataSetChanged for the list to redraw.
     */
    private class LanguageAdapter extends BaseAdapter {
        private final List<SiteName> mData = new ArrayList<SiteName>();
        private final int mLayoutId;

        public void setContent(List<SiteName> dataList) {
            mData.clear();
            if (dataList != null) {
                mData.addAll(dataList);
            }
        }

        public LanguageAdapter(int layoutId) {
            super();
            mLayoutId = layoutId;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * Returns null outside 0..size-1, and setView then leaves that row untouched.
         */
        @Override
        public SiteName getItem(int position) {
            if (position >= 0 && position < mData.size()) {
                return mData.get(position);
            }
            return null;
        }

        /**
         * Every row reports id 0; selection works from the position instead.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so setView must reset both the text and the drawable on
            // every call.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), mLayoutId, null);
            }

            setView(position, convertView, parent);

            return setBackGround(position, convertView);
        }

        public void setView(int position, View convertView, ViewGroup parent) {
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

            SiteName data = getItem(position);
            if (data == null) {
                return;
            }

            txtTitle.setText(data.getName());

            // The default row (id -1) is checked when the current id is -1; an id absent from the
            // list leaves every row unchecked.
            if (mLanguageId == data.getId()) {
                txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_on, 0);
            } else
                txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_off, 0);

        }

        /**
         * Picks corner shapes by position; with 3 rows, position 0 gets top, 1 middle and 2
         * bottom, while a single row gets the fully rounded shape.
         */
        private View setBackGround(int position, View convertView) {
            int count = getCount();
            if (count == 1) {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner);
            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.selector_rounded_corner_top);
            } else {
                if (position == (count - 1)) {
                    convertView.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
                } else {
                    convertView.setBackgroundResource(R.drawable.selector_rounded_corner_middle);
                }
            }
            return convertView;
        }

    }

    private void parseContent() {
        Context context = getContext();
        // When detached there is no context, so the list is left as it was.
        if (context == null) {
            return;

        }
        List<SiteName> data = new ArrayList<SiteName>();
        // Add default language
        {
            SiteName defalutLang = new SiteName();
            defalutLang.setId(-1);
            defalutLang.setName(context.getString(R.string.setting_label_prompt_lang_default));
            data.add(defalutLang);
        }
        // For "[{\"id\":2,\"name\":\"A\"}]" the rows become default (-1) and A (2). A
        // JSONException partway keeps the rows parsed before it.
        if (StringUtils.isNotBlank(mLanguages)) {
            try {
                JSONArray jsonArray = new JSONArray(mLanguages);
                for (int index = 0, size = jsonArray.length(); index < size; index++) {
                    JSONObject sitename = (JSONObject) jsonArray.get(index);
                    int id = sitename.getInt("id");
                    String name = sitename.getString("name");
                    SiteName language = new SiteName();
                    language.setId(id);
                    language.setName(name);
                    data.add(language);
                }
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "parseContent", e);
            }
        }

        mAdapter.setContent(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        setTitle();
        View view = inflater.inflate(R.layout.view_voicesettingslanguage, container, false);
        mListView = view.findViewById(R.id.listview);
        mAdapter = new LanguageAdapter(R.layout.adapter_item_singletext_arrow);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Without arguments nothing is parsed, the list stays empty and mLanguageId keeps 0.
        if (bundle != null) {
            mLanguages = bundle.getString("text");
            // getInt returns 0 when the key is absent.
            mLanguageId = bundle.getInt("languageId");
            parseContent();
        }
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        SiteName data = (SiteName) parent.getItemAtPosition(position);
        // The check moves at once, before any server result; the whole arguments bundle, including
        // "text", is then sent.
        mLanguageId = data.getId();
        mAdapter.notifyDataSetChanged();
        Bundle bundle = getArguments();
        bundle.putInt("languageId", mLanguageId);
        getWebAgent().updateVoiceConfigNew(bundle);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // Edit result received: leave this page
        if (event.getTag() == 1012) {
            // Pops only when there is a back stack entry, so a page added without one stays open.
            FragmentManager fm = getParentFragmentManager();
            if (fm.getBackStackEntryCount() > 0)
                fm.popBackStack();
        }

    }

    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof UCBaseActivity) {
            UCBaseActivity ucActivity = (UCBaseActivity) activity;
            TitleBarController titleBarController = ucActivity.getTitleBarController();
            // The title applies only under a UCBaseActivity, as in the other setting pages.
            titleBarController.enableMainTitle(R.string.setting_label_prompt_lang);
            titleBarController.hideRightBtnGroup();
        }
    }
}
