/*
 * Checks a file picked for faxing and opens the fax form for it, and maps numeric outgoing fax
 * states to display text. popupFaxForm checks the size, then the MIME type, then the extension
 * against FAX_TYPES. Only a file that passes all three opens InitFaxDialog, whose finish listener
 * starts the upload through FaxTransferConnection with a FaxSubmitListener reporting the result.
 * Each rejection shows a toast and returns without opening anything.
 */
package com.torbeto.mobile.ezuc.fax;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.callback.FaxTransferCallBack;
import com.torbeto.mobile.ezuc.connection.file.FaxTransferConnection;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.UriInfo;
import com.torbeto.mobile.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FaxUtil {

    /**
     * Any status outside the listed cases, such as 9 or -1, keeps the default sending text set on
     * the first line.
     */
    public static String getFaxOutMsg(Context act, int status) {
        String ret = act.getString(R.string.fax_status_out_sending);
        switch (status) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 7:
                /* still sending */
                ret = act.getString(R.string.fax_status_out_sending);
                break;

            case 3:
            case 5:
                /* send fail */
                ret = act.getString(R.string.fax_status_out_failed);
                break;

            case 6:
                /* send success */
                ret = act.getString(R.string.fax_status_out_success);
                break;
            case 8:
                /**
                 * send cancel
                 */
                ret = act.getString(R.string.fax_status_out_cancel);
                break;
        }
        return ret;
    }

    /**
     * Extensions accepted for faxing. popupFaxForm rejects any extension not in this list, so
     * while it is empty every file is rejected even when its MIME type is allowed.
     */
    public static final List<String> FAX_TYPES = new ArrayList<>();

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes. A file one byte larger is refused before any type
     * check.
     */
    public static final int UPLOAD_FILE_MAX_SIZE = 20 * 1024 * 1024;
    private static final String INIT_FAX_DIALOG = "init_fax_dialog";

    public static void popupFaxForm(final FragmentActivity activity, UriInfo uriInfo, String dialNumb) {
        long fileSize = uriInfo.getFileSize();
        String mimeType = uriInfo.getMimeType();
        String fileName = uriInfo.getName();
        if (fileSize > UPLOAD_FILE_MAX_SIZE) {
            String message = String.format(activity.getString(R.string.chat_validation_doc_maxsize), FileUtil.convertFileSizeDisplay(UPLOAD_FILE_MAX_SIZE));
            ToastUtil.show(activity, message, Toast.LENGTH_LONG);
            return;
        }
        // A null MIME type falls to the else branch and is refused. Types under text/ are matched
        // by prefix, and the others by case-insensitive exact match.
        if (mimeType != null && (mimeType.startsWith("text/")
                || mimeType.equalsIgnoreCase("image/tiff")
                || mimeType.equalsIgnoreCase("image/png")
                || mimeType.equalsIgnoreCase("image/gif")
                || mimeType.equalsIgnoreCase("image/jpg")
                || mimeType.equalsIgnoreCase("image/jpeg")
                || mimeType.equalsIgnoreCase("application/pdf")
                || mimeType.equalsIgnoreCase("application/msword")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || mimeType.equalsIgnoreCase("application/vnd.ms-powerpoint")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                || mimeType.equalsIgnoreCase("application/vnd.ms-excel")
                || mimeType.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))) {
            String ext = FileUtil.getFileExtension(fileName);
            if (!FaxUtil.FAX_TYPES.contains(ext)) {
                ToastUtil.show(activity, R.string.media_unsupported_type, Toast.LENGTH_LONG);
                return;
            }

            InitFaxDialog dialog = InitFaxDialog.newInstance(uriInfo, dialNumb);
            // Runs only when the dialog's submit button is pressed, and a new connection and
            // callback are made for each submission.
            dialog.setFinishListener(transfsInfo -> {
                try {
                    FaxTransferCallBack callBack = new FaxSubmitListener(activity);
                    FaxTransferConnection conn = new FaxTransferConnection(activity);
                    conn.setCallBack(callBack);
                    conn.uploadFile(transfsInfo);
                } catch (Exception e) {
                    Log.e("FileUtil", e.getLocalizedMessage(), e);
                    ToastUtil.show(activity, R.string.media_upload_failed_general, Toast.LENGTH_LONG);
                }
            });
            dialog.show(activity.getSupportFragmentManager(), INIT_FAX_DIALOG);
        } else {
            ToastUtil.show(activity, R.string.media_unsupported_type, Toast.LENGTH_LONG);
        }
    }
}
