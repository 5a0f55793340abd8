/*
 * Hosts two fax-document tabs, sent and received, each a FaxDocFragment looked up by its tab tag,
 * and forwards search, reload, mark-read and delete requests to both tabs. EventBus events on the
 * main thread trigger a recount of the unread badge through a TaskRunner and refresh the unread
 * count in the received tab's title. For a chosen document it fetches the TIFF, PDF or original
 * file over HTTPS into a local cache behind a cancellable progress dialog, then hands the file to
 * a FaxDownloadComplete callback. A new fax starts from the camera, the image picker or the file
 * picker; the result is checked against FaxUtil.UPLOAD_FILE_MAX_SIZE and passed to
 * FaxUtil.popupFaxForm with the optional target number. The result launchers are registered in
 * onCreate and are used by the picker methods later.
 */
package com.torbeto.mobile.ezuc.fax;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTabHost;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.event.ChagMsgPlayedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgChangedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgReadEvent;
import com.torbeto.mobile.ezuc.event.ChatMsgRecallEvent;
import com.torbeto.mobile.ezuc.event.ChatRoomMsgClearEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.task.BadgeMsgUnreadCountNoFaxTask;
import com.torbeto.mobile.ezuc.manager.task.MarkFaxRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.ProgressDialogFragment;
import com.torbeto.mobile.ezuc.util.SearchBarController;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.ezuc.util.UriInfo;
import com.torbeto.mobile.ezuc.util.UriUtil;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ExEditText;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 傳真文件主功能頁面
 */
public class FaxDocActivity extends UCBaseActivity implements View.OnClickListener, SearchBarController.ISearchAction {
    /**
     * Tag put on the OK button of the size-limit dialog, so onClick can tell that button apart
     * from other positive buttons.
     */
    private static final String SIZETOLARGE = "sizetolarge";
    private FragmentTabHost mTabHost;
    /**
     * Runner of the latest badge-count computation; it is replaced on every recount and released
     * in onDestroy.
     */
    private TaskRunner taskRunner;
    private TextView mBtnUnread;
    /**
     * UC_FAX_SEND and UC_FAX_RECEIVED serve both as tab spec tags and as the fragment tags that
     * every findFragmentByTag lookup below depends on.
     */
    private static final String UC_FAX_SEND = "UC_FAX_SEND";
    private static final String UC_FAX_RECEIVED = "UC_FAX_RECEIVED";
    private Dialog mSizeOutofLimitDialog;
    /**
     * Current search keyword, or null once the search is cleared; fragments read it through
     * getSearchKey when they reload.
     */
    private String mSearchKey;
    private ExEditText mInputSearch;

    /**
     * Number to prefill in the fax form. onNewFaxBtnClick resets it to null and newFaxToNumber
     * sets it; otherwise it carries over to later picks.
     */
    private String mTargetNumber = null;
    private Dialog mPickerDialog;
    /**
     * File the camera app writes into. Its path is saved in onSaveInstanceState so the capture
     * result can still locate it after the activity is recreated.
     */
    private File capturedImage;

    /**
     * captureImgLauncher receives the camera result; chooseFileImageLauncher is shared by the
     * album picker and the file picker, which both return a uri in the data intent.
     */
    private ActivityResultLauncher<Intent> captureImgLauncher;
    private ActivityResultLauncher<Intent> chooseFileImageLauncher;
    /**
     * At most one progress dialog is kept: runMyDownloadFileTask closes the previous one before it
     * shows a new one, and the download callbacks dismiss it.
     */
    private ProgressDialogFragment mProgressDialog;

