/*
 * Lays out the app's media storage under the external files directory, with separate roots for
 * chat, voicemail, recordings, system recordings and fax, and clears each one through
 * FileUtil.deleteDirectory. Chat media lives in a folder per contact, named from the jid before
 * "@", next to import and temp folders. getFileToDisplay finds a message's file by trying the
 * current name first and then older Base64-of-URL names. duplicateMessageFile copies that file
 * into the temp folder under a name kept inside it.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.fax.FaxDoc;
import com.torbeto.mobile.view.FormatterMap;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class MediaFileUtil extends FileUtil {

    /**
     * "user@host" gives "user"; text without "@" is returned whole, and null stays null.
     */
    private static String convert (String jid) {

        if (jid != null) {
            String[] infos = jid.split("@");
            if (infos.length >= 1) {
                jid = infos[0];
            }
        }
        return jid;
    }

    /**
     * The getter recreates a missing root before it is handed to deleteDirectory.
     */
    public static void cleanChatMedia (Context context) {
        File dir = getChatRoot (context);
        deleteDirectory(dir);
    }

    public static void cleanVoicemailMedia (Context context) {
        File dir = getVoicemailRoot(context);
        deleteDirectory (dir);
    }

    public static void cleanRecordingMedia (Context context) {
        File dir = getRecordingRoot (context);
        deleteDirectory (dir);
    }

    public static void cleanSysRecordingMedia (Context context) {
        File dir = getSysRecordingRoot (context);
        deleteDirectory (dir);
    }

    public static void cleanFaxMedia (Context context) {
        File dir = getFaxRoot (context);
        deleteDirectory (dir);
    }

    public static File getRecordingRoot (Context context) {
        File root = context.getExternalFilesDir ("recording");
        checkAndCreate (root);
        return root;
    }

    public static File getSysRecordingRoot (Context context) {
        File root = context.getExternalFilesDir ("recording_sys");
        checkAndCreate (root);
        return root;
    }

    public static File getVoicemailRoot (Context context) {
        File root = context.getExternalFilesDir ("voicemail");
        checkAndCreate (root);
        return root;
    }

    public static File getChatRoot (Context context) {
        File root = context.getExternalFilesDir ("chat");
        checkAndCreate (root);
        return root;
    }

    public static File getFaxRoot (Context context) {
        File root = context.getExternalFilesDir ("fax");
        checkAndCreate (root);
        return root;
    }

    /**
     * mkdir makes only the last path segment, which is enough for the fixed subfolders that sit
     * directly under a root; its result is ignored.
     */
    private static void checkAndCreate (File root) {
        if (!root.exists()) {
            root.mkdir();
        }
    }

    /**
     * Deletes src only when its direct parent is the import folder or the external "media" folder,
     * comparing absolute paths as strings; files anywhere else are kept.
     */
    public static void cleanImportTempSrc (Context context, File src) {
        if (src != null && src.exists()) {

            String importTempPath = MediaFileUtil.getImportMediaFileDir(context).getAbsolutePath();
            if (src.getParentFile() != null && src.getParentFile().getAbsolutePath().equals(importTempPath)) {
                Log.i("MediaFileUtil", src.getAbsolutePath() + " clean import now ...");
                boolean deleted = src.delete();
                Log.i("MediaFileUtil", "delete " + src.getAbsolutePath() + " result is " + deleted);
            }

            File file = context.getExternalFilesDir("media");
            if (file != null) {
                String auto = file.getAbsolutePath();
                if (src.getParentFile() != null && src.getParentFile().getAbsolutePath().equals(auto)) {
                    Log.i("MediaFileUtil", src.getAbsolutePath() + " clean media now ...");
                    boolean deleted = src.delete();
                    Log.i("MediaFileUtil", "delete " + src.getAbsolutePath() + " result is " + deleted );
                }
            }
        }
    }

    public static File getImportSharedMediaFileDir (Context context) {
        // The timestamp gives a fresh folder per call, but two calls in the same millisecond share
        // one.
        File importt = new File (getChatRoot(context).getAbsolutePath() + "/import_" + System.currentTimeMillis());
        checkAndCreate(importt);
        return importt;
    }

    public static File getImportMediaFileDir (Context context) {
        File importt = new File (getChatRoot(context).getAbsolutePath() + "/import");
        checkAndCreate(importt);
        return importt;
    }

    public static File getTempMediaFileDir (Context context) {
        File temp = new File (getChatRoot(context).getAbsolutePath() + "/media_temp");
        checkAndCreate(temp);
        return temp;
    }

    public static File getActualMediaFileDir (Context context, String jid) {
        File media = new File (getChatRoot(context).getAbsolutePath() + "/" + convert(jid));
        checkAndCreate(media);
        return media;
    }

    /**
     * Builds the path only and does not create the file.
     */
    public static File getActualMediaFile (Context context, String jid, int originMessageType, long messageId) {
        File file = new File (getActualMediaFileDir(context, jid), getFileName(originMessageType, messageId));
        return file;
    }

    /**
     * Stops at the first existing file: the current name in the contact's folder, the old name in
     * an external folder named by the title's MIME type, then the old name in the contact's
     * folder. Otherwise it returns the current name in the cache folder, even if that file is
     * missing. url must be non-null once the first lookup misses.
     */
    public static File getFileToDisplay (Context context, String jid, int originMessageType, long messageId, String url, String title) {
        File media = getActualMediaFile(context, jid, originMessageType, messageId);

        if (!media.exists()) {
            String mime = FileUtil.getFileMimeType (title);
            media = new File (context.getExternalFilesDir(mime), getOldFileName(url));
        }

        if (!media.exists()) {
            media = new File(getActualMediaFileDir(context, jid), getOldFileName(url));
        }

        if (!media.exists()) {
            media = new File (context.getCacheDir(), getFileName(originMessageType, messageId));
        }

        return media;
    }

    public static File getFaxFileToDisplay (Context context, FaxDoc fax) {
        File root = MediaFileUtil.getFaxRoot (context);
        File file = new File (root, getFaxFileName(fax));
        return file;
    }

    public static File getFaxPdfFileToDisplay (Context context, FaxDoc fax) {
        File root = MediaFileUtil.getFaxRoot (context);
        File file = new File (root, getFaxPdfFileName(fax));
        return file;
    }

    /**
     * The TIFF and PDF names share the stem Fax-<id>-<yyyyMMddHHmm>, built from the creation time
     * in milliseconds, so both files of one fax sit side by side.
     */
    private static String getFaxFileName (FaxDoc fax) {
        String time = FormatterMap.format("yyyyMMddHHmm", Locale.getDefault(), new Date(fax.getCreateTime()));
        return "Fax-" + fax.getId() + "-" + time + ".tiff";
    }

    private static String getFaxPdfFileName (FaxDoc fax) {
        String time = FormatterMap.format("yyyyMMddHHmm", Locale.getDefault(), new Date(fax.getCreateTime()));
        return "Fax-" + fax.getId() + "-" + time + ".pdf";
    }

    private static String getOldFileName (String url) {
        // Replacing "/" keeps the name a single path segment.
        return Base64.encodeToString(url.getBytes(), Base64.DEFAULT).replaceAll("/", "a");
    }

    /**
     * Type 0 with id 42 gives MESSAGE-42; type 5 gives MESSAGE-5-42.
     */
    private static String getFileName (int originType, long messageId) {
        if (originType == 0) {
            return "MESSAGE-" + messageId;
        }
        return "MESSAGE-" + originType + "-" + messageId;
    }

    /**
     * When no file is found, nothing is copied and the message's fetch path is returned instead.
     */
    public static File duplicateMessageFile (Context context, String jid, Message entry) {
        File actual = getFileToDisplay(context, jid, entry.getMainType(), entry.getId(), entry.getFileDownloadURL(), entry.getFileNameForDisp());
        File cpFile = null;
        if (actual.exists()) {
            File tempDir = getTempMediaFileDir(context);
            // getName strips folders, but names such as "..", "." or "" still resolve outside
            // tempDir or to tempDir itself, so the check switches to the MESSAGE name.
            cpFile = new File (tempDir, new File(entry.getFileNameForDisp()).getName());
            if (!isDirectChild(tempDir, cpFile)) {
                cpFile = new File (tempDir, getFileName(entry.getMainType(), entry.getId()));
            }
            FileUtil.copyFile(actual, cpFile);
            Log.i("ChatRoomActivity", "copyFile ok src:" + actual.getAbsolutePath() + " to:" + cpFile.getAbsolutePath());
        } else {
            cpFile = new File (entry.getFileLocalPathToFetch());
            Log.i("ChatRoomActivity", "copyFile no ok src:" + actual.getAbsolutePath());
        }
        return cpFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; an IOException counts as
     * not a child.
     */
    private static boolean isDirectChild (File dir, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(dir.getCanonicalFile());
        } catch (IOException e) {
            Log.e("MediaFileUtil", "resolve path failed", e);
            return false;
        }
    }
}
