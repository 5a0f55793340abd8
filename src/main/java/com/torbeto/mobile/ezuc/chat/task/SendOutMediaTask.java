/*
 * Sends picked gallery items to a chat room, treating the whole list as images or as videos
 * according to mediaType; any other value sends nothing. Each item over the upload limit is
 * skipped and counted. Every other item has its source resolved from a local path or its URI, is
 * copied into the chat's media directory, and is uploaded. Unless full size is requested, images
 * are instead downsampled and re-encoded as JPEG. A bounds-only decode picks a power-of-two sample
 * size near the 1080 by 1080 target. call returns the count of items skipped for size.
 */
package com.torbeto.mobile.ezuc.chat.task;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.chat.picker.Picture;
import com.torbeto.mobile.ezuc.util.FetchUriResult;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UriUtil;
import com.torbeto.mobile.view.DateTimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public class SendOutMediaTask implements Callable<Integer> {

    private final Context             mContext;
    private final String              mChatId;
    private final ArrayList<Picture>  mPictureList;
    /**
     * When true, images are copied byte for byte; when false, they are decoded at reduced size and
     * written as JPEG under a _compress name.
     */
    private final boolean             mFullSize;
    /**
     * Both targets are fixed at 1080 in the constructor; calculateInSampleSize allows another 100
     * pixels on each side.
     */
    private final int                 mTargetWidth;
    private final int                 mTargetHeight;
    private final String              mMediaType;
    /**
     * Items skipped for exceeding the upload limit; only the size checks add to it.
     */
    private       int                 omittedSize;

    /**
     * @param context     該 Activity本身
     * @param chatId      聊天室id
     * @param pictureList  所選擇的圖片列表
     * @param fullSize    是否傳送原尺寸(否則壓縮)
     * @param mediaType     大類別為image/video
     */
    public SendOutMediaTask(Context context, String chatId,
                            ArrayList<Picture> pictureList, boolean fullSize, String mediaType) {
        this.mContext = context;
        this.mChatId = chatId;
        this.mPictureList = pictureList;
        this.mFullSize = fullSize;
        this.mTargetWidth = 1080;
        this.mTargetHeight = 1080;
        this.mMediaType = mediaType;
    }

    @Override
    public Integer call() {

        // mediaType must be non-null, and the match is case-sensitive, so "Image" sends nothing.
        if(mMediaType.equals("image"))
            handleImage();
        else if(mMediaType.equals("video"))
            handleVideo();

      return omittedSize;
    }

    private void handleVideo(){
        File destDir = MediaFileUtil.getActualMediaFileDir(mContext, mChatId);
        boolean b = destDir.mkdir();

        Log.i("SendOutMediaTask", "delete " + destDir.getAbsolutePath() + " result is " + b);

        final long uploadLimit = PreferencesUtil.getFileUploadUpperLimit(mContext);

        for (Picture picture : mPictureList) {

            // The size comes from the Picture itself, so oversized items are rejected before any
            // file is read; -1 disables the check.
            if (uploadLimit != -1 && picture.getSize() > uploadLimit) {
                omittedSize++;
                continue;
            }

            File destFile;
            File src;

            // The display name becomes the destination file name, and the Picture's MIME type is
            // passed to uploadVideo as it is.
            String filename = picture.getDispName();
            String mimeType = picture.getMimeType();

            String localPath = picture.getLocalPath();
            // A local path is used directly; otherwise the URI is resolved by scheme, with content
            // URIs fetched through UriUtil under the upload limit.
            if(localPath == null){
                Uri uri = picture.getUri();
                final String scheme = uri.getScheme();
                src = null;
                if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                    String path = uri.getPath();
                    if (path != null) {
                        src = new File(path);
                    }
                } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {

                    FetchUriResult copyResult = UriUtil.readFileFromUri(mContext, uri, uploadLimit);

                    if (copyResult != null) {
                        src = copyResult.getFile();
                    }
                }
            }else {
                src = new File(localPath);
            }

            // Unresolvable items are logged and skipped without adding to omittedSize.
            if (src == null) {
                Log.e("SendOutMediaTask", "filename is " + filename + ", cannot find the file ... skip!");
                continue;
            }
            destFile = new File(destDir, filename);

            FileUtil.copyFile(src, destFile);

            // Runs only after the copy, because the upload reads destFile, not src.
            MediaFileUtil.cleanImportTempSrc(mContext, src);

            List<ChatReceiver> receiverList = new ArrayList<>();
            receiverList.add(new ChatReceiver(mChatId));
            ChatActionUtil.uploadVideo(mContext, receiverList, destFile, mimeType);

        }

    }

    private void handleImage() {

        File destDir = MediaFileUtil.getActualMediaFileDir(mContext, mChatId);
        boolean b = destDir.mkdir();

        Log.i("SendOutMediaTask", "delete " + destDir.getAbsolutePath() + " result is " + b);

        final long uploadLimit = PreferencesUtil.getFileUploadUpperLimit(mContext);

        // Advances only after an image reaches the upload call; it is used only when building
        // names for compressed images that have no display name.
        int i = 0;

        for (Picture picture : mPictureList) {

            if (uploadLimit != -1 && picture.getSize() > uploadLimit) {
                omittedSize++;
                continue;
            }

            File destFile;
            File src;

            String filename = picture.getDispName();
            String mimeType = picture.getMimeType();

            // Guessed from the display name when the Picture carries none; compressed images
            // replace it with image/jpeg further down.
            if (mimeType == null) {
                mimeType = FileUtil.getFileMimeType(filename);
            }

            String localPath = picture.getLocalPath();
            if (localPath == null) {

                Uri uri = picture.getUri();
                final String scheme = uri.getScheme();
                src = null;
                if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                    String path = uri.getPath();
                    if (path != null) {
                        src = new File(path);
                    }
                } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                    FetchUriResult copyResult = UriUtil.readFileFromUri(mContext, uri, uploadLimit);

                    if (copyResult != null) {
                        src = copyResult.getFile();
                    }
                }
            } else {
                src = new File(localPath);
            }

            if (src == null) {
                Log.e("SendOutMediaTask", "filename is " + filename + ", cannot find the file ... skip!");
                continue;
            }

            if (mFullSize) {
                destFile = new File(destDir, filename);
                FileUtil.copyFile(src, destFile);
            } else {

                // Example: photo.png is written as photo_compress.jpg in the chat's media
                // directory.
                String targetFilename = createCompressImageFileName(i, filename);

                destFile = new File(destDir, targetFilename);

                // A null bitmap here is handled below as a failed write.
                Bitmap bitmap = fetchPic(src.getAbsolutePath());
                boolean written = false;

                try (FileOutputStream out = new FileOutputStream(destFile)) {

                    // JPEG at quality 90. Errors while writing are caught here; the upload below
                    // is skipped when the image could not be decoded or written.
                    written = bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                    out.flush();
                } catch (Throwable ignored) {
                    written = false;
                }

                // A failed write skips both cleanImportTempSrc and the upload for this item, and
                // the item is not counted in omittedSize.
                if (!written) {
                    Log.e("SendOutMediaTask", "filename is " + filename + ", cannot compress the image ... skip!");
                    continue;
                }

                Log.i("SendOutMediaTask", "originalSize:" + picture.getSize() + " ==> finalSize:" + destFile.length());
                // The re-encoded file is always JPEG, whatever type the source had.
                mimeType = "image/jpeg";
            }

            MediaFileUtil.cleanImportTempSrc(mContext, src);

            List<ChatReceiver> receiverList = new ArrayList<>();
            receiverList.add(new ChatReceiver(mChatId));

            ChatActionUtil.uploadImage(mContext, receiverList, destFile, mimeType);

            i++;
        }
    }

    /**
     * Strips the last extension, appends _compress unless it is already there, then adds .jpg.
     * Examples: a.b.png gives a.b_compress.jpg, shot_compress.jpeg gives shot_compress.jpg, photo
     * gives photo_compress.jpg, and .png gives _compress.jpg. A blank name gives EZUC-, then a
     * timestamp from DateTimeUtil, then i, then _compress.jpg.
     */
    private String createCompressImageFileName(int i, String filename) {

        String targetFilename;

        if (StringUtils.isNotBlank(filename)) {
            int index = filename.lastIndexOf('.');
            if (index != -1) {
                filename = filename.substring(0, index);
            }

            if (!filename.endsWith("_compress")) {
                filename += "_compress";
            }

            filename += ".jpg";
            targetFilename = filename;
        } else {
            targetFilename = "EZUC-" + DateTimeUtil.getCurrentTimeForFileName() + i + "_compress" + ".jpg";
        }

        Log.i("SendOutMediaTask", "targetFilename==>" + targetFilename);
        return targetFilename;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, fills only outWidth and
     * outHeight, which choose the sample size; the second decodes the downsampled pixels. The
     * bitmap and its path then go through FileUtil.convertExif, whose result is returned.
     */
    private Bitmap fetchPic(String filePath) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, mTargetWidth, mTargetHeight);

        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        return FileUtil.convertExif(filePath, bitmap);
    }

    /**
     * Doubles the sample size until the decoded pixel count fits within
     * (reqWidth+100)*(reqHeight+100). With 1080 targets the budget is 1180*1180 = 1,392,400. A
     * 4000x3000 image gives 12,000,000 at 1 and 3,000,000 at 2, then 750,000 at 4, so 4 is
     * returned and the decode is 1000x750. An image already within budget gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        Log.i("SendOutMediaTask", "original (" + width + "," + height + ") ==> target (" + reqWidth + "," + reqHeight + ")");

        while ((height / inSampleSize) * (width / inSampleSize) > (reqHeight + 100) * (reqWidth + 100)) {
            inSampleSize *= 2;
        }

        Log.i("SendOutMediaTask", " inSampleSize==>" + inSampleSize);
        return inSampleSize;
    }

}
