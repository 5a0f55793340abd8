/*
 * Uploads a fax file to the server over HTTPS on a background thread and reports progress and
 * outcome through a FaxTransferCallBack. The thread first sends a GET with the access key to a
 * check endpoint and stops with a failure unless that returns 200. It then posts a multipart form
 * holding user, site, phone and file fields. The form is built twice: once in memory to learn its
 * byte size, then streamed to the connection, where the counted bytes drive the percentage
 * callbacks. Every callback read is synchronized on this object, so once cancel or onDestroy
 * clears callBack, later reports are skipped.
 */
package com.torbeto.mobile.ezuc.connection.file;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.callback.FaxTransferCallBack;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

public class FaxTransferConnection {
    private final Context mCtx;
    private Thread mThread;
    /**
     * Null means there is no listener, and every notify call checks for null first.
     */
    private FaxTransferCallBack callBack;

    public FaxTransferConnection(Context ctx) {
        mCtx = ctx.getApplicationContext();
    }

    public void onDestroy() {
        mThread = null;
        callBack = null;
    }

    public void setCallBack(FaxTransferCallBack fcb) {
        callBack = fcb;
    }


    public void uploadFile(FaxTransferInfo fileInfo) {
        // Each call starts a new thread and keeps only the latest one in mThread, which is the one
        // cancel interrupts.
        mThread = new UploadFileThread(mCtx, fileInfo);
        mThread.start();
    }

    class UploadFileThread extends Thread implements ProgressListener {
        final Context mCtx;
        final FaxTransferInfo fileInfo;
        long totalSize;
        int lastPercent = -1;

        public UploadFileThread(Context ctx, FaxTransferInfo fileInfo) {
            this.fileInfo = fileInfo;
            mCtx = ctx;
            setName("UC-UploadFaxThread[" + fileInfo.getFile().getAbsolutePath() + "]");
        }

        @Override
        public void run() {
            final String checkFaxUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + "/ucrm/fax/checkFax";
            final String submitFaxUrl = "https://" + CommonUtil.getHttpsIpPort(mCtx) + "/ucrm/fax/submitFax";
            final String accessKey = PreferencesUtil.getAccessKey(mCtx);
            HttpURLConnection conn = null;
            try {
                // Check step: any non-200 status or any exception reports failure with code -1 and
                // no message, and ends the thread before the upload starts.
                URL url = new URL(checkFaxUrl + "?accessKey=" + accessKey);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(10 * 1000);

                conn.connect();

                if(conn.getResponseCode() == 200) {
                    //check bliss connection
                }
                else {
                    synchronized (FaxTransferConnection.this) {
                        if (callBack != null) {
                            callBack.notifyUploadFileFailed(fileInfo, -1, null);
                        }
                    }
                    return;
                }

            } catch (Throwable e) {
                Log.e("FaxTransferConnection", "getPhotoFromWeb fail", e);
                synchronized (FaxTransferConnection.this) {
                    if (callBack != null) {
                        callBack.notifyUploadFileFailed(fileInfo, -1, null);
                    }
                }
                return;
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
            }
            // The check passed and its connection was disconnected in the finally above, so the
            // upload uses a new connection.
            conn = null;
            try {
                URL url = new URL(submitFaxUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The upload allows 100 seconds for connect and for read, ten times the 10-second
                // limits of the check request.
                conn.setConnectTimeout(100 * 1000);
                conn.setReadTimeout(100 * 1000);

                // The same random boundary is used for both the measuring pass and the real pass
                // below.
                String boundary = "===" + UUID.randomUUID().toString() + "===";
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                conn.connect();

                // Dry run that writes the whole form into memory only to set totalSize. It must
                // produce the same bytes as the real pass, or the percentages will not match the
                // bytes actually sent.
                try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     final PrintWriter w = new PrintWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8), true)) {

                    applyFormField(w, baos, boundary, fileInfo, accessKey);
                    w.append("--").append(boundary).append("--").append("\r\n");
                    w.flush();

                    byte[] aos = baos.toByteArray();
                    totalSize = aos.length;
                }

