/*
 * Shows a swipeable preview of the pictures passed in the launching intent under "imageUri". The
 * user can tick or untick each picture with the title bar checkbox and choose whether to send
 * originals, and the selection goes back as the activity result. Selection is kept in each
 * Picture's selected flag (1 or 0): the title checkbox writes it for the current page, and the
 * pager listener reads it back on each page change. After a change, checkStatusSinceChange
 * rebuilds the send button label, its enabled state and the original-size total from those flags.
 * On send or back, completeWithData splits the list into kept and removed pictures and finishes.
 */
package com.torbeto.mobile.ezuc.chat.preview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.TitleBarController;
import com.torbeto.mobile.view.CustomViewPager;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 * This activity is launched by application, and shows images.
 */
public class PreviewImageActivity extends Activity implements View.OnClickListener {
    private CheckBox mOrigCheckBox;
    private CheckBox mCheckBox;
    private CustomViewPager photoPager;
    private Button btnOK;
    private Dialog mDialog;
    private TitleBarController mTitleBarController;
    /**
     * Holds the pictures from the intent; the pager adapter keeps this same list, so selection
     * flags and resolved local paths written by either side are seen by both.
     */
    private ArrayList<Picture> mPictures;

    private PreviewPagerAdapter photoPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drawing edge to edge means the inset listener below must pad the title bar and footer
        // for the system bars itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_preview_image);

        final View titlePane = findViewById(R.id.titleBarContainer);
        final View footer =  findViewById(R.id.footerpane);
        final View contentView = findViewById(android.R.id.content);

        // Original paddings are captured once, so each inset pass adds to the layout values
        // instead of stacking onto padding already applied.
        final int titlePaddingLeft = titlePane.getPaddingLeft();
        final int titlePaddingTop = titlePane.getPaddingTop();
        final int titlePaddingRight = titlePane.getPaddingRight();
        final int titlePaddingBottom = titlePane.getPaddingBottom();

        final int footerPaddingLeft = footer.getPaddingLeft();
        final int footerPaddingTop = footer.getPaddingTop();
        final int footerPaddingRight = footer.getPaddingRight();
        final int footerPaddingBottom = footer.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
            // Ignoring visibility keeps the padding steady while system bars are temporarily
            // hidden.
            Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            // The title takes the top and side insets only; the footer below takes the bottom and
            // side insets.
            titlePane.setPadding(
                    titlePaddingLeft + insets.left,
                    titlePaddingTop + insets.top,
                    titlePaddingRight + insets.right,
                    titlePaddingBottom );

            footer.setPadding(
                    footerPaddingLeft + insets.left,
                    footerPaddingTop,
                    footerPaddingRight + insets.right,
                    footerPaddingBottom + insets.bottom);

