/*
 * Lets the user pick images or videos from the device gallery and hands the choice back to the
 * caller as a result intent. The grid is filled by doQueryPhoto on a background task, which
 * QueryGalleryPhotoAction calls from its execute. The adapter reports each new selection count
 * through checkItemSelected, which updates the send button, the full-size checkbox and the preview
 * button. A preview screen can trim or extend the selection before sending. Both system back and
 * title-bar back discard the selection and return RESULT_CANCELED.
 */
package com.torbeto.mobile.ezuc.chat.picker;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.UCBaseActivity;
import com.torbeto.mobile.ezuc.chat.preview.PreviewImageActivity;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickerActivity extends UCBaseActivity {
    private RecyclerView recyclerViewGallery;
    /**
     * Backing list shared with the adapter; doQueryPhoto replaces its contents in place so the
     * adapter keeps seeing the same list object.
     */
    private ArrayList<Picture> pictures;
    private Button sendBtn;
    private CheckBox mOrgCheckBox;
    private TextView previewBtn;
    private TaskRunner taskRunner;
    /**
     * "image" turns on the full-size checkbox and preview button; Picture.getGalleryPhotos treats
     * any other value as video.
     */
    private String mMediaType;
    /**
     * Receives the preview screen's reply; it is registered in onCreate because
     * registerForActivityResult must be called before the activity is started.
     */
    private ActivityResultLauncher<Intent> launcher;
    private GalleryItemAdapter adapter;

    @Override
    protected int getViewLayoutId() {
        return R.layout.activity_picker_main;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back discards the selection, then disables this callback and dispatches again, so the
        // dispatcher falls through to its default handling instead of re-entering this callback.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                cancelSelection();
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
            // A result without data is ignored and the selection stays as it was. Removals are
            // applied before the returned picks are merged, and then the count is re-read so the
            // controls match the adapter.
            if (result.getData() != null) {
                Intent intent = result.getData();
                ArrayList<Picture> removed = intent.getParcelableArrayListExtra("removedImageUri");
                if (removed != null) {
                    adapter.cleanUnselected(removed);
                }
                ArrayList<Picture> pickerArr = intent.getParcelableArrayListExtra("imageUri");
                if (pickerArr != null) {
                    adapter.mergePicked(pickerArr);
                }
                boolean isChecked = intent.getBooleanExtra("imageFullSize", false);
                mOrgCheckBox.setChecked(isChecked);

                int selectCount = adapter.getSelectedSize();
                checkItemSelected(selectCount);
                // An OK reply from preview sends at once, but only if at least one item is still
                // selected after the removals.
                if (result.getResultCode() == RESULT_OK && selectCount > 0) {
                    doSendOut();
                }
            }
        });
    }

    @Override
    protected void initialView(Bundle savedInstanceState) {
        // Read first because the adapter and checkItemSelected below both depend on it.
        mMediaType = getIntent().getStringExtra("mediaType");
        initialGlobalView();

        sendBtn = findViewById(R.id.btnOK);
        sendBtn.setOnClickListener(v -> doSendOut());

        mOrgCheckBox = findViewById(R.id.orignalCheck);
        mOrgCheckBox.setVisibility(View.GONE);

        // Adds 8dp of left padding in pixels, rounded to the nearest pixel: at density 2.75,
        // 8*2.75+0.5 = 22.5, which casts to 22.
        float scale = getResources().getDisplayMetrics().density;
        mOrgCheckBox.setPadding(mOrgCheckBox.getPaddingLeft()+(int)((8.0f*scale) + 0.5f),
                mOrgCheckBox.getPaddingTop(), mOrgCheckBox.getPaddingRight(), mOrgCheckBox.getPaddingBottom());

        previewBtn = findViewById(R.id.previewBtn);
        previewBtn.setVisibility(View.GONE);
        // Preview opens only when something is selected, and it receives the current full-size
        // flag; its reply arrives through launcher.
        previewBtn.setOnClickListener(view -> {
            ArrayList<Picture> pictureArr = adapter.getAllPictureSelected();
            if (!pictureArr.isEmpty()) {
                Intent intent = new Intent(this, PreviewImageActivity.class);
                intent.putExtra("imageFullSize", mOrgCheckBox.isChecked());
                intent.putParcelableArrayListExtra("imageUri", pictureArr);
                launcher.launch(intent);
            }
        });

        pictures = new ArrayList<>();
        recyclerViewGallery = findViewById(R.id.recyclerViewGallery);
        recyclerViewGallery.setLayoutManager(new GridLayoutManager(this, 3));

        // The adapter calls checkItemSelected with the new count whenever the selection changes.
        adapter = new GalleryItemAdapter(this, mMediaType, pictures, this::checkItemSelected);

        recyclerViewGallery.setAdapter(adapter);
        // Sets the starting state, with send disabled and the image-only controls hidden; it must
        // run after the views above are found.
        checkItemSelected(0);
        mOrgCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // Turning full size on drops any selected item that is over the upload limit.
                checkImageMaxExceed();
            }
            if (adapter != null) {
                adapter.setFullSize(isChecked);
            }
        });

        // The action is registered before the permission check; its execute calls doQueryPhoto and
        // its reject calls cancelQueryPhoto.
        QueryGalleryPhotoAction queryGalleryPhotoAction = new QueryGalleryPhotoAction(this);
        setPermissionAction(queryGalleryPhotoAction);

        checkImageVideoPermission();
    }

    private void checkImageMaxExceed() {
        long fileUploadUpperLimit = PreferencesUtil.getFileUploadUpperLimit(this);
        ArrayList<Picture> pictureArr = adapter.getAllPictureSelected();
        ArrayList<Picture> toBeCleanArr = new ArrayList<>();
        for (Picture picture : pictureArr) {
            // A limit of -1 means no limit. Otherwise only strictly larger files are dropped: with
            // a 10 MB limit, a 12 MB photo is removed and one of exactly 10 MB stays.
            if (fileUploadUpperLimit != -1 && picture.getSize() > fileUploadUpperLimit) {
                toBeCleanArr.add(picture);
            }
        }

        if (!toBeCleanArr.isEmpty()) {
            adapter.cleanUnselected(toBeCleanArr);
            ToastUtil.show(this, getString(R.string.chat_validation_doc_maxsize_omitted
                    , getResources().getQuantityString(R.plurals.fileCount, toBeCleanArr.size(), toBeCleanArr.size())
                    , FileUtil.convertFileSizeDisplay(fileUploadUpperLimit)), 0);
        }
    }

    private void checkItemSelected(int selectCount) {
        checkBtnState(selectCount);
        // mMediaType must be non-null here.
        if (selectCount > 0 && mMediaType.equals("image")) {
            mOrgCheckBox.setVisibility(View.VISIBLE);
            previewBtn.setVisibility(View.VISIBLE);
        } else {
            mOrgCheckBox.setVisibility(View.GONE);
            previewBtn.setVisibility(View.GONE);
        }
    }
    private void checkBtnState(int count) {
        String btnText = getString(R.string.chat_btn_send);
        // With 3 selected, the label becomes the send text followed by " (3)" and the button is
        // enabled; at zero it shows the plain text in grey and is disabled.
        if (count > 0) {
            btnText += " (" + count + ")";
            sendBtn.setTextColor(Color.WHITE);
            sendBtn.setEnabled(true);
        } else {
            sendBtn.setTextColor(Color.GRAY);
            sendBtn.setEnabled(false);
        }
        sendBtn.setText(btnText);
        sendBtn.invalidate();
    }

    /**
     * Returns the selection, the full-size flag and the media type as RESULT_OK, then closes; it
     * is reached from the send button and from an OK preview reply.
     */
    private void doSendOut() {
        Intent resultIntent = new Intent();
        ArrayList<Picture> galleryArr = adapter.getAllPictureSelected();
        resultIntent.putExtra("imageFullSize", mOrgCheckBox.isChecked());
        resultIntent.putParcelableArrayListExtra("imageUri", galleryArr);
        resultIntent.putExtra("mediaType", mMediaType);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void cancelQueryPhoto() {
        finish();
    }

    public void doQueryPhoto() {
        // Any earlier runner is torn down first so that taskRunner always refers to the newest
        // query.
        if (taskRunner != null) {
            taskRunner.onDestroy();
        }

        taskRunner = MyApplication.newTaskRunner();

        taskRunner.executeAsync(
                ()-> Picture.getGalleryPhotos(this, mMediaType),
                list -> {
                    // Clears and refills the list the adapter holds, then tells the adapter to
                    // redraw everything.
                    pictures.clear();
                    pictures.addAll(list);
                    adapter.notifyDataSetChanged();
                }
        );
    }

    private void initialGlobalView() {

        getSearchBarController().showSearch(false);
        TitleBarController titleBarController = getTitleBarController();
        titleBarController.reset();

        titleBarController.enableNaviBackGroup(view -> onBackClicked());
        titleBarController.enableMainTitle(getString(R.string.chat_media_source_albrm));

    }

    /**
     * Title-bar back runs the same cleanup as system back and then finishes directly.
     */
    private void onBackClicked() {
        cancelSelection();
        finish();
    }

    /**
     * Each selected item that has a local path passes that file to cleanImportTempSrc, and items
     * without one are skipped. The canceled result set here is what finish later delivers.
     */
    private void cancelSelection() {
        ArrayList<Picture> pictures = adapter.getAllPictureSelected();

        for (Picture pic: pictures) {
            if (pic.getLocalPath() != null) {
                MediaFileUtil.cleanImportTempSrc(this, new File(pic.getLocalPath()));
            }
        }
        setResult(RESULT_CANCELED, new Intent());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down the query runner and clears the field.
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }
}
