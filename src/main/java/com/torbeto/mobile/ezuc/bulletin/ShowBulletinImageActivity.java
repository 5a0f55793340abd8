/*
 * Shows a bulletin's subject photo and its image attachments in a swipeable full-screen pager,
 * using the bulletin record stored in the local database. Each page is keyed by an entry in
 * mPhotoIndexList: -1 stands for the subject photo, and any other value is an attachment index. A
 * page shows the locally cached file if there is one; otherwise it downloads the file to that same
 * path. A long press opens a function bar with forward and save actions, and both act on the page
 * showing at that moment. Forwarding goes through the contact picker launcher, whose result sends
 * the file as a chat file, and saving checks storage permission before writing to MediaStore.
 */
package com.torbeto.mobile.ezuc.bulletin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.adapter.PickerDialogListAdapter;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.chat.NormalImageView;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.DownloadFileTask;
import com.torbeto.mobile.ezuc.util.DownloadFileTaskCallBack;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.CustomViewPager;
import com.torbeto.mobile.view.DialogUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Registered as the click listener for the bar buttons and overlay, and handed to the adapter as
 * the long-click listener for every image page.
 */
public class ShowBulletinImageActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE request; onRequestPermissionsResult does not
     * look at the code when it handles the result.
     */
    private static final int MY_PERMISSIONS_REQUEST_DIALOUT = 1;
    private PhotoPagerAdapter photoPagerAdapter;
    /**
     * Maps pager position to item: -1 is the subject photo and any other value is an attachment
     * index. The adapter holds this same list object, so the two always agree.
     */
    private final ArrayList<Integer> mPhotoIndexList = new ArrayList<>();
    private long mBulletinId;
    /**
     * Attachment index requested by the caller; it is used only to pick the starting page.
     */
    private int mAttIndex;
    private CustomViewPager photoPager;
    private ViewGroup layoutFunction;
    private Dialog mNoPermissionDialog;
    private Dialog mPickerDialog;
    private View imgBlur;
    /**
     * Contact picker launcher shared by every picker mode; its result forwards the current page's
     * image.
     */
    private ActivityResultLauncher<Intent> launcher;

    /**
     * Tag passed to DialogUtil.setButton for the permission warning dialog.
     */
    private static class DialogTag {
        private static final String PERMISSION_DENY = "permissionDeny";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws edge to edge; the insets listener below pads the function bar so it stays clear of
        // the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started.
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled picker or a missing result intent sends nothing and leaves the bar open.
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                return;
            }

            Intent data = result.getData();
            // The item comes from the page showing when the result arrives.
            int pageIndex = photoPager.getCurrentItem();
            Integer index = mPhotoIndexList.get(pageIndex);
            String fileName;
            String thumbnailFile;
            String downloadUrl;
            long fileSizeInBytes;

            if (index == -1) {
                LiteBulletinDetail bulletinDetail = UCDBBulletin.getBulletinDetail(this, mBulletinId);
                File file = FileUtil.getBulletinSubjectPhoto(this, mBulletinId);
                // Only a file already on disk can be forwarded; if the download has not finished,
                // the result is dropped without notice.
                if (!file.exists()) {
                    return;
                }
                // The subject photo has no stored file name, so one is built from the bulletin id,
                // for example id 42 gives "bulletin_photo_42.png".
                fileName = "bulletin_photo_" + mBulletinId + ".png";
                thumbnailFile = AppUtils.genThumbnailPhoto(this, file);
                downloadUrl = bulletinDetail.getSubjectPhoto();
                fileSizeInBytes = file.length();
            } else {
                LiteBulletinAttachment dbAtt = UCDBBulletin.getBulletinAttachment(this, mBulletinId, index);
                File file = FileUtil.getBulletinAttachment(this, mBulletinId, index);
                if (!file.exists()) {
                    return;
                }
                fileName = dbAtt.getFileName();
                thumbnailFile = AppUtils.genThumbnailPhoto(this, file);
                downloadUrl = dbAtt.getUrl();
                fileSizeInBytes = file.length();
            }

            // If the list is missing, receivers stays empty; the task is still handed to WebAgent,
            // but no chat is opened.
            ArrayList<String> jidList = data.getExtras().getStringArrayList("jidList");
            List<ChatReceiver> receivers = new ArrayList<>();
            if (jidList != null) {
                for (String jid : jidList) {
                    receivers.add(new ChatReceiver(jid));
                }
            }

            ChatSendFileTask task = new ChatSendFileTask(receivers, fileName, fileSizeInBytes, thumbnailFile, 5);
            task.setFileDownloadUrl(downloadUrl);
            task.setDuration(fileSizeInBytes);
            WebAgent.getInstance(this).sendChatFile(task);
            // Opens the chat with the last selected receiver.
            if (!receivers.isEmpty()) {
                AppUtils.startChat(this, receivers.get(receivers.size() - 1).getReceiverJid(), null);
            }
            hideFunctionBar();
        });

        setContentView(R.layout.activity_show_image);

        View rootView = findViewById(android.R.id.content);
        final ViewGroup layout = findViewById(R.id.layoutFunction);
        // The original padding is captured once, so every insets dispatch adds to the base instead
        // of piling up. For example, a base bottom of 16 with a 48 px navigation bar gives 64 on
        // every pass, never 112.
        final int lPadding = layout.getPaddingLeft();
        final int tPadding = layout.getPaddingTop();
        final int rPadding = layout.getPaddingRight();
        final int bPadding = layout.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            // Using the bar sizes even while the bars are hidden keeps the padding from jumping
            // when they show or hide.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            // Only the left, right and bottom insets are applied; the top padding keeps its layout
            // value.
            layout.setPadding(lPadding + insets.left, tPadding, rPadding + insets.right, bPadding + insets.bottom);
            return windowInsets;
        });
        // Asks for an insets dispatch so the listener also runs for the first layout.
        ViewCompat.requestApplyInsets(rootView);

        Intent intent = getIntent();
        // Both extras are required; without them the activity closes at once.
        if (intent.hasExtra("bulletinId") && intent.hasExtra("bulletinAttIndex")) {
            mBulletinId = intent.getLongExtra("bulletinId", -1);
            mAttIndex = intent.getIntExtra("bulletinAttIndex", -1);
            LiteBulletinDetail optBulletinDetail = UCDBBulletin.getBulletinDetail(this, mBulletinId);
            // A bulletin that is not in the local database cannot be shown, so the activity
            // closes.
            if (optBulletinDetail == null) {
                finish();
                return;
            }

            photoPager = findViewById(R.id.photoPager);
            // A non-blank subject photo always takes page 0.
            if (StringUtils.isNotBlank(optBulletinDetail.getSubjectPhoto())) {
                mPhotoIndexList.add(-1);
            }
            // Only attachments whose file-name MIME type starts with "image/" get a page, so page
            // positions and attachment indices differ. For example, a subject photo plus
            // attachments 0 (pdf) and 1 (jpg) gives the list [-1, 1].
            for (int i = 0; optBulletinDetail.getFiles() != null && i < optBulletinDetail.getFiles().size(); i++) {
                LiteBulletinAttachment dbAtt = optBulletinDetail.getFiles().get(i);
                String fileExt = FileUtil.getFileMimeType(dbAtt.getFileName());
                if (fileExt == null || !fileExt.startsWith("image/")) {
                    continue;
                }
                mPhotoIndexList.add(dbAtt.getIndex());
            }
            // 设置适配器
            photoPagerAdapter = new PhotoPagerAdapter(ShowBulletinImageActivity.this, mPhotoIndexList, ShowBulletinImageActivity.this);
            photoPager.setAdapter(photoPagerAdapter);
            // Unboxed numeric compare. If no page matches mAttIndex the pager stays on page 0; if
            // several match, the last one wins.
            for (int i = 0; i < mPhotoIndexList.size(); i++) {
                // An mAttIndex of -1 selects the subject-photo page.
                if (mPhotoIndexList.get(i) == mAttIndex) {
                    photoPager.setCurrentItem(i);
                }
            }

            layoutFunction = findViewById(R.id.layoutFunction);

            // The bar stays hidden until a long press on an image.
            layoutFunction.setVisibility(View.GONE);

            View btnForward = findViewById(R.id.btnForward);
            // The forward button appears only when the user has chat action permission.
            if (PreferencesUtil.hasChatActionPermission(this)) {
                btnForward.setVisibility(View.VISIBLE);
            }
            else {
                btnForward.setVisibility(View.GONE);
            }
            View btnSaveAs = findViewById(R.id.btnSaveAs);
            View btnCancel = findViewById(R.id.btn_cancel);

            btnForward.setOnClickListener(this);
            btnSaveAs.setOnClickListener(this);
            btnCancel.setOnClickListener(this);

            // Overlay that fades in with the bar; tapping it hides the bar again.
            imgBlur = findViewById(R.id.imgBlur);
            imgBlur.setVisibility(View.GONE);
            imgBlur.setOnClickListener(this);
        }
        else {
            Log.e(getClass().getSimpleName(), "ERROR: download url is null");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (photoPagerAdapter != null) {
            photoPagerAdapter.destroy();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showFunctionBar();
        // Returning false reports the long click as not consumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Tapping the overlay or the cancel button both close the bar.
        if (id == R.id.imgBlur || id == R.id.btn_cancel) {
            hideFunctionBar();
        }
        else if (id == R.id.btnForward) {
            showPickerDialog();
        }
        else if (id == R.id.btnSaveAs) {
            checkStoragePermission();
        }
    }

    public void checkStoragePermission() {
        // From Android 10 on, saving through MediaStore needs no WRITE_EXTERNAL_STORAGE, so the
        // runtime check is done only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageAs();
        }
        else {
            int permissionCheck = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED){
                saveImageAs();
            } else {
                // The answer comes back in onRequestPermissionsResult, which runs saveImageAs if
                // every permission was granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_DIALOUT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Saving goes ahead only if the result arrays are non-empty and every entry is granted.
        if(permissions.length > 0 && grantResults.length > 0){
            boolean permissionAllGranted = true;
            for(int i : grantResults){
                if(i != PackageManager.PERMISSION_GRANTED){
                    permissionAllGranted = false;
                    break;
                }
            }
            if(permissionAllGranted){
                runOnUiThread(this::saveImageAs);
                return;
            }
        }
        // After a denial, shouldShowRequestPermissionRationale returning false means the user
        // chose not to be asked again. Only then is the warning dialog shown, since the system
        // will not prompt again.
        for(int i=0; i<grantResults.length; i++){
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                if(permissions[i].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String msg = getString(R.string.permission_msg_no_storeage, getString(R.string.app_name));
                        showPermissionWarningDialog(getString(R.string.permission_title_no_storeage), msg);
                    }
                }
            }
        }
    }

    /**
     * Clearing the field lets showPermissionWarningDialog create a new dialog next time.
     */
    private void dismissPermissionDialog() {
        if (mNoPermissionDialog != null) {
            mNoPermissionDialog.dismiss();
            mNoPermissionDialog = null;
        }
    }

    private void showPermissionWarningDialog(final String title, final String msg) {
        // At most one warning dialog exists at a time, so repeated denials do not stack dialogs.
        if (mNoPermissionDialog != null) {
            return;
        }
        mNoPermissionDialog = DialogUtil.createSimpleMessageDialog(this, title, msg);
        DialogUtil.setButton(DialogTag.PERMISSION_DENY, mNoPermissionDialog, null, null, getString(R.string.common_btn_ok), view -> dismissPermissionDialog());
        // The OK button and any other way of closing both go through dismissPermissionDialog, so
        // the field is cleared however the dialog closes.
        mNoPermissionDialog.setOnDismissListener(dialog -> dismissPermissionDialog());
    }

    /**
     * Runs when an image is long-pressed: the overlay fades in and the bar slides in.
     */
    private void showFunctionBar() {
        imgBlur.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        imgBlur.setVisibility(View.VISIBLE);
        layoutFunction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_in_from_down));
        layoutFunction.setVisibility(View.VISIBLE);
    }

    /**
     * Runs from the cancel and overlay taps, after a forward result and after a save attempt that
     * reaches its end.
     */
    private void hideFunctionBar() {
        imgBlur.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        imgBlur.setVisibility(View.GONE);
        layoutFunction.startAnimation(AnimationUtils.loadAnimation(this, R.anim.chatroom_image_func_out_to_down));
        layoutFunction.setVisibility(View.GONE);
    }

    public void showPickerDialog() {
        // Any earlier picker is dismissed first, so only one exists at a time.
        if (mPickerDialog != null) {
            mPickerDialog.dismiss();
            mPickerDialog = null;
        }

        // The order of this string array must match the switch positions 0 to 4 below.
        String[] itemArray = getResources().getStringArray(R.array.picker_options_chat_forward);

        PickerDialogListAdapter adapter = new PickerDialogListAdapter(R.layout.simpledialog_listitem, 1);
        adapter.setContent(new ArrayList<>(Arrays.asList(itemArray)));

        mPickerDialog = DialogUtil.createSimpleListViewDialog(this, getString(R.string.chat_contact_selection), (parent, view, position, id) -> {
            // Every option opens the contact picker in a different mode through the shared
            // launcher; the chosen contacts come back to the callback registered in onCreate.
            switch (position) {
                case 0: {
                    AppUtils.showContactsPicker(ShowBulletinImageActivity.this, null, SelectContactsActivity.PickerMode.UCPlusList.name(), false, 1, launcher);
                    break;
                }
                case 1: {
                    AppUtils.showContactsPicker(ShowBulletinImageActivity.this, null, SelectContactsActivity.PickerMode.Favoirte.name(), false, 1, launcher);
                    break;
                }
                case 2: {
                    AppUtils.showContactsPicker(ShowBulletinImageActivity.this, null, SelectContactsActivity.PickerMode.MyChatRoom.name(), false, 1, launcher);
                    break;
                }
                case 3: {
                    AppUtils.showContactsPicker(ShowBulletinImageActivity.this, null, SelectContactsActivity.PickerMode.ConferenceRoom.name(), false, 1, launcher);
                    break;
                }
                case 4: {
                    AppUtils.showContactsPicker(ShowBulletinImageActivity.this, null, SelectContactsActivity.PickerMode.Empolyee.name(), false, 1, launcher);
                    break;
                }
                default:
                    break;
            }

            // The dialog closes after any tap, including a position with no matching case.
            if (mPickerDialog != null) {
                mPickerDialog.dismiss();
                mPickerDialog = null;
            }
        }, adapter);
    }

    /**
     * Finds the current page's file the same way as the forward callback. Only attachments get a
     * MIME type, from their stored file name; for the subject photo, null is passed.
     */
    private void saveImageAs() {
        int pageIndex = photoPager.getCurrentItem();
        Integer index = mPhotoIndexList.get(pageIndex);
        String mimeType = null;
        File file;
        if(index == -1) {
            file = FileUtil.getBulletinSubjectPhoto(this, mBulletinId);
        }
        else {
            LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(this, mBulletinId, index);
            if (att != null) {
                mimeType = FileUtil.getFileMimeType(att.getFileName());
            }
            file = FileUtil.getBulletinAttachment(this, mBulletinId, index);
        }
        // If the image has not been downloaded yet, this returns without a message and the bar
        // stays open.
        if(!file.exists()) {
            return;
        }
        try {
            AppUtils.savePictureToMediaStore(this, file, mimeType);
            ToastUtil.show(this, getString(R.string.media_image_save_to_local_done), Toast.LENGTH_SHORT);
        }
        catch (Throwable e) {
            Log.e(getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
            ToastUtil.show(this, getString(R.string.media_save_to_local_failed) + " (" + file.getAbsolutePath() + ")", Toast.LENGTH_LONG);
        }
        // The bar is closed after both success and failure, but not after the early return above.
        hideFunctionBar();
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        /**
         * Running downloads keyed by photo index (-1 or an attachment index), not by page
         * position. Callbacks remove entries and post their UI work through runOnUiThread, so they
         * may run off the main thread; hence the concurrent map.
         */
        private final ConcurrentHashMap<Integer, DownloadFileTask> downloadFileTaskMap = new ConcurrentHashMap<>();
        private final View.OnLongClickListener mListener;
        /**
         * The same list object as the activity's field, so positions resolve to the same items
         * there.
         */
        private final List<Integer> mPhotoIndexList;
        private final Activity mAct;

        public PhotoPagerAdapter(Activity act, List<Integer> photoIndexList, View.OnLongClickListener listener) {
            mAct = act;
            mPhotoIndexList = photoIndexList;
            mListener = listener;
        }

        @Override
        public int getCount() {
            return mPhotoIndexList != null ? mPhotoIndexList.size() : 0;
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated without attaching, then added to the container below, as PagerAdapter
            // requires.
            View view = LayoutInflater.from(mAct).inflate(R.layout.activity_show_image_item, container, false);
            NormalImageView imageView = view.findViewById(R.id.imageView);
            imageView.setOnLongClickListener(mListener);
            // A single tap on the image closes the viewer.
            imageView.setOnViewTapListener((viewImage, x, y) -> mAct.finish());
            TextView txtFileStatus = view.findViewById(R.id.txtFileStatus);
            txtFileStatus.setVisibility(View.GONE);

            Integer index = mPhotoIndexList.get(position);
            File file;
            if(index == -1) {
                file = FileUtil.getBulletinSubjectPhoto(mAct, mBulletinId);
            }
            else {
                file = FileUtil.getBulletinAttachment(mAct, mBulletinId, index);
            }
            // A missing or zero-length file counts as not cached and starts a download to the same
            // path, so later pages that use this path find the finished file.
            if (file.exists() && file.length() > 0) {
                imageView.setLocalImageData(null, file.getAbsolutePath());
            }
            else {
                initialDownloadTask(imageView, txtFileStatus, index);
            }
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // When a page leaves the pager's kept range, any download still running for it is
            // removed and aborted.
            Integer i = mPhotoIndexList.get(position);
            if (downloadFileTaskMap.containsKey(i)) {
                DownloadFileTask task = downloadFileTaskMap.remove(i);
                if (task != null)
                    task.abort();
            }
            // The item layout's root view is expected to be a RelativeLayout.
            RelativeLayout view = (RelativeLayout) object;
            NormalImageView iv = view.findViewById(R.id.imageView);
            if (iv != null) {
                iv.onDestroy();
            }
            container.removeView(view);
        }

        public void destroy() {
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key object.
            return view == object;
        }

        private void initialDownloadTask(NormalImageView imageView, TextView txtFileStatus, int index) {
            if(index == -1) {
                LiteBulletinDetail bulletinDetail = UCDBBulletin.getBulletinDetail(mAct, mBulletinId);
                if (bulletinDetail == null) {
                    return;
                }
                String downloadUrl = bulletinDetail.getSubjectPhoto();
                downloadUrl = "https://" + CommonUtil.getHttpsIpPort(mAct) + downloadUrl.substring(downloadUrl.indexOf("/ucrm"));
                File file = FileUtil.getBulletinSubjectPhoto(mAct, mBulletinId);
                DownloadFileTask downloadTask = new DownloadFileTask(mAct, downloadUrl, file, new MyDownloadFileTaskCallBack(index, imageView, txtFileStatus, file));

                // Registered before it starts, so destroyItem can find and abort it even while it
                // is still running.
                downloadFileTaskMap.put(index, downloadTask);
                downloadTask.executeOnExecutor();
            }
            else {
                LiteBulletinAttachment att = UCDBBulletin.getBulletinAttachment(mAct, mBulletinId, index);
                if (att == null) {
                    return;
                }
                String downloadUrl = att.getUrl();
                downloadUrl = "https://" + CommonUtil.getHttpsIpPort(mAct) + downloadUrl.substring(downloadUrl.indexOf("/ucrm"));
                File file = FileUtil.getBulletinAttachment(mAct, mBulletinId, index);
                DownloadFileTask downloadTask = new DownloadFileTask(mAct, downloadUrl, file, new MyDownloadFileTaskCallBack(index, imageView, txtFileStatus, file));

                downloadFileTaskMap.put(index, downloadTask);
                downloadTask.executeOnExecutor();
            }

            // Reached only when a task was started; a missing database record returns earlier and
            // leaves the status hidden.
            txtFileStatus.setText(R.string.common_notice_downloading);
            txtFileStatus.setVisibility(View.VISIBLE);
        }

        /**
         * Reports one page's download progress into its status text. isCanceled is checked again
         * at each hop to the UI thread because setCancel can arrive between posting and running.
         */
        class MyDownloadFileTaskCallBack implements DownloadFileTaskCallBack {
            private final int mIndexId;
            private final File mFile;
            private final NormalImageView mImageView;
            private final TextView mTxtFileStatus;
            private String mSizeStr;
            private boolean isCanceled = false;

            public MyDownloadFileTaskCallBack(int index, NormalImageView imageView, TextView txtFileStatus, File file) {
                mIndexId = index;
                mFile = file;
                mImageView = imageView;
                mTxtFileStatus = txtFileStatus;
            }

            @Override
            public void setCancel() {
                isCanceled = true;
            }

            @Override
            public void onFileLengthGot(int fileByteSize) {
                if (!isCanceled && mAct != null) {
                    mSizeStr = AppUtils.calculateFileSize(fileByteSize);
                    mAct.runOnUiThread(() -> {
                        mTxtFileStatus.setText(mSizeStr);
                        mTxtFileStatus.setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void onProgressUpdated(final int percentage) {
                if (!isCanceled && mAct != null) {
                    String str = getString(R.string.media_file_status_format, mSizeStr, percentage);
                    mAct.runOnUiThread(() -> mTxtFileStatus.setText(str));
                }
            }

            @Override
            public void onDownloadFileCompleted() {
                // The finished task leaves the map before the cancel check, so even a cancelled
                // page does not keep it.
                downloadFileTaskMap.remove(mIndexId);
                if (!isCanceled && mAct != null) {
                    mAct.runOnUiThread(() -> {
                        if (isCanceled) {
                            return;
                        }
                        String str = mAct.getString(R.string.media_file_status_completed_format, mSizeStr);
                        mTxtFileStatus.setText(str);
                        // A short background wait leaves the completion text visible for 500 ms
                        // before it fades out on the UI thread, checking for cancellation again
                        // first.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500l);
                                } catch (InterruptedException e) {
                                }
                                if (isCanceled) {
                                    return;
                                }
                                mAct.runOnUiThread(() -> {
                                    if (isCanceled) {
                                        return;
                                    }
                                    mTxtFileStatus.startAnimation(AnimationUtils.loadAnimation(mAct, R.anim.chatroom_file_status_fade_out));
                                    mTxtFileStatus.setVisibility(View.GONE);
                                });
                            }
                        }.start();
                        if (mImageView != null) {
                            // The downloaded image is shown at once, while the completion text is
                            // still on screen.
                            mImageView.directShowImage(mFile.getAbsolutePath());
                        }
                    });
                }
            }

            @Override
            public void onDownloadFileFailed() {
                // Like the other end states, this clears the map entry and then shows a message on
                // the page if it was not cancelled.
                downloadFileTaskMap.remove(mIndexId);
                if (!isCanceled && mAct != null) {
                    mAct.runOnUiThread(() -> {
                        mTxtFileStatus.setText(mAct.getString(R.string.media_download_failed));
                        mTxtFileStatus.setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void onDownloadFileCancel() {
                downloadFileTaskMap.remove(mIndexId);
                if (!isCanceled && mAct != null) {
                    mAct.runOnUiThread(() -> {
                        mTxtFileStatus.setText(mAct.getString(R.string.media_file_download_aborted));
                        mTxtFileStatus.setVisibility(View.VISIBLE);
                    });
                }
            }

            @Override
            public void onDownloadFileNotFound() {
                downloadFileTaskMap.remove(mIndexId);
                if (!isCanceled && mAct != null) {
                    mAct.runOnUiThread(() -> {
                        mTxtFileStatus.setText(mAct.getString(R.string.media_file_download_not_found));
                        mTxtFileStatus.setVisibility(View.VISIBLE);
                    });
                }
            }
        }
    }
}
