/*
 * Turns user content into chat send jobs and hands each one to the shared WebAgent. Text, audio
 * and location become ChatSendMsgTask objects, and a fixed type number passed to the constructor
 * selects the message kind. Files, images and videos become ChatUploadSendFileTask objects that
 * carry an optional Base64 thumbnail. Every path ends in a call on WebAgent.getInstance(context),
 * so delivery itself is left to WebAgent.
 */
package com.torbeto.mobile.ezuc.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import android.util.Log;

import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChatActionUtil {

    /**
     * Returns false and shows a toast when the text is longer than the configured upper limit,
     * counted in UTF-16 chars. With a limit of 500, a 501-char text is rejected and a 500-char
     * text is sent. packageId is passed on as the id of the quoted message.
     */
    public static boolean sendMessage(Context context, String packageId, List<ChatReceiver> chatReceiverList, String strContent) {
        int uploadLimit = PreferencesUtil.getTextUploadUpperLimit(context);
        if (strContent.length() > uploadLimit) {
            ToastUtil.show(context, context.getString(R.string.chat_text_too_long,
                    context.getResources().getQuantityString(R.plurals.charCount, uploadLimit, uploadLimit)), 1);

            return false;
        } else {
            // getBytes uses the platform default charset, and Base64.DEFAULT wraps the output with
            // line breaks. The plain text is kept alongside it as originalContent.
            String encodeTxt = Base64.encodeToString(strContent.getBytes(), Base64.DEFAULT);
            // Type 0 here, and 6, 1 and 8 below, are passed unchanged to the task, which prints
            // them in getInfo and tests them when setting base64Encode.
            ChatSendMsgTask job = new ChatSendMsgTask(packageId, chatReceiverList, encodeTxt, strContent, 0);
            WebAgent.getInstance(context).sendChatText(job);
            return true;
        }
    }

    /**
     * Raw audio bytes are encoded here, and the encoded string serves as both payload and
     * originalContent. It shares type 6 with sendAudioMP3, while sendAudioAMR uses type 1.
     */
    public static void sendAudio(Context context, List<ChatReceiver> chatReceiverList, byte[] audioContent, long duration) {
        String encodeTxt = Base64.encodeToString(audioContent, Base64.DEFAULT);
        ChatSendMsgTask job = new ChatSendMsgTask(null, chatReceiverList, encodeTxt, encodeTxt, 6);
        job.setDuration(duration);
        WebAgent.getInstance(context).sendChatText(job);
    }

    /**
     * Expects encodeStr to be encoded already. No quoted id is set for audio or location messages.
     */
    public static void sendAudioAMR(Context context, List<ChatReceiver> chatReceiverList, String encodeStr, long duration) {
        ChatSendMsgTask job = new ChatSendMsgTask(null, chatReceiverList, encodeStr, encodeStr, 1);
        job.setDuration(duration);
        WebAgent.getInstance(context).sendChatText(job);
    }

    public static void sendAudioMP3(Context context, List<ChatReceiver> chatReceiverList, String encodeStr, long duration) {
        ChatSendMsgTask job = new ChatSendMsgTask(null, chatReceiverList, encodeStr, encodeStr, 6);
        job.setDuration(duration);
        WebAgent.getInstance(context).sendChatText(job);
    }

    /**
     * Only the address is Base64-encoded. Title and coordinates are set on the task as separate
     * fields before it is handed to WebAgent.
     */
    public static void sendLocation(Context context, List<ChatReceiver> chatReceiverList, String title, String address, double latitude, double longitude) {
        String encodeAddress = Base64.encodeToString(address.getBytes(), Base64.DEFAULT);
        ChatSendMsgTask job = new ChatSendMsgTask(null, chatReceiverList, encodeAddress, address, 8);
        job.setLatitude(latitude);
        job.setLongitude(longitude);
        job.setTitle(title);
        WebAgent.getInstance(context).sendChatText(job);
    }

    /**
     * 上傳聊天室檔案
     *
     * @param fileObj 檔案物件
     * @param msgType 檔案訊息的種類
     */
    public static void uploadFile(Context context, List<ChatReceiver> chatReceiverList, File fileObj, int msgType, String mimeType) {

        // A missing file is only logged and dropped; the caller gets no signal because the method
        // returns void.
        if (!fileObj.exists()) {
            Log.e("ChatActionUtil", "ERROR:file " + fileObj.getAbsolutePath() + " does not exist!");
            return;
        }

        Log.i("ChatActionUtil", "try to send file " + fileObj.getAbsolutePath());

        String finalMimeType = mimeType;

        // A null mimeType falls back to a lookup by file name, and that lookup may itself yield
        // null.
        if (mimeType == null) {
            finalMimeType = FileUtil.getFileMimeType(fileObj.getName());
        }

        String thumbHash = null;

        // Only TIFF files get a generated thumbnail here; any other file is uploaded with a null
        // thumbHash.
        if (finalMimeType != null && finalMimeType.startsWith("image/tiff")) {
            thumbHash = AppUtils.genThumbnailPhotoForTiff(context, fileObj);
        }

        ChatUploadSendFileTask job = new ChatUploadSendFileTask(chatReceiverList, fileObj, thumbHash, msgType, finalMimeType);
        WebAgent.getInstance(context).uploadChatFile(job);
    }

    /**
     * 上傳圖片作為聊天室檔案
     *
     * @param imgObj 圖片物件
     */
    public static void uploadImage(Context context, List<ChatReceiver> chatReceiverList, File imgObj, String mimeType) {

        if (!imgObj.exists()) {
            Log.e("ChatActionUtil", "ERROR:image " + imgObj.getAbsolutePath() + " does not exist!");
            return;
        }

        Log.i("ChatActionUtil", "try to send image " + imgObj.getAbsolutePath());

        String finalMimeType = mimeType;

        if (mimeType == null) {
            finalMimeType = FileUtil.getFileMimeType(imgObj.getName());
        }

        // Unlike uploadFile, every image gets a thumbnail whatever its MIME type, and the message
        // type is fixed at 5.
        String thumbHash = AppUtils.genThumbnailPhoto(context, imgObj);

        ChatUploadSendFileTask job = new ChatUploadSendFileTask(chatReceiverList, imgObj, thumbHash, 5, finalMimeType);
        // The file's byte length is stored in the task's duration field.
        job.setDuration(imgObj.length());
        WebAgent.getInstance(context).uploadChatFile(job);
    }

    /**
     * 上傳影片作為聊天室檔案
     *
     * @param filePath 影片檔案
     */
    public static void uploadVideo(Context context, List<ChatReceiver> chatReceiverList, File filePath, String mimeType) {
        if (!filePath.exists()) {
            Log.e("ChatActionUtil", "ERROR:video " + filePath.getAbsolutePath() + " does not exist!");
            return;
        }

        String finalMimeType = mimeType;

        if (mimeType == null) {
            finalMimeType = FileUtil.getFileMimeType(filePath.getName());
        }

        // Reads metadata from the video file. The finally block closes the retriever whether
        // building the job succeeds or throws.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(filePath.getPath());
            // The duration comes back as a string of milliseconds, or null when the file lacks it,
            // in which case duration stays 0.
            String durationStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            long duration = 0;
            if (durationStr != null) {
                duration = Long.parseLong(durationStr);
            }

            String fileThumbHash = null;

            // The frame is compressed as JPEG at quality 50 and then Base64-encoded; if no
            // thumbnail can be made, the job carries null.
            Bitmap bmThumbnail = AppUtils.createVideoThumbnail(filePath.getAbsolutePath());
            if (bmThumbnail != null) {
                byte[] byteArray = FileUtil.convertBitmapToByteArray(bmThumbnail, Bitmap.CompressFormat.JPEG, 50);
                fileThumbHash = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }

            Log.i("ChatActionUtil", "try to send video " + filePath.getAbsolutePath());

            ChatUploadSendFileTask job = new ChatUploadSendFileTask(chatReceiverList, filePath, fileThumbHash, 4, finalMimeType);
            job.setDuration(duration);
            WebAgent.getInstance(context).uploadChatFile(job);

        } finally {
            // close() declares IOException, so a failure here is only logged and not passed to the
            // caller.
            try {
                retriever.close();
            } catch (IOException e) {
                Log.e("ChatActionUtil", "ERROR:" + e.getMessage(), e);
            }
        }
    }
}
