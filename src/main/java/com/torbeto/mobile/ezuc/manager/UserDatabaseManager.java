/*
 * Static front end over the UserDatabase singleton for per-user data: conference role info,
 * sentences, sticker hit counts, pending messages per jid, notification and ring settings, and
 * saved screen brightness. Most calls go straight to the database each time. Three switches
 * (sound, message notification, show content) are cached in static ints, and per-jid
 * notification-disabled flags are cached in a concurrent map. Setters write the database first and
 * then update or clear the matching cache. reset wipes the database data and returns every cache
 * to its unloaded state, so the next reads go back to storage.
 */
package com.torbeto.mobile.ezuc.manager;

import android.content.ContentValues;
import android.content.Context;

import com.torbeto.mobile.ezuc.db.UserDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserDatabaseManager {
    /**
     * Caches isDisableNotification answers per jid; keys must be non-null, as ConcurrentHashMap
     * rejects null keys.
     */
    private static final ConcurrentHashMap<String, Boolean> notificationDisabledMap = new ConcurrentHashMap<>();

    /**
     * Tri-state caches: -1 means not yet read from the database, 1 on, 0 off.
     */
    private static int isSoundOn = -1;
    private static int isNotifyOn = -1;
    private static int isShowContent = -1;

    public static long insertConference(Context context, String roleInfo, long siteId) {
        return UserDatabase.getInstance(context).insertConferenceRoleInfo(roleInfo, siteId);
    }

    public static ContentValues queryConferenceRoleInfo(Context context, long confId) {
        return UserDatabase.getInstance(context).queryConferenceRoleInfo(confId);
    }

    public static void deleteConferenceRoleInfo(Context context, long confId) {
        UserDatabase.getInstance(context).deleteConferenceRoleInfo(confId);
    }

    public static void initialDataJob(Context context, String[] jsonArray) {
        UserDatabase.getInstance(context).initialDataJob(jsonArray);
    }

    public static HashMap<String, ArrayList<ContentValues>> queryAll(Context context) {
        return UserDatabase.getInstance(context).queryAll();
    }

    public static ArrayList<ContentValues> updateSentance(Context context, String sentence, int hitCount) {
        return UserDatabase.getInstance(context).updateSentance(sentence, hitCount);
    }


    public static void updateHitCountSticker(Context context, int confId, String reasonCode) {
        UserDatabase.getInstance(context).updateHitCountSticker(confId, reasonCode);
    }

    public static Map<String, String> getPendingMessage(Context context, Set<String> jids) {
        return UserDatabase.getInstance(context).getPendingMessage(jids);
    }

    public static String getPendingMessage(Context context, String jid) {
        return UserDatabase.getInstance(context).getPendingMessage(jid);
    }

    public static void savePendingMessage(Context context, String jid, String message) {
        UserDatabase.getInstance(context).savePendingMessage(jid, message);
    }

    public static void deletePendingMessage(Context context, String jid) {
        UserDatabase.getInstance(context).deletePendingMessage(jid);
    }

    public static String getNotifyTime(Context context) {
        return UserDatabase.getInstance(context).getNotifyTime();
    }

    public static void updateNotifyTime(Context context, boolean isNotifyTime, String startTime, String endTime) {
        UserDatabase.getInstance(context).updateNotifyTime(isNotifyTime, startTime, endTime);
    }

    public static void updateNotificationSound(Context context, String fileName) {
        UserDatabase.getInstance(context).updateNotificationSound(fileName);
    }

    public static String getNotificationSound(Context context) {
        return UserDatabase.getInstance(context).getNotificationSound();
    }

    public static void updateRingSound(Context context, String fileName) {
        UserDatabase.getInstance(context).updateRingSound(fileName);
    }

    public static String getRingSound(Context context) {
        return UserDatabase.getInstance(context).getRingSound();
    }

    /**
     * The database write comes first; the cache then takes the new value without rereading
     * storage.
     */
    public static void setSoundOn(Context context, boolean isOn) {
        UserDatabase.getInstance(context).setSoundOn(isOn);
        isSoundOn = isOn ? 1 : 0;
    }

    /**
     * Only the first call after startup or reset reads the database; for example, if storage says
     * off, the cache becomes 0 and later calls return false without a query.
     */
    public static boolean isSoundOn(Context context) {
        if (isSoundOn == -1) {
            if (UserDatabase.getInstance(context).isSoundOn()) {
                isSoundOn = 1;
            } else {
                isSoundOn = 0;
            }
        }
        return isSoundOn == 1;
    }

    public static void setAutoLightUpOn(Context context, boolean isOn) {
        UserDatabase.getInstance(context).setAutoLightUp(isOn);
    }

    public static boolean isAutoLightUpOn(Context context) {
        return UserDatabase.getInstance(context).isAutoLightUpOn();
    }

    public static int getOrgScreenBrightnessMode(Context context) {
        return UserDatabase.getInstance(context).getOrgScreenBrightnessMode();
    }

    public static void setOrgScreenBrightnessMode(Context context, int mode) {
        UserDatabase.getInstance(context).setOrgScreenBrightnessMode(mode);
    }

    public static int getOrgScreenBrightness(Context context) {
        return UserDatabase.getInstance(context).getOrgScreenBrightness();
    }

    public static void setOrgScreenBrightness(Context context, int brightness) {
        UserDatabase.getInstance(context).setOrgScreenBrightness(brightness);
    }

    public static void setRingVibrationOn(Context context, boolean isOn) {
        UserDatabase.getInstance(context).setRingVibration(isOn);
    }

    public static boolean isRingVibrationOn(Context context) {
        return UserDatabase.getInstance(context).isRingVibrationOn();
    }

    public static void setNotificationVibrationOn(Context context, boolean isOn) {
        UserDatabase.getInstance(context).setNotficationVibration(isOn);
    }

    public static boolean isNotificationVibrationOn(Context context) {
        return UserDatabase.getInstance(context).isNotificationVibrationOn();
    }

    public static void setNotifyMessageOn(Context context, boolean isOn) {
        UserDatabase.getInstance(context).setNotifyMessageOn(isOn);
        isNotifyOn = isOn ? 1 : 0;
    }

    /**
     * Same lazy pattern as isSoundOn, backed by the isNotifyOn cache.
     */
    public static boolean isNotifyMessageOn(Context context) {
        if (isNotifyOn == -1) {
            if (UserDatabase.getInstance(context).isNotifyMessageOn()) {
                isNotifyOn = 1;
            } else {
                isNotifyOn = 0;
            }
        }
        return isNotifyOn == 1;
    }

    public static void setDisplayContent(Context context, boolean isDisplay) {
        UserDatabase.getInstance(context).setDisplayContent(isDisplay);
        isShowContent = isDisplay ? 1 : 0;
    }

    /**
     * Same lazy pattern, backed by the isShowContent cache.
     */
    public static boolean isShowContent(Context context) {
        if (isShowContent == -1) {
            if (UserDatabase.getInstance(context).isShowContent()) {
                isShowContent = 1;
            }else{
                isShowContent = 0;
            }
        }
        return isShowContent == 1;
    }

    /**
     * Clears all three switch caches and the per-jid map, so no value from before the cleanup is
     * returned afterwards.
     */
    public static void reset(Context context) {
        UserDatabase.getInstance(context).cleanUp();
        isSoundOn = -1;
        isNotifyOn = -1;
        isShowContent = -1;
        notificationDisabledMap.clear();
    }

    public static void clearDisableNotificationData(Context context) {
        UserDatabase.getInstance(context).clearDisableNotificationData();
        notificationDisabledMap.clear();
    }

    /**
     * The whole map is cleared, not just this jid, so the next check for any jid reads the
     * database again.
     */
    public static void disableNotification(Context context, String jid) {
        UserDatabase.getInstance(context).disableNotification(jid);
        notificationDisabledMap.clear();
    }

    public static void enableNotification(Context context, String jid) {
        UserDatabase.getInstance(context).enableNotification(jid);
        notificationDisabledMap.clear();
    }

    /**
     * A miss queries the database and caches the answer, whether true or false, so repeated checks
     * for the same jid cost one query until the next enable, disable, clear or reset.
     */
    public static boolean isDisableNotification(Context context, String jid) {
        if (!notificationDisabledMap.containsKey(jid)) {
            boolean isDisabled = UserDatabase.getInstance(context).isDisableNotification(jid);
            notificationDisabledMap.put(jid, isDisabled);
            return isDisabled;
        } else {
            // get can return null if another thread clears the map between containsKey and get;
            // that case is treated as not disabled.
            Boolean value = notificationDisabledMap.get(jid);
            if (value == null) {
                return false;
            } else {
                return value;
            }
        }
    }
}
