/*
 * Downloads a URL with an HTTP GET into a local file on a worker thread and reports length,
 * progress and outcome through a DownloadFileTaskCallBack. executeOnExecutor hands the task to a
 * TaskRunner. call() streams the bytes and posts progress to the main looper, and its result
 * string goes to handleResult, which maps it to one callback method. abort() can run from another
 * thread at any point: it moves the shared status to STATUS_ABORT, disconnects the shared
 * urlConnection and posts a result of its own. Not-found, failed and aborted runs delete the
 * target file.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.torbeto.mobile.ezuc.MyApplication;
import com.torbeto.mobile.ezuc.TaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class DownloadFileTask implements Callable<String> {
    /**
     * Bound to the main looper, so every callback posted from call() or abort() runs on the UI
     * thread.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * the file url
     */
    private final String urlpath;
    /**
     * save to the file
     */
    private final File toFile;
    /**
     * status
     */
    private static final int STATUS_INIT = 0, STATUS_DONE = 1, STATUS_ABORT = -1;
    /**
     * return result
     */
    private static final String
            RESULT_DONE = "DONE",
            RESULT_NOTFOUND = "NOTFOUND",
            RESULT_FAILED = "FAILED",
            RESULT_CANCEL = "CANCEL";

    private DownloadFileTaskCallBack callback;
    private final Context ctx;
    private TaskRunner taskRunner;
    /**
     * Null until call() opens it; abort() reads it from its own thread so it can disconnect a
     * download in progress.
     */
    private HttpURLConnection urlConnection = null;

    /**
     * the status during running
     */
    private int status = STATUS_INIT;

    public DownloadFileTask(Context ctx, String urlpath, File saveTo, DownloadFileTaskCallBack callback) {
        this.ctx = ctx.getApplicationContext();
        this.urlpath = urlpath;
        this.toFile = saveTo;
        setDownloadFileTaskCallBack(callback);
    }

    public void setDownloadFileTaskCallBack(DownloadFileTaskCallBack callback) {
        this.callback = callback;
    }

    public void cancel() {
        if (taskRunner != null) {
            taskRunner.onDestroy();
            taskRunner = null;
        }
    }

    /**
     * The unlocked check avoids starting a thread once the task is done or already aborted; it is
     * repeated under the lock because handleResult may change status in between.
     */
    public void abort() {
        if (status != STATUS_INIT) {
            return;
        }
        // create thread to run
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        synchronized (DownloadFileTask.this) {
                            if (status != STATUS_INIT) {
                                return;
                            }
                            status = STATUS_ABORT;
                            cancel();
                            if (callback != null) callback.setCancel();
                            if (urlConnection != null) urlConnection.disconnect();
                            // status is already STATUS_ABORT here, so handleResult takes its first
                            // branch despite the FAILED argument: the file is deleted and
                            // onDownloadFileCancel is called, not onDownloadFileFailed.
                            mainHandler.post(() -> handleResult(RESULT_FAILED));
                        }
                    }
                }
        ).start();
    }

    @WorkerThread
    @Override
    public String call() {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // The one-second pause lets an early abort() be seen before toFile is opened; in that
            // case CANCEL is returned and the file is not touched.
            Thread.sleep(1000);
            if (status == DownloadFileTask.STATUS_ABORT) {
                return RESULT_CANCEL;
            }
            // Opening the stream creates or truncates toFile before the response is known, which
            // is why the not-found and failed paths in handleResult delete it.
            fos = new FileOutputStream(toFile);
            URL url = new URL(urlpath);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            Log.i("CommonUtil", "responseCode:" + responseCode);
            // Any code other than 200, including other 2xx codes, is reported as not found.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return RESULT_NOTFOUND;
            }
            is = urlConnection.getInputStream();
            // getContentLength gives -1 when the server sends no length; the callback then
            // receives -1 and only the initial 0 progress is posted.
            final int fileLength = urlConnection.getContentLength();
            mainHandler.post(() -> {
                if (callback != null) {
                    callback.onFileLengthGot(fileLength);
                }
                onProgressUpdate(0);
            });
            int count = 0;
            int buffLength;
            byte[] buff = new byte[2048];
            // read returns -1 at end of stream. When the length is known, each chunk of up to 2048
            // bytes posts one progress update.
            while ((buffLength = is.read(buff)) > 0) {
                fos.write(buff, 0, buffLength);
                count += buffLength;
                final int completeCount = count;
                if (fileLength > 0) {
                    // Percent of bytes written, truncated: with fileLength 10000 and count 2048
                    // this posts 20, and the last chunk posts 100.
                    mainHandler.post(() -> onProgressUpdate((int) (completeCount / (float) fileLength * 100)));
                }
            }
        } catch (Exception e) {
            // Any exception, such as a timeout after 10 s, an I/O error or an interrupted sleep,
            // ends as FAILED; the finally block still closes the streams and connection.
            Log.e(getClass().getSimpleName(), "fail", e);
            return RESULT_FAILED;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.e("PhotoTask", "getPhotoFromWebSite fail", e);
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Log.e("DownloadFileTask", "ERROR:" + e.getMessage(), e);
                }
            }
        }
        // Reached only when the read loop ends normally; the early returns above still pass
        // through the finally block.
        return RESULT_DONE;
    }

    public void onProgressUpdate(int process) {
        if (callback != null) {
            callback.onProgressUpdated(process);
        }
    }

    private void cleanFile() {
        if (toFile != null && toFile.exists()) {
            toFile.delete();
            Log.i(getClass().getSimpleName(), "del cancel file:" + toFile.getAbsolutePath());
        }
    }

    /**
     * Destroys any previous runner before starting a new one; the string call() returns is handed
     * to handleResult.
     */
    public void executeOnExecutor() {
        if (taskRunner != null) { // cancel previous first
            taskRunner.onDestroy();
        }
        // to run
        taskRunner = MyApplication.newTaskRunner();
        taskRunner.executeAsync(this, this::handleResult);
    }

    /**
     * Locks on the task, as abort() does, so a result and an abort are handled one at a time. The
     * abort check comes first, so once aborted any result, including abort's own FAILED or
     * call()'s CANCEL, ends as a cancel. Not-found and failed set STATUS_ABORT so a later abort()
     * does nothing. Results are matched ignoring case.
     */
    private void handleResult(String result) {
        synchronized (DownloadFileTask.this) {
            if (status == STATUS_ABORT) {
                cleanFile();
                // callback
                if (callback != null) {
                    callback.onDownloadFileCancel();
                }
                return;
            }
            if (RESULT_NOTFOUND.equalsIgnoreCase(result)) {
                status = STATUS_ABORT;
                cleanFile();
                // callback
                if (callback != null) {
                    callback.onDownloadFileNotFound();
                }
                return;
            }
            if (RESULT_FAILED.equalsIgnoreCase(result)) {
                status = STATUS_ABORT;
                cleanFile();
                // callback
                if (callback != null) {
                    callback.onDownloadFileFailed();
                }
                return;
            }
            // Only DONE keeps the file, and it moves status to STATUS_DONE so abort() is ignored
            // afterwards.
            if (RESULT_DONE.equalsIgnoreCase(result)) {
                status = STATUS_DONE;
                // callback
                if (callback != null) {
                    callback.onDownloadFileCompleted();
                }
            }
        }
    }
}
