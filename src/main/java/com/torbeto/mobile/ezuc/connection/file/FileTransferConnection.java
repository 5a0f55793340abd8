/*
 * Uploads a chat task's file to the server as a multipart POST and reports progress, success or
 * failure through the callback. start first sends a GET carrying tenant, employee and access key
 * as query parameters, logs any non-200 reply or error, and goes on to the upload either way. It
 * then writes the whole multipart body once into a byte buffer to learn its length, and writes it
 * again through a ProgressOutputStream so each write calls transferred with a running byte count.
 * cancelMsg and the result blocks in start lock this instance, so the isDone check and the final
 * callbacks cannot interleave.
 */
package com.torbeto.mobile.ezuc.connection.file;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.ChatUploadSendFileTask;
import com.torbeto.mobile.ezuc.callback.FileTransferCallBack;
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

public class FileTransferConnection implements ProgressListener {
	private final Context context;
	private final FileTransferCallBack callBack;
	private final String serverURI;
	private final ChatUploadSendFileTask task;

	/**
	 * Starts at -1 so the first progress report, even 0 percent, differs and is delivered.
	 */
	private int lastPercent = -1;
	/**
	 * Byte length of the full multipart body, measured before the upload; the denominator in
	 * transferred.
	 */
	private long totalSize;
	/**
	 * Set under the monitor when a parsed result or an error is reached, so cancelMsg then leaves
	 * the connection alone.
	 */
	private boolean isDone = false;
	
	/**
	 * Kept in a field so cancel can disconnect whichever request is current; start replaces it
	 * between the GET and the POST.
	 */
	private HttpURLConnection urlConnection = null;

	public FileTransferConnection(final Context context, final ChatUploadSendFileTask task, final FileTransferCallBack callBack) {
		this.context = context.getApplicationContext();
		this.callBack = callBack;
		this.task = task;
		this.serverURI = "https://"
				+ CommonUtil.getHttpsIpPort(this.context) + "/ucrm/fileTransfer/uploadFile";
	}

	public void start() {
		final String accessKey = PreferencesUtil.getAccessKey(this.context);
        // A non-200 status is thrown here only to be caught and logged below; it does not stop the
        // upload.
        try {// check if this file exist on server Side
            final String param = "?tenantId=" + PreferencesUtil.getTenantId(this.context)
					+ "&employeeId=" + PreferencesUtil.getUserId(this.context)
					+ "&accessKey=" + accessKey;
            this.urlConnection = (HttpURLConnection) (new URL(this.serverURI + param)).openConnection();
            this.urlConnection.setRequestMethod("GET");
            this.urlConnection.setDoInput(true);
            this.urlConnection.setConnectTimeout(10000);
            this.urlConnection.setReadTimeout(10000);
            this.urlConnection.connect();
            if(this.urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
                throw new Exception("NOT EXIST");// if file not exist
            }

        } catch (final Throwable e) {
            Log.e("FileTransferConnection", "getPhotoFromWeb fail", e);
        } finally {
            // Runs even after a failed check, freeing the GET connection before the field is
            // reused for the POST.
            if (this.urlConnection != null) this.urlConnection.disconnect();
        }

		try {// upload the file
			this.urlConnection = (HttpURLConnection) (new URL(this.serverURI)).openConnection();
			this.urlConnection.setRequestMethod("POST");
			this.urlConnection.setDoInput(true);
			this.urlConnection.setDoOutput(true);// for POST need output
			this.urlConnection.setConnectTimeout(10000);
			this.urlConnection.setReadTimeout(10000);

			// A random UUID between the markers gives a boundary string unlikely to appear in the
			// file bytes.
			final String boundary = "===" + UUID.randomUUID().toString() + "===";
			this.urlConnection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);
			CommonUtil.applyLocale(this.context, this.urlConnection);

			this.urlConnection.connect();

			InputStream in = null;
			// Dry run: the same fields and file part go into an in-memory buffer so the exact body
			// size is known before anything is sent.
			try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintWriter writer = new PrintWriter(
						new OutputStreamWriter(baos, StandardCharsets.UTF_8), true)) {

				this.applyFormField(writer, baos, boundary, accessKey);
				// The explicit flush pushes the writer's buffered characters into baos; without it
				// the length read next would fall short.
				writer.append("--").append(boundary).append("--").append("\r\n").flush();

				this.totalSize = baos.toByteArray().length;
			}

