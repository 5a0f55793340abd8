/*
 * Lists fax documents of one direction from the local database, filtered by the host activity's
 * search key, and lets the user open or act on each. loadData rebuilds the list; updateFaxDoc and
 * deleteFaxDoc patch it in place; all three finish in refresh, which hands mDocs to the adapter
 * and toggles the empty view. A long press builds a menu of FaxDocMenuItem objects in a dialog and
 * remembers the chosen one, so the shared result launcher can pass a returned result to it. The
 * host must be a FaxDocActivity, since getActivity is cast to it.
 */
package com.torbeto.mobile.ezuc.fax;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torbeto.mobile.ezuc.BaseFragment;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.BaseListAdapter;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.fax.menu.FaxDocMenuItem;
import com.torbeto.mobile.ezuc.fax.menu.FaxDocMenuResultHandler;
import com.torbeto.mobile.ezuc.fax.menu.ForwardFaxPdfMenuItem;
import com.torbeto.mobile.ezuc.fax.menu.ForwardFaxTiffMenuItem;
import com.torbeto.mobile.ezuc.fax.menu.NewFaxMenuItem;
import com.torbeto.mobile.ezuc.fax.menu.ResendFaxMenuItem;
import com.torbeto.mobile.ezuc.fax.menu.SearchNumberMenuItem;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * One tab of FaxDocActivity: type 1 lists sent faxes (direction 1), type 2 received ones
 * (direction 0). Tap opens the fax, long press offers its actions.
 */