            return windowInsets;
        });

        // Forces a first inset dispatch so the padding is in place without waiting for a later
        // inset change.
        ViewCompat.requestApplyInsets(contentView);


        mTitleBarController = new TitleBarController(this);

        mOrigCheckBox = findViewById(R.id.orignalCheck);
        float densityMultiplier = getResources().getDisplayMetrics().density;
        // Converts 8 dp to pixels with rounding; at density 2.0 this is (16 + 0.5) truncated to 16
        // px.
        int leftPadding = (int)((densityMultiplier * 8) + 0.5f);
        mOrigCheckBox.setPadding(mOrigCheckBox.getPaddingLeft() + leftPadding, mOrigCheckBox.getPaddingTop(), mOrigCheckBox.getPaddingRight(), mOrigCheckBox.getPaddingBottom());
        // Turning originals on runs the upload size check, which can deselect oversized pictures.
        mOrigCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkImageMaxExceed();
            }
        });

        photoPager = findViewById(R.id.photoPager);
        btnOK = findViewById(R.id.btnOK);

        final Intent intent = getIntent();
        mPictures = intent.getParcelableArrayListExtra("imageUri");
        // With nothing to preview, the activity finishes without setting a result.
        if (mPictures == null || mPictures.isEmpty()) {
            finish();
            return;
        }
        boolean fullSize = intent.getBooleanExtra("imageFullSize", false);

        // When fullSize is true, this fires the listener above before the title checkbox exists,
        // which is why checkImageMaxExceed checks mCheckBox for null.
        mOrigCheckBox.setChecked(fullSize);
        btnOK.setText(getBtnText());

        photoPagerAdapter = new PreviewPagerAdapter(this, mPictures);
        photoPager.setAdapter(photoPagerAdapter);

        photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mTitleBarController.enableMainTitle(calculateCurrentText());
                int currPos = photoPager.getCurrentItem();
                Picture attr = mPictures.get(currPos);
                // setChecked only notifies when the state changes, and then the checkbox listener
                // writes the same flag back to this picture and refreshes the footer.
                mCheckBox.setChecked(attr.isSelected()==1);
            }
        });



        if (mPictures != null && !mPictures.isEmpty()) {
            // The first label sums every picture, selected or not; later updates in
            // checkStatusSinceChange count only selected ones.
            long size = 0;
            for (Picture attr : mPictures) {
                size += attr.getSize();
            }
            String formattedSize = AppUtils.calculateFileSizeNotitle(size);
            mOrigCheckBox.setText(getString(R.string.media_label_original_picture_with_size,formattedSize));
        }

        mTitleBarController.reset();
        mTitleBarController.enableNaviBackGroup(v -> onBackClicked());
        mTitleBarController.enableMainTitle(calculateCurrentText());
        mCheckBox = mTitleBarController.getCheckBox();
        mCheckBox.setVisibility(View.VISIBLE);
        // The first page is the pager's starting item, so the title checkbox starts from its flag.
        Picture attr = mPictures.get(0);
        mCheckBox.setChecked(attr.isSelected()==1);

        // Writes the toggle to the picture on the current page, then refreshes the footer from all
        // flags.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int currPos = photoPager.getCurrentItem();
            mPictures.get(currPos).setSelected(isChecked ? 1 : 0);
            checkStatusSinceChange();
        });

        btnOK.setOnClickListener(this);

    }

    /**
     * Rebuilds the footer from the selected flags: a zero count disables and greys the send
     * button. Example: selecting pictures of 300 and 200 bytes gives count 2 and size 500, so the
     * button label gets " (2)" and the original checkbox shows 500 bytes formatted.
     */
    private void checkStatusSinceChange(){
        long size = 0;
        int count = 0;
        for (Picture attr : mPictures) {
            if(attr.isSelected()==1){
                size += attr.getSize();
                count++;
            }
        }
        btnOK.setText(getBtnText());
        if(count!=0) {
            btnOK.setTextColor(Color.WHITE);
            btnOK.setEnabled(true);
        }else{
            btnOK.setTextColor(Color.GRAY);
            btnOK.setEnabled(false);
        }
        btnOK.invalidate();
        // Size is tested rather than count, so selected pictures whose sizes are all zero also
        // hide the original checkbox.
        if(size!=0){
            mOrigCheckBox.setVisibility(View.VISIBLE);
            String formattedSize = AppUtils.calculateFileSizeNotitle(size);
            mOrigCheckBox.setText(getString(R.string.media_label_original_picture_with_size,formattedSize));
        }else{
            mOrigCheckBox.setText(getString(R.string.media_label_original_picture));
            mOrigCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Deselects every picture larger than the upload limit; a limit of -1 drops nothing. Example:
     * a 10 MB limit with pictures of 4 MB and 12 MB deselects only the second and shows a toast
     * counting one file.
     */
    private void checkImageMaxExceed(){
        List<Picture> omitted = new ArrayList<>();
        long maxFileSize = PreferencesUtil.getFileUploadUpperLimit(this);
        for (Picture attr : mPictures) {
            if(maxFileSize != -1 && attr.getSize() > maxFileSize){
                attr.setSelected(0);
                omitted.add(attr);
            }
        }
        //check state
        checkStatusSinceChange();
        if (mCheckBox != null) {
            // Re-syncs the title checkbox in case the current picture was just deselected.
            mCheckBox.setChecked(mPictures.get(photoPager.getCurrentItem()).isSelected()==1);
        }

        if (!omitted.isEmpty()) {
            String fileSizeStr = getResources().getQuantityString(R.plurals.fileCount, omitted.size(), omitted.size());
            String promptText = getString(R.string.chat_validation_doc_maxsize_omitted, fileSizeStr, FileUtil.convertFileSizeDisplay(maxFileSize));
            ToastUtil.show(this, promptText, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Appends the selected count in parentheses; with none selected, only the plain label is
     * returned.
     */
    private String getBtnText(){
        int count = 0;
        for (Picture attr : mPictures) {
            if(attr.isSelected()==1){
                count++;
            }
        }
        String send = getString(R.string.chat_btn_send);
        if(count>0){
            send = send +" ("+count+")";
        }
        return send;
    }

    private String calculateCurrentText(){
        // The pager position is zero-based, so the first of five pictures reads 1/5.
        return getString(R.string.media_display_image)+" "+(photoPager.getCurrentItem()+1)+"/"+mPictures.size();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Any open dialog is dismissed and dropped before state is saved; onDestroy does the same.
        if(mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Send returns RESULT_OK; the dialog's positive button only closes the dialog.
        if (id == R.id.btnOK) {
            completeWithData(Activity.RESULT_OK);
        } else if (id == R.id.positivebtn) {
            if(mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        }
    }

    private void onBackClicked() {
        completeWithData(Activity.RESULT_CANCELED);
    }

    /**
     * Both result codes carry the same extras: unselected pictures under "removedImageUri" and
     * selected ones under "imageUri", plus the original-size choice. Temporary import files of
     * unselected pictures are cleaned even on cancel.
     */
    private void completeWithData(int resultCode){
            Intent intent = new Intent();
            ArrayList<Picture> omitted = new ArrayList<>();
            ArrayList<Picture> available = new ArrayList<>();
            for(Picture attr:mPictures){
                if(attr.isSelected()==0){
                    // A null local path means no file is known for this picture, so there is
                    // nothing to clean.
                    if(attr.getLocalPath()!=null) {
                        MediaFileUtil.cleanImportTempSrc(this, new File(attr.getLocalPath()));
                    }
                    omitted.add(attr);
                }else{
                    available.add(attr);
                }
            }
            intent.putParcelableArrayListExtra("removedImageUri", omitted);
            intent.putParcelableArrayListExtra("imageUri", available);
            intent.putExtra("imageFullSize",mOrigCheckBox.isChecked());
            intent.putExtra("mediaType","image");
            setResult(resultCode,intent);
            finish();
    }
    @Override
    public void onBackPressed() {
        // Sets the same cancelled result as the title bar back button before the default back
        // handling.
        completeWithData(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

}