			this.urlConnection.connect();
			// After get total Data, Upload the file
			try ( final OutputStream out = new ProgressOutputStream(
					this.urlConnection.getOutputStream(), this);

					PrintWriter writer = new PrintWriter(
						new OutputStreamWriter(out, StandardCharsets.UTF_8), true)) {

				// Must write exactly what the dry run wrote, so the running count ends at
				// totalSize and progress ends at 100.
				this.applyFormField(writer, out, boundary, accessKey);

				writer.append("--").append(boundary).append("--").append("\r\n").flush();
			}

			final String response;
			// Only a 200 leads to reading and parsing the body; any other status reports failure
			// and returns.
			if (this.urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					in = this.urlConnection.getInputStream();
					response = CommonUtil.convertStreamToString(in);
				} finally {
					try {
						// A close error is only logged so it cannot discard the response already
						// read.
						if (null != in) in.close();
					} catch (final Exception e) {
						Log.e("FileTransferConnection", "FileTransferConnection fail", e);
					}
				}
			} else {
                synchronized (this){
                    if (null != this.callBack)
                        this.callBack.notifyUploadFileFailed(this.task, null);
                }
				return;
			}
			Log.i("FaxTransferConnection", response);
			// A body that is not valid JSON throws here and ends in the outer catch as a failure.
			final JSONObject jsonObject = new JSONObject(response);
			synchronized (this) {
				this.isDone = true;
				// Success requires a downloadURL key; it is stored on the task before the callback
				// so the callback can read it.
				if (jsonObject.has("downloadURL")) {
					this.task.setFileDownloadUrl(jsonObject.getString("downloadURL"));
					this.callBack.notifyUploadFileSucceed(this.task);
				} else
					this.callBack.notifyUploadFileFailed(this.task, null);
			}
		} catch (final Throwable e) {
			// Catches every Throwable from the POST, JSON errors included, and turns it into one
			// failure callback when a callback is set.
			Log.e("FileTransferConnection", "notifyUploadFileFailed", e);
            synchronized (this){
				this.isDone = true;
                if (null != this.callBack)
                    this.callBack.notifyUploadFileFailed(this.task, null);
            }
		}
	}

	/**
	 * Shared by the dry run and the real upload so both produce identical bytes: four text fields,
	 * then the task's file as part "upload", with the raw stream passed alongside the writer for
	 * that part.
	 */
	private void applyFormField(final PrintWriter writer, final OutputStream outputStream,
			final String boundary, final String accessKey) throws IOException {
		CommonUtil.addFormField(writer, boundary, "thumbnail", "NO");
		CommonUtil.addFormField(writer, boundary,
				"tenantId", PreferencesUtil.getTenantId(this.context).toString());
		CommonUtil.addFormField(writer, boundary,
				"employeeId", String.valueOf(PreferencesUtil.getUserId(this.context)));
		CommonUtil.addFormField(writer, boundary, "accessKey", accessKey);
		CommonUtil.addFilePart(writer, outputStream,
				boundary, "upload", this.task.getFile());
	}

	/**
     * @see com.torbeto.mobile.ezuc.connection.file.ProgressListener#transferred(long)
     */
    @Override
    public void transferred(final long num) {
        // Truncated integer percent; for example num 500 with totalSize 2000 gives 25.
        final int percent = (int)((((double)num) / this.totalSize) * 100);
        // Passing on only changes limits callbacks to one per whole-percent step instead of one
        // per write.
        if (percent != this.lastPercent) {
            this.lastPercent = percent;
            if (null != this.callBack) this.callBack.notifyUploadFileProgress(this.task, percent);
        }
    }
    
    /**
     * cancel this upload attempt immediately
     */
    public void cancel() {
        // Errors from disconnecting are logged, never thrown to the caller.
        try {
            if (this.urlConnection != null) {
                this.urlConnection.disconnect();
            }
        } catch (final Throwable e) {
            Log.e("FileTransferConnection", "cancel", e);
        }
    }
    
	/**
	 * cancel a receiver of this upload; the upload itself is cancelled when it is
	 * not done yet and no active receiver remains
	 * 
	 * @param msgId
	 * @return whether the receiver was cancelled
	 */
	public boolean cancelMsg(final String msgId) {
        synchronized (this) {
            final boolean isCancelled = this.task.cancelReceiver(msgId);
            // Disconnects only when this call cancelled a receiver, no result is recorded yet and
            // the task has no active receiver left; otherwise the upload keeps going.
            if (isCancelled && !this.isDone && this.task.noActiveReceiver()) {
                this.cancel();
            }
            return isCancelled;
        }
	}
}
