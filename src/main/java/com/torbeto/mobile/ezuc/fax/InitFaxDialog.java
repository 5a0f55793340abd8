/*
 * Shows a form that collects a fax number for one picked file, plus an encoding when the file is
 * text, then hands them to a FinishListener. A file URI is used directly. A content URI is copied
 * to a local file by LoadFaxFileTask in the background, and that copy is deleted if the form is
 * cancelled. Submit is enabled only when checkSubmitBtn finds a well-formed number and a selected
 * file, so the check reruns after each edit and after the file arrives. The cancelled flag lets a
 * copy that finishes after cancel be deleted rather than shown.
 */
package com.torbeto.mobile.ezuc.fax;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.TaskRunner;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.manager.task.LoadFaxFileTask;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileIconUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.UriInfo;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class InitFaxDialog extends DialogFragment implements View.OnClickListener {

    private UriInfo mUriInfo;
    private File mSelectedFile;
    private TextView mFileDownloading;
    private TextView mPhoneNumberError;
    private EditText mPhoneNumberField;
    private TextView mSubmitBtn;
    private String mEncodingType;
    private TaskRunner taskRunner;
    /**
     * True only for content URIs, where mSelectedFile is a local copy this dialog made and must
     * remove if nothing is submitted.
     */
    private boolean deleteIfNotSubmit;
    /**
     * Set by either cancel path and read by the load callback, which may run after the dialog is
     * gone.
     */
    private boolean cancelled;

    /**
     * A blank or null number is not stored, so the field starts empty.
     */
    public static InitFaxDialog newInstance(UriInfo uriInfo, String dialNumb) {
        InitFaxDialog inst = new InitFaxDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("URI_INFO", uriInfo);
        if (StringUtils.isNotBlank(dialNumb)) {
            bundle.putString("PHONE_NUMBER", dialNumb);
        }
        inst.setArguments(bundle);

        return inst;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A saved state is read in place of the arguments only when it holds URI_INFO; otherwise
        // the arguments are used.
        if (savedInstanceState == null || !savedInstanceState.containsKey("URI_INFO")) {
            savedInstanceState = getArguments();
        }
        mUriInfo = (UriInfo) savedInstanceState.getSerializable("URI_INFO");
        String dialNumb = null;
        if (savedInstanceState.containsKey("PHONE_NUMBER")) {
            dialNumb = savedInstanceState.getString("PHONE_NUMBER");
        }
        final Context ctx = getContext();
        Dialog dialog = new Dialog(ctx, R.style.voicemail_playback_dialog);
        dialog.setContentView(R.layout.fragment_init_fax);
        dialog.setCanceledOnTouchOutside(true);

        ((TextView) dialog.findViewById(R.id.title)).setText(R.string.fax_upload_title);
        dialog.findViewById(R.id.dialog_line).setVisibility(View.VISIBLE);

        TextView cancelBtn = dialog.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(this);

        // Submit starts disabled and grey, and only checkSubmitBtn turns it on.
        mSubmitBtn = dialog.findViewById(R.id.submitBtn);
        mSubmitBtn.setOnClickListener(this);
        mSubmitBtn.setTextColor(ContextCompat.getColor(ctx, R.color.LightDarkGray));
        mSubmitBtn.setEnabled(false);

        ((TextView) dialog.findViewById(R.id.phoenNumberLabel)).setText(R.string.fax_upload_phoneNumber);
        mPhoneNumberError = dialog.findViewById(R.id.phoenNumberError);
        mPhoneNumberError.setVisibility(View.GONE);

        mFileDownloading = dialog.findViewById(R.id.fileDownloading);
        mFileDownloading.setVisibility(View.GONE);

        mPhoneNumberField = dialog.findViewById(R.id.phoenNumberField);
        mPhoneNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // NOP
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkSubmitBtn();
            }
        });
        // This fires the watcher before mSelectedFile is set, so a prefilled number alone does not
        // enable submit. The check runs again once the file is set or on the next edit.
        if (StringUtils.isNotBlank(dialNumb))
            mPhoneNumberField.setText(dialNumb);

        TextView selectedFileLabel = dialog.findViewById(R.id.selectedFileLabel);
        String mimeType = mUriInfo.getMimeType();
        if (mimeType != null && mimeType.startsWith("image/")) {
            selectedFileLabel.setText(R.string.fax_upload_image);
        } else {
            selectedFileLabel.setText(R.string.fax_upload_file);
        }

        ImageView thumbPhoto = dialog.findViewById(R.id.imageView);

        String scheme = mUriInfo.getUri().getScheme();

        // For any scheme other than file or content, mSelectedFile stays null and submit can never
        // be enabled.
        if ("file".equalsIgnoreCase(scheme)) {

            String path = mUriInfo.getUri().getPath();
            if (path != null) {

                // The file belongs to the caller, so this dialog never deletes it.
                deleteIfNotSubmit = false;
                mSelectedFile = new File(path);
                handlePhotoThumbnail(dialog, mimeType, mSelectedFile);
                checkSubmitBtn();
            } else {
                Log.e("InitFaxDialog", "chooseImage:scheme is File, but path is null");
            }
        } else if ("content".equalsIgnoreCase(scheme)) {

            deleteIfNotSubmit = true;
            // A type icon stands in until the copy finishes and a preview can be made.
            thumbPhoto.setImageResource(FileIconUtil.getMsgIconResourceId(mUriInfo.getName(), mUriInfo.getMimeType()));

            mFileDownloading.setVisibility(View.VISIBLE);

            taskRunner = MyApplication.newTaskRunner();
            taskRunner.executeAsync(new LoadFaxFileTask(ctx, mUriInfo), (result) -> {
                // The user cancelled while the copy was running, so the new copy is removed to
                // leave no orphan file behind.
                if (cancelled) {
                    if (result != null && !result.delete()) {
                        Log.e("InitFaxDialog", "delete file " + result.getName() + " failed.");
                    }
                    return;
                }
                mSelectedFile = result;
                handlePhotoThumbnail(dialog, mimeType, result);

                checkSubmitBtn();

                // A null result means the copy failed. The notice switches to the download-failed
                // text and submit stays disabled.
                if (mSelectedFile != null) {
                    mFileDownloading.setVisibility(View.GONE);
                } else {
                    mFileDownloading.setText(ctx.getString(R.string.common_notice_download_failed));
                }
            });
        }

        ((TextView) dialog.findViewById(R.id.fileNameView)).setText(mUriInfo.getName());
        ((TextView) dialog.findViewById(R.id.fileSizeView)).setText(getFileSizeText(mUriInfo.getFileSize()));

        TextView label = dialog.findViewById(R.id.encodingLabel);
        label.setText(R.string.fax_upload_encoding);
        Spinner encodingTypeSpinner = dialog.findViewById(R.id.encodingType);
        // Only text files get the encoding choice. For every other type, mEncodingType stays null
        // in the submitted info.
        if (mimeType != null && mimeType.startsWith("text/")) {
            encodingTypeSpinner.setVisibility(View.VISIBLE);
            label.setVisibility(View.VISIBLE);

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ctx,
                    R.array.fax_encoding_value, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.layout_spinner);
            encodingTypeSpinner.setAdapter(adapter);
            encodingTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selected position indexes fax_encoding_key, so that array must list its
                    // keys in the same order as the fax_encoding_value labels shown in the
                    // spinner.
                    mEncodingType = getResources().getStringArray(R.array.fax_encoding_key)[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mEncodingType = null;
                }
            });
        } else {
            encodingTypeSpinner.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
        }
        return dialog;
    }

    /**
     * Enables submit only when the number is non-blank and well formed and a file is selected;
     * every other case disables it. A blank number is not flagged as an error. The method returns
     * at once when the fragment has no context.
     */
    private void checkSubmitBtn() {
        final Context ctx = getContext();
        if (ctx == null)
            return;
        String phoneNumber = mPhoneNumberField.getText().toString();
        if (StringUtils.isNotBlank(phoneNumber)) {

            // An optional leading plus, then one or more digits or commas. "+15551234" and
            // "555,,12" pass, while "555-1234" and "+" fail and show the format error.
            Pattern phoneNumberPattern = Pattern.compile("^\\+?[0-9,]+");

            if (!phoneNumberPattern.matcher(phoneNumber).matches()) {
                mPhoneNumberError.setVisibility(View.VISIBLE);
                mPhoneNumberError.setText(ctx.getString(R.string.fax_number_format_validation));
                mPhoneNumberError.requestFocus();
            } else {
                mPhoneNumberError.setVisibility(View.GONE);
                mPhoneNumberError.setText("");

                if (mSelectedFile != null) {
                    enableSubmitBtn();
                    return;
                }
            }
        }

        disableSubmitBtn();
    }

    /**
     * Non-image or unknown (null) types get a type icon instead of a preview.
     */
    private void handlePhotoThumbnail(Dialog dialog, String mimeType, File result) {
        Context ctx = getContext();
        if (ctx == null)
            return;

        ImageView thumbPhoto = dialog.findViewById(R.id.imageView);
        Bitmap previewFile = null;
        // TIFF files need their own preview generator, and all other image types share the photo
        // one.
        if ("image/tiff".equalsIgnoreCase(mimeType)) {
            previewFile = AppUtils.genPreviewForTiff(ctx, result);
        } else if (mimeType != null && mimeType.startsWith("image/")) {
            previewFile = AppUtils.genPreviewPhoto(ctx, result);
        } else {
            thumbPhoto.setImageResource(FileIconUtil.getMsgIconResourceId(mUriInfo.getName(), mUriInfo.getMimeType()));
            return;
        }
        // If no preview could be made, the placeholder icon and its size are kept.
        if (previewFile != null) {
            resizeFaxView(thumbPhoto, previewFile);
            thumbPhoto.setImageBitmap(previewFile);
        }
    }

    private void enableSubmitBtn() {
        final Context ctx = getContext();
        if (ctx == null) return;
        // Rechecks the file so submit cannot be enabled without one, whatever the caller checked.
        if (mSelectedFile != null) {
            mSubmitBtn.setEnabled(true);
            mSubmitBtn.setTextColor(ContextCompat.getColor(ctx, R.color.DodgerBlue));
        }
    }

    private void disableSubmitBtn() {
        final Context ctx = getContext();
        if (ctx == null) return;
        mSubmitBtn.setEnabled(false);
        mSubmitBtn.setTextColor(ContextCompat.getColor(ctx, R.color.LightDarkGray));
    }

    private String getFileSizeText(long size) {
        // Zero or negative sizes print "0 Byte" instead of going to the converter.
        if (size <= 0) {
            return "0 Byte";
        }
        return FileUtil.convertFileSizeDisplay(size);
    }

    /**
     * Fits the preview so its longer side equals getPhotoDispSize, keeping the aspect ratio and
     * rounding up. With dispSize 300, a 1200×800 bitmap gives a ratio of 0.25 and a 300×200 view.
     * Square bitmaps take the height branch, with the same result.
     */
    private void resizeFaxView(View photoView, Bitmap thumbnail) {
        if (thumbnail == null) {
            return;
        }
        int dispSize = getPhotoDispSize();
        int width = thumbnail.getWidth();
        int height = thumbnail.getHeight();
        double w, h;
        if (thumbnail.getWidth() > thumbnail.getHeight()) {
            float scaleRatio = dispSize * 1.0f / thumbnail.getWidth();
            w = Math.ceil(width * scaleRatio);
            h = Math.ceil(height * scaleRatio);
        } else {
            float scaleRatio = dispSize * 1.0f / thumbnail.getHeight();
            w = Math.ceil(width * scaleRatio);
            h = Math.ceil(height * scaleRatio);
        }
        // The params type matches a FrameLayout parent, and setting them replaces any layout
        // params the view had from its layout file.
        photoView.setLayoutParams(new FrameLayout.LayoutParams((int) w, (int) h));
    }

    /**
     * Returns 1.5 times the thumbnail dimension, capped at half the screen width. A 200 px
     * dimension gives 300, and on a 540 px screen the cap cuts it to 270; integer division rounds
     * down.
     */
    private int getPhotoDispSize() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = getResources().getDimensionPixelSize(R.dimen.fax_photo_thumbnail_width);
        width = width * 3 / 2;
        width = Math.min(width, screenWidth / 2);
        return width;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelBtn) {
            // The flag is set before dismiss so that a copy still loading is deleted by its
            // callback when it lands.
            cancelled = true;
            // dismiss() does not go through onCancel, so the local copy is deleted here as well.
            dismiss();
            if (deleteIfNotSubmit) {
                if (mSelectedFile != null) {
                    try {
                        boolean isOK = mSelectedFile.delete();
                        if (!isOK) {
                            Log.e("InitFaxDialog", "delete file " + mSelectedFile.getName() + " failed.");
                        }
                    } catch (Throwable e) {
                        Log.e("InitFaxDialog", "ERROR:" + e.getMessage(), e);
                    }
                }
            }
        } else if (v.getId() == R.id.submitBtn) {
            // The number is passed as typed, and the file is not deleted because the upload needs
            // it. With no listener set, submit only closes the form.
            if (mFinishListener != null)
                mFinishListener.finish(new FaxTransferInfo(mSelectedFile, mPhoneNumberField.getText().toString(), mEncodingType));
            dismiss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        cancelled = true;
        if (deleteIfNotSubmit && mSelectedFile != null && !mSelectedFile.delete()) {
            Log.e("InitFaxDialog", "delete file " + mSelectedFile.getName() + " failed.");
        }
    }

    /**
     * Receives the submitted info; while it is null, submit only closes the dialog.
     */
    private FinishListener mFinishListener;

    public void setFinishListener(FinishListener listener) {
        this.mFinishListener = listener;
    }

    public interface FinishListener {
        void finish(FaxTransferInfo transInfo);
    }
}
