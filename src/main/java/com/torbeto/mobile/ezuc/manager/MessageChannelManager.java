/*
 * Provides message-channel helpers: it reads a cached channel photo and queues a background load
 * when none is cached, maps JSON arrays to channel objects or id lists with Gson, passes photo
 * task lists to the shared PhotoTaskController, and picks a display name for a jid. The photo load
 * is asynchronous, so the caller still gets null on the call that queues it.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.graphics.Bitmap;

import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.bean.MessageChannelPhotoTask;
import com.torbeto.mobile.ezuc.bean.PhotoLoadTask;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MessageChannelManager {

    /**
     * Returns the cached bitmap or null; a load task is queued only when no cached file exists and
     * the stored channel row has its photo flag set, so an unknown id or a channel without a photo
     * just returns null.
     */
    public static Bitmap getPhotoPicNoCheck(Context ctx, Long id) {
        Bitmap temp = FileUtil.readMessageChannelPhoto(ctx, id);
        if (temp == null) {
            // No cached photo: queue a load if the channel has a photo
            MessageChannel mech = UCDBMessageChannel.getMessageChannelById(ctx, id);
            if (mech != null && mech.isPhotoFlag()) {
                List<PhotoLoadTask> photoTaskList = new ArrayList<PhotoLoadTask>();
                MessageChannelPhotoTask task = new MessageChannelPhotoTask();
                task.setId(id);
                photoTaskList.add(task);
                PhotoTaskController.getInstance(ctx).addTask(photoTaskList);
            }
        }

        return temp;
    }

    /**
     * A null array gives null rather than an empty list; otherwise Gson maps each element to a
     * MessageChannel by field name.
     */
    public static List<MessageChannel> parseApiUserJson(JSONArray jdataArray) {
        if (jdataArray == null)
            return null;
        Gson gson = new Gson();
        return gson.fromJson(jdataArray.toString(), new TypeToken<List<MessageChannel>>() {
        }.getType());
    }

    /**
     * Each element is read as a Long id, so an array such as [3,7] becomes a list holding 3 and 7;
     * a null array gives null.
     */
    public static List<Long> parseDeletedApiUserJson(JSONArray jdataArray) {
        if (jdataArray == null)
            return null;
        Gson gson = new Gson();
        return gson.fromJson(jdataArray.toString(), new TypeToken<List<Long>>() {
        }.getType());
    }

    /**
     * A null list is ignored; any other list, even an empty one, goes to the controller whole.
     */
    public static void refreshPhotoList(Context ctx, List<PhotoLoadTask> nList) {
        if (nList == null)
            return;

        PhotoTaskController.getInstance(ctx).addTask(nList);
    }

    /**
     * The name is chosen in order: the channel's own name when a channel is given, then the name
     * stored for a deleted contact with this jid, then a name taken from the jid itself.
     */
    public static String getFullName(Context ctx, MessageChannel mch, String jid) {
        if (mch != null)
            return mch.getName();
        DeletedContact dcontact = DeletedContactManager.getDeletedContact(ctx, jid);
        if (dcontact != null) {
            return dcontact.getOtherName();
        }
        String strName = JidUtil.getJidName(jid);
        return strName;
    }

}