    @Override
    public int getViewLayoutId() {
        return R.layout.activity_tab_list;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        //　此activity是帶回傳值的intent一定需要在oncreate初始化,若onresume初始化會掛掉
        super.onCreate(savedInstanceState);
        // Restores the capture file path saved by onSaveInstanceState, so a camera result that
        // arrives after recreation still refers to the same file.
        if (savedInstanceState != null && savedInstanceState.getString("capturedImage") != null) {
            capturedImage = new File(savedInstanceState.getString("capturedImage"));
        }
        // 處理拍照相片上傳的情況
        captureImgLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // On RESULT_OK the photo is already in capturedImage, because the camera wrote to the
            // EXTRA_OUTPUT uri; the returned intent is not used.
            if (result.getResultCode() == RESULT_OK) {
                captureImg();
            }
        });
        // 處理選擇圖片檔案上傳的情況
        chooseFileImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Both a cancelled pick and a missing data intent are ignored, since the chosen uri
            // can only come from that intent.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                chooseImage(result.getData());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capturedImage != null) {
            // Only the absolute path is stored; onCreate rebuilds the File from it.
            outState.putString("capturedImage", capturedImage.getAbsolutePath());
        }
    }

    @Override
    public void initialView(Bundle savedInstanceState) {
        initialGlobalView();
        // 初始分頁控制
        mTabHost = this.findViewById(android.R.id.tabhost);
        mTabHost.setup(this, this.getSupportFragmentManager(), R.id.realtabcontent);
        //設定分頁
        final int lastFaxUnread = UCDBFaxDoc.lastFaxInUnread(this);
        // Type 1 and 2 go into each fragment's arguments; sent is tab index 0 and received is
        // index 1, which scrollOnTop(int) and updateFaxInUnread rely on.
        this.addTab(UC_FAX_SEND, this.getString(R.string.fax_doc_send), 1);
        if (lastFaxUnread > 0) {
            this.addTab(UC_FAX_RECEIVED, this.getString(R.string.fax_doc_received) + " (" + lastFaxUnread + ")", 2);
        } else {
            this.addTab(UC_FAX_RECEIVED, this.getString(R.string.fax_doc_received), 2);
        }
        TabWidget tabWidget = mTabHost.getTabWidget();
        // The bound 2 matches the two tabs added above; each indicator's title is restyled to fill
        // the tab and stay on one line.
        for (int i = 0; i < 2; i++) {
            LinearLayout tabIndicator = (LinearLayout) tabWidget.getChildAt(i);
            TextView tv = tabIndicator.findViewById(android.R.id.title);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            tv.setTextSize(18);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(null, Typeface.NORMAL);
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 0, 0, 20);
            // The index is stored as a String tag so the shared click listener can parse back
            // which tab was tapped.
            tabIndicator.setTag(String.valueOf(i));
            // Replaces the default tab click: tapping another tab switches to it, tapping the
            // current tab scrolls its list to the top instead.
            tabIndicator.setOnClickListener(v -> {
                int which = Integer.parseInt((String) v.getTag());
                if (mTabHost.getCurrentTab() != which) {
                    mTabHost.setCurrentTab(which);
                } else {
                    scrollOnTop(which);
                }
            });
        }
        // First badge count; later counts are triggered by the EventBus handlers.
        doCalculateBadgeCount();
    }

    private void addTab(String tag, String title, int type) {
        TabHost.TabSpec tab = mTabHost.newTabSpec(tag);
        tab.setIndicator(title);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        // FragmentTabHost builds the FaxDocFragment from this class with the bundle as its
        // arguments, so the fragment learns its type from "type".
        mTabHost.addTab(tab, FaxDocFragment.class, bundle);
    }


    /**
     * 沒看完的傳真根據父tab更新現有未看完數量
     */
    private void updateFaxInUnread() {
        // Child index 1 is the received tab. Each null check skips the update when the tab widget,
        // indicator or title is not there, and the formatted resource puts the count into the
        // title.
        final int lastFaxUnread = UCDBFaxDoc.lastFaxInUnread(this);
        TabWidget tabWidget = mTabHost.getTabWidget();
        if (tabWidget != null) {
            LinearLayout tabIndicator = (LinearLayout) tabWidget.getChildAt(1);
            if (tabIndicator != null) {
                TextView tvTitle = tabIndicator.findViewById(android.R.id.title);
                if (tvTitle != null) {
                    if (lastFaxUnread > 0) {
                        tvTitle.setText(this.getString(R.string.fax_doc_received_with_unread, lastFaxUnread));
                    } else {
                        tvTitle.setText(this.getString(R.string.fax_doc_received));
                    }
                }
            }
        }
    }

    /*
     * 監聽EventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgChangedEvent event) {
        // Each chat-message event only triggers a badge recount; EventBus calls these handlers on
        // the main thread because of ThreadMode.MAIN.
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgReadEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgDeletedEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatRoomMsgClearEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChatMsgRecallEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ChagMsgPlayedEvent event) {
        doCalculateBadgeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(EventBusMessage event) {
        // Dispatch on the integer tag; tags not listed here are ignored.
        switch (event.getTag()) {
            case 2016:
                doCalculateBadgeCount();
                // After recounting, the activity closes itself if the fax feature is now disabled
                // in preferences.
                if (!PreferencesUtil.isFaxEnabled(this)) {
                    this.finish();
                }
                break;
            case 9054:
            case 9055:
                doCalculateBadgeCount();
                break;
            case 8300:
                // Reloads both tabs with mode 1, then refreshes the unread count in the received
                // title.
                notifyReload(1);
                updateFaxInUnread();
                break;
            case 8301:
                List<Long> listLong = event.getListLong();
                // Each id is removed from both tabs; a null or empty list skips removal, but the
                // title is still refreshed.
                if (listLong != null && !listLong.isEmpty()) {
                    for (Long longId : listLong) {
                        deleteFaxDoc(longId);
                    }
                }
                updateFaxInUnread();
                break;
            case 8302:
                listLong = event.getListLong();
                // Ids become strings for the fragments, e.g. [5, 9] becomes {"5", "9"}, and both
                // tabs receive the same array.
                String[] faxReadId = new String[listLong.size()];
                int pos = 0;
                for (Long id : listLong) {
                    faxReadId[pos] = id.toString();
                    pos++;
                }
                this.updateFaxDoc(faxReadId);
                updateFaxInUnread();
                break;
        }
    }

    /*
     * 重新計算未讀數字訊息
     */
    private void doCalculateBadgeCount() {
        //取消前一次尚未完成的計算
        if (taskRunner != null) {
            // Destroys the previous runner before starting a new one, so only the newest task
            // reports into doUpdateBadgeUnreadCount.
            taskRunner.onDestroy();
        }
        taskRunner = MyApplication.newTaskRunner();
        // The task's Integer result is handed to doUpdateBadgeUnreadCount.
        taskRunner.executeAsync(new BadgeMsgUnreadCountNoFaxTask(this), this::doUpdateBadgeUnreadCount);
    }

    /*
     * 設定MenuBar的未讀Badge數字
     */
    private void doUpdateBadgeUnreadCount(Integer unreadCount) {
        String content = null;
        boolean showMsgLeftBox = false;
        //設定數字
        if (unreadCount != null && (unreadCount > 0)) {
            showMsgLeftBox = true;
            if (unreadCount > 99) {
                content = "99+";
            } else {
                content = String.valueOf(unreadCount);
            }
        }

        // mBtnUnread is null until initialGlobalView has run.
        if (mBtnUnread != null) {
            if (showMsgLeftBox) {
                mBtnUnread.setVisibility(View.VISIBLE);
                mBtnUnread.setText(content);
            } else {
                // The text is reset to "0" before hiding; INVISIBLE keeps the button's layout
                // space.
                mBtnUnread.setText(String.valueOf("0"));
                mBtnUnread.setVisibility(View.INVISIBLE);
            }
        }
    }

    //初始Titler and Search bar
    private void initialGlobalView() {
        TitleBarController tc = this.getTitleBarController();
        // reset clears the title bar before it is configured; both the back group and the unread
        // button leave through back().
        tc.reset();
        tc.enableNaviBackGroup(v -> back());
        tc.enableMainTitle(R.string.fax_doc_label_external);
        mBtnUnread = tc.enableUnreadBtn(v -> back());
        // The add button opens the picker for a new fax.
        tc.enableAddBtn(v -> onNewFaxBtnClick(), false);
        this.getSearchBarController().showSearch(true);
        this.getSearchBarController().setSearchListener(this);
        // The search input is kept so searchPhoneNumber can fill it later.
        mInputSearch = this.getSearchBarController().getInputSearch();
    }

    @Override
    public void onClick(View v) {
        // Handles only the size-limit dialog's OK button, recognised by its id and the SIZETOLARGE
        // tag; the field is cleared so showSizeToBigDialog finds no stale dialog.
        final Object tag = v.getTag();
        if (v.getId() == R.id.positivebtn) {
            if (SIZETOLARGE.equals(tag)) {
                if (mSizeOutofLimitDialog != null) {
                    mSizeOutofLimitDialog.dismiss();
                    mSizeOutofLimitDialog = null;
                }
            }
        }
    }

    //返回上一頁
    private void back() {
        // Returns RESULT_CANCELED with an empty intent; the transition is overridden after finish
        // so the page slides out to the right.
        this.setResult(Activity.RESULT_CANCELED, new Intent());
        this.finish();
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /*
     * 各分頁將active置頂
     */
    private void scrollOnTop(int tabId) {
        // Index 0 maps to the sent tab and 1 to the received tab; any other index does nothing.
        if (tabId == 0) {
            scrollOnTop(UC_FAX_SEND);
        } else if (tabId == 1) {
            scrollOnTop(UC_FAX_RECEIVED);
        }
    }

    private void scrollOnTop(String tag) {
        // The fragment may not have been created yet, so a null lookup is skipped; the same holds
        // for every tag lookup below.
        FaxDocFragment f = (FaxDocFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            f.scrollOnTop();
        }
    }

    /*
     * 分頁重新讀取
     */
    private void notifyReload(int doWhat) {
        // doWhat is forwarded unchanged: search uses 3 and the reload event uses 1.
        this.loadData(UC_FAX_SEND, doWhat);
        this.loadData(UC_FAX_RECEIVED, doWhat);
    }

    private void loadData(String tag, int doWhat) {
        FaxDocFragment f = (FaxDocFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            f.loadData(doWhat);
        }
    }

    // Update mark read
    private void updateFaxDoc(String[] faxReadId) {
        // Both tabs get the same ids; each fragment applies them to the documents it holds.
        this.updateFaxDoc(UC_FAX_SEND, faxReadId);
        this.updateFaxDoc(UC_FAX_RECEIVED, faxReadId);
    }

    private void updateFaxDoc(String tag, String[] faxReadId) {
        FaxDocFragment f = (FaxDocFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            f.updateFaxDoc(faxReadId);
        }
    }

    /**
     * 從各分頁移除指定的傳真文件
     */
    public void deleteFaxDoc(long docId) {
        // The document is removed from both tabs, since nothing here tracks which tab lists it.
        deleteFaxDoc(UC_FAX_SEND, docId);
        deleteFaxDoc(UC_FAX_RECEIVED, docId);
    }

    private void deleteFaxDoc(String tag, long docId) {
        FaxDocFragment f = (FaxDocFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            f.deleteFaxDoc(docId);
        }
    }

    @Override
    public void searchAction(String keyword) {
        // The keyword is stored before the reload, so fragments see it through getSearchKey when
        // they load.
        mSearchKey = keyword;
        notifyReload(3);
    }

    @Override
    public void deleteSearchAction() {
        // Clearing sets the keyword to null and reloads both tabs with the same mode as a search.
        mSearchKey = null;
        notifyReload(3);
    }

    public String getSearchKey() {
        return mSearchKey;
    }

    /*
     *
     * File
     *
     */
    public void downloadAndRunTiff(FaxDoc doc, FaxDownloadComplete downloadComplete) {
        // Needs a nonzero size and a non-blank server path; otherwise it logs and returns without
        // calling downloadComplete.
        if (doc.getFileSize() == 0 || StringUtils.isBlank(doc.getFilePath())) {
            Log.w("FaxDocActivity", "tiff file is not ready!");
            return;
        }
        // An unread document is marked read on the server by a task registered with TaskController
        // and then started, whether or not the file is already cached.
        if (!doc.isReadFlag()) {
            MarkFaxRemoteReadTask task = new MarkFaxRemoteReadTask(this, doc.getId());
            TaskController.getInstance().addTask(task);
            task.start();
        }
        // If this cache file already exists, no network request is made and the callback runs at
        // once.
        File mLocalCache = MediaFileUtil.getFaxFileToDisplay(this, doc);
        //檢查是否存在
        if (!mLocalCache.exists()) {
            //tiff file in the server not in local file system
            String fullpath = doc.getFilePath();
            String httpPath = "https://" + CommonUtil.getHttpsIpPort(this) + fullpath.substring(fullpath.indexOf("/ucrm"));
            if (PreferencesUtil.isInOffice(this)) {
                // The office flag is appended with "&", after the query string the server path
                // already carries.
                httpPath += "&inOffice=true";
            } else {
                httpPath += "&inOffice=false";
            }
            // The callback keeps the same cache file, so on completion downloadComplete receives
            // exactly the file that was written.
            FaxDownloadFileTaskCallBack myCallBack = new FaxDownloadFileTaskCallBack(doc, mLocalCache, downloadComplete);
            DownloadFileTask task = new DownloadFileTask(this, httpPath, mLocalCache, myCallBack);
            this.runMyDownloadFileTask(task);
        } else {
            //ready
            downloadComplete.readyForDisplay(doc, mLocalCache);
        }
    }

    public void downloadAndRunPdf(FaxDoc doc, FaxDownloadComplete downloadComplete) {
        // Same flow as downloadAndRunTiff, but driven by the PDF size, PDF path and PDF cache
        // file.
        if (doc.getPdfFileSize() == 0 || StringUtils.isBlank(doc.getPdfFilePath())) {
            Log.w("FaxDocActivity", "pdf file is not ready!");
            return;
        }
        if (!doc.isReadFlag()) {
            MarkFaxRemoteReadTask task = new MarkFaxRemoteReadTask(this, doc.getId());
            TaskController.getInstance().addTask(task);
            task.start();
        }
        File mLocalCache = MediaFileUtil.getFaxPdfFileToDisplay(this, doc);
        //檢查是否存在
        if (!mLocalCache.exists()) {
            //pdf file in the server not in local file system
            String fullpath = doc.getPdfFilePath();
            String httpPath = "https://" + CommonUtil.getHttpsIpPort(this) + fullpath.substring(fullpath.indexOf("/ucrm"));
            if (PreferencesUtil.isInOffice(this)) {
                httpPath += "&inOffice=true";
            } else {
                httpPath += "&inOffice=false";
            }
            FaxDownloadFileTaskCallBack myCallBack = new FaxDownloadFileTaskCallBack(doc, mLocalCache, downloadComplete);
            DownloadFileTask task = new DownloadFileTask(this, httpPath, mLocalCache, myCallBack);
            this.runMyDownloadFileTask(task);
        } else {
            //ready
            downloadComplete.readyForDisplay(doc, mLocalCache);
        }
    }

    public void downloadAndRunOriginal(FaxDoc doc, FaxDownloadComplete downloadComplete) {
        // Unlike the TIFF and PDF paths, this one neither marks the document read nor appends the
        // office flag.
        if (doc.getOriginalFileSize() == 0 || StringUtils.isBlank(doc.getOriginalDownloadPath())) {
            Log.w("FaxDocActivity", "original file is not ready!");
            return;
        }
        //判斷local是否檢查存在
        File mRoot = MediaFileUtil.getFaxRoot(this);
        int i = 1;
        // getName keeps only the last path element, e.g. "a/b/report.docx" becomes "report.docx".
        String originalFileName = new File(doc.getOriginalFileName()).getName();
        File localCache = new File(mRoot, originalFileName);
        // Canonical check: a name such as ".." still resolves outside the fax root and is rejected
        // with a log.
        if (!isInsideFolder(mRoot, localCache)) {
            Log.w("FaxDocActivity", "original file name is not valid!");
            return;
        }
        // A same-named file with a different length is another document, so numbered names are
        // tried until one is free or matches the size: "scan.pdf", then "scan(1).pdf",
        // "scan(2).pdf".
        while (localCache.exists() && localCache.length() != doc.getOriginalFileSize()) {
            //有同檔名不同檔案大小的狀況，自動加流水號
            int index = originalFileName.lastIndexOf(".");
            // Without a dot the number goes at the end, e.g. "readme" becomes "readme(1)". Each
            // name is built from the unnumbered base, so numbers never stack.
            if (index < 0) {
                index = originalFileName.length();
            }
            String numberedFileName = originalFileName.substring(0, index) + "(" + i++ + ")" + originalFileName.substring(index);
            localCache = new File(mRoot, numberedFileName);
        }
        // A file that exists at this point has the expected size and counts as already downloaded.
        if (!localCache.exists()) {
            //original file in the server not in local file system
            String fullpath = doc.getOriginalDownloadPath();
            String httpPath = "https://" + CommonUtil.getHttpsIpPort(this) + fullpath.substring(fullpath.indexOf("/ucrm"));
            FaxDownloadFileTaskCallBack myCallBack = new FaxDownloadFileTaskCallBack(doc, localCache, downloadComplete);
            DownloadFileTask task = new DownloadFileTask(this, httpPath, localCache, myCallBack);
            this.runMyDownloadFileTask(task);
        } else {
            //ready
            downloadComplete.readyForDisplay(doc, localCache);
        }
    }


    /**
     * The trailing separator keeps a sibling such as "fax2" from matching the prefix "fax", and
     * the folder itself does not count as inside. Any IOException from canonicalization returns
     * false.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One callback per download; each method goes through runOnUiThread before it touches the
     * dialog or shows a toast.
     */
    class FaxDownloadFileTaskCallBack implements DownloadFileTaskCallBack {
        final FaxDoc faxDoc;
        final File mLocalCache;
        final FaxDownloadComplete mDownloadComplete;
        /**
         * Set through setCancel; a completion that arrives afterwards still dismisses the dialog
         * but skips readyForDisplay.
         */
        boolean isCanceled = false;

        public FaxDownloadFileTaskCallBack(FaxDoc faxDoc, File localCache, FaxDownloadComplete downloadComplete) {
            this.faxDoc = faxDoc;
            this.mLocalCache = localCache;
            this.mDownloadComplete = downloadComplete;
        }

        @Override
        public void setCancel() {
            isCanceled = true;
        }

        @Override
        public void onFileLengthGot(int fileSize) {
            FaxDocActivity.this.runOnUiThread(() -> {

            });
        }

        @Override
        public void onProgressUpdated(int percent) {
            FaxDocActivity.this.runOnUiThread(() -> {
                // Progress goes to the shared dialog, which may already be null after
                // closeProgressDialog.
                if (mProgressDialog != null) {
                    mProgressDialog.updateProgress(percent);
                }
            });
        }

        @Override
        public void onDownloadFileCompleted() {
            FaxDocActivity.this.runOnUiThread(() -> {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                // The file is handed over only if the download was not cancelled and a receiver
                // was given.
                if (!isCanceled) {
                    if (null != mDownloadComplete) {
                        mDownloadComplete.readyForDisplay(faxDoc, mLocalCache);
                    }
                }
            });
        }

        @Override
        public void onDownloadFileFailed() {
            // Failure, cancel and not-found each dismiss the dialog and show their own long toast;
            // downloadComplete is not called on these paths.
            FaxDocActivity.this.runOnUiThread(() -> {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                ToastUtil.show(FaxDocActivity.this, FaxDocActivity.this.getString(R.string.media_download_failed), Toast.LENGTH_LONG);
            });

        }

        @Override
        public void onDownloadFileCancel() {
            FaxDocActivity.this.runOnUiThread(() -> {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                ToastUtil.show(FaxDocActivity.this, FaxDocActivity.this.getString(R.string.media_file_download_aborted), Toast.LENGTH_LONG);
            });

        }

        @Override
        public void onDownloadFileNotFound() {
            FaxDocActivity.this.runOnUiThread(() -> {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                ToastUtil.show(FaxDocActivity.this, FaxDocActivity.this.getString(R.string.media_file_download_not_found), Toast.LENGTH_LONG);
            });
        }
    }


    /**
     * Dismisses and clears the shared dialog; a later null check then skips it.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Closes any earlier dialog, shows a cancellable one bound to this task, then starts the task,
     * so the cancel button always aborts the task it was shown for.
     */
    public void runMyDownloadFileTask(DownloadFileTask task) {
        closeProgressDialog();
        // 檔案下載時將對話盒改成提供中斷選項
        mProgressDialog = AppUtils.showDownloadingDialog(this, new ProgressDialogFragment.OnCancelListener() {
            // 各自持有自己的task以便主動中斷
            DownloadFileTask mytask;

            @Override
            public void onCancel() {
                try {
                    // Any exception from abort is swallowed; the cancel has no other effect here.
                    mytask.abort();
                } catch (Exception e) {
                }
            }

            // An anonymous class has no constructor taking arguments, so init stores the task and
            // returns this to be used inline as the listener.
            private ProgressDialogFragment.OnCancelListener init(DownloadFileTask mytask) {
                this.mytask = mytask;
                return this;
            }
        }.init(task), null);
        // 開始執行下載檔案工作
        task.executeOnExecutor();
    }

    /*
     * 將電話號碼填入搜尋欄
     */
    public void searchPhoneNumber(String text) {
        // The field is null until initialGlobalView has run, in which case nothing is filled.
        if (mInputSearch != null) {
            mInputSearch.setText(text);
        }
    }

    /*
     * New Fax Doc
     */
    public void onNewFaxBtnClick() {
        // The target number is cleared so a fax started from the add button opens with no
        // prefilled number, and any open picker is closed first so only one stays open.
        mTargetNumber = null;
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }
        String[] items = getResources().getStringArray(R.array.picker_options_init_fax);
        List<String> array = new ArrayList<>(Arrays.asList(items));
        final FaxDataSourceListAdapter adapter = new FaxDataSourceListAdapter(R.layout.simpledialog_listitem);
        adapter.setContent(array);

        mPickerDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.fax_doc_picker_label), (parent, view, position, id) -> {
            // Position follows the order of R.array.picker_options_init_fax: 0 camera, 1 album, 2
            // file; any other position only closes the dialog.
            switch (position) {
                case 0:
                    selectCameraForInit();
                    break;
                case 1:
                    selectPhotoAlbrmForInit();
                    break;
                case 2:
                    selectFileForInit();
                    break;
            }
            if (mPickerDialog != null) {
                mPickerDialog.dismiss();
                mPickerDialog = null;
            }

        }, adapter, null);
    }

    public void selectCameraForInit() {
        // Sets the action used by the base class's permission flow, then requests camera and
        // storage permission.
        permissionAction = new FaxCameraAction(this);
        checkCameraAndStoragePermission();
    }

    public void openImageCamera() {
        // A new local PNG file is created for each capture and shared as a FileProvider content
        // uri.
        capturedImage = AppUtils.createLocalImageFile(this, "png");
        Uri uriForFile = FileProvider.getUriForFile(this, "com.torbeto.mobileapp.ezuc.provider", capturedImage);
        Intent imageCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //列出所有可以支援的取像軟體清單
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(imageCapture, PackageManager.MATCH_DEFAULT_ONLY);
        // Every activity that can handle the capture intent is granted read and write on the uri,
        // so whichever camera app runs can write the photo.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            //設定URI的read-write權限
            grantUriPermission(packageName, uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        imageCapture.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
        imageCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The result arrives in captureImgLauncher, which calls captureImg on RESULT_OK.
        captureImgLauncher.launch(imageCapture);
    }

    public void selectPhotoAlbrmForInit() {
        Intent intent = new Intent();
        // 只顯示圖片類型
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits results to uris that can be opened as streams.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooser = Intent.createChooser(intent, getString(R.string.media_select_one_image));
        chooseFileImageLauncher.launch(chooser);
    }

    private void captureImg() {
        // The photo is added to the media store before the size check, so it is saved there even
        // when it is too large to fax.
        AppUtils.savePictureToMediaStore(this, capturedImage, "image/png");
        // Over the limit, the size dialog is shown and the fax form is not opened.
        if (capturedImage.length() > FaxUtil.UPLOAD_FILE_MAX_SIZE) {
            showSizeToBigDialog(FaxUtil.UPLOAD_FILE_MAX_SIZE);
            return;
        }
        Uri uri = Uri.fromFile(capturedImage);
        FaxUtil.popupFaxForm(this, new UriInfo(uri, capturedImage.getName(), "image/jpg", -1, capturedImage.length()), mTargetNumber);
    }

    private void chooseImage(Intent intent) {
        // Handles file and content schemes with the same size limit and the same form call; any
        // other scheme is logged and skipped.
        Uri uri = intent.getData();
        if (uri == null) {
            Log.e(getClass().getSimpleName(), "chooseImage:url is null");
            return;
        }
        // For file uris the MIME type comes from the result intent itself.
        String mimeType = intent.getType();
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            // legacy way, all App can access
            String path = uri.getPath();
            if (path == null) {
                Log.e("ChatRoomActivity", "chooseImage:scheme is File, but path is null");
                return;
            }
            File file = new File(path);
            if (!file.exists()) {
                Log.w(getClass().getSimpleName(), "selected file not exist, uri:" + uri);
                return;
            }
            if (file.length() > FaxUtil.UPLOAD_FILE_MAX_SIZE) {
                showSizeToBigDialog(FaxUtil.UPLOAD_FILE_MAX_SIZE);
                return;
            }
            FaxUtil.popupFaxForm(this, new UriInfo(uri, file.getName(), mimeType, -1, file.length()), mTargetNumber);
            return;
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            // new way
            UriInfo uriInfo = UriUtil.fetchUriInfo(this, uri);
            if (uriInfo == null) {
                return;
            }
            if (uriInfo.getFileSize() > FaxUtil.UPLOAD_FILE_MAX_SIZE) {
                showSizeToBigDialog(FaxUtil.UPLOAD_FILE_MAX_SIZE);
                return;
            }

            FaxUtil.popupFaxForm(this, uriInfo, mTargetNumber);
            return;
        }
        Log.e(getClass().getSimpleName(), "skip uri:" + uri);
    }

    private void showSizeToBigDialog(final int maxFileSize) {
        // Any open size dialog is replaced, so only one is shown.
        if (mSizeOutofLimitDialog != null) {
            mSizeOutofLimitDialog.dismiss();
            mSizeOutofLimitDialog = null;
        }
        // The message shows the limit in readable form through FileUtil.convertFileSizeDisplay.
        mSizeOutofLimitDialog = DialogUtil.showSimpleDialog(this, getString(R.string.chat_validation_doc_maxsize, FileUtil.convertFileSizeDisplay(maxFileSize)));
        // The OK button carries the SIZETOLARGE tag and reports to this activity's onClick.
        DialogUtil.setButton(SIZETOLARGE, mSizeOutofLimitDialog, null, null, getString(R.string.common_btn_ok), this);
    }

    /**
     * Passed as EXTRA_MIME_TYPES: images, PDF, Word, PowerPoint, Excel in both older and newer
     * formats, plus any text type.
     */
    private final String[] mimeTypeAllowed = {
            //Image
            "image/tiff", "image/png", "image/gif", "image/jpg", "image/jpeg",
            //pdf
            "application/pdf",
            //Word file
            "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            //Powerpoint file
            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            //Excel file
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            //text file
            "text/*"};

    public void selectFileForInit() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // 限制可選擇的檔案格式
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypeAllowed);
        Intent chooser = Intent.createChooser(intent, getString(R.string.media_select_one_file_for_fax));
        chooseFileImageLauncher.launch(chooser);
    }

    public void newFaxToNumber(String targetNumber) {
        // The number persists until onNewFaxBtnClick clears it, so later camera, album or file
        // picks also use it.
        mTargetNumber = targetNumber;
        selectFileForInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The badge runner is released and cleared when the activity is destroyed.
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }
}
