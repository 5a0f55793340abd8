/*
 * Copies each picked file into the chat's media directory and sends it to the chat room, choosing
 * image, video or plain file upload from its MIME type. file: URIs are read in place, while
 * content: URIs are first fetched through UriUtil with the upload limit. Files over the limit are
 * skipped and counted, and call returns that count. Sources that cannot be resolved are logged and
 * skipped without being counted.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.util.FetchUriResult;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UriInfo;
import com.torbeto.mobile.ezuc.util.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SendOutFileTask implements Callable<Integer> {

    private final Context mContext;
    private final String  mChatId;
    private final ArrayList<Uri> mUriList;
    /**
     * Number of URIs skipped for exceeding the upload limit; call returns it.
     */
    private       int            omittedSize;

    /**
     * 執行傳送檔案至對方端
     *
     * @param mContext 該 Activity本身
     * @param chatId   聊天室id
     * @param uriList  所選擇的檔案列表
     */
    public SendOutFileTask(Context mContext, String chatId, ArrayList<Uri> uriList) {
        this.mContext = mContext.getApplicationContext();
        this.mChatId = chatId;
        this.mUriList = uriList;
    }

    @Override
    public Integer call() {

        File destDir = MediaFileUtil.getActualMediaFileDir(mContext, mChatId);
        // mkdir returns false when the directory already exists or cannot be made; the result is
        // only logged, and copying goes ahead either way.
        boolean b = destDir.mkdir();

        Log.i("SendOutFileTask", "delete " + destDir.getAbsolutePath() + " result is " + b);

        for (Uri uri : mUriList) {

            File src = null;
            String mimeType = null;
            final String scheme = uri.getScheme();

            // Read once per URI; -1 means no limit, and every size check below tests for it first.
            final long uploadLimit = PreferencesUtil.getFileUploadUpperLimit(mContext);

            // Example: with a 10 MB limit, a 12 MB file: URI is counted and skipped before
            // anything is copied.
            if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                String path = uri.getPath();
                if (path != null) {
                    src = new File(path);
                    if (uploadLimit != -1 && src.length() > uploadLimit) {
                        omittedSize++;
                        continue;
                    }
                }
            } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {

                // Content URIs are checked twice, first against the size the provider reports in
                // UriInfo and then against the length of the fetched file, so an oversized file is
                // caught whichever value shows it.
                FetchUriResult copyResult = UriUtil.readFileFromUri(mContext, uri, uploadLimit);
                if (copyResult != null) {

                    UriInfo uriInfo = copyResult.getUriInfo();
                    if (uploadLimit != -1 && uriInfo != null && uriInfo.getFileSize() > uploadLimit) {
                        omittedSize++;
                        continue;
                    }
                    src = copyResult.getFile();

                    if (uploadLimit != -1 && src != null && src.length() > uploadLimit) {
                        omittedSize++;
                        continue;
                    }

                    // A MIME type from the provider wins; otherwise one is guessed from the file
                    // name below.
                    if (uriInfo != null && uriInfo.getMimeType() != null) {
                        mimeType = uriInfo.getMimeType();
                    }
                }
            }

            // Reached for any other scheme, a file: URI with no path, or a content fetch that gave
            // no result or no file; none of these add to omittedSize.
            if (src == null) {
                Log.e(getClass().getSimpleName(), "src is null, skip!");
                continue;
            }

            if (mimeType == null) {
                mimeType = FileUtil.getFileMimeType(src.getName());
            }

            // The copy keeps the source's file name, and it is the copy that gets uploaded; the
            // source is passed to cleanImportTempSrc only after copying.
            File dest = new File(destDir, src.getName());

            FileUtil.copyFile(src, dest);

            MediaFileUtil.cleanImportTempSrc(mContext, src);

            List<ChatReceiver> receiverList = new ArrayList<>();

            receiverList.add(new ChatReceiver(mChatId));

            String filename = src.getName();

            // TIFF or SVG, join as file
            if (mimeType.startsWith("image/tiff") || mimeType.startsWith("image/svg")) {
                ChatActionUtil.uploadFile(mContext,
                                          receiverList,
                                          dest,
                                          11,
                                          mimeType);
            }
            else if (mimeType.startsWith("image/")) {
                ChatActionUtil.uploadImage(mContext, receiverList, dest, mimeType);
            }
            else if (mimeType.startsWith("video/")) {
                ChatActionUtil.uploadVideo(mContext, receiverList, dest, mimeType);
            } else if (mimeType.equalsIgnoreCase("application/octet-stream")) {

                // 3GP2 comes in as octet-stream, send it as video
                if (filename.endsWith(".3g2")) {
                    // Example: clip.3g2 reported as application/octet-stream is sent as video with
                    // type video/3gpp2; any other octet-stream file goes out as a plain file.
                    ChatActionUtil.uploadVideo(mContext, receiverList, dest, "video/3gpp2");
                } else {
                    ChatActionUtil.uploadFile(mContext,
                                              receiverList,
                                              dest,
                                              11,
                                              mimeType);
                }
            } else {
                ChatActionUtil.uploadFile(mContext,
                                          receiverList,
                                          dest,
                                          11,
                                          mimeType);
            }

        }
        // E.g. 2 when two of five URIs were over the limit; files skipped for other reasons are
        // not included.
        return omittedSize;
    }
}
