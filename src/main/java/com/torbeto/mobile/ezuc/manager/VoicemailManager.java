/*
 * Static helpers map a VoiceItem to its files, its display name and its stored data, and remove it
 * from every place it appears. Items come from a chat message's props JSON or from the voice
 * message table by packet id. In the props, a "vm" object becomes group 0 and a "record" object
 * becomes group 1. Group 0 and group 1 items whose URL holds "https:" are remote and get a cache
 * file named by id. Group 2 items, and group 1 items whose URL is a plain path, live at their URL.
 * Deletion clears the file, the database row, the linked chat message and, on request, the server
 * copies, posting EventBus events as it goes.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.Context;
import android.util.Log;

import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.event.ChatMsgDeletedEvent;
import com.torbeto.mobile.ezuc.event.ContactHistoryChangedEvent;
import com.torbeto.mobile.ezuc.event.EventBusMessage;
import com.torbeto.mobile.ezuc.manager.task.GetVoiceDataTask;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.view.DateTimeUtil;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailManager {

    /**
     * Keys that parse reads from a "vm" or "record" object; startTime and endTime must be present,
     * and every other key falls back to a default.
     */
    public static final String VOICE_DBID = "callerDbId";
    public static final String VOICE_SITE = "callerSite";
    public static final String VOICE_PHONE = "callerIdNumber";
    public static final String VOICE_NAME = "callerIdName";
    public static final String VOICE_JID = "jid";
    public static final String VOICE_ID = "id";
    public static final String VOICE_URL = "url";
    public static final String VOICE_LISTEN = "listen";
    public static final String VOICE_READ = "read";
    public static final String VOICE_BTIME = "startTime";
    public static final String VOICE_ETIME = "endTime";
    public static final String VOICE_CTYPE = "callerType";
    public static final String VOICE_DURATION = "duration";
    public static final String VOICE_PACKET_ID = "packetId";
    public static final String VOICE_OWNER_DIAL_OUT_FLAG = "ownerDialOutFlag";

    /**
     * Returns the on-device file for an item, or null. Group 2 always maps its URL to a path.
     * Group 1 does so only when the URL is non-null and has no "https:", because such a URL is
     * remote. Every other group returns null.
     */
    public static File getLocalVoiceItemFile(VoiceItem voiceItem) {
        if (voiceItem.getGroup() == 2) {
            return new File(voiceItem.getUrl());
        } else if (voiceItem.getGroup() == 1) {
            String url = voiceItem.getUrl();

            if (url == null) {
                return null;
            }

            if (url.contains("https:")) {
                return null;
            } else {
                return new File(url);
            }
        } else {
            return null;
        }
    }

    /**
     * Builds where a downloaded copy of a remote item is kept: <id>.mp3 under the recording root
     * for group 1 or under the voicemail root for group 0. For example, id 42 in group 0 gives
     * voicemail-root/42.mp3. Group 2 and any other group return null, and the returned file may
     * not exist yet.
     */
    public static File getVoiceItemCacheFile(Context context, VoiceItem voiceItem) {
        if (voiceItem.getGroup() == 1) {
            File cacheRoot = MediaFileUtil.getRecordingRoot(context);
            String path = String.format(Locale.getDefault(), "%d.mp3", voiceItem.getId());
            return new File(cacheRoot, path);
        } else if (voiceItem.getGroup() == 0) {
            File cacheRoot = MediaFileUtil.getVoicemailRoot(context);
            String path = String.format(Locale.getDefault(), "%d.mp3", voiceItem.getId());
            return new File(cacheRoot, path);
        } else {
            return null;
        }
    }

    /**
     * Builds the user-facing file name from the begin time: recording-<date-time>.mp3 for groups 1
     * and 2, and voicemail-<date-time>.mp3 for group 0. Any other group returns null.
     * duplicateVoiceItemCacheForAction uses this name for its copy.
     */
    public static String getVoiceItemDispName(VoiceItem voiceItem) {
        if (voiceItem.getGroup() == 1 || voiceItem.getGroup() == 2) {
            String ds = DateTimeUtil.getDateTimeStr(voiceItem.getBeginTime());
            return String.format("recording-%s.mp3", ds);
        } else if (voiceItem.getGroup() == 0) {
            String ds = DateTimeUtil.getDateTimeStr(voiceItem.getBeginTime());
            return String.format("voicemail-%s.mp3", ds);
        } else {
            return null;
        }
    }

    /**
     * Copies the cache file to a name built from the begin time, so the file handed on has a
     * readable name. A failed copy is logged, any partial target is removed, and the source file
     * is returned instead. Groups outside 0 to 2 return null.
     */
    public static File duplicateVoiceItemCacheForAction(Context context, VoiceItem voiceItem, File srcFile) {
        // Declared outside the try so the catch block can remove a half-written target.
        File dstFile = null;

        try {
            if (voiceItem.getGroup() == 1) {
                File cacheRoot = MediaFileUtil.getRecordingRoot(context);
                dstFile = new File(cacheRoot, getVoiceItemDispName(voiceItem));
            } else if (voiceItem.getGroup() == 0) {
                File cacheRoot = MediaFileUtil.getVoicemailRoot(context);
                dstFile = new File(cacheRoot, getVoiceItemDispName(voiceItem));
            } else if (voiceItem.getGroup() == 2) {
                // Group 2 copies go to the recording root, the same as group 1.
                File cacheRoot = MediaFileUtil.getRecordingRoot(context);
                dstFile = new File(cacheRoot, getVoiceItemDispName(voiceItem));
            }

            if (dstFile != null) {
                //noinspection ResultOfMethodCallIgnored
                FileUtil.copyFile(srcFile, dstFile);
            }
        } catch (Exception e) {
            Log.e("VoicemailManager", e.getLocalizedMessage(), e);
            if (dstFile != null && dstFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dstFile.delete();
            }
            dstFile = srcFile;
        }

        return dstFile;
    }

    /**
     * Resolves the voice item behind a chat message. The props JSON is tried first. If the props
     * are blank, fail to parse, or hold neither "vm" nor "record", the item is looked up in the
     * voice message table by the message's packet id. Null is returned only when both routes fail.
     */
    public static VoiceItem getVoiceItemByMessage(Context context, Message msg) {
        VoiceItem voiceItem = null;

        if (StringUtils.isNotBlank(msg.getProps())) {
            try {
                JSONObject propsJson = new JSONObject(msg.getProps());
                voiceItem = parseMessageProps(context, propsJson);
                if (voiceItem != null) {
                    // When the props carry no packetId, the message's own packet id is used, so
                    // that delete and the play action can later find this chat message by it.
                    if (StringUtils.isBlank(voiceItem.getPacketId())) {
                        voiceItem.setPacketId(msg.getPacketId());
                    }
                }
            } catch (JSONException e) {
                Log.e("VoicemailManager", "parseMessageProps", e);
            }
        }

        if (voiceItem == null) {
            voiceItem = UCDBVoiceMsg.getVoiceItemByPacketId(context, msg.getPacketId());
        }

        if (voiceItem != null) {
            // Runs for either source, so the display name is set however the item was found.
            GetVoiceDataTask.updateNameForDisp(context, voiceItem);
        }

        return voiceItem;
    }

    /**
     * Returns null when neither key is present; a key whose value is not a JSON object throws
     * JSONException instead.
     */
    public static VoiceItem parseMessageProps(Context context, JSONObject propsJson) throws JSONException {
        if (propsJson.has("vm")) {
            JSONObject vmDetailsJson = propsJson.getJSONObject("vm");
            return parse(context, vmDetailsJson, 0);
        } else if (propsJson.has("record")) {
            JSONObject recordDetailsJson = propsJson.getJSONObject("record");
            return parse(context, recordDetailsJson, 1);
        }

        return null;
    }

    /**
     * Builds an item in the given group from one vm or record object. Only startTime and endTime
     * are required, and a missing one throws JSONException. read defaults to true, listen to
     * false, id to -1, duration to 0, and text fields to the empty string.
     */
    public static VoiceItem parse(Context context, JSONObject jsonObject, int group) throws JSONException {
        VoiceItem voiceItem = new VoiceItem();
        voiceItem.setBeginTime(jsonObject.getLong(VOICE_BTIME));
        voiceItem.setEndTime(jsonObject.getLong(VOICE_ETIME));
        voiceItem.setGroup(group);
        voiceItem.setRead(jsonObject.optBoolean(VOICE_READ, true));
        voiceItem.setPlayed(jsonObject.optBoolean(VOICE_LISTEN, false));
        voiceItem.setUrl(jsonObject.optString(VOICE_URL));
        voiceItem.setId(jsonObject.optLong(VOICE_ID, -1));
        voiceItem.setJid(jsonObject.optString(VOICE_JID));
        voiceItem.setType(jsonObject.optString(VOICE_CTYPE));
        voiceItem.setNumber(jsonObject.optString(VOICE_PHONE));
        voiceItem.setDBId(jsonObject.optString(VOICE_DBID));
        voiceItem.setSite(jsonObject.optString(VOICE_SITE));
        voiceItem.setName(jsonObject.optString(VOICE_NAME));
        // The duration value is multiplied by 1000, so 45 is stored as 45000.
        voiceItem.setDuration(jsonObject.optLong(VOICE_DURATION, 0) * 1000);
        voiceItem.setPacketId(jsonObject.optString(VOICE_PACKET_ID));
        // Only the exact value 1 sets the outbound flag; 0, 2 or a missing key leave it false.
        voiceItem.setOutboundTrunk(jsonObject.optInt(VOICE_OWNER_DIAL_OUT_FLAG, 0) == 1);

        // A missing callerType reads as the empty string, which does not start with the prefix, so
        // configureVoiceItem runs for it too; only types that begin with LINE_TYPE_ skip it.
        if (!voiceItem.getType().startsWith("LINE_TYPE_")) {
            GetVoiceDataTask.configureVoiceItem(context, voiceItem);
        }

        return voiceItem;
    }

    /**
     * Deletes by id and group; when no row matches in that group, the call is logged and nothing
     * else happens.
     */
    public static void delete(Context context, long id, int group, boolean deleteOnServer) {
        Log.i(VoicemailManager.class.getName(), "doDelete : id " + id + " type :" + group);

        VoiceItem voiceItem = UCDBVoiceMsg.getVoiceItem(context, id, group);
        if (voiceItem == null) {
            return;
        }

        delete(context, voiceItem, deleteOnServer);
    }

    /**
     * Same as the id-based delete, but keyed by the packet id that a chat message carries; no
     * match does nothing.
     */
    public static void deleteLocal(Context context, String packetId, boolean deleteOnServer) {
        Log.i(VoicemailManager.class.getName(), "doDelete, packet:" + packetId);

        VoiceItem voiceItem = UCDBVoiceMsg.getVoiceItemByPacketId(context, packetId);
        if (voiceItem == null) {
            return;
        }

        delete(context, voiceItem, deleteOnServer);
    }

    /**
     * Group 2 counts as local whatever its URL is; any other group is local when its URL has no
     * "https:". The result picks the branch that delete takes.
     */
    public static boolean isLocalRecording(VoiceItem voiceItem) {
        if (voiceItem.getGroup() == 2) {
            return true;
        } else {
            return !voiceItem.getUrl().contains("https:");
        }
    }

    /**
     * Removes an item from every store. A local item loses its file and its row by packet id, with
     * no server call. A remote item loses its cache file and its row by id. For groups 1 and 0,
     * when deleteOnServer is set, a remote mark is queued and the server is asked to delete. Any
     * linked chat message is removed afterwards.
     */
    public static void delete(Context context, final VoiceItem voiceItem, boolean deleteOnServer) {
        if (isLocalRecording(voiceItem)) {
            File file = getLocalVoiceItemFile(voiceItem);
            if (file != null && file.exists()) {
                file.delete();
            }

            UCDBVoiceMsg.deleteVoiceMsgByPacketId(context, voiceItem.getPacketId());

            // Posted only after the row is removed, here and in both remote branches.
            EventBus.getDefault().post(new EventBusMessage(8104));
        } else {
            File file = getVoiceItemCacheFile(context, voiceItem);
            if (file != null && file.exists()) {
                boolean result = file.delete();
                Log.i("VoicemailManager", "delete file " + file.getAbsolutePath() + " result:" + result);
            }

            if (voiceItem.getGroup() == 1) {
                UCDBVoiceMsg.deleteVoiceMsg(context, voiceItem.getId());

                EventBus.getDefault().post(new EventBusMessage(8104));

                if (deleteOnServer) {
                    // The remote mark is added before the server request, with 10 for group 1 and
                    // 11 for group 0.
                    UCDBRemoteMark.addRemoteMark(context, 10, voiceItem.getId());
                    WebAgent.getInstance(context).deletePersonalRecord(String.valueOf(voiceItem.getId()));
                }
            } else if (voiceItem.getGroup() == 0) {
                UCDBVoiceMsg.deleteVoiceMsg(context, voiceItem.getId());

                EventBus.getDefault().post(new EventBusMessage(8104));

                if (deleteOnServer) {
                    UCDBRemoteMark.addRemoteMark(context, 11, voiceItem.getId());
                    WebAgent.getInstance(context).deleteVoiceMessage(String.valueOf(voiceItem.getId()));
                }
            }
        }

        // A blank packet id skips both the chat cleanup and the history event.
        if (StringUtils.isNotBlank(voiceItem.getPacketId())) {
            final Message msg = UCDBMessage.findMsgByPacketId(context, voiceItem.getPacketId());
            if (msg != null) {
                UCDBMessage.deleteChatRoomMsg(context, voiceItem.getPacketId());

                // The server copy of the chat event is removed only when deleteOnServer is set and
                // the message has a positive chat event id.
                if (deleteOnServer && msg.getChatEventId() > 0) {
                    UCDBRemoteMark.addRemoteMark(context, 8, msg.getChatEventId());
                    WebAgent.getInstance(context).deleteChatEvent(msg.getChatEventId());
                }

                ChatMsgDeletedEvent event = new ChatMsgDeletedEvent();
                event.setRoomJid(msg.getChatRoomJid());
                event.setPacketId(msg.getPacketId());
                EventBus.getDefault().post(event);
            }

            // Posted even when no chat message matched the packet id.
            EventBus.getDefault().post(new ContactHistoryChangedEvent());
        }
    }
}