public class FaxDocFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private final List<FaxDoc> mDocs = new ArrayList<>();
    private BaseListAdapter<FaxDoc> mAdapter;
    private ListView mListView;
    private View mNoDataViewLayout;
    private TextView mNoDataView;
    private int mType;
    /**
     * Registered in onCreate because fragments must register before they are created; every
     * forward menu item shares it.
     */
    private ActivityResultLauncher<Intent> mLauncher;
    /**
     * The last chosen menu item, set before it runs so a result that comes back later reaches it.
     */
    private FaxDocMenuItem mTargetMenuItem;
    private List<FaxDocMenuItem> mMenuList;
    private Dialog mMenuDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must exist; a missing "type" reads as 0 and so is treated like any non-1 type.
        mType = getArguments().getInt("type");
        mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Results go only to an item implementing FaxDocMenuResultHandler; with no item
            // chosen, or another kind, they are dropped.
            if (mTargetMenuItem instanceof FaxDocMenuResultHandler) {
                ((FaxDocMenuResultHandler) mTargetMenuItem).onActivityResult(result.getResultCode(), result.getData());
            }
        });
        mAdapter = new BaseListAdapter<FaxDoc>(R.layout.fax_doc_list_item) {
            @Override
            public void setView(View v, Context ctx, int position) {
                FaxDoc doc = getItem(position);
                TextView number = v.findViewById(R.id.faxNumber);
                number.setText(doc.getPhoneNumber());
                // Bold marks received faxes (direction 0) not yet read.
                number.setTypeface(null, doc.getDirection() == 0 && !doc.isReadFlag() ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) v.findViewById(R.id.faxTime)).setText(DateTimeUtil.getTimeStr(ctx, doc.getCreateTime(), 1));
                ((TextView) v.findViewById(R.id.faxStatus)).setText(doc.getDirection() == 1 ? FaxUtil.getFaxOutMsg(ctx, doc.getStatus()) : "");
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_fax_doc, container, false);
        mNoDataViewLayout = rootview.findViewById(R.id.fax_doc_no_data_view_layout);
        mNoDataView = rootview.findViewById(R.id.fax_doc_no_data_view);
        mListView = rootview.findViewById(R.id.fax_doc_listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        // mListView is set just above, so loadData's null check passes here.
        loadData(0);
        return rootview;
    }

    public void scrollOnTop() {
        if (mListView != null && mAdapter.getCount() > 0) {
            mListView.smoothScrollToPosition(0);
        }
    }

    public void loadData(int doWhat) {
        FaxDocActivity activity = (FaxDocActivity) getActivity();
        // Calls from the activity before the view exists, or after detach, do nothing.
        if (activity == null || mListView == null) {
            return;
        }
        mDocs.clear();
        // Type 1 queries with code 21, any other type with 11, using the current search key.
        mDocs.addAll(UCDBFaxDoc.findFaxDocInit(activity, mType == 1 ? 21 : 11, activity.getSearchKey(), -1));
        refresh();
    }

    public void updateFaxDoc(String[] faxIds) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Ids are compared as strings: a doc with id 42 matches "42", and each match is reloaded
        // from the database in place.
        List<String> ids = Arrays.asList(faxIds);
        for (FaxDoc doc : mDocs) {
            if (ids.contains(String.valueOf(doc.getId()))) {
                UCDBFaxDoc.reloadFaxDoc(context, doc);
            }
        }
        refresh();
    }

    public void deleteFaxDoc(long docId) {
        // Removes every entry with that id; an unknown id leaves the list unchanged.
        mDocs.removeIf(doc -> doc.getId() == docId);
        refresh();
    }

    private void refresh() {
        mAdapter.setContent(mDocs);
        mAdapter.notifyDataSetChanged();
        // The adapter is updated even before the view exists; only the empty-view work needs the
        // views.
        if (mNoDataView == null) {
            return;
        }
        boolean empty = mDocs.isEmpty();
        mNoDataViewLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The message is set even while hidden: one text for a blank search key, another when a
        // search found nothing.
        mNoDataView.setText(StringUtils.isBlank(((FaxDocActivity) getActivity()).getSearchKey())
                ? R.string.common_no_item_all : R.string.common_no_item_search);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FaxDocActivity activity = (FaxDocActivity) getActivity();
        FaxDoc doc = mAdapter.getItem(position);
        // Marks the doc read and redraws, so its bold style goes, then opens the file with a mime
        // type taken from its name.
        FaxDownloadComplete open = (d, file) -> {
            d.setReadFlag(true);
            mAdapter.notifyDataSetChanged();
            AppUtils.startOpenFile(activity, file, FileUtil.getFileMimeType(file.getName()));
        };
        // Prefers the PDF when it has a size and a path, then the TIFF, and otherwise the
        // original.
        if (doc.getPdfFileSize() > 0 && StringUtils.isNotBlank(doc.getPdfFilePath())) {
            activity.downloadAndRunPdf(doc, open);
        } else if (doc.getFileSize() > 0 && StringUtils.isNotBlank(doc.getFilePath())) {
            activity.downloadAndRunTiff(doc, open);
        } else {
            activity.downloadAndRunOriginal(doc, open);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final FaxDoc doc = mAdapter.getItem(position);
        mMenuList = new ArrayList<>();
        // Menu order: search and new fax when there is a number, then forward PDF and TIFF where
        // present, then resend or cancel for sent faxes, and delete last.
        if (StringUtils.isNotBlank(doc.getPhoneNumber())) {
            mMenuList.add(new SearchNumberMenuItem(this, doc));
            mMenuList.add(new NewFaxMenuItem(this, doc));
        }
        if (doc.getPdfFileSize() > 0 && StringUtils.isNotBlank(doc.getPdfFilePath())) {
            mMenuList.add(new ForwardFaxPdfMenuItem(this, doc, mLauncher));
        }
        if (doc.getFileSize() > 0 && StringUtils.isNotBlank(doc.getFilePath())) {
            mMenuList.add(new ForwardFaxTiffMenuItem(this, doc, mLauncher));
        }
        if (doc.getDirection() == 1) {
            int status = doc.getStatus();
            // Statuses 3, 5 and 8 offer resend, status 6 offers neither, and any other status
            // offers cancel.
            if (status == 3 || status == 5 || status == 8) {
                mMenuList.add(new ResendFaxMenuItem(this, doc));
            } else if (status != 6) {
                mMenuList.add(new FaxDocMenuItem() {
                    @Override
                    public String getName() {
                        return getString(R.string.common_btn_cancel);
                    }

                    @Override
                    public void execute() {
                        getWebAgent().cancelFaxDoc(doc.getId());
                    }
                });
            }
        }
        mMenuList.add(new FaxDocMenuItem() {
            @Override
            public String getName() {
                return getString(R.string.common_btn_delete);
            }

            @Override
            public void execute() {
                // The remote mark is added before the local row is deleted, then the server is
                // told and tag 8301 is posted with a one-id list.
                FaxDocActivity activity = (FaxDocActivity) getActivity();
                UCDBRemoteMark.addRemoteMark(activity, 14, doc.getId());
                UCDBFaxDoc.deleteFaxDoc(activity, doc.getId());
                getWebAgent().deleteFaxDoc(doc.getId());
                EventBus.getDefault().post(new EventBusMessage(8301, Collections.singletonList(doc.getId())));
            }
        });

        // Dismisses an earlier dialog so only one menu is open.
        if (mMenuDialog != null) {
            mMenuDialog.dismiss();
        }
        List<String> names = new ArrayList<>();
        for (FaxDocMenuItem item : mMenuList) {
            names.add(item.getName());
        }
        // names was built in mMenuList order, so index i picks the matching item.
        mMenuDialog = DialogUtil.createSimpleListViewDialog(getActivity(), getString(R.string.common_title_selection), names, (p, v, i, l) -> {
            mTargetMenuItem = mMenuList.get(i);
            mTargetMenuItem.execute();
            if (mMenuDialog != null) {
                mMenuDialog.dismiss();
                mMenuDialog = null;
            }
        });
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