                // ProgressOutputStream reports the running byte count to transferred while the
                // form is written to the connection.
                try (final OutputStream os = new ProgressOutputStream(conn.getOutputStream(), this);
                     final PrintWriter w = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true)) {

                    applyFormField(w, os, boundary, fileInfo, accessKey);
                    w.append("--").append(boundary).append("--").append("\r\n");
                    w.flush();
                }

                // Only a 200 reply is parsed; any other status reports failure with code -1.
                if(conn.getResponseCode() == 200) {
                    //check bliss connection
                }
                else {
                    synchronized (FaxTransferConnection.this) {
                        if (callBack != null) {
                            callBack.notifyUploadFileFailed(fileInfo, -1, null);
                        }
                    }
                    return;
                }

                InputStream in = null;
                try {
                    in = conn.getInputStream();
                    String response = CommonUtil.convertStreamToString(in);

                    Log.i("FaxTransferConnection", response);

                    // The body must be JSON with an integer returnCode. 0 means success; any other
                    // code is passed on together with returnInfo. A parse error or a missing key
                    // drops to the outer catch, which reports -1.
                    JSONObject jsonObject = new JSONObject(response);
                    int returnCode = jsonObject.getInt("returnCode");

                    synchronized (FaxTransferConnection.this) {
                        if (callBack != null) {
                            if( returnCode == 0) {
                                callBack.notifyUploadFileSucceed(fileInfo);
                            }
                            else {
                                String returnInfo = jsonObject.getString("returnInfo");
                                callBack.notifyUploadFileFailed(fileInfo, returnCode, returnInfo);
                            }
                        }
                    }
                }
                finally {
                    if (null != in) {
                        try {
                            in.close();
                        } catch (Exception e) {
                            Log.e("FaxTransferConnection", "getPhotoFromWeb fail", e);
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e("FaxTransferConnection", "notifyUploadFileFailed", e);
                synchronized (FaxTransferConnection.this) {
                    if (callBack != null) {
                        callBack.notifyUploadFileFailed(fileInfo, -1, null);
                    }
                }
            } finally {
                if (null != conn) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void transferred(long transferred) {
            // Percentage of the measured form size, truncated to a whole number. For example, with
            // totalSize 2000, 500 bytes gives 25 and 1999 bytes gives 99.
            int percent = (int)  (transferred/ (double) totalSize * 100);
            // Only a change in the whole percentage is reported, so many small writes produce at
            // most one callback per step. lastPercent starts at -1, so the first report goes out
            // even when it is 0.
            if(percent != lastPercent) {
                lastPercent = percent;
                synchronized (FaxTransferConnection.this) {
                    if (callBack != null) {
                        callBack.notifyUploadFileProgress(fileInfo, percent);
                    }
                }
            }
        }
    }


    /**
     * Writes the form fields in a fixed order with the file part last, adding encodingType only
     * when it is set. Both passes call this, so it has to write the same bytes each time.
     */
    private void applyFormField(PrintWriter w, OutputStream os, String boundary, FaxTransferInfo fileInfo, String accessKey) throws IOException {
        CommonUtil.addFormField(w, boundary, "tenantId", PreferencesUtil.getTenantId(mCtx).toString());
        CommonUtil.addFormField(w, boundary, "employeeId", String.valueOf(PreferencesUtil.getUserId(mCtx)));
        CommonUtil.addFormField(w, boundary, "siteId", String.valueOf(PreferencesUtil.getSipUsePbxSite(mCtx)));
        CommonUtil.addFormField(w, boundary, "phoneNumber", fileInfo.getPhoneNumber());
        if(fileInfo.getEncodingType() != null) {
            CommonUtil.addFormField(w, boundary, "encodingType", fileInfo.getEncodingType());
        }
        CommonUtil.addFormField(w, boundary, "accessKey", accessKey);
        CommonUtil.addFilePart(w, os, boundary, "upload", fileInfo.getFile());
    }

    /**
     * Synchronized with the callback blocks, so once it returns no new notification can start. The
     * thread is then interrupted and forgotten.
     */
    public synchronized void cancel() {
        mThread.interrupt();
        mThread = null;
        callBack = null;
    }
}
