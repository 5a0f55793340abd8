/*
 * Wipes the signed-in user's local data. It first stops the background task controllers, then
 * deletes each employee's large and small photos using the jid list read from the contact
 * database. After that it clears preferences, personal database data, stored photos and bulletins,
 * the chat, recording, voicemail and fax media, and the voice caches. It ends by emptying the
 * in-memory photo cache.
 */
package com.torbeto.mobile.ezuc.util;

import android.content.Context;

import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBGlobal;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.ChatMsgQueueController;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.PhotoContactCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoEmpCheckController;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.manager.task.TaskController;

import java.io.File;
import java.util.List;

/*
 * Only can clean user data
 * */
public class DataCleanUtil {
    public static void cleanUserData(Context context) {
        // The controllers are stopped before anything is deleted, so their tasks stop working on
        // the data being removed.
        TaskController.stopInstance();
        PhotoTaskController.stopInstance();
        ChatEventDownloadController.stopInstance();
        FetchEmpTaskController.stopInstance();
        PhotoContactCheckController.stopInstance();
        PhotoEmpCheckController.stopInstance();
        ChatMsgQueueController.stopInstance();

        // The jid list is read before the preference and database cleaning steps below run.
        List<String> jids = UCDBContact.getEmpJidList(context);
        for (String jid : jids) {
            FileUtil.deleteJidBigPhoto(context, jid);
            FileUtil.deleteJidSmallPhoto(context, jid);
        }

        PreferencesUtil.cleanPreferencesInfo(context);
        UCDBGlobal.cleanPersonalData(context);
        FileUtil.cleanAllPhoto(context);
        FileUtil.cleanAllBulletin(context);

        MediaFileUtil.cleanChatMedia(context);
        MediaFileUtil.cleanRecordingMedia(context);
        MediaFileUtil.cleanSysRecordingMedia(context);
        MediaFileUtil.cleanVoicemailMedia(context);
        MediaFileUtil.cleanFaxMedia(context);

        clearVoiceData(context);

        PhotoCache.getInstance().cleanCache();
    }

    /**
     * Clears the voicemail and personalrecord folders in both the external and the internal cache
     * directories.
     */
    public static void clearVoiceData(Context context) {
        // getExternalCacheDir returns null when shared storage is unavailable; in that case only
        // the internal cache is cleared.
        if (context.getExternalCacheDir() != null) {
            AppUtils.clearFolder(new File(context.getExternalCacheDir(), "voicemail"));
            AppUtils.clearFolder(new File(context.getExternalCacheDir(), "personalrecord"));
        }
        AppUtils.clearFolder(new File(context.getCacheDir(), "voicemail"));
        AppUtils.clearFolder(new File(context.getCacheDir(), "personalrecord"));
    }


}
